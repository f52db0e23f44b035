package com.obdavo.shareto;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The start: Robolectric, as the host, delivers the intent given by system properties to one
 * activity, with one viewer app installed, grants the storage permission when asked, and prints
 * what the activity did. Run by name, as the README shows; the test run leaves it out.
 */
@RunWith( RobolectricTestRunner.class )
public class Start {

    static Uri uri( String text ) {
        return text.contains( ":" ) ? Uri.parse( text ) : Uri.fromFile( new File( text ) );
    }

    @Test
    @SuppressWarnings( "unchecked" )
    public void run() throws Exception {
        JobsTest.installViewer();
        String name = System.getProperty( "activity" ) , data = System.getProperty( "data" ) , stream = System.getProperty( "stream" );
        Intent intent = new Intent( System.getProperty( "action" , "OpShare".equals( name ) ? Intent.ACTION_SEND : Intent.ACTION_VIEW ) )
                .setDataAndType( data == null ? null : uri( data ) , System.getProperty( "type" ) );
        if ( stream != null ) intent.putExtra( Intent.EXTRA_STREAM , uri( stream ) );
        String[][] extras = { { "text" , Intent.EXTRA_TEXT } , { "realPath" , "realPath" } , { "url" , "url" } };
        for ( String[] extra : extras ) {
            if ( System.getProperty( extra[ 0 ] ) != null ) intent.putExtra( extra[ 1 ] , System.getProperty( extra[ 0 ] ) );
        }
        Activity activity = JobsTest.start( ( Class< ? extends Activity > ) Class.forName( "com.obdavo.shareto.activity." + name ) , intent );
        for ( Intent out ; ( out = shadowOf( activity ).peekNextStartedActivity() ) != null ; ) {
            if ( PackageManager.ACTION_REQUEST_PERMISSIONS.equals( out.getAction() ) ) {
                System.out.println( "asked for the storage permission: granted" );
                shadowOf( JobsTest.app() ).grantPermissions( READ_EXTERNAL_STORAGE );
                JobsTest.answer( activity , PackageManager.PERMISSION_GRANTED );
                continue;
            }
            shadowOf( activity ).getNextStartedActivity();
            boolean chooser = Intent.ACTION_CHOOSER.equals( out.getAction() );
            Intent handed = chooser ? out.getParcelableExtra( Intent.EXTRA_INTENT ) : out;
            System.out.println( "started" + ( chooser ? " through a chooser" : "" ) + ": action=" + handed.getAction()
                    + " data=" + handed.getData() + " type=" + handed.getType() + " extras=" + handed.getExtras()
                    + " flags=0x" + Integer.toHexString( handed.getFlags() ) );
            Uri file = handed.getData() != null ? handed.getData() : handed.getParcelableExtra( Intent.EXTRA_STREAM );
            if ( file != null && "content".equals( file.getScheme() ) ) {
                try {
                    System.out.println( "the viewer read " + JobsTest.read( file ).length + " bytes" );
                } catch ( Exception e ) {
                    System.out.println( "the viewer could not read it: " + e );
                }
            }
            if ( chooser ) shadowOf( activity ).receiveResult( out , Activity.RESULT_OK , null );
        }
        if ( ShadowToast.shownToastCount() > 0 ) System.out.println( "toast: " + ShadowToast.getTextOfLatestToast() );
        System.out.println( "finished: " + activity.isFinishing() );
    }
}
