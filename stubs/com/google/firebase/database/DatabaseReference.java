// Stand-in for the Firebase Realtime Database: a path into the JSON file that FirebaseDatabase reads.
package com.google.firebase.database;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

public class DatabaseReference {
    private final FirebaseDatabase database;
    private final String path;

    DatabaseReference(FirebaseDatabase database, String path) {
        this.database = database;
        this.path = path;
    }

    public DatabaseReference child(String childPath) {
        return new DatabaseReference(database, path + "/" + childPath);
    }

    /** Reads the file and hands the value at this path to the listener once. */
    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        if (!database.online) {
            return listener;
        }
        Object value;
        try {
            String file = System.getProperty("firebase.database.file");
            value = new JSONObject(new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8));
        } catch (Exception e) {
            listener.onCancelled(new DatabaseError(-1, "Cannot read the database file: " + e.getMessage()));
            return listener;
        }
        for (String key : path.split("/")) {
            value = value instanceof JSONObject ? ((JSONObject) value).opt(key) : null;
        }
        listener.onDataChange(new DataSnapshot(value));
        return listener;
    }

    /** The stand-in keeps no connection, so there are no writes to queue for a disconnect. */
    public void onDisconnect() {
    }
}
