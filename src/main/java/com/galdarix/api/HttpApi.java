/*
 * Runs one network exchange on its own thread and reports back through the caller's Handler. The
 * constructor chosen fixes the mode: a form POST through HttpClient, a raw byte POST of one or
 * more buffers through HttpURLConnection, or a file download into a local folder. run dispatches
 * on that mode, and each path ends in processResult, which posts a Message whose what is the
 * result state and whose obj is the reply text. Downloads also post progress messages with what
 * 301 to 303 and size extras in a Bundle. Callers start the thread and read everything in their
 * Handler's handleMessage.
 */
package com.galdarix.api;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;

public class HttpApi extends Thread {

	private String ApiUrl;
	private String ApiSendString;
	private String LocationString;
	/**
	 * Extra form fields appended after the timestamp in text mode; only the pairs constructor sets
	 * it, so other text requests send just the timestamp.
	 */
	private List<NameValuePair> listPairs;// 特殊用途
	private Handler resultHandler;
	private Vector<byte[]> sendVector;
	private byte[] ApiSendBuf;
	private String device;
	private String textid;
	private String sendtime;
	private String downFilePath;
	final String phoneId;
	// 结果返回
	public static final int RESULT_STATE_SUCC = 0;
	public static final int RESULT_STATE_FAIL = 1;
	public static final int RESULT_STATE_SUCC_IMAGE = 11;
	public static final int RESULT_STATE_FAIL_IO = 12;

	public static int RESULT_STATE_FAIL_TIMEOUT = 3;
	public static int RESULT_STATE_FAIL_NOTFOUND_URL = 4;
	// 传递数据类型
	public static byte SEND_DATA_FORMAT_TEXT = 0;
	public static byte SEND_DATA_FORMAT_IMAGE = 1;
	public static byte SEND_DATA_FORMAT_DOWNLOAD_FILE = 2;
	public static byte SEND_DATA_FORMAT_BASEDATA = 3;

	public static final int DOWNLOADFILE_START = 301;
	public static final int DOWNLOADFILE_ING = 302;
	public static final int DOWNLOADFILE_END = 303;

	/**
	 * Fixed per instance by the constructor; networkExchange compares it against the
	 * SEND_DATA_FORMAT values to pick the request path.
	 */
	final byte SEND_DATA_FORMAT_TYPE;
	// 超时控制:连接3s超时 ，socket通信5s 超时
	int timeoutConnection = 3000;
	int timeoutSocket = 5000;
	HttpURLConnection httpURLConnection = null;
	private boolean flag = false;
	/**
	 * Read by processResult as the message's what; an int field starts at 0, which equals
	 * RESULT_STATE_SUCC, so the download success path, which never assigns it, reports success.
	 */
	int RESULT_STATE;
	/**
	 * Static, so shared by every instance; in image mode it holds the loop index of the buffer
	 * being posted, ending at size minus one.
	 */
	public static int SendMessage;
	int counter;

	/**
	 * Text-mode constructor; listPairs stays null here, so the POST built in doNetworkingTextTry
	 * carries only the timestamp field.
	 */
	public HttpApi(Handler _handler, String _url, String _s, String pp,
			String loc, String textid) {

		this.resultHandler = _handler;
		this.phoneId = pp;
		this.textid = textid;
		this.SEND_DATA_FORMAT_TYPE = SEND_DATA_FORMAT_TEXT;

		this.LocationString = loc;
		setApiUrl(_url);
		setApiSendString(_s);

	}

	/**
	 * Image mode with a single buffer, wrapped in a one-element Vector so networkExchange can loop
	 * over it like the multi-buffer constructor.
	 */
	public HttpApi(Handler _handler, String _url, String pp, byte[] buf,
			String textid) {

		this.resultHandler = _handler;
		this.phoneId = pp;
		this.textid = textid;
		this.SEND_DATA_FORMAT_TYPE = SEND_DATA_FORMAT_IMAGE;

		this.ApiUrl = _url;
		this.ApiSendBuf = buf;
		this.sendVector = new Vector<byte[]>(java.util.Collections.singletonList(buf));

	}

	/**
	 * Text mode whose pairs follow the timestamp in the form body; phoneId gets an empty string
	 * because the final field must be assigned.
	 */
	public HttpApi(Handler _handler, String _url, List<NameValuePair> _pairs) {
		this.resultHandler = _handler;
		this.SEND_DATA_FORMAT_TYPE = SEND_DATA_FORMAT_TEXT;
		this.phoneId = "";
		setApiUrl(_url);
		this.listPairs = _pairs;

	}

	/**
	 * Image mode over several buffers; each element is posted in its own request, in Vector order,
	 * and each produces its own result message.
	 */
	public HttpApi(Handler _handler, String _url, Vector<byte[]> sendbytes) {
		this.resultHandler = _handler;
		this.ApiUrl = _url;

		this.SEND_DATA_FORMAT_TYPE = SEND_DATA_FORMAT_IMAGE;
		this.phoneId = "";
		this.sendVector = sendbytes;
	}

