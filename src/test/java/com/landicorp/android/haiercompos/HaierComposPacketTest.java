/*
 * Checks the framing of the POS link. pack builds STX, a two-byte length with the high byte first,
 * the content, ETX, and an LRC that XORs the length bytes, the content and ETX. unpack reads such
 * a frame from a stream within a timeout and reports each broken part as a PacketException of its
 * own type. One canned reply serves the working path and, with one byte changed, every error case.
 */
package com.landicorp.android.haiercompos;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.util.Arrays;
import java.util.concurrent.TimeoutException;

@RunWith(RobolectricTestRunner.class)
public class HaierComposPacketTest {
	// PATH 1, TYPE 2, ID 0 0 0 0 0 9, ACK, data "ok": 11 content bytes; LRC 11^1^2^9^6^'o'^'k'^3 = 0
	private static final byte[] REPLY = {2, 0, 11, 1, 2, 0, 0, 0, 0, 0, 9, 6, 'o', 'k', 3, 0};

	@Test
	public void packSendsTheLengthHighByteFirstAndTheLrcOfLengthContentAndEtx() throws Exception {
		RequestData rd = new RequestData();
		rd.setID(new byte[] {1, 2, 3, 4, 5, 6});
		rd.setContIns(RequestDataFormat.VOID);
		rd.setContData("7");
		// Trace: the content is two zero bytes, the six ID bytes, '0' '2', 0x1C and the data '7',
		// 12 bytes in all; the XOR of 0, 12, that content and 3 gives 0x21.
		assertArrayEquals(new byte[] {2, 0, 12, 0, 0, 1, 2, 3, 4, 5, 6, '0', '2', 0x1C, '7', 3, 0x21},
				HaierComposPacket.pack(rd).getBytes());

		// With 300 'x' characters the content grows from 12 to 11 + 300 = 311 = 0x137 bytes, so
		// the length is 1, 0x37 and the frame is 1 + 2 + 311 + 2 = 316 bytes.
		rd.setContData(new String(new char[300]).replace('\0', 'x'));
		byte[] frame = HaierComposPacket.pack(rd).getBytes();
		assertEquals(316, frame.length);
		assertArrayEquals(new byte[] {1, 0x37}, Arrays.copyOfRange(frame, 1, 3));
		// The even count of 'x' XORs to zero and the ID bytes 1 to 6 XOR to 7, so only these terms
		// remain in the LRC.
		assertEquals(0x01 ^ 0x37 ^ 7 ^ '0' ^ '2' ^ 0x1C ^ 3, frame[315]);
	}

	@Test
	public void unpackReadsAFrameThatArrivesInPieces() throws Exception {
		// available reports at most one byte at a time, so unpack has to keep reading until the
		// whole frame has come within its timeout.
		ByteArrayInputStream bytewise = new ByteArrayInputStream(REPLY) {
			@Override
			public synchronized int available() {
				return Math.min(1, super.available());
			}
		};
		ResponseData rd = HaierComposPacket.unpack(bytewise, 1000);
		assertEquals(ResponseDataFormat.ACK, rd.getContIns());
		// getBytes is the content alone: bytes 3 to 13, between the length and ETX.
		assertArrayEquals(Arrays.copyOfRange(REPLY, 3, 14), rd.getBytes());
	}

	@Test
	public void unpackRejectsBadStxLengthEtxAndLrcAndTimesOutOnAShortFrame() throws Exception {
		// Each case changes one byte of the reply: STX at 0, the length's high byte at 1, ETX at
		// 14 and the LRC at 15.
		assertEquals(HaierComposPacket.PacketError.UNPACKET_STX_ERROR, unpackError(0, 5));
		assertEquals(HaierComposPacket.PacketError.UNPACKET_LENGTH_ERROR, unpackError(1, 9));
		assertEquals(HaierComposPacket.PacketError.UNPACKET_ETX_ERROR, unpackError(14, 4));
		assertEquals(HaierComposPacket.PacketError.UNPACKET_LRC_ERROR, unpackError(15, 1));
		try {
			// Only the first 10 bytes exist, so the frame never completes and the timeout of 50
			// ends the wait.
			HaierComposPacket.unpack(new ByteArrayInputStream(REPLY, 0, 10), 50);
			fail();
		} catch (TimeoutException expected) {
		}
	}

	/**
	 * Unpacks the reply with the byte at index set to value and returns the error type thrown. It
	 * returns null when unpack succeeds, so the caller's assertEquals then fails.
	 */
	private static HaierComposPacket.PacketError unpackError(int index, int value) throws Exception {
		byte[] frame = REPLY.clone();
		frame[index] = (byte) value;
		try {
			HaierComposPacket.unpack(new ByteArrayInputStream(frame), 1000);
		} catch (PacketException e) {
			return e.getErrorType();
		}
		return null;
	}
}
