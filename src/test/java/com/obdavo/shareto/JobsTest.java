/*
 * Robolectric tests that start each activity on an intent as Android would deliver it. They then
 * check the intent it hands on, its toast, and whether it finished. setUp installs a viewer that
 * takes any VIEW or SEND and grants the storage permission, so the activities can find a target
 * and read files. Input files live in a temporary folder and hold their own name as content, so a
 * read through the served URI shows which file was reached. Helpers read the output either as a
 * direct start or as the intent inside a chooser.
 */
package com.obdavo.shareto;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.content.Intent.ACTION_SEND;
import static android.content.Intent.ACTION_VIEW;
import static android.content.Intent.EXTRA_STREAM;
import static com.obdavo.shareto.Start.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.obdavo.shareto.activity.OpApk1;
import com.obdavo.shareto.activity.OpShare;
import com.obdavo.shareto.activity.OpView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** The jobs of shared/JOBS.md, each from the intent Android delivers to the intent handed on. */
@RunWith( RobolectricTestRunner.class )
public class JobsTest {

    /**
     * APK is the MIME type of Android packages.
     */
    static final String APK = "application/vnd.android.package-archive" , TEXT = "text/plain";
    /**
     * A content URI of another app's provider; no test ever maps it to a file.
     */
    static final Uri OTHER = Uri.parse( "content://org.example.files/doc/7" );

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void setUp() throws Exception {
        installViewer();
        shadowOf( app() ).grantPermissions( READ_EXTERNAL_STORAGE );
    }

    File file( String name ) throws Exception {
        // The bytes are the name, so reading "a.apk" back through the provider yields "a.apk".
        return Files.write( tmp.newFile( name ).toPath() , name.getBytes() ).toFile();
    }

    /** A file inside the app's own data directory. */
    static File secret() throws Exception {
        // The app's data directory, created here if Robolectric has not made it.
        File secret = new File( app().getApplicationInfo().dataDir , "secret.apk" );
        secret.getParentFile().mkdirs();
        return Files.write( secret.toPath() , new byte[]{ 1 } ).toFile();
    }

    static Uri served( File file ) {
        // Mirrors buildFileIntent for package com.obdavo.shareto: the authority with ".files",
        // then the absolute path.
        return Uri.parse( "content://com.obdavo.shareto.files" + file.getAbsolutePath() );
    }

    static Intent view( Uri data , String type ) {
        return new Intent( ACTION_VIEW ).setDataAndType( data , type );
    }

    static Intent send( Uri stream , String type ) {
        return new Intent( ACTION_SEND ).putExtra( EXTRA_STREAM , stream ).setType( type );
    }

    /** The intent handed on has the expected action, data, type and stream. */
    static void same( Intent expected , Intent out ) {
        // filterEquals compares action, data, type, class and categories but not extras, hence the
        // separate stream check.
        assertTrue( "" + out , expected.filterEquals( out ) );
        assertEquals( expected.getParcelableExtra( EXTRA_STREAM ) , out.getParcelableExtra( EXTRA_STREAM ) );
    }

    /** The intent the activity handed on directly, after which it finished. */
    static Intent started( Activity activity ) {
        assertTrue( activity.isFinishing() );
        // This takes the intent off the list, and is null when the activity started nothing.
        return shadowOf( activity ).getNextStartedActivity();
    }

    /**
     * The intent the activity offered through a chooser, whose result then ends the activity. The
     * chooser leaves both lists of started intents, so that no later test reads it.
     */
    static Intent chosen( Activity activity ) {
        ShadowActivity.IntentForResult chooser = shadowOf( activity ).getNextStartedActivityForResult();
        // Started for a result, the chooser sits in both lists; taking it from both keeps later
        // reads clean.
        assertSame( chooser.intent , shadowOf( activity ).getNextStartedActivity() );
        assertEquals( Intent.ACTION_CHOOSER , chooser.intent.getAction() );
        // A negative request code would mean no result ever comes back to end the activity.
        assertTrue( "a result comes back" , chooser.requestCode >= 0 );
        assertFalse( activity.isFinishing() );
        // A cancelled chooser is enough to make the activity finish.
        shadowOf( activity ).receiveResult( chooser.intent , Activity.RESULT_CANCELED , null );
        assertTrue( activity.isFinishing() );
        return chooser.intent.getParcelableExtra( Intent.EXTRA_INTENT );
    }

