/*
 * Builds the intents the activities start, and shows short toasts. toViewIntent and toSendIntent
 * move a URI between the data of a view and the EXTRA_STREAM of a send. buildFileIntent wraps a
 * file in a content URI under the FileProvider authority, and convertIntent uses it to turn file
 * URIs into such URIs once isResolvable finds an app. resolveFile goes the other way, from a
 * content URI to a path through the _data column. Every intent built here passes through newIntent
 * and so carries the same flags.
 */
package core.shared.util.tools;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.widget.Toast;

import java.io.File;

/**
 * The intents the activities hand on, and their toasts.
 */
public class IntentUtils {

    public static void showText( Context context , String text ) {
        Toast.makeText( context , text , Toast.LENGTH_SHORT ).show();
    }

    public static void showTextRes( Context context , int resId ) {
        Toast.makeText( context , resId , Toast.LENGTH_SHORT ).show();
    }

    public static boolean isResolvable( Context context , Intent intent ) {
        // Flags 0 count every matching activity, not only those in the default category.
        return !context.getPackageManager().queryIntentActivities( intent , 0 ).isEmpty();
    }

    /** A view of the stream that a send intent carries. */
    public static Intent toViewIntent( Intent send ) {
        return newIntent( Intent.ACTION_VIEW ).setDataAndType( send.getParcelableExtra( Intent.EXTRA_STREAM ) , send.getType() );
    }

    /** A send of the data that a view intent carries. */
    public static Intent toSendIntent( Intent view ) {
        return newIntent( Intent.ACTION_SEND ).putExtra( Intent.EXTRA_STREAM , view.getData() ).setType( view.getType() );
    }

    /** A view or send of the file, under a content URI that {@link FileProvider} serves. */
    public static Intent buildFileIntent( Context context , String action , String type , File file ) {
        Uri uri = new Uri.Builder().scheme( "content" ).authority( context.getPackageName() + FileProvider.SUFFIX )
                .path( file.getAbsolutePath() ).build();
        Intent intent = newIntent( action );
        // setDataAndType sets both values in one call, because Intent's setType clears the data
        // and setData clears the type.
        return Intent.ACTION_SEND.equals( action ) ? intent.putExtra( Intent.EXTRA_STREAM , uri ).setType( type )
                : intent.setDataAndType( uri , type );
    }

    /**
     * Rebuilds an intent whose URI, kept where fromAction keeps it, is the file URI of an existing
     * file, as a toAction intent for that file; null when it is none or no app takes the result.
     */
    public static Intent convertIntent( Context context , String fromAction , String toAction , Intent source ) {
        Uri uri = Intent.ACTION_SEND.equals( fromAction ) ? source.getParcelableExtra( Intent.EXTRA_STREAM ) : source.getData();
        // Content and other schemes answer null here, so the caller handles them.
        if ( uri == null || !"file".equals( uri.getScheme() ) ) return null;
        File file = new File( "" + uri.getPath() );
        if ( !file.exists() ) return null;
        // The source's type is carried over unchanged and may be null.
        Intent intent = buildFileIntent( context , toAction , source.getType() , file );
        return isResolvable( context , intent ) ? intent : null;
    }

    /** The file that a content URI stands for, from the _data column of its provider; null when none. */
    public static File resolveFile( Context context , Uri uri ) {
        try ( Cursor cursor = context.getContentResolver().query( uri , new String[]{ "_data" } , null , null , null ) ) {
            // The try-with-resources closes the cursor, and skips the close when the resolver
            // answered null.
            if ( cursor == null || !cursor.moveToFirst() ) return null;
            // getColumnIndex answers -1 when the provider has no _data column; that case yields
            // null.
            int column = cursor.getColumnIndex( "_data" );
            String path = column < 0 ? null : cursor.getString( column );
            return path == null ? null : new File( path );
        }
    }

    private static Intent newIntent( String action ) {
        // setFlags replaces any earlier flags before the read grant is added. For ACTION_SEND,
        // Android copies EXTRA_STREAM into the intent's ClipData on start, so the grant covers the
        // stream too.
        return new Intent( action ).setFlags( Intent.FLAG_ACTIVITY_NEW_TASK ).addFlags( Intent.FLAG_GRANT_READ_URI_PERMISSION );
    }
}
