/*
 * Keeps MQTT messages for each client handle in two SQLite tables with identical columns, one for
 * arrived messages and one for outgoing publications. Every public MessageStore method hands its
 * table name to one of four private helpers (store, discard, clear, all), so both tables behave
 * the same way. An insert returns the new row id as a decimal string, and callers pass that id
 * back to discard the row or to update its progress. The progress column starts at 0 and only
 * updatePublicationProgress raises it, as chunks of a binary publication go out.
 */
package com.ibm.mqtt.android.service;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * MessageStore in an SQLite database on the device: one table of arrived messages and one of
 * outgoing publications, each row under its client handle; the row id is the message id.
 */
public class DatabaseMessageStore extends SQLiteOpenHelper implements MessageStore {
    private static final String ARRIVED = "MqttArrivedMessageTable";
    private static final String PUBLICATIONS = "MqttPublicationTable";
    /**
     * Appended directly after the table name in CREATE TABLE, which is why it starts with the
     * parenthesis. AUTOINCREMENT stops SQLite from reusing a deleted row's id, so an id that was
     * discarded never names a later message.
     */
    private static final String COLUMNS = "(messageId INTEGER PRIMARY KEY AUTOINCREMENT, clientHandle TEXT NOT NULL, destinationName TEXT, payload BLOB, qos INTEGER, retained INTEGER, duplicate INTEGER, progress INTEGER DEFAULT 0)";
    /**
     * Both arguments are bound as strings, and a row matches only when handle and id both match,
     * so an id alone cannot touch another client's row.
     */
    private static final String BY_ID = "clientHandle=? AND messageId=?";
    private final MqttTraceHandler traceHandler;

    public DatabaseMessageStore(MqttService service, MqttTraceHandler traceHandler) {
        // Opens the file with schema version 1; onCreate runs only when the database file does not
        // exist yet.
        super(service, "mqttAndroidService.db", null, 1);
        this.traceHandler = traceHandler;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + ARRIVED + COLUMNS);
        db.execSQL("CREATE TABLE " + PUBLICATIONS + COLUMNS);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Booleans are stored as INTEGER 0 or 1, and progress is left at its column default of 0.
     */
    private String store(String table, String clientHandle, MessagingMessage message) {
        ContentValues values = new ContentValues();
        values.put("clientHandle", clientHandle);
        values.put("destinationName", message.getDestinationName());
        values.put("payload", message.getPayload());
        values.put("qos", message.getQos());
        values.put("retained", message.isRetained());
        values.put("duplicate", message.isDuplicate());
        // insertOrThrow throws SQLException on failure instead of returning -1, so the returned
        // string is always a real row id.
        String id = Long.toString(this.getWritableDatabase().insertOrThrow(table, null, values));
        this.traceHandler.traceDebug("DatabaseMessageStore", table + " stored " + id + " for " + clientHandle);
        return id;
    }

    /**
     * Any count other than exactly one deleted row is traced and returned as false; for example,
     * discarding an id a second time deletes 0 rows.
     */
    private boolean discard(String table, String clientHandle, String id) {
        int rows = this.getWritableDatabase().delete(table, BY_ID, new String[] { clientHandle, id });
        if (rows != 1) {
            this.traceHandler.traceError("DatabaseMessageStore", table + " has no message " + id + " for " + clientHandle);
        }
        return rows == 1;
    }

    private void clear(String table, String clientHandle) {
        this.getWritableDatabase().delete(table, "clientHandle=?", new String[] { clientHandle });
    }

    /**
     * Reads the handle's rows in messageId order, which is insertion order, and copies them into a
     * list. The cursor is closed before returning, so the iterator holds no database resources.
     * Column indexes 0 to 6 follow the projection array.
     */
    private Iterator<MessagingMessage> all(String table, String clientHandle) {
        List<MessagingMessage> messages = new ArrayList<MessagingMessage>();
        Cursor c = this.getReadableDatabase().query(table, new String[] { "destinationName", "payload", "qos", "retained", "duplicate", "messageId", "progress" },
                "clientHandle=?", new String[] { clientHandle }, null, null, "messageId");
        try {
            while (c.moveToNext()) {
                // INTEGER flags become booleans by comparing with 0, so a stored retained value of
                // 1 gives isRetained true; setStored then keeps the id and progress a resumed
                // chunked send needs.
                MessagingMessage message = new MessagingMessage(c.getString(0), c.getBlob(1), c.getInt(2), c.getInt(3) != 0, c.getInt(4) != 0);
                message.setStored(c.getLong(5), c.getInt(6));
                messages.add(message);
            }
        } finally {
            c.close();
        }
        return messages.iterator();
    }

    @Override
    public String storeArrived(String clientHandle, MessagingMessage message) {
        return this.store(ARRIVED, clientHandle, message);
    }

    @Override
    public void clearArrivedMessages(String clientHandle) {
        this.clear(ARRIVED, clientHandle);
    }

    @Override
    public boolean discardArrived(String clientHandle, String id) {
        return this.discard(ARRIVED, clientHandle, id);
    }

    @Override
    public Iterator<MessagingMessage> getAllArrivedMessages(String clientHandle) {
        return this.all(ARRIVED, clientHandle);
    }

    @Override
    public String storePublication(String clientHandle, MessagingMessage message) {
        return this.store(PUBLICATIONS, clientHandle, message);
    }

    @Override
    public void removePublication(String clientHandle, long messageId) {
        // The boolean from discard is dropped; a missing row only leaves the trace that discard
        // writes.
        this.discard(PUBLICATIONS, clientHandle, Long.toString(messageId));
    }

    @Override
    public void clearPublications(String clientHandle) {
        this.clear(PUBLICATIONS, clientHandle);
    }

    @Override
    public boolean discardPublication(String clientHandle, String id) {
        return this.discard(PUBLICATIONS, clientHandle, id);
    }

    @Override
    public void updatePublicationProgress(String clientHandle, long messageId, int progress) {
        ContentValues values = new ContentValues();
        values.put("progress", progress);
        // The number of updated rows is not checked, so an id that is not in the table for this
        // handle changes nothing and raises no error.
        this.getWritableDatabase().update(PUBLICATIONS, values, BY_ID, new String[] { clientHandle, Long.toString(messageId) });
    }

    @Override
    public Iterator<MessagingMessage> getAllPublications(String clientHandle) {
        return this.all(PUBLICATIONS, clientHandle);
    }
}
