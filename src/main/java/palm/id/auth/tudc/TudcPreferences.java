/*
 * Keeps one shared instance per preference-file name in a static map, so every caller naming the
 * same file gets the same object. Its preferences field stays null until init is given a context.
 */
package palm.id.auth.tudc;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;

/**
 * The TUDC preferences an app names in its auth param, one instance per name.
 */
public class TudcPreferences {
    private static final Map<String, TudcPreferences> sInstances = new HashMap<>();
    public final String spName;
    public SharedPreferences preferences;

    private TudcPreferences(String spName) {
        this.spName = spName;
    }

    /**
     * Synchronized so two threads asking for a new name cannot each create and store their own
     * instance.
     */
    public static synchronized TudcPreferences getInstance(String spName) {
        TudcPreferences instance = sInstances.get(spName);
        if (instance == null) {
            instance = new TudcPreferences(spName);
            sInstances.put(spName, instance);
        }
        return instance;
    }

    public void init(Context context) {
        preferences = context.getApplicationContext().getSharedPreferences(spName, Context.MODE_PRIVATE);
    }
}
