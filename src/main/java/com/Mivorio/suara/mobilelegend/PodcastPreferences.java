/*
 * Reads the app's player type from the default shared preferences, where it is kept as a
 * PlayerType constant name.
 */
package com.Mivorio.suara.mobilelegend;

import android.content.Context;
import android.preference.PreferenceManager;

/** The app-wide player settings, kept in the default shared preferences. */
public final class PodcastPreferences {

    /** Preference key of the player type, stored by its enum name. */
    public static final String KEY_PLAYER_TYPE = "player_type";

    private PodcastPreferences() {
    }

    /** The player type set for the app; STREAM unless one has been stored. */
    public static PlayerType getPlayerType(Context context) {
        String name = PreferenceManager.getDefaultSharedPreferences(context)
                .getString(KEY_PLAYER_TYPE, PlayerType.STREAM.name());
        // valueOf throws IllegalArgumentException when the stored name matches no PlayerType
        // constant.
        return PlayerType.valueOf(name);
    }
}
