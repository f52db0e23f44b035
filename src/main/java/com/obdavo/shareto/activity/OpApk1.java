/*
 * Takes an incoming view request for a package archive, finds the local file behind its Uri, and
 * relaunches it as an install view intent for another app to handle. openApk runs from onCreate
 * and stores the outgoing intent in the public intent field. When PermissionUtils reports no
 * permission, openApk asks for it and returns, and onRequestPermissionsResult later launches that
 * stored intent. Files inside this app's own data directories are refused, and each path ends the
 * activity after a launch, a message or a final denial.
 */
package com.obdavo.shareto.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import core.shared.util.tools.IntentUtils;
import core.shared.util.tools.PermissionUtils;

import com.obdavo.shareto.R;

import java.io.File;
import java.io.IOException;

public class OpApk1 extends Activity {

/**
 * Holds the intent to launch; openApk must set it before onRequestPermissionsResult reads it.
 */
public Intent intent;

    @Override
    public void onCreate( Bundle savedInstanceState ) {
        super .onCreate( savedInstanceState );
        try {
            openApk();
        } catch ( Exception e ) {
            IntentUtils.showText( this , "" + e );
            finish();
            return;
        }
    }
    
    
    
    @Override
    public void onRequestPermissionsResult( int requestCode , String[] permissions , int[] grantResults ) {
        try {
            // Asks again on every denial until the user denies for good; the activity ends after a
            // launch, an error or that denial.
            if ( PermissionUtils.hasPermission( this ) ) {
                startActivity( intent );
                finish();
            } else if ( PermissionUtils.canAskAgain( this ) ) {
                PermissionUtils.requestPermission( this );
            } else {
                finish();
            }
        } catch ( Exception e ) {
            IntentUtils.showText( this , "" + e );
            finish();
        }
    }

public final void openApk() {
    intent = getIntent();
    Uri uri = getIntent().getData();
    if ( uri != null ) {
        File file = null;
        // The file is looked up in order: a file Uri's own path, then a realPath extra, then
        // IntentUtils.resolveFile for any other Uri; a missing realPath value becomes the literal
        // path "null".
        if ( "file".equals( intent.getScheme() ) ) {
            String path = uri.getPath();
            if (path != null) file = new File(path);
        } else if ( intent.hasExtra( "realPath" ) ) {
            file = new File( intent.getStringExtra( "realPath" ) + "" );
        } else {
            file = IntentUtils.resolveFile( this , uri );
        }
        if ( file != null && file.exists() && !isAppPrivate( file ) ) {
            intent = new Intent( Intent.ACTION_VIEW ).setFlags( Intent.FLAG_ACTIVITY_NEW_TASK )
                    .addFlags( Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION )
                    .setDataAndType( Uri.fromFile( file ) , "application/vnd.android.package-archive" );
            Intent fileIntent = IntentUtils.buildFileIntent( this , Intent.ACTION_VIEW , intent.getType() , file );
            // Above API 28 the helper-built intent replaces the file Uri intent, but only when
            // some activity resolves it.
            if ( Build.VERSION.SDK_INT > Build.VERSION_CODES.P && IntentUtils.isResolvable( this , fileIntent ) ) {
                intent = fileIntent;
            }
            if ( PermissionUtils.hasPermission( this )) {
                startActivity( intent );
                finish();
                return;
            } else {
                PermissionUtils.requestPermission( this );
                return;
            }
        } else {
            IntentUtils.showText( this , String.format( getString( R.string.tip_failed_prase ) , uri ) );
        }
    } else {
        IntentUtils.showTextRes( this , R.string.tip_notsupport );
    }
    // Reached only after the message for a missing or unparsable Uri; the launch and permission
    // branches return before it.
    finish();
}

    /**
     * Canonical paths resolve links and dot segments before comparing, and appending the separator
     * keeps a sibling such as /data/user/0/pkg2 from matching the base /data/user/0/pkg. A path
     * that cannot be resolved counts as private.
     */
    private boolean isAppPrivate( File file ) {
        try {
            String path = file.getCanonicalPath();
            String[] dirs = { getApplicationInfo().dataDir ,
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? getApplicationInfo().deviceProtectedDataDir : null };
            for ( String dir : dirs ) {
                if ( dir == null ) continue;
                String base = new File( dir ).getCanonicalPath();
                if ( path.equals( base ) || path.startsWith( base + File.separator ) ) return true;
            }
            return false;
        } catch ( IOException e ) {
            return true;
        }
    }
}
