/*
 * Keeps a list of JSON events in memory, loaded once from the "events" key of a private
 * SharedPreferences file and rewritten in full after every add or remove. The public methods are
 * synchronized, so they can be called from different threads; check size before calling first.
 */
package ads.library.util;

import android.content.Context;
import android.content.SharedPreferences;

import ads.library.log.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps queued events in order in a SharedPreferences file, so they survive a restart.
 */
public class EventStore {
    private static final String KEY = "events";

    private final SharedPreferences prefs;
    private final List<JSONObject> events = new ArrayList<>();

    private EventStore(SharedPreferences prefs) {
        this.prefs = prefs;
        try {
            // A missing key reads as an empty array; if an entry fails to parse, the entries read
            // before it stay and the rest are dropped.
            JSONArray saved = new JSONArray(prefs.getString(KEY, "[]"));
            for (int i = 0; i < saved.length(); i++) {
                events.add(saved.getJSONObject(i));
            }
        } catch (JSONException e) {
            Logger.log("stored events unreadable, dropped: " + e.getMessage());
        }
    }

    public static EventStore create(String name, Context context) {
        return new EventStore(context.getSharedPreferences(name, Context.MODE_PRIVATE));
    }

    public synchronized void add(JSONObject event) {
        events.add(event);
        save();
    }

    public synchronized int size() {
        return events.size();
    }

    public synchronized JSONObject first() {
        // Throws IndexOutOfBoundsException when the store is empty.
        return events.get(0);
    }

    public synchronized void remove(JSONObject event) {
        events.remove(event);
        save();
    }

    private void save() {
        // commit writes synchronously, so each add or remove blocks until the whole list is
        // stored.
        prefs.edit().putString(KEY, new JSONArray(events).toString()).commit();
    }
}
