/*
 * Turns a share into a view: a shared stream goes through IntentUtils.toViewIntent, and shared
 * http or https text becomes a view intent, launched directly or through a chooser. shareContent
 * runs from onCreate and writes the outgoing intent into the public intent field. It then starts
 * that intent, asks for the permission PermissionUtils checks, or opens a chooser.
 * onRequestPermissionsResult shows the chooser for the stored intent once permission arrives, and
 * onActivityResult ends the activity when the chooser returns. Local paths are handed to
 * IntentUtils helpers unless they lie inside this app's own data directories.
 */
package com.obdavo.shareto.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import core.shared.util.tools.IntentUtils;
import core.shared.util.tools.PermissionUtils;

import com.obdavo.shareto.R;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class OpShare extends Activity {

    public Intent intent;

    @Override
    public void onCreate( Bundle savedInstanceState ) {
        super .onCreate( savedInstanceState );
        try {
            shareContent();
        } catch ( Exception e ) {
            IntentUtils.showText( this , "" + e );
            finish();
            return;
        }
        
    }
    
    /**
     * Any result from the chooser, including a cancel, ends the activity.
     */
    @Override
    public void onActivityResult( int requestCode , int resultCode , Intent data ) {
        super .onActivityResult( requestCode , resultCode , data );
        finish();
    }

    @Override
    public void onRequestPermissionsResult( int requestCode , String[] permissions , int[] grantResults ) {
        // Keeps asking until permission is granted, then shows the chooser for the stored intent;
        // a denial for good ends the activity.
        if ( PermissionUtils.hasPermission( this ) ) {
            try {
                // The cast applies before the mask, so the low 32 bits of the clock are taken and
                // the sign bit is cleared. A truncated value of -5 becomes 2147483643, which keeps
                // the request code non-negative so that onActivityResult is called.
                startActivityForResult( Intent.createChooser( intent , null ) , ( int ) System.currentTimeMillis() & Integer.MAX_VALUE );
            } catch ( Exception e ) {
                IntentUtils.showText( this , "" + e );
                finish();
                return;
            }
        } else if ( PermissionUtils.canAskAgain( this ) ) {
            PermissionUtils.requestPermission( this );
        } else {
            finish();
        }
    }

    public final void shareContent() {
        intent = getIntent();
        // Scheme of the incoming intent, read before intent is replaced; the http check below
        // tests this value, not the scheme of the converted intent.
        String scheme = intent.getScheme();
        boolean fromText;
        if ( intent.hasExtra( Intent.EXTRA_STREAM ) ) {
            intent = IntentUtils.toViewIntent( intent );
            fromText = false;
        } else if ( intent.hasExtra( Intent.EXTRA_TEXT ) ) {
            Uri uri = Uri.parse( "" + intent.getStringExtra( Intent.EXTRA_TEXT ) );
            String textScheme = uri.getScheme();
            // Only http and https text becomes a view intent. Other text, including a missing
            // extra parsed as "null", leaves intent null and shows the invalid URL message.
            intent = "http".equals( textScheme ) || "https".equals( textScheme ) ? new Intent( Intent.ACTION_VIEW )
                    .setFlags( Intent.FLAG_ACTIVITY_NEW_TASK )
                    .setData( uri )
                    : null;
            fromText = true;
        } else {
            intent = null;
            fromText = false;
        }
        if ( intent == null ) {
            IntentUtils.showTextRes( this , fromText ? R.string.tip_invalidURL : R.string.tip_notsupport );
        } else {
            if ( "http".equals( scheme ) || "https".equals( scheme ) ) {
                Toast.makeText( this , String.format( getString( R.string.View ) , intent.getDataString() ) ,
                        Toast.LENGTH_SHORT ).show();
                startActivity( intent );
                finish();
                return;
            } else if ( "content".equals( intent.getScheme() ) ) {
                Intent source = getIntent();
                String pathKey = "realPath";
                if ( !source.hasExtra( "realPath" ) ) {
                    if ( source.hasExtra( "url" ) ) {
                        pathKey = "url";
                    } else {
                        pathKey = null;
                    }
                }
                if ( pathKey != null ) {
                    Log.e( "extraRealPath" , "" + source.getStringExtra( pathKey ) );
                    File realFile = new File( "" + source.getStringExtra( pathKey ) );
                    if ( !isAppPrivate( realFile ) ) {
                        source.putExtra( Intent.EXTRA_STREAM , Uri.fromFile( realFile ) );
                    }
                }
                // A null result falls through to the chooser for the content intent.
                Intent fileIntent = IntentUtils.convertIntent( this , Intent.ACTION_SEND , Intent.ACTION_VIEW , source );
                if ( fileIntent != null ) {
                    intent = fileIntent;
                    if ( PermissionUtils.hasPermission( this ) ) {
                        startActivity( intent );
                        finish();
                    } else {
                        PermissionUtils.requestPermission( this );
                    }
                    return;
                }
            } else {
                Uri dataUri = intent.getData();
                // Above API 28, a file Uri outside app-private storage is rebuilt by
                // IntentUtils.buildFileIntent.
                if ( dataUri != null && Build.VERSION.SDK_INT > Build.VERSION_CODES.P && "file".equals( dataUri.getScheme() )
                        && !isAppPrivate( new File( "" + dataUri.getPath() ) ) ) {
                    Intent fileIntent = IntentUtils.buildFileIntent( this , Intent.ACTION_VIEW , intent.getType() ,
                            new File( "" + intent.getData().getPath() ) );
                    // When nothing resolves the rebuilt intent, the original is offered in a
                    // chooser if some other app can take it. If nothing matches, or the only match
                    // is this app, the rebuilt intent is used anyway; for example, a single match
                    // from this package skips the chooser.
                    if ( !IntentUtils.isResolvable( this , fileIntent ) ) {
                        List< ResolveInfo > activities = getPackageManager().queryIntentActivities( intent , 0 );
                        if ( activities.size() > 1
                                || ( activities.size() == 1 && !activities.get( 0 ).activityInfo.packageName.equals( getPackageName() ) ) ) {
                            startActivityForResult( Intent.createChooser( intent , null ) , ( int ) System.currentTimeMillis() & Integer.MAX_VALUE );
                            return;
                        }
                    }
                    intent = fileIntent;
                    if ( PermissionUtils.hasPermission( this ) ) {
                        startActivity( intent );
                        finish();
                    } else {
                        PermissionUtils.requestPermission( this );
                    }
                    return;
                }
            }
            startActivityForResult( Intent.createChooser( intent , null ) , ( int ) System.currentTimeMillis() & Integer.MAX_VALUE );
            return;
        }
        // Reached only when intent is null, after the unsupported or invalid URL message.
        finish();
    }

    /**
     * A canonical path equal to or under dataDir, or from API 24 deviceProtectedDataDir, counts as
     * private. An IOException also counts as private, so the file is not passed on.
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