	public HttpApi(String d, Handler _handler, String _url, String _s,
			String pp, String textid) {

		this.resultHandler = _handler;
		this.phoneId = pp;
		this.textid = textid;
		this.sendtime = d;
		this.SEND_DATA_FORMAT_TYPE = SEND_DATA_FORMAT_TEXT;
		setApiUrl(_url);
		setApiSendString(_s);

	}

	/**
	 * Download mode: the file is written into downpath, named after the last path segment of the
	 * URL.
	 */
	public HttpApi(String downpath, String _url, String textid,
			Handler _handler) {
		this.downFilePath = downpath;
		this.resultHandler = _handler;
		this.ApiUrl = _url;
		this.textid = textid;
		this.SEND_DATA_FORMAT_TYPE = SEND_DATA_FORMAT_DOWNLOAD_FILE;
		this.phoneId = "";
	}

	// 程序入口
	@Override
	public void run() {
		// 网络数据交换
		Log.d("HttpApi", "start");

		networkExchange();

		Log.d("HttpApi", "exit");

	}

	/**
	 * Dispatches on the mode fixed at construction; each of the three branches ends by posting at
	 * least one result message.
	 */
	void networkExchange() {
		if (SEND_DATA_FORMAT_TYPE == SEND_DATA_FORMAT_TEXT) {
			// 网络连接请求
			doNetworkingTextTry();
		} else if (SEND_DATA_FORMAT_TYPE == SEND_DATA_FORMAT_IMAGE) {
			SendMessage = 0;
			for (int i = 0; i < sendVector.size(); i++) {
				SendMessage = i;
				System.out.println(" -------------->i " + i);
				doNetworkingImageTry(sendVector.elementAt(i));
			}
			// Drops this thread's reference once every buffer has been posted; the caller's Vector
			// itself is not cleared.
			sendVector = null;

		} else if (SEND_DATA_FORMAT_TYPE == SEND_DATA_FORMAT_DOWNLOAD_FILE) {

			doNetworkingUpdateFile();

		}
	}

