/*
 * Interface constants naming the SQLite file, the schema version and the playlist table, with the
 * CREATE statement built from the contract's column names.
 */
package nordavel.canny.mppl;

interface AudioRecordDB {
    String DB_NAME = "CannyAudioRecord.db";
    int DB_VERSION = 1;

    String TBL_NAME ="CannyPlayLists";

    /**
     * id autoincrements and name and songs_list_id are required; every other column is nullable
     * TEXT, including the shuffle and repeat values.
     */
    String CREATE_TABLE =
            "CREATE TABLE "+TBL_NAME
                    +"("
                    + AudioRecordContract._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + AudioRecordContract.NAME + " TEXT NOT NULL,"
                    + AudioRecordContract.SONGS_LIST + " TEXT NOT NULL,"
                    + AudioRecordContract.LAST_PLAYED + " TEXT,"
                    + AudioRecordContract.LAST_PLAYED_LENGTH + " TEXT,"
                    + AudioRecordContract.SHUFFLE + " TEXT,"
                    + AudioRecordContract.REPEAT + " TEXT"
                    +");";

    String UPGRADE_TABLE =
            "DROP TABLE IF EXISTS"+TBL_NAME;
}
