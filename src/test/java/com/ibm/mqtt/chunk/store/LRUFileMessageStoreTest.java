/*
 * Checks that LRUFileMessageStore keeps a requested name while it is free, gives a second packet
 * of the same name a name of the form a_<digits>.txt, and throws BinaryPacketException for a name
 * leading outside its folder.
 */
package com.ibm.mqtt.chunk.store;

import static org.junit.Assert.*;

import com.ibm.mqtt.chunk.util.BinaryPacketException;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LRUFileMessageStoreTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void namesStayInTheFolderAndDoNotClash() throws Exception {
        LRUFileMessageStore store = new LRUFileMessageStore(folder.getRoot().getPath());
        assertEquals("a.txt", store.createNewPacket(new JSONObject().put("name", "a.txt")).getFilename());
        assertTrue(store.createNewPacket(new JSONObject().put("name", "a.txt")).getFilename().matches("a_\\d+\\.txt"));
        assertThrows(BinaryPacketException.class, () -> store.createNewPacket(new JSONObject().put("name", "../x")));
    }
}
