/*
 * Serves files read-only under content URIs whose path is the file's absolute path. openFile opens
 * that path, getType guesses a MIME type from its name, and query answers one row with the path in
 * _data. Nothing is stored, so the write calls change nothing.
 */
package core.shared.util.tools;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.URLConnection;

/**
 * Serves the files that {@link IntentUtils#buildFileIntent} hands on, read-only, to the apps that
 * are granted their URI. The URI's path is the file's absolute path.
 */
public class FileProvider extends ContentProvider {

    /** Appended to the package name, it is the authority in the manifest. */
    static final String SUFFIX = ".files";

    @Override
    public boolean onCreate() {
        // There is no state to set up; true reports the provider as loaded.
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile( Uri uri , String mode ) throws FileNotFoundException {
        // The mode is ignored, so every open is read-only. The "" + turns a null path into the
        // text "null", so File is never built from null.
        return ParcelFileDescriptor.open( new File( "" + uri.getPath() ) , ParcelFileDescriptor.MODE_READ_ONLY );
    }

    @Override
    public String getType( Uri uri ) {
        // Null when URLConnection's table knows no type for the name's extension.
        return URLConnection.guessContentTypeFromName( uri.getPath() );
    }

    /** Answers the file's path as _data, which {@link IntentUtils#resolveFile} reads. */
    @Override
    public Cursor query( Uri uri , String[] projection , String selection , String[] selectionArgs , String sortOrder ) {
        MatrixCursor cursor = new MatrixCursor( new String[]{ "_data" } );
        // Projection, selection and sort are ignored: the answer is always this one row.
        cursor.addRow( new Object[]{ uri.getPath() } );
        return cursor;
    }

    @Override
    public Uri insert( Uri uri , ContentValues values ) {
        // Nothing is stored, so insert answers null and delete and update report zero rows.
        return null;
    }

    @Override
    public int delete( Uri uri , String selection , String[] selectionArgs ) {
        return 0;
    }

    @Override
    public int update( Uri uri , ContentValues values , String selection , String[] selectionArgs ) {
        return 0;
    }
}