	// HTTPClient方法发送
	void doNetworkingTextTry() {
		// The 3000 and 5000 ms values set here are replaced by the two setParameter calls below,
		// so both timeouts end up at 60000 ms.
		BasicHttpParams httpParameters = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
		HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
	
		HttpClient httpclient = new DefaultHttpClient(httpParameters);
		httpclient.getParams().setParameter(
				CoreConnectionPNames.CONNECTION_TIMEOUT, 60000);
		httpclient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT,
				60000);
		HttpPost httppost = new HttpPost(ApiUrl);
		try {

			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			// The timestamp pair always comes first, followed by any listPairs entries in list
			// order, all URL-encoded as UTF-8.
			nameValuePairs.add(new BasicNameValuePair("timestamp", utilsApi
					.getTimeStamp()));
			if(listPairs != null){
				for (int i = 0; i < listPairs.size(); i++) {
					nameValuePairs.add(listPairs.get(i));
				}
			}
			
			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "utf-8"));

			HttpResponse response = httpclient.execute(httppost);
			// Only status 200 reads the body; any other status is reported as RESULT_STATE_FAIL
			// with empty text.
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {

				String res = EntityUtils.toString(response.getEntity(), "utf-8");
				RESULT_STATE = RESULT_STATE_SUCC;
				processResult(res);
			} else {
				RESULT_STATE = RESULT_STATE_FAIL;
				processResult("");
			}
			httppost.abort();
		} catch (ClientProtocolException e) {
			// Protocol and I/O errors both map to RESULT_STATE_FAIL with an empty string, so the
			// handler sees them the same as a non-200 reply.
			e.printStackTrace();
			RESULT_STATE = RESULT_STATE_FAIL;
			processResult("");
		} catch (IOException e) {
			e.printStackTrace();
			RESULT_STATE = RESULT_STATE_FAIL;
			processResult("");
		}
	}

	// 图片数据发送
	void doNetworkingImageTry(byte[] sendbuf) {

		try {
			// Send data
			URL url = new URL(ApiUrl);

			// This local connection shadows the field of the same name, which stays null; connect
			// and read timeouts are 90 s each.
			HttpURLConnection httpURLConnection = (HttpURLConnection) url
					.openConnection();
			httpURLConnection.setRequestMethod("POST");

			httpURLConnection.setDoInput(true);
			httpURLConnection.setDoOutput(true);
			httpURLConnection.setUseCaches(false);
			httpURLConnection.setConnectTimeout(90000); // 连接超时90S
			httpURLConnection.setReadTimeout(90000); // 读取超时90S
			httpURLConnection.setInstanceFollowRedirects(true);
			// The buffer goes out as the raw request body with no form encoding.
			httpURLConnection.setRequestProperty("Content-Type",
					"application/octet-stream"); // 请求头

			// Get the output stream associated with the connection.
			DataOutputStream out = new DataOutputStream(httpURLConnection
					.getOutputStream());
			out.write(sendbuf, 0, sendbuf.length);
			Thread.yield();
			out.flush();
			out.close();

			String resultData = null;

			byte[] buf = new byte[512];
			InputStream is = httpURLConnection.getInputStream();
			int ch = 0;
			int temp = 0;
			// read may return fewer bytes than asked, hence the loop; it stops when the 512-byte
			// buffer is full or the stream ends, so longer replies are cut at 512 bytes.
			while (ch < buf.length) {
				temp = is.read(buf, ch, buf.length - ch);
				if (temp < 0)
					break;
				ch += temp;

			}
			// The String is built from all 512 bytes with the platform default charset, so a
			// shorter reply is followed by the buffer's unfilled zero bytes.
			resultData = new String(buf);
			is.close();
			httpURLConnection.disconnect();
			RESULT_STATE = RESULT_STATE_SUCC;

			Log.d("HttpApi-IMG", resultData);
			processResult(resultData);

		} catch (Exception ex) {
			RESULT_STATE = RESULT_STATE_FAIL;
			processResult("");
			ex.printStackTrace();
		}
	}
	// 适用于更新文件下载

	void doNetworkingUpdateFile() {
		int fileSize = 0;
		try {
			URL url = new URL(ApiUrl);

			// Example: a URL ending in /pkg/app.apk gives app.apk; a URL ending in a slash gives
			// an empty name.
			String filename = ApiUrl.substring(ApiUrl.lastIndexOf("/") + 1);
			HttpURLConnection con = (HttpURLConnection) url.openConnection();

			InputStream in = con.getInputStream();

			// getContentLength gives -1 when the server sends no length, and that value is passed
			// on unchanged in every progress message.
			fileSize = con.getContentLength();

			File fileOut = new File(downFilePath + "/" + filename);
			FileOutputStream out = new FileOutputStream(fileOut);

			byte[] bytes = new byte[1024];

			int downLoadFileSize = 0, c;

			// After the start message, each read of up to 1024 bytes posts one DOWNLOADFILE_ING
			// message carrying the running total in nowsize.
			sendMsg(DOWNLOADFILE_START, fileSize, 0);

			while ((c = in.read(bytes)) != -1) {

				out.write(bytes, 0, c);
				downLoadFileSize += c;

				sendMsg(DOWNLOADFILE_ING, fileSize, downLoadFileSize);
			}

			in.close();
			out.close();

		} catch (Exception e) {
			e.printStackTrace();
			RESULT_STATE = RESULT_STATE_FAIL;
			processResult("");
			return;
		}

		// After a full download both sizes carry the content length, then a result message follows
		// with RESULT_STATE still 0, meaning success.
		sendMsg(DOWNLOADFILE_END, fileSize, fileSize);
		processResult("");
	}

	// 所有传递由一个线程消息发送
	private void sendMsg(int flag, int filesize, int nowsize) {
		Message msg = new Message();
		msg.what = flag;
		Bundle mBundle = new Bundle();
		mBundle.putInt("filesize", filesize);
		mBundle.putInt("nowsize", nowsize);
		msg.setData(mBundle);
		resultHandler.sendMessage(msg);
	}

	private void openFile(File f) {
		Intent intent = new Intent();
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		intent.setAction(Intent.ACTION_VIEW);

		String type = getMIMEType(f);

		intent.setDataAndType(/* uri */Uri.fromFile(f), type);
	}

	private String getMIMEType(File f) {
		String type = "";
		String fName = f.getName();
		/* 取得扩展名 */
		String end = fName.substring(fName.lastIndexOf(".") + 1, fName.length()).toLowerCase();
		/* 依扩展名的类型决定MimeType */

		if (end.equals("m4a") || end.equals("mp3") || end.equals("mid") || end.equals("xmf") || end.equals("ogg") || end.equals("wav")) {
			type = "audio";
		} else if (end.equals("3gp") || end.equals("mp4")) {
			type = "video";
		} else if (end.equals("jpg") || end.equals("gif") || end.equals("png") || end.equals("jpeg") || end.equals("bmp")) {
			type = "image";
		} else if (end.equals("apk")) {
			type = "application/vnd.android.package-archive";
		} else {
			type = "*";
		}
		if (end.equals("apk")) {
		} else {
			type += "/*";
		}
		return type;
	}

	// 发送处理结果
	void processResult(String resultData) {
		// Message.obtain takes a pooled message; appending to the StringBuffer turns a null
		// argument into the text "null" rather than a null obj.
		Message mg = Message.obtain();
		StringBuffer sb = new StringBuffer();
		sb.append(resultData);
		mg.obj = sb.toString();
		mg.what = RESULT_STATE;

		resultHandler.sendMessage(mg);

	}

	public void setApiUrl(String apiUrl) {
		ApiUrl = apiUrl;
	}

	public String getApiUrl() {
		return ApiUrl;
	}

	public void setApiSendString(String apiSendString) {
		ApiSendString = apiSendString;
	}

	public String getApiSendString() {
		return ApiSendString;
	}

	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			Log.i("32", "handler-+++");
		};
	};

}