    @Test
    public void job1_apkOpensAsInstallViewThatTheInstallerReads() throws Exception {
        File apk = file( "a.apk" );
        // Three forms of the same file: its file URI, another provider's URI with a realPath
        // extra, and the served URI. All end as one served view.
        for ( Intent input : new Intent[]{ view( Uri.fromFile( apk ) , APK ) ,
                view( OTHER , APK ).putExtra( "realPath" , apk.getPath() ) , view( served( apk ) , APK ) } ) {
            Intent out = started( start( OpApk1.class , input ) );
            same( view( served( apk ) , APK ) , out );
            // The read goes through the content resolver to FileProvider.openFile.
            assertEquals( "a.apk" , new String( read( out.getData() ) ) );
        }
    }

    @Test
    public void job2_sharedFileOpensAsView() throws Exception {
        File txt = file( "a.txt" );
        // A url extra with a real path wins over the stream, which is handed on as a served view.
        same( view( served( txt ) , TEXT ) , started( start( OpShare.class , send( OTHER , TEXT ).putExtra( "url" , txt.getPath() ) ) ) );
        same( view( served( txt ) , TEXT ) , started( start( OpShare.class , send( Uri.fromFile( txt ) , TEXT ) ) ) );
        // With no path to find, the foreign URI is offered unchanged through a chooser.
        same( view( OTHER , "image/png" ) , chosen( start( OpShare.class , send( OTHER , "image/png" ) ) ) );
    }

    @Test
    public void job3_sharedLinkOpensThroughChooser() {
        Intent input = new Intent( ACTION_SEND ).putExtra( Intent.EXTRA_TEXT , "https://example.org/a?b=c" ).setType( TEXT );
        // The view's type is null because the input's text/plain describes the text, not the link.
        same( view( Uri.parse( "https://example.org/a?b=c" ) , null ) , chosen( start( OpShare.class , input ) ) );
    }

    @Test
    public void job4_viewedLinkIsSharedAsText() {
        Intent out = started( start( OpView.class , view( Uri.parse( "http://example.org/" ) , null ) ) );
        assertEquals( "Share http://example.org/" , ShadowToast.getTextOfLatestToast() );
        same( new Intent( ACTION_SEND ).setType( TEXT ) , out );
        assertEquals( "http://example.org/" , out.getStringExtra( Intent.EXTRA_TEXT ) );
    }

    @Test
    public void job5_viewedFileIsShared() throws Exception {
        File txt = file( "a.txt" );
        // A realPath extra gives a direct send of the served file. Without one, the original URI
        // is offered through a chooser, and a file URI is kept as it is.
        same( send( served( txt ) , TEXT ) , started( start( OpView.class , view( OTHER , TEXT ).putExtra( "realPath" , txt.getPath() ) ) ) );
        same( send( OTHER , TEXT ) , chosen( start( OpView.class , view( OTHER , TEXT ) ) ) );
        same( send( Uri.fromFile( txt ) , TEXT ) , chosen( start( OpView.class , view( Uri.fromFile( txt ) , TEXT ) ) ) );
    }

