/*
 * Builds a fixed six-row profile menu in a RecyclerView and turns a tap on a row into an action.
 * Two parallel arrays supply each row's icon and label by index. The click listener set in
 * onBindViewHolder uses that same index to pick the action: start one of three activities, show a
 * help dialog, open a privacy URL, or call the LogoutCallback. The help path goes from
 * showHelpDialog to openWhatsApp, which falls back to showWhatsAppMissing when the com.whatsapp
 * package is not installed.
 */
package draletro.recarga.adapter;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import java.net.URLEncoder;

import draletro.recarga.R;
import draletro.recarga.activities.HistoryActivity;
import draletro.recarga.activities.PayMethodActivity;
import draletro.recarga.activities.SettingsActivity;
import draletro.recarga.callback.LogoutCallback;

public class ProfileAdapter extends RecyclerView.Adapter<ProfileAdapter.ProfileViewHolder> {
    /**
     * Icons pair with titles only by array index, so both arrays must keep the same length and
     * order; getItemCount reads titles.length, so an extra title with no icon would throw
     * ArrayIndexOutOfBoundsException on bind.
     */
    private int [] icons = {R.drawable.ic_credit_card, R.drawable.ic_history, R.drawable.ic_settings, R.drawable.ic_baseline_help, R.drawable.ic_terms, R.drawable.ic_logout};
    /**
     * This order fixes the click actions: index 0 starts PayMethodActivity and index 4 opens the
     * privacy URL, so moving a label without changing the index checks sends taps to the wrong
     * action.
     */
    private String [] titles = {"Métodos de pago", "Historial de recargas", "Configuración", "Ayuda", "Política de Privacidad", "Cerrar sesión"};
    /**
     * Passed to AlertDialog.Builder, so it needs an AppCompat-themed context such as the hosting
     * activity.
     */
    private Context context;
    private LogoutCallback callback;
    public ProfileAdapter(Context context, LogoutCallback callback) {
        this.context = context;
        this.callback = callback;

    }

    /**
     * Only the positive button leads on to openWhatsApp; cancel just dismisses.
     */
    private void showHelpDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("Ayuda");
        builder.setMessage("Te pondremos en contacto con nosotros a través de Whatsapp");
        builder.setPositiveButton("ABRIR WHATSAPP", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                openWhatsApp();
            }
        });
        builder.setNegativeButton("CANCELAR", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        final AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Reached only from the NameNotFoundException branch of openWhatsApp; builder.show() creates
     * and shows the dialog in one call.
     */
    private void showWhatsAppMissing() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("Ayuda");
        builder.setMessage("Whatsapp no se encuentra instalado en este dispositivo");
        builder.setNeutralButton("ENTENDIDO", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        builder.show();
    }

    /**
     * When no installed app can view the privacy_url string, startActivity throws
     * ActivityNotFoundException, which becomes a long toast instead of a crash.
     */
    private void openPrivacy() {
        String url = context.getString(R.string.privacy_url);
        try {
            Uri uri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            context.startActivity(intent);
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(context, R.string.privacy_app_not_found, Toast.LENGTH_LONG).show();
            ex.printStackTrace();
        }
    }

    private void openWhatsApp() {
        PackageManager packageManager = context.getPackageManager();
        try {
            // Serves only as an installed check: the result is discarded, and a missing package
            // throws NameNotFoundException, which jumps to the outer catch.
            packageManager.getPackageInfo("com.whatsapp", PackageManager.GET_META_DATA);

            String url;
            try {
                // The text is URL-encoded to fit in the query string, e.g. "Hola! Necesito ayuda
                // con la App" becomes "Hola%21+Necesito+ayuda+con+la+App".
                url = "https://api.whatsapp.com/send?phone=520000000000&text="
                        + URLEncoder.encode("Hola! Necesito ayuda con la App", "UTF-8");
                Intent sendIntent = new Intent(Intent.ACTION_VIEW);
                // Pinning the package means only that app may handle the https link;
                // resolveActivity then confirms it has an activity for it before starting.
                sendIntent.setPackage("com.whatsapp");
                sendIntent.setData(Uri.parse(url));
                if (sendIntent.resolveActivity(packageManager) != null) {
                    context.startActivity(sendIntent);
                } else {
                    Toast.makeText(context, "Error al abrir Whatsapp", Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                Log.e("ERROR WHATSAPP", e.toString());
                Toast.makeText(context, "Error al abrir Whatsapp", Toast.LENGTH_SHORT).show();
            }


        } catch (PackageManager.NameNotFoundException e) {
            showWhatsAppMissing();
        }
    }

    @Override
    public void onBindViewHolder(@NonNull ProfileViewHolder holder, int position) {
        // The index is captured once at bind time and read later by the click listener. The final
        // else catches every index from 5 up, so only the last row calls
        // callback.onLogoutRequested().
        final int pos = holder.getBindingAdapterPosition();
        holder.icon.setImageResource(icons[pos]);
        holder.title.setText(titles[pos]);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(pos == 0) {
                    Intent methodsIntent = new Intent(context, PayMethodActivity.class);
                    context.startActivity(methodsIntent);
                } else if (pos == 1){
                    Intent historyIntent = new Intent(context, HistoryActivity.class);
                    context.startActivity(historyIntent);
                } else if (pos == 2) {
                    Intent settingsIntent = new Intent(context, SettingsActivity.class);
                    context.startActivity(settingsIntent);
                } else if (pos == 3) {
                    showHelpDialog();
                } else if (pos == 4) {
                    openPrivacy();
                } else {
                    callback.onLogoutRequested();
                }
            }
        });
    }

    @NonNull
    @Override
    public ProfileViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View rowItem = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_profile, parent, false);
        return new ProfileViewHolder(rowItem);
    }

    @Override
    public int getItemCount() {
        return titles.length;
    }

    /**
     * Looks up the icon and title once from item_profile so binds do not search the view tree.
     */
    public static class ProfileViewHolder extends RecyclerView.ViewHolder {
        ImageView icon;
        TextView title;
        public ProfileViewHolder(@NonNull View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.icon);
            title = itemView.findViewById(R.id.title);
        }
    }

}
