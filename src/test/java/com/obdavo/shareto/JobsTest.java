package com.obdavo.shareto;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.content.Intent.ACTION_SEND;
import static android.content.Intent.ACTION_VIEW;
import static android.content.Intent.EXTRA_INTENT;
import static android.content.Intent.EXTRA_STREAM;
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

import com.obdavo.shareto.activity.OpApk1;
import com.obdavo.shareto.activity.OpShare;
import com.obdavo.shareto.activity.OpView;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

/** The jobs of shared/JOBS.md, each from the intent Android delivers to the intent handed on. */
@RunWith( RobolectricTestRunner.class )
public class JobsTest {

    static final String APK = "application/vnd.android.package-archive";
    static final Uri OTHER = Uri.parse( "content://org.example.files/doc/7" );

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The host's part: one other app takes VIEW and SEND of any data, as a viewer on a device. */
    public static void installViewer() throws Exception {
        ComponentName viewer = new ComponentName( "org.example.viewer" , "org.example.viewer.Main" );
        ShadowPackageManager pm = shadowOf( app().getPackageManager() );
        pm.addActivityIfNotPresent( viewer );
        IntentFilter filter = new IntentFilter( ACTION_VIEW );
        filter.addAction( ACTION_SEND );
        filter.addDataType( "*/*" );
        pm.addIntentFilterForActivity( viewer , filter );
    }

    /** Starts the activity as Android does, after its manifest's intent filters have taken the intent. */
    public static Activity start( Class< ? extends Activity > type , Intent intent ) {
        boolean taken = false;
        for ( ResolveInfo info : app().getPackageManager().queryIntentActivities( intent , PackageManager.MATCH_DEFAULT_ONLY ) ) {
            taken |= info.activityInfo.name.equals( type.getName() );
        }
        assertTrue( type.getSimpleName() + " takes " + intent , taken );
        return Robolectric.buildActivity( type , intent ).create().get();
    }

    /** What a receiving app reads through the content resolver. */
    public static byte[] read( Uri uri ) throws Exception {
        try ( InputStream in = app().getContentResolver().openInputStream( uri ) ) {
            return in.readAllBytes();
        }
    }

    /** Answers the activity's pending request for the storage permission, as Android does. */
    public static void answer( Activity activity , int result ) {
        Intent ask = shadowOf( activity ).getNextStartedActivity();
        String[] asked = { READ_EXTERNAL_STORAGE };
        assertEquals( PackageManager.ACTION_REQUEST_PERMISSIONS , ask.getAction() );
        assertArrayEquals( asked , ask.getStringArrayExtra( PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES ) );
        shadowOf( activity ).receiveResult( ask , Activity.RESULT_OK , new Intent()
                .putExtra( PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES , asked )
                .putExtra( PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS , new int[]{ result } ) );
    }

    @Before
    public void setUp() throws Exception {
        installViewer();
        shadowOf( app() ).grantPermissions( READ_EXTERNAL_STORAGE );
    }

    File file( String name ) throws Exception {
        File file = tmp.newFile( name );
        Files.write( file.toPath() , name.getBytes() );
        return file;
    }

    /** A file inside the app's own data directory. */
    static File secret() throws Exception {
        File secret = new File( app().getApplicationInfo().dataDir , "secret.apk" );
        secret.getParentFile().mkdirs();
        Files.write( secret.toPath() , new byte[]{ 1 } );
        return secret;
    }

    static Uri served( File file ) {
        return Uri.parse( "content://com.obdavo.shareto.files" + file.getAbsolutePath() );
    }

    static Intent view( Uri data , String type ) {
        return new Intent( ACTION_VIEW ).setDataAndType( data , type );
    }

    static Intent send( Uri stream , String type ) {
        return new Intent( ACTION_SEND ).putExtra( EXTRA_STREAM , stream ).setType( type );
    }

    /** The intent the activity handed on directly, after which it finished. */
    static Intent started( Activity activity ) {
        assertTrue( activity.isFinishing() );
        return shadowOf( activity ).getNextStartedActivity();
    }

    /** The intent the activity offered through a chooser, whose result then ends the activity. */
    static Intent chosen( Activity activity ) {
        ShadowActivity.IntentForResult chooser = shadowOf( activity ).getNextStartedActivityForResult();
        assertEquals( Intent.ACTION_CHOOSER , chooser.intent.getAction() );
        assertTrue( "a result comes back", chooser.requestCode >= 0 );
        assertFalse( activity.isFinishing() );
        shadowOf( activity ).receiveResult( chooser.intent , Activity.RESULT_CANCELED , null );
        assertTrue( activity.isFinishing() );
        return chooser.intent.getParcelableExtra( EXTRA_INTENT );
    }

    @Test
    public void job1_apkOpensAsInstallViewThatTheInstallerReads() throws Exception {
        File apk = file( "a.apk" );
        Intent[] inputs = { view( Uri.fromFile( apk ) , APK ) , view( OTHER , APK ).putExtra( "realPath" , apk.getPath() ) ,
                view( served( apk ) , APK ) };
        for ( Intent input : inputs ) {
            Intent out = started( start( OpApk1.class , input ) );
            assertEquals( ACTION_VIEW , out.getAction() );
            assertEquals( APK , out.getType() );
            assertEquals( served( apk ) , out.getData() );
            assertEquals( "a.apk" , new String( read( out.getData() ) ) );
        }
    }

