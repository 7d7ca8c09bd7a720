/*
 * Stand-in for the POS terminal at the far end of the Bluetooth SPP link (a device). It sits on
 * Robolectric's shared shadow Bluetooth socket, reads each frame that the app writes (STX 0x02, a
 * 2-byte length, content, ETX 0x03, LRC: the XOR of the length bytes, the content and ETX), checks it
 * as HaierComposPacket.unpack does, and answers a frame computed from the request: the request's
 * PATH, TYPE and 6-byte ID, ACK or NAK, and data fields each led by 0x1C. Request content is PATH,
 * TYPE, ID, a 2-character instruction and the fields. It keeps the sales of its batch by order
 * number: a sale of an order already in the batch, a void, refund or inquery of an order it never
 * sold (or one already voided or refunded) and a sign-in while sales wait for settlement are NAKed;
 * settle answers the count and total of the batch and clears it. PosTerminal.Link (a test's
 * @Config shadow) ends the app's reads once the socket is closed, as a device's link does.
 */
package com.landicorp.android.haiercompos;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class PosTerminal extends Thread {
	private static final byte ACK = 0x06, NAK = 0x15;
	private final BluetoothSocket socket;
	private final InputStream in;
	private final OutputStream out;
	/** order number: amount, reference number, date, state (sale, void, refund) */
	private final Map<String, String[]> batch = new LinkedHashMap<String, String[]>();
	private int refNo = 0;
	private boolean connected = false;

	/** Starts the terminal on the socket that the app gets for the device at this address. */
	public static PosTerminal start(String address) throws IOException {
		BluetoothSocket socket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address)
				.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
		PosTerminal terminal = new PosTerminal(socket);
		terminal.start();
		return terminal;
	}

	private PosTerminal(BluetoothSocket socket) {
		this.socket = socket;
		ShadowBluetoothSocket shadow = Shadow.extract(socket);
		in = shadow.getOutputStreamSink();
		out = shadow.getInputStreamFeeder();
		setDaemon(true);
	}

	@Override
	public void run() {
		try {
			while (true) {
				if (read() != 0x02) {
					continue; // not a frame start: skip to the next STX
				}
				int hi = read(), lo = read(), length = hi << 8 | lo;
				if (length < 10 || length > 2048) {
					answer(new byte[8], NAK, "length error");
					continue;
				}
				byte[] content = new byte[length];
				int lrc = hi ^ lo ^ 0x03;
				for (int i = 0; i < length; i++) {
					content[i] = (byte) read();
					lrc ^= content[i] & 0xff;
				}
				int etx = read();
				if (etx != 0x03 || read() != lrc) {
					answer(content, NAK, etx != 0x03 ? "ETX error" : "LRC error");
					continue;
				}
				String data = new String(content, 10, length - 10, "UTF-8");
				String[] fields = data.isEmpty() ? new String[0] : data.substring(1).split("\u001c", -1);
				command(content, new String(content, 8, 2, "UTF-8"), fields);
			}
		} catch (IOException e) {
			// the app closed the link
		} catch (InterruptedException e) {
			// stopped
		}
	}

	private void command(byte[] head, String ins, String[] f) throws IOException {
		String[] sale = f.length > 0 ? batch.get(f[f.length - 1]) : null;
		boolean sold = sale != null && sale[3].equals("sale");
		if (ins.equals(RequestDataFormat.LOGIN)) {
			if (batch.isEmpty()) {
				answer(head, ACK, "00", "signed in");
			} else {
				answer(head, NAK, "batch not settled");
			}
		} else if (ins.equals(RequestDataFormat.SALE) && f.length == 2) { // amount, order number
			if (sale != null) {
				answer(head, NAK, "order " + f[1] + " already sold");
				return;
			}
			sale = new String[] {f[0], String.format("%012d", ++refNo), new SimpleDateFormat("MMdd").format(new Date()), "sale"};
			batch.put(f[1], sale);
			answer(head, ACK, "00", f[1], sale[0], sale[1], sale[2]);
		} else if (ins.equals(RequestDataFormat.VOID) && f.length == 1 && sold) { // order number
			sale[3] = "void";
			answer(head, ACK, "00", f[0], sale[0], sale[1]);
		} else if (ins.equals(RequestDataFormat.REFUND) && f.length == 4 && sold // amount, reference number, date, order number
				&& f[1].equals(sale[1]) && f[2].equals(sale[2]) && new BigDecimal(f[0]).compareTo(new BigDecimal(sale[0])) <= 0) {
			sale[3] = "refund";
			answer(head, ACK, "00", f[3], f[0], sale[1]);
		} else if (ins.equals(RequestDataFormat.INQUERY) && f.length == 1 && sale != null) { // order number
			answer(head, ACK, "00", f[0], sale[0], sale[1], sale[2], sale[3]);
		} else if (ins.equals(RequestDataFormat.SETTLE) && f.length == 0) {
			BigDecimal total = BigDecimal.ZERO;
			int count = 0;
			for (String[] s : batch.values()) {
				if (s[3].equals("sale")) {
					total = total.add(new BigDecimal(s[0]));
					count++;
				}
			}
			batch.clear();
			answer(head, ACK, "00", String.valueOf(count), total.toPlainString());
		} else {
			answer(head, NAK, "cannot do " + ins);
		}
	}

	/** Waits for the next byte; ends with an IOException once the app has closed the socket. */
	private int read() throws IOException, InterruptedException {
		while (in.available() == 0) {
			connected |= socket.isConnected();
			if (connected && !socket.isConnected()) {
				throw new IOException("closed");
			}
			Thread.sleep(2);
		}
		return in.read();
	}

	private void answer(byte[] head, byte result, String... fields) throws IOException {
		ByteArrayOutputStream content = new ByteArrayOutputStream();
		content.write(head, 0, 8);
		content.write(result);
		for (String field : fields) {
			content.write(0x1C);
			content.write(field.getBytes("UTF-8"));
		}
		byte[] c = content.toByteArray();
		ByteArrayOutputStream frame = new ByteArrayOutputStream();
		frame.write(0x02);
		frame.write(c.length >> 8);
		frame.write(c.length);
		frame.write(c);
		frame.write(0x03);
		int lrc = (c.length >> 8) ^ (c.length & 0xff) ^ 0x03;
		for (byte b : c) {
			lrc ^= b & 0xff;
		}
		frame.write(lrc);
		out.write(frame.toByteArray());
		out.flush();
	}

	/** The shadow socket as a device's link: once it is closed, the app's stream fails. */
	@Implements(BluetoothSocket.class)
	public static class Link extends ShadowBluetoothSocket {
		private volatile boolean closed = false;

		@Implementation
		@Override
		protected InputStream getInputStream() {
			return new FilterInputStream(super.getInputStream()) {
				@Override
				public int available() throws IOException {
					if (closed) {
						throw new IOException("socket closed");
					}
					return super.available();
				}
			};
		}

		@Implementation
		@Override
		protected void close() throws IOException {
			closed = true;
			super.close();
		}
	}
}
