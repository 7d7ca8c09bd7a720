/*
 * Tests the chunked binary packet. Packets are built with zero-filled payloads through
 * generateChunkPackage and fed back through parseChunkPackage. parseChunkPackage keeps a partly
 * received file in the message store set on BinaryPacket until its last chunk arrives. A separate
 * test captures what LengthEncoder.main prints.
 */
package com.ibm.mqtt.chunk.util;

import static org.junit.Assert.*;

import com.ibm.mqtt.chunk.store.LRUFileMessageStore;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class BinaryPacketTest {
    /**
     * The rule creates a fresh folder for each test and deletes it afterwards, and chunkRules
     * roots the message store there, so the assembled file is written under it.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Builds one chunk for id with size zero bytes as its data; the length passed equals the array
     * length, so the whole array is the payload.
     */
    static byte[] packet(long id, int size, JSONObject metadata) throws Exception {
        return BinaryPacket.generateChunkPackage(id, new byte[size], size, metadata, new ByteArrayOutputStream());
    }

    /**
     * Metadata as a first chunk carries it: the declared total file size under "size", plus a name
     * and a chunk number.
     */
    static JSONObject metadata(long size) throws Exception {
        return new JSONObject().put("name", "f").put("size", size).put("chunk", 1);
    }

    @Test
    public void lengthEncoderMainPrintsWhatItEncoded() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream stdout = System.out;
        // System.out is swapped for a stream into out, with autoflush so each println lands before
        // the read; finally restores the saved stream even if main throws, so later tests print
        // normally.
        System.setOut(new PrintStream(out, true));
        try {
            LengthEncoder.main(new String[0]);
        } finally {
            System.setOut(stdout);
        }
        // %n makes the expected text use the platform line separator, as println does.
        assertEquals(String.format("128%n123456%n127%n"), out.toString());
    }

    @Test
    public void chunkRules() throws Exception {
        // The first byte of a built packet varies with the metadata: 1 for a declared size of
        // 1024, 7 for 1025, and 2 with no metadata.
        assertEquals(1, packet(5, 0, metadata(1024))[0]);
        assertEquals(7, packet(5, 0, metadata(1025))[0]);
        assertEquals(2, packet(5, 0, null)[0]);
        // The parses below keep their partial files in this store.
        BinaryPacket.setChunkMessageStore(new LRUFileMessageStore(folder.getRoot().getPath()));
        // A single zero byte is rejected with IllegalStateException. A data chunk for id 99, with
        // no metadata chunk before it, is rejected with a RuntimeException.
        assertThrows(IllegalStateException.class, () -> BinaryPacket.parseChunkPackage(new byte[] { 0 }));
        assertThrows(RuntimeException.class, () -> BinaryPacket.parseChunkPackage(packet(99, 1, null)));
        // A declared size of 2049 over 1024-byte chunks gives ceil(2049 / 1024) = 3 packets: 1024
        // + 1024 + 1.
        BinaryPacket p = BinaryPacket.parseChunkPackage(packet(5, 1024, metadata(2049)));
        assertEquals(3, p.getPacketCount());
        // A chunk of the same id joins the packet already held in the store, so the same object
        // comes back.
        assertSame(p, BinaryPacket.parseChunkPackage(packet(5, 1024, null)));
        assertFalse(p.isReady());
        // the first chunk again leaves the packet as it is; the last one finishes the file, which leaves the store
        assertThrows(BinaryPacketException.class, () -> BinaryPacket.parseChunkPackage(packet(5, 1024, metadata(2049))));
        assertSame(p, BinaryPacket.parseChunkPackage(packet(5, 1, null)));
        assertTrue(p.isReady());
        // The assembled file holds 1024 + 1024 + 1 = 2049 bytes, the declared size.
        assertEquals(2049, new java.io.File(p.getAbsoluteFilePath()).length());
        assertThrows(RuntimeException.class, () -> BinaryPacket.parseChunkPackage(packet(5, 1, null)));
    }
}
