/*
 * Hosts the add-card flow in one fragment container and picks the first fragment from the Intent's
 * "card_type" extra. The add-number fragment, the default fragment and the FakeTokenFragment form
 * are swapped in through the same replace transaction. Fragments report back through
 * CardFormCallback: onCardAdded either ends with RESULT_OK or moves on to the form,
 * finishWithResult returns the "model" extra to the caller, and onFormReady shows a privacy
 * dialog. Location permission requests and their results share request code 89.
 */
package draletro.recarga.activities;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import draletro.recarga.R;
import draletro.recarga.callback.CardFormCallback;
import draletro.recarga.fragment.FakeTokenFragment;
import draletro.recarga.fragment.FragmentAddCard;
import draletro.recarga.fragment.FragmentCardFail;
import draletro.recarga.fragment.PrivacyDialogFragment;
import draletro.recarga.model.Card;
import draletro.recarga.model.RechargeRequest;
import draletro.recarga.support.SessionManager;

public class AddMethodActivity extends AppCompatActivity implements CardFormCallback {
    /**
     * Set once in onCreate and used by every fragment swap, so none of the show methods may run
     * before onCreate.
     */
    private FragmentManager fragmentManager;
    /**
     * Phone number from the "num" extra; it is passed only to FragmentAddCard, when card_type is
     * 2.
     */
    private String number;
    /**
     * Parcelable from the "model" extra; it is held unchanged and handed back in
     * finishWithResult's result Intent.
     */
    private RechargeRequest model;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_method);
        fragmentManager = getSupportFragmentManager();

        number = getIntent().getStringExtra("num");
        model = getIntent().getParcelableExtra("model");

        // Routing runs only when the layout has the container that every fragment transaction here
        // targets.
        if (findViewById(R.id.fragment_container) != null) {
            // After recreation the fragment manager restores the fragment already in the
            // container, and returning here keeps it instead of replacing it with a new one.
            if (savedInstanceState != null) {
                return;
            }
            routeFromIntent();
        }
    }


    /**
     * Used when the flow cannot go on: the button dismisses and finishes with no result set, so
     * the caller receives RESULT_CANCELED.
     */
    private void showErrorDialog(String msg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(msg);
        builder.setNeutralButton("Entendido", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                finish();
            }
        });

        builder.show();
    }

    @Override
    public void requestLocationPermission() {
        // The rationale check is true after an earlier denial. The request is then sent only when
        // the user taps OK. Both paths use code 89, the one onRequestPermissionsResult handles.
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)) {

            // Explain why the permission is needed before asking for it again
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Permiso necesario");
            builder.setMessage(R.string.permission_message);
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    // User clicked OK button
                    ActivityCompat.requestPermissions(AddMethodActivity.this,
                            new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                            89);

                }
            });

            builder.create()
                    .show();

        } else {
            // Request permission directly
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    89);
        }
    }

    private void showNumberFragment() {

        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        FragmentAddCard fragment = FragmentAddCard.newInstance(number);
        fragmentTransaction.replace(R.id.fragment_container, fragment);
        fragmentTransaction.commit();
    }

    private void showDefaultFragment() {
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        FragmentCardFail failFrag = FragmentCardFail.newInstance();
        fragmentTransaction.replace(R.id.fragment_container, failFrag);

        fragmentTransaction.commit();
    }

    private void routeFromIntent() {
        Intent intent = getIntent();
        intent.getStringExtra("card_id");
        intent.getStringExtra("card_num");
        // Acciones posibles del Intent:
        // -1 - Mostrar el fragmento por defecto
        // 0 - Mostrar el formulario con la tarjeta pendiente
        // 2 - Mostrar el fragmento para agregar la tarjeta con el número
        int cardtype = intent.getIntExtra("card_type", -1);

        // A card_type with no case, such as 1, adds no fragment and leaves the container empty.
        switch (cardtype) {
            case 0:
                Card card = SessionManager.getPendingCard(this);
                // The pending card is read back from SessionManager. A null number counts as no
                // saved card, and the dialog then ends the activity.
                if (card.getNumber() == null) {
                    showErrorDialog("No se recuperaron los datos guardados de la tarjeta. Error: 864");
                } else {
                    showCardForm(card.getCardId(), card.getNumber(),
                            card.getName(), card.getCvv2(),
                            card.getExpMM(), card.getExpYY());
                }
                break;
            case 2:
                showNumberFragment();
                break;
            case -1:
                showDefaultFragment();
                break;
        }
    }

    /**
     * Shared by the pending-card route and by onCardAdded, so both paths end on the same form
     * fragment, which replaces whatever the container holds.
     */
    private void showCardForm(String id, String num, String name, String cvv,
                              String expmm, String expyy) {
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        FakeTokenFragment fragment = FakeTokenFragment.newInstance(id, num,
                name, cvv, expmm, expyy);
        fragmentTransaction.replace(R.id.fragment_container,
                fragment);
        fragmentTransaction.commit();
    }

    @Override
    public void onCardAdded(String id, String num, String name, String cvv,
                            String expmm, String expyy,
                            int card_type) {
        // card_type 0 ends the flow with RESULT_OK and an empty Intent, without the model. Any
        // other value moves on to the form, filled with the card's fields.
        if (card_type == 0) {
            Intent resultIntent = new Intent();
            setResult(Activity.RESULT_OK, resultIntent);
            finish();
        } else {
            showCardForm(id, num, name, cvv, expmm, expyy);
        }
    }

    /**
     * Unlike onCardAdded, this puts the model received at start into the result, with whatever
     * result code the fragment passes.
     */
    @Override
    public void finishWithResult(int result) {
        Intent resultIntent = new Intent();
        resultIntent.putExtra("model", model);
        setResult(result, resultIntent);
        finish();
    }

    @Override
    public void onFormReady() {
        // The dialog appears over the current fragment, which stays in the container.
        PrivacyDialogFragment dialog = PrivacyDialogFragment.newInstance();
        dialog.show(getSupportFragmentManager(), "secure");
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Only code 89, the one requestLocationPermission uses, is handled; any other request code
        // falls through with no action.
        switch (requestCode) {
            case 89: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);

                }
                return;
            }
        }
    }
}
