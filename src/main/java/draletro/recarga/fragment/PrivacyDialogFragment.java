/*
 * Shows an alert dialog built from the dialog_secure layout with a single button that dismisses
 * it. A tap on the tv_privacy text opens the privacy_url string resource through an ACTION_VIEW
 * intent. The layout is inflated with the context kept in onAttach, which the fragment lifecycle
 * runs before onCreateDialog.
 */
package draletro.recarga.fragment;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import draletro.recarga.R;

public class PrivacyDialogFragment extends DialogFragment {


    public static PrivacyDialogFragment newInstance() {
        Bundle b = new Bundle();
        PrivacyDialogFragment dialogFragment = new PrivacyDialogFragment();
        dialogFragment.setArguments(b);
        return dialogFragment;
    }
    private Context context;

    /**
     * The layout is inflated with a null parent because the dialog has none until setView attaches
     * it, so the lint warning is suppressed.
     */
    @SuppressLint("InflateParams")
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        View dialogLayout =  LayoutInflater.from(context).inflate(R.layout.dialog_secure,null);

        TextView privacy = dialogLayout.findViewById(R.id.tv_privacy);
        privacy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Uri webpage = Uri.parse(getString(R.string.privacy_url));
                Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
                // startActivity is called on the fragment, so the viewer opens while this dialog
                // stays on screen.
                startActivity(intent);
            }
        });
        // Builder
        return  new AlertDialog.Builder(requireContext())
                .setPositiveButton("Entendido", new DialogInterface.OnClickListener() {
            // Dismissing is the only action of the button; the dialog returns nothing to the host.
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        })
                .setView(dialogLayout)
                .create();

    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        this.context=context;
    }
}
