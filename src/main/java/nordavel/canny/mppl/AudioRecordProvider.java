package nordavel.canny.mppl;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

/**
 * Serves the playlist table of AudioRecordDBHelper at AudioRecordContract.URI. Projection,
 * selection, arguments and sort order are passed through as the callers give them.
 */
public class AudioRecordProvider extends ContentProvider {

    private AudioRecordDBHelper mHelper;

    @Override
    public boolean onCreate() {
        mHelper = new AudioRecordDBHelper(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return mHelper.getReadableDatabase().query(AudioRecordDB.TBL_NAME, projection, selection, selectionArgs, null, null, sortOrder);
    }

    /**
     * Returns the URI with the new row id as its last segment, or null when the insert fails.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = mHelper.getWritableDatabase().insert(AudioRecordDB.TBL_NAME, null, values);
        return id < 0 ? null : ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return mHelper.getWritableDatabase().update(AudioRecordDB.TBL_NAME, values, selection, selectionArgs);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return mHelper.getWritableDatabase().delete(AudioRecordDB.TBL_NAME, selection, selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
