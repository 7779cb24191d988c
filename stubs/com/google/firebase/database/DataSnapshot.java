// Stand-in for the Firebase Realtime Database: the value read at one path.
package com.google.firebase.database;

import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Field;
import java.util.Iterator;

public class DataSnapshot {
    private final Object value;

    DataSnapshot(Object value) {
        this.value = value;
    }

    /** Fills a new instance's fields from the keys of the object here; null where there is none. */
    public <T> T getValue(Class<T> type) {
        if (!(value instanceof JSONObject)) {
            return null;
        }
        JSONObject object = (JSONObject) value;
        try {
            T result = type.getDeclaredConstructor().newInstance();
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                try {
                    Field field = type.getDeclaredField(key);
                    field.setAccessible(true);
                    field.set(result, object.get(key));
                } catch (NoSuchFieldException ignored) {
                    // keys without a field are left out, as the database does
                }
            }
            return result;
        } catch (ReflectiveOperationException | JSONException e) {
            throw new IllegalStateException("Cannot convert the value to " + type.getName(), e);
        }
    }
}