    @Test
    @SuppressWarnings( "unchecked" )
    public void mistakesEndInTheirToast() throws Exception {
        Uri secret = Uri.fromFile( secret() );
        // Each case gives the activity, its input and the toast it must show: no data, a non-http
        // link, a missing file, a file in the app's own data directory, and a foreign URI with no
        // path.
        Object[][] cases = {
                { OpApk1.class , new Intent( ACTION_VIEW ).setType( APK ) , "Nothing to open here" } ,
                { OpShare.class , new Intent( ACTION_SEND ).setType( TEXT ) , "Nothing to open here" } ,
                { OpShare.class , new Intent( ACTION_SEND ).setType( TEXT ).putExtra( Intent.EXTRA_TEXT , "ftp://x" ) ,
                        "The shared text is no http or https link" } ,
                { OpApk1.class , view( Uri.parse( "file:///no/such.apk" ) , APK ) , "Cannot open file:///no/such.apk" } ,
                { OpApk1.class , view( secret , APK ) , "Cannot open " + secret } ,
                { OpApk1.class , view( OTHER , APK ) , "Cannot open " + OTHER } };
        for ( Object[] c : cases ) {
            Activity activity = start( ( Class< ? extends Activity > ) c[ 0 ] , ( Intent ) c[ 1 ] );
            assertEquals( c[ 2 ] , ShadowToast.getTextOfLatestToast() );
            // Each mistake ends the activity with nothing handed on.
            assertNull( started( activity ) );
        }
    }

    @Test
    public void privateFilesStayInPlaceOfTheirPath() throws Exception {
        String secret = secret().getPath();
        // Paths inside the app's data directory are not used: the original foreign URI goes
        // through a chooser instead.
        same( send( OTHER , TEXT ) , chosen( start( OpView.class , view( OTHER , TEXT ).putExtra( "realPath" , secret ) ) ) );
        same( view( OTHER , TEXT ) , chosen( start( OpShare.class , send( OTHER , TEXT ).putExtra( "url" , secret ) ) ) );
    }

    /**
     * Starts the activity on a copy of the intent without the permission, denies it once, then grants
     * it, unless Android may ask no more.
     */
    static Activity askedTwice( Class< ? extends Activity > type , Intent intent , boolean mayAskAgain ) {
        // Denied again for each call, since setUp granted the permission.
        shadowOf( app() ).denyPermissions( READ_EXTERNAL_STORAGE );
        shadowOf( app().getPackageManager() ).setShouldShowRequestPermissionRationale( READ_EXTERNAL_STORAGE , mayAskAgain );
        // The copy keeps the caller's intent unchanged by the activity.
        Activity activity = start( type , new Intent( intent ) );
        answer( activity , PackageManager.PERMISSION_DENIED );
        // Finishing only when Android may not ask again.
        assertEquals( !mayAskAgain , activity.isFinishing() );
        if ( !mayAskAgain ) return activity;
        shadowOf( app() ).grantPermissions( READ_EXTERNAL_STORAGE );
        answer( activity , PackageManager.PERMISSION_GRANTED );
        return activity;
    }

    @Test
    public void permissionIsAskedUntilGrantedOrDeniedForGood() throws Exception {
        File apk = file( "a.apk" );
        // A view of an APK file, a send of that file as text, and a view with a url extra naming
        // it.
        Intent[] inputs = { view( Uri.fromFile( apk ) , APK ) , send( Uri.fromFile( apk ) , TEXT ) , view( OTHER , TEXT ).putExtra( "url" , apk.getPath() ) };
        // Denied for good, Android answers each new request at once: the activity stops asking.
        assertNull( started( askedTwice( OpApk1.class , inputs[ 0 ] , false ) ) );
        assertNull( started( askedTwice( OpShare.class , inputs[ 1 ] , false ) ) );
        assertNull( started( askedTwice( OpView.class , inputs[ 2 ] , false ) ) );
        // Granted on the second request, each goes on as it would with the permission already
        // held.
        same( view( served( apk ) , APK ) , started( askedTwice( OpApk1.class , inputs[ 0 ] , true ) ) );
        same( view( served( apk ) , TEXT ) , chosen( askedTwice( OpShare.class , inputs[ 1 ] , true ) ) );
        same( send( served( apk ) , TEXT ) , started( askedTwice( OpView.class , inputs[ 2 ] , true ) ) );
    }
}
