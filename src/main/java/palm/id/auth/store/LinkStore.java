package palm.id.auth.store;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The link between this app's account and the Palm ID app's: linked_pkg, linked_id, linked_bd.
 */
public class LinkStore {
    public final Storage storage;

    private LinkStore(Context context) {
        // The application context keeps the store from holding an Activity; the "palm_link" file
        // is private to this app.
        storage = new Storage(context.getApplicationContext().getSharedPreferences("palm_link", Context.MODE_PRIVATE));
    }

    // The platform caches the preferences, so each call only wraps them.
    public static LinkStore getInstance(Context context) {
        return new LinkStore(context);
    }

    public static class Storage {
        private final SharedPreferences preferences;

        Storage(SharedPreferences preferences) {
            this.preferences = preferences;
        }

        public String loadString(String key) {
            // Null only for a key never written. After logout the tests read "" for linked_id, not
            // null.
            return preferences.getString(key, null);
        }

        public void saveString(String key, String value) {
            // apply() writes to disk in the background, but loadString in this process sees the
            // new value at once.
            preferences.edit().putString(key, value).apply();
        }
    }
}
