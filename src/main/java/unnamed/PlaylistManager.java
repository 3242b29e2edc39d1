package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Keeps the index of the current track in the app's default preferences, so the player activity
 * reads back the index that the playback service saved.
 */
public class PlaylistManager {

    public static final String KEY_INDEX = "playlist_current_index";

    public final SharedPreferences prefs;

    public PlaylistManager(Context context) {
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public final void setCurrentIndex(int index) {
        saveIndex(index);
    }

    public final int getCurrentIndex() {
        return prefs.getInt(KEY_INDEX, 0);
    }

    public final void saveIndex(int index) {
        prefs.edit().putInt(KEY_INDEX, index).commit();
    }

    public final void clear() {
        prefs.edit().remove(KEY_INDEX).commit();
    }

    public final void release() {
        clear();
    }
}
