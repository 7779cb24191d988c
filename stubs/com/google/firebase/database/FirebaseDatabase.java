// Stand-in for the Firebase Realtime Database: the data is the local JSON file that the system
// property "firebase.database.file" names, read each time a listener is added.
package com.google.firebase.database;

public class FirebaseDatabase {
    private static final FirebaseDatabase instance = new FirebaseDatabase();
    boolean online = true;

    public static FirebaseDatabase getInstance() {
        return instance;
    }

    public DatabaseReference getReference(String path) {
        return new DatabaseReference(this, path);
    }

    /** Listeners added after this get no data. */
    public void goOffline() {
        online = false;
    }
}
