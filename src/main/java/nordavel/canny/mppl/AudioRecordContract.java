/*
 * Collects the column names, provider authority and content URI for the playlist-record table.
 * PROJECTION_ALL lists all seven columns in the same order as the table's CREATE statement.
 */
package nordavel.canny.mppl;

import android.net.Uri;

public final class AudioRecordContract {

    public static final String SORT_ORDER_DEFAULT = "nameASC";
    public static final String _ID ="id";
    public static final String NAME = "name";
    public static final String SONGS_LIST = "songs_list_id";
    public static final String LAST_PLAYED = "last_played_id";
    public static final String LAST_PLAYED_LENGTH ="last_played_len";
    public static final String SHUFFLE = "is_shuffle";
    public static final String REPEAT = "repeat_mode";

    public static final String PROVIDER_NAME =
            "nordavel.canny.mp";

    public static final String URL =
            "content://" + PROVIDER_NAME + "/audiorecord";

    /**
     * Parsed once from URL when the class loads, so the Uri and the string form always agree.
     */
    public static final Uri URI = Uri.parse(URL);

    public static final String[] PROJECTION_ALL = {
            _ID,
            NAME,
            SONGS_LIST,
            LAST_PLAYED,
            LAST_PLAYED_LENGTH,
            SHUFFLE,
            REPEAT};

}
