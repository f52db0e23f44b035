/*
 * Turns a view into a share: an http or https link is resent as plain text with ACTION_SEND, and
 * content or other data becomes a send intent shown through a chooser. viewContent runs from
 * onCreate and stores the outgoing intent in the public intent field. onRequestPermissionsResult
 * launches that intent once PermissionUtils reports permission, and onActivityResult ends the
 * activity when the chooser returns.
 */
package com.obdavo.shareto.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import core.shared.util.tools.IntentUtils;
import core.shared.util.tools.PermissionUtils;

import com.obdavo.shareto.R;

import java.io.File;
import java.io.IOException;

public class OpView extends Activity {

    public Intent intent;

    @Override
    public void onCreate( Bundle savedInstanceState ) {
        super .onCreate( savedInstanceState );
        try {
            viewContent();
        } catch ( Exception e ) {
            IntentUtils.showText( this , "" + e );
            finish();
            return;
        }

    }
    
    @Override
    public void onActivityResult( int requestCode , int resultCode , Intent data ) {
        super .onActivityResult( requestCode , resultCode , data );
        finish();
    }

    @Override
    public void onRequestPermissionsResult( int requestCode , String[] permissions , int[] grantResults ) {
        if ( PermissionUtils.hasPermission( this ) ) {
            try {
                // The activity finishes whether or not this launch throws.
                startActivity( intent );
            } catch ( Exception e ) {
                IntentUtils.showText( this , "" + e );
            }
            finish();
        } else if ( PermissionUtils.canAskAgain( this ) ) {
            PermissionUtils.requestPermission( this );
        } else {
            finish();
        }
    }

    public final void viewContent() {
        intent = getIntent();
        String scheme = intent.getScheme();
        // The link itself becomes the shared text and is shown in the Share message before
        // launching.
        if ( "http".equals( scheme ) || "https".equals( scheme ) ) {
            String text = getIntent().getDataString();
            intent = new Intent( Intent.ACTION_SEND ).putExtra( Intent.EXTRA_TEXT , text )
                    .setFlags( Intent.FLAG_ACTIVITY_NEW_TASK ).setType( "text/plain" );
            IntentUtils.showText( this , String.format( getString( R.string.Share ) , intent.getStringExtra( Intent.EXTRA_TEXT ) ) );
            startActivity( intent );
            finish();
            return;
        }
        if ( "content".equals( scheme ) ) {
            // Here intent is still the activity's own intent, so setDataAndType below changes the
            // object getIntent returns. The type is kept, and only the data becomes the file Uri
            // of the realPath or url extra.
            String pathKey = "realPath";
            if ( !intent.hasExtra( "realPath" ) ) {
                if ( intent.hasExtra( "url" ) ) {
                    pathKey = "url";
                } else {
                    pathKey = null;
                }
            }
            if ( pathKey != null ) {
                Log.e( "extraRealPath" , "" + intent.getStringExtra( pathKey ) );
                File realFile = new File( "" + intent.getStringExtra( pathKey ) );
                if ( !isAppPrivate( realFile ) ) {
                    intent.setDataAndType( Uri.fromFile( realFile ) , intent.getType() );
                }
            }
            // Conversion goes from view to send; a null result falls through to the chooser below.
            Intent fileIntent = IntentUtils.convertIntent( this , Intent.ACTION_VIEW , Intent.ACTION_SEND , intent );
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
        }
        // getIntent returns the same object changed above, so a file Uri set from an extra carries
        // into this fallback send intent.
        intent = IntentUtils.toSendIntent( getIntent() );
        // The request code is the clock masked to a non-negative int, so the chooser's return
        // reaches onActivityResult.
        startActivityForResult( Intent.createChooser( intent , null ) , ( int ) System.currentTimeMillis() & Integer.MAX_VALUE );
    }

    /**
     * Canonical paths resolve links before the prefix test, and a path that cannot be resolved is
     * treated as private.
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
