/*
 * Opens the playlist database through SQLiteOpenHelper, which runs onCreate when the file is first
 * created and onUpgrade when VERSION rises above the stored version.
 */
package nordavel.canny.mppl;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class AudioRecordDBHelper extends SQLiteOpenHelper {

    private static final String NAME = "CannyAudioRecord.db";
    private static final int VERSION = 1;

    public AudioRecordDBHelper(Context context) {
        super(context, NAME, null, VERSION);
    }
    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE CannyPlayLists(id INTEGER PRIMARY KEY AUTOINCREMENT,name TEXT NOT NULL,songs_list_id TEXT NOT NULL,last_played_id TEXT,last_played_len TEXT,is_shuffle TEXT,repeat_mode TEXT);");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        // An upgrade loses every stored playlist, because the table is dropped and onCreate
        // rebuilds it empty.
        db.execSQL("DROP TABLE IF EXISTS CannyPlayLists");
        onCreate(db);
    }

}
