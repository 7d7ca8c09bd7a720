/*
 * Drives HttpApi threads against a local OrderServer and records each message they post to a
 * main-looper Handler. A message with an object is recorded as "what:text", and one without as
 * "what:nowsize/filesize". Each test starts its HttpApi instances one after another, calling await
 * between them so the replies are recorded in start order, then compares the whole list. The
 * server is created inside each test and stopped in stop, so every test must assign server before
 * anything in it can fail.
 */
package com.galdarix.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

@RunWith(RobolectricTestRunner.class)
public class HttpApiTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private OrderServer server;
	private final List<String> got = new ArrayList<String>();
	private final Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message m) {
			// Upload and error replies carry text as the object; download progress messages carry
			// only the two sizes in their data bundle, giving entries such as "302:2500/2500".
			got.add(m.what + ":" + (m.obj != null ? ((String) m.obj).trim()
					: m.getData().getInt("nowsize") + "/" + m.getData().getInt("filesize")));
		}
	};

	/**
	 * Polls up to 500 times at 10 ms, about 5 s, idling the main looper each round so posted
	 * messages are handled; it returns quietly on timeout, so a missing reply shows up as a failed
	 * assertEquals.
	 */
	private void await(int n) throws InterruptedException {
		for (int i = 0; i < 500 && got.size() < n; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	@After
	public void stop() {
		server.stop();
	}

	@Test
	public void uploadPostsEachBufferAsOctetStream() throws Exception {
		server = new OrderServer(tmp.newFolder());
		Vector<byte[]> bufs = new Vector<byte[]>(Arrays.asList(new byte[3], new byte[700]));
		new HttpApi(handler, server.url("/up"), bufs).start();
		// Waiting for both replies before the next start keeps the 5-byte reply third in the list.
		await(2);
		// the one-buffer constructor uploads its buffer as well
		new HttpApi(handler, server.url("/up"), "pp", new byte[5], "t").start();
		await(3);
		assertEquals(Arrays.asList("0:{\"status\":\"ok\",\"code\":\"200\",\"size\":3}",
				"0:{\"status\":\"ok\",\"code\":\"200\",\"size\":700}",
				"0:{\"status\":\"ok\",\"code\":\"200\",\"size\":5}"), got);
	}

	@Test
	public void downloadWritesTheFileWithProgress() throws Exception {
		File srv = tmp.newFolder(), into = tmp.newFolder();
		byte[] content = new byte[2500];
		Arrays.fill(content, (byte) 'x');
		Files.write(new File(srv, "app.apk").toPath(), content);
		server = new OrderServer(srv);
		new HttpApi(into.getPath(), server.url("/files/app.apk"), "t", handler).start();
		// Five messages at least: the start (301, 0 of 2500), progress (302), the finish (303) and
		// a final 0 with empty text; only the first and last three are checked, so the count of
		// 302 messages is left open.
		await(5);
		assertEquals("301:0/2500", got.get(0));
		assertEquals("302:2500/2500", got.get(got.size() - 3));
		assertEquals(Arrays.asList("303:2500/2500", "0:"), got.subList(got.size() - 2, got.size()));
		assertArrayEquals(content, Files.readAllBytes(new File(into, "app.apk").toPath()));
	}

	@Test
	public void failuresAnswerFailWithEmptyText() throws Exception {
		server = new OrderServer(tmp.newFolder());
		new HttpApi(tmp.newFolder().getPath(), server.url("/files/none.apk"), "t", handler).start();
		await(1);
		// Port 0 lets the system choose a free port; every request here gets 503 with no body.
		HttpServer refusing = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		refusing.createContext("/", ex -> {
			ex.sendResponseHeaders(503, -1);
			ex.close();
		});
		refusing.start();
		new HttpApi(handler, "http://127.0.0.1:" + refusing.getAddress().getPort() + "/rrs/center",
				new ArrayList<org.apache.http.NameValuePair>()).start();
		await(2);
		refusing.stop(0);
		String url = server.url("/rrs/center");
		// Stopping the server before the request makes the connection itself fail.
		server.stop();
		new HttpApi(handler, url, new ArrayList<org.apache.http.NameValuePair>()).start();
		await(3);
		// The missing file, the 503 reply and the refused connection all report what 1 with empty
		// text.
		assertEquals(Arrays.asList("1:", "1:", "1:"), got);
	}
}