    @Test
    public void job2_sharedFileOpensAsView() throws Exception {
        File txt = file( "a.txt" );
        for ( Intent input : new Intent[]{ send( OTHER , "text/plain" ).putExtra( "url" , txt.getPath() ) ,
                send( Uri.fromFile( txt ) , "text/plain" ) } ) {
            Intent out = started( start( OpShare.class , input ) );
            assertEquals( ACTION_VIEW , out.getAction() );
            assertEquals( "text/plain" , out.getType() );
            assertEquals( served( txt ) , out.getData() );
        }
        Intent out = chosen( start( OpShare.class , send( OTHER , "image/png" ) ) );
        assertEquals( ACTION_VIEW , out.getAction() );
        assertEquals( OTHER , out.getData() );
        assertEquals( "image/png" , out.getType() );
    }

    @Test
    public void job3_sharedLinkOpensThroughChooser() {
        Intent input = new Intent( ACTION_SEND ).putExtra( Intent.EXTRA_TEXT , "https://example.org/a?b=c" ).setType( "text/plain" );
        Intent out = chosen( start( OpShare.class , input ) );
        assertEquals( ACTION_VIEW , out.getAction() );
        assertEquals( "https://example.org/a?b=c" , out.getDataString() );
    }

    @Test
    public void job4_viewedLinkIsSharedAsText() {
        Intent out = started( start( OpView.class , view( Uri.parse( "http://example.org/" ) , null ) ) );
        assertEquals( "Share http://example.org/" , ShadowToast.getTextOfLatestToast() );
        assertEquals( ACTION_SEND , out.getAction() );
        assertEquals( "text/plain" , out.getType() );
        assertEquals( "http://example.org/" , out.getStringExtra( Intent.EXTRA_TEXT ) );
    }

    @Test
    public void job5_viewedFileIsShared() throws Exception {
        File txt = file( "a.txt" );
        Intent out = started( start( OpView.class , view( OTHER , "text/plain" ).putExtra( "realPath" , txt.getPath() ) ) );
        assertEquals( ACTION_SEND , out.getAction() );
        assertEquals( "text/plain" , out.getType() );
        assertEquals( served( txt ) , out.getParcelableExtra( EXTRA_STREAM ) );
        for ( Uri data : new Uri[]{ OTHER , Uri.fromFile( txt ) } ) {
            out = chosen( start( OpView.class , view( data , "text/plain" ) ) );
            assertEquals( ACTION_SEND , out.getAction() );
            assertEquals( "text/plain" , out.getType() );
            assertEquals( data , out.getParcelableExtra( EXTRA_STREAM ) );
        }
    }

    @Test
    public void mistakesEndInTheirToast() throws Exception {
        File secret = secret();
        Object[][] cases = {
                { OpApk1.class , new Intent( ACTION_VIEW ).setType( APK ) , "Nothing to open here" } ,
                { OpShare.class , new Intent( ACTION_SEND ).setType( "text/plain" ) , "Nothing to open here" } ,
                { OpShare.class , new Intent( ACTION_SEND ).setType( "text/plain" ).putExtra( Intent.EXTRA_TEXT , "ftp://x" ) ,
                        "The shared text is no http or https link" } ,
                { OpApk1.class , view( Uri.parse( "file:///no/such.apk" ) , APK ) , "Cannot open file:///no/such.apk" } ,
                { OpApk1.class , view( Uri.fromFile( secret ) , APK ) , "Cannot open " + Uri.fromFile( secret ) } ,
                { OpApk1.class , view( OTHER , APK ) , "Cannot open " + OTHER } };
        for ( Object[] c : cases ) {
            @SuppressWarnings( "unchecked" )
            Activity activity = start( ( Class< ? extends Activity > ) c[ 0 ] , ( Intent ) c[ 1 ] );
            assertEquals( c[ 2 ] , ShadowToast.getTextOfLatestToast() );
            assertNull( started( activity ) );
        }
    }

    @Test
    public void privateFilesStayInPlaceOfTheirPath() throws Exception {
        String secret = secret().getPath();
        Intent out = chosen( start( OpView.class , view( OTHER , "text/plain" ).putExtra( "realPath" , secret ) ) );
        assertEquals( OTHER , out.getParcelableExtra( EXTRA_STREAM ) );
        out = chosen( start( OpShare.class , send( OTHER , "text/plain" ).putExtra( "url" , secret ) ) );
        assertEquals( OTHER , out.getData() );
    }

    /** Starts the activity without the permission, denies it once, then grants it. */
    Activity askedTwice( Class< ? extends Activity > type , Intent intent ) {
        shadowOf( app() ).denyPermissions( READ_EXTERNAL_STORAGE );
        Activity activity = start( type , intent );
        answer( activity , PackageManager.PERMISSION_DENIED );
        assertFalse( activity.isFinishing() );
        shadowOf( app() ).grantPermissions( READ_EXTERNAL_STORAGE );
        answer( activity , PackageManager.PERMISSION_GRANTED );
        return activity;
    }

    @Test
    public void permissionIsAskedUntilGrantedThenTheIntentGoesOn() throws Exception {
        File apk = file( "a.apk" );
        assertEquals( served( apk ) , started( askedTwice( OpApk1.class , view( Uri.fromFile( apk ) , APK ) ) ).getData() );
        assertEquals( served( apk ) , chosen( askedTwice( OpShare.class , send( Uri.fromFile( apk ) , "text/plain" ) ) ).getData() );
        assertEquals( served( apk ) , started( askedTwice( OpView.class , view( OTHER , "text/plain" ).putExtra( "url" , apk.getPath() ) ) )
                .getParcelableExtra( EXTRA_STREAM ) );
    }
}
