/*
 * Shows the session email, a version label and a ProfileAdapter list, and passes this activity to
 * the adapter as its LogoutCallback. A logout request opens a confirmation dialog, and the
 * activity finishes only when SessionManager.logout reports success. In debuggable builds, tapping
 * the email opens DebugActivity.
 */
package draletro.recarga.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import draletro.recarga.R;
import draletro.recarga.adapter.ProfileAdapter;
import draletro.recarga.callback.LogoutCallback;
import draletro.recarga.support.DebugChecker;
import draletro.recarga.support.SessionManager;

/**
 * Shows the profile and, as LogoutCallback for ProfileAdapter, asks for confirmation before
 * logging out.
 */
public class ProfileActivity extends AppCompatActivity implements LogoutCallback {

    @Override
    public void onLogoutRequested() {

        // Non-cancelable, so only the two buttons close it.
        AlertDialog.Builder builder = new AlertDialog.Builder( this )
                .setMessage( "¿Deseas cerrar tu sesión?" )
                .setCancelable( false )
                .setPositiveButton( "Cerrar sesión" , new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick( DialogInterface dialog , int which ) {

                        // logout returns a boolean. On false the screen stays open and a toast
                        // asks the user to try again.
                        if ( SessionManager.logout( ProfileActivity.this ) ) finish();
                        else
                            Toast.makeText( ProfileActivity.this , "Error en cerrar sesión, intente nuevamente" , Toast.LENGTH_SHORT ).show( );
                    }
                } )
                .setNegativeButton( "Cancelar" , new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick( DialogInterface dialog , int which ) {
                        dialog.dismiss();
                    }
                } );

        builder.show();
    }

    private void bindEmail( TextView emailView ) {

        // Read from the stored session on each call; onCreate calls this once.
        String email = SessionManager.getEmail( this );
        emailView.setText( email );
    }

    @Override
    protected void onCreate( Bundle savedInstanceState ) {

        super.onCreate( savedInstanceState );
        // The layout resource fragment_profile is used here as the activity's content view.
        setContentView( R.layout.fragment_profile );

        TextView email = findViewById( R.id.profile_email );
        TextView version = findViewById( R.id.profile_version );

        // A literal version string is formatted into the placeholder of the version resource.
        version.setText( String.format( getString( R.string.version ), "1.1.1-release" ) );

        RecyclerView recyclerView = findViewById( R.id.recyclerview );
        recyclerView.setLayoutManager( new LinearLayoutManager( this ) );
        // This activity is passed as both the context and the LogoutCallback, which links the
        // adapter to onLogoutRequested.
        recyclerView.setAdapter( new ProfileAdapter( this , this ) );
        recyclerView.setHasFixedSize( true );

        bindEmail( email );

        // The debug entry point is wired only when DebugChecker reports a debuggable build;
        // otherwise the email has no click listener.
        if ( DebugChecker.isDebuggable( this ) ) {

            email.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick( View v ) {

                    Intent intent = new Intent( ProfileActivity.this , DebugActivity.class );
                    startActivity( intent );
                }
            } );
        }
    }
}
