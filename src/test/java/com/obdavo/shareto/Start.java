/*
 * Helpers that start an activity the way Android would, and a run entry point built on them. run
 * installs one viewer, builds the intent from system properties, and starts the named activity
 * once its manifest takes the intent. It then walks everything the activity starts. Permission
 * requests are granted and answered. Other intents are printed, opened through the content
 * resolver when they carry a content URI, and a chooser is answered. The JobsTest tests share app,
 * installViewer, start, read and answer.
 */
package com.obdavo.shareto;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import java.io.File;
import java.io.InputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

/**
 * The start: Robolectric, as the host, delivers the intent given by system properties to one
 * activity, with one viewer app installed, grants the storage permission when asked, and prints
 * what the activity did. Run by name, as the README shows; the test run leaves it out. The tests
 * use its host's part too.
 */
@RunWith( RobolectricTestRunner.class )
public class Start {

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** One other app takes VIEW and SEND of any data, as a viewer on a device. */
    static void installViewer() throws Exception {
        // A package other than this app's, so intents handed on resolve outside it.
        ComponentName viewer = new ComponentName( "org.example.viewer" , "org.example.viewer.Main" );
        ShadowPackageManager pm = shadowOf( app().getPackageManager() );
        pm.addActivityIfNotPresent( viewer );
        IntentFilter filter = new IntentFilter( Intent.ACTION_VIEW );
        filter.addAction( Intent.ACTION_SEND );
        filter.addDataType( "*/*" );
        pm.addIntentFilterForActivity( viewer , filter );
    }

    /** Starts the activity as Android does, after its manifest's intent filters have taken the intent. */
    static Activity start( Class< ? extends Activity > type , Intent intent ) {
        boolean taken = false;
        // MATCH_DEFAULT_ONLY keeps only filters with the DEFAULT category, as startActivity does.
        for ( ResolveInfo info : app().getPackageManager().queryIntentActivities( intent , PackageManager.MATCH_DEFAULT_ONLY ) ) {
            taken |= info.activityInfo.name.equals( type.getName() );
        }
        // Fails when the activity's manifest filters would not take the intent.
        assertTrue( type.getSimpleName() + " takes " + intent , taken );
        // Only onCreate runs; the activity is neither started nor resumed.
        return Robolectric.buildActivity( type , intent ).create().get();
    }

    /** What a receiving app reads through the content resolver. */
    static byte[] read( Uri uri ) throws Exception {
        // For served URIs this reaches FileProvider.openFile.
        try ( InputStream in = app().getContentResolver().openInputStream( uri ) ) {
            return in.readAllBytes();
        }
    }

    /** Answers the activity's pending request for the storage permission, as Android does. */
    static void answer( Activity activity , int result ) {
        // Robolectric records the permission request as a started activity with
        // ACTION_REQUEST_PERMISSIONS; this takes it off the list.
        Intent ask = shadowOf( activity ).getNextStartedActivity();
        String[] asked = { READ_EXTERNAL_STORAGE };
        assertEquals( PackageManager.ACTION_REQUEST_PERMISSIONS , ask.getAction() );
        assertArrayEquals( asked , ask.getStringArrayExtra( PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES ) );
        // Sent as Android sends it, this result reaches the activity's onRequestPermissionsResult
        // with the given grant.
        shadowOf( activity ).receiveResult( ask , Activity.RESULT_OK , new Intent()
                .putExtra( PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES , asked )
                .putExtra( PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS , new int[]{ result } ) );
    }

    static Uri uri( String text ) {
        return text.contains( ":" ) ? Uri.parse( text ) : Uri.fromFile( new File( text ) );
    }

    @Test
    @SuppressWarnings( "unchecked" )
    public void run() throws Exception {
        installViewer();
        String name = System.getProperty( "activity" ) , data = System.getProperty( "data" ) , stream = System.getProperty( "stream" );
        // The action defaults to SEND for OpShare and VIEW otherwise. With no data, the type alone
        // is set.
        Intent intent = new Intent( System.getProperty( "action" , "OpShare".equals( name ) ? Intent.ACTION_SEND : Intent.ACTION_VIEW ) )
                .setDataAndType( data == null ? null : uri( data ) , System.getProperty( "type" ) );
        if ( stream != null ) intent.putExtra( Intent.EXTRA_STREAM , uri( stream ) );
        // Each pair maps a property name to the extra key it fills; "text" fills EXTRA_TEXT.
        String[][] extras = { { "text" , Intent.EXTRA_TEXT } , { "realPath" , "realPath" } , { "url" , "url" } };
        for ( String[] extra : extras ) {
            if ( System.getProperty( extra[ 0 ] ) != null ) intent.putExtra( extra[ 1 ] , System.getProperty( extra[ 0 ] ) );
        }
        Activity activity = start( ( Class< ? extends Activity > ) Class.forName( "com.obdavo.shareto.activity." + name ) , intent );
        // Peeking leaves a permission request on the list for answer to take.
        for ( Intent out ; ( out = shadowOf( activity ).peekNextStartedActivity() ) != null ; ) {
            if ( PackageManager.ACTION_REQUEST_PERMISSIONS.equals( out.getAction() ) ) {
                System.out.println( "asked for the storage permission: granted" );
                shadowOf( app() ).grantPermissions( READ_EXTERNAL_STORAGE );
                answer( activity , PackageManager.PERMISSION_GRANTED );
                // Granting can make the activity start its handed-on intent, so the loop looks
                // again.
                continue;
            }
            shadowOf( activity ).getNextStartedActivity();
            boolean chooser = Intent.ACTION_CHOOSER.equals( out.getAction() );
            Intent handed = chooser ? out.getParcelableExtra( Intent.EXTRA_INTENT ) : out;
            System.out.println( "started" + ( chooser ? " through a chooser" : "" ) + ": action=" + handed.getAction()
                    + " data=" + handed.getData() + " type=" + handed.getType() + " extras=" + handed.getExtras()
                    + " flags=0x" + Integer.toHexString( handed.getFlags() ) );
            // The URI is in the data for a view and in EXTRA_STREAM for a send.
            Uri file = handed.getData() != null ? handed.getData() : handed.getParcelableExtra( Intent.EXTRA_STREAM );
            // Only content URIs are read, as the viewer would read them through its resolver.
            if ( file != null && "content".equals( file.getScheme() ) ) {
                try {
                    System.out.println( "the viewer read " + read( file ).length + " bytes" );
                } catch ( Exception e ) {
                    System.out.println( "the viewer could not read it: " + e );
                }
            }
            // Answering the chooser lets the activity finish; the loop then ends once nothing more
            // was started.
            if ( chooser ) shadowOf( activity ).receiveResult( out , Activity.RESULT_OK , null );
        }
        // Only the latest toast is printed.
        if ( ShadowToast.shownToastCount() > 0 ) System.out.println( "toast: " + ShadowToast.getTextOfLatestToast() );
        System.out.println( "finished: " + activity.isFinishing() );
    }
}
