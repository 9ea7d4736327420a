/*
 * The kinds of external storage directory that the path handler can be asked for; each index is
 * its position, as EnumCodec reads it back.
 */
package app.storage;

import android.os.Environment;

public enum PathType {
    ROOT(0, null),
    MUSIC(1, Environment.DIRECTORY_MUSIC),
    PODCASTS(2, Environment.DIRECTORY_PODCASTS),
    RINGTONES(3, Environment.DIRECTORY_RINGTONES),
    ALARMS(4, Environment.DIRECTORY_ALARMS),
    NOTIFICATIONS(5, Environment.DIRECTORY_NOTIFICATIONS),
    PICTURES(6, Environment.DIRECTORY_PICTURES),
    MOVIES(7, Environment.DIRECTORY_MOVIES),
    DOWNLOADS(8, Environment.DIRECTORY_DOWNLOADS),
    DCIM(9, Environment.DIRECTORY_DCIM),
    DOCUMENTS(10, Environment.DIRECTORY_DOCUMENTS);

    public final int index;
    /** The Environment directory type, or null for the root of the app's external storage. */
    public final String directory;

    PathType(int index, String directory) {
        this.index = index;
        this.directory = directory;
    }
}
