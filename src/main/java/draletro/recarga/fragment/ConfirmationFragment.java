/*
 * Shows the payment summary for the recharge request passed in the fragment arguments and lets the
 * user confirm it. onCreateView reads the RechargeRequest, fills the card, phone and email views,
 * and looks the requested pack up in the JSON catalogue read from DataPrefs. bindPack then fills
 * the pack views by pack type, and the pay button is enabled only when that lookup found the pack.
 * The host activity, taken in onCreate, gets onPaymentConfirmed when the user pays. bindPack
 * writes into view fields found in onCreateView, so it can only run after they are set.
 */
package draletro.recarga.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

import draletro.recarga.R;
import draletro.recarga.freepacks.FreePackAdapter;
import draletro.recarga.callback.PaymentCallback;
import draletro.recarga.model.Card;
import draletro.recarga.model.RechargeRequest;
import draletro.recarga.model.usage.PlanInfo;
import draletro.recarga.support.DataPrefs;
import draletro.recarga.support.DebugChecker;
import draletro.recarga.support.ErrorReporter;
import draletro.recarga.support.SessionManager;

/**
 * Fragment Confirmation
 * Este {@link Fragment} muestra la confirmación para el pago,
 * aquí el usuario confirma la billetera y el paquete de internet.
 */
public class ConfirmationFragment extends Fragment {

    /**
     * Both hold the host activity taken in onCreate, which runs before onCreateView, so they are
     * set before any view code below uses them.
     */
    private Context context;
    private PaymentCallback listener;

    /**
     * These are fields rather than locals because bindPack writes into them after onCreateView has
     * looked them up.
     */
    private TextView packNameView;
    private RecyclerView packsView;
    private TextView validityView;
    private TextView callSmsLimitView;
    private TextView internetLimitView;
    private TextView priceView;

    /**
     * Constructor de la clase Fragment
     */
    public ConfirmationFragment() {
    }

    /**
     * Inicializar variables generales del Fragment
     *
     * @param savedInstanceState El restaurar los datos del Fragment
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getActivity();
        // The getActivity() result is used both as context and as PaymentCallback; it must implement
        // PaymentCallback or the cast throws.
        listener = (PaymentCallback) getActivity();
    }

    /**
     * Inicializar la vista del Fragment
     *
     * @param inflater           El inflador
     * @param container          El contenedor de vistas del {@link Fragment}
     * @param savedInstanceState El restaurador de estado del {@link Fragment}
     * @return La vista ya inflada
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_confirmation, container, false);

        // Precondition: the fragment must have arguments, or requireArguments throws
        // IllegalStateException, and they must carry a RechargeRequest parcelable under the key
        // "model".
        RechargeRequest request = requireArguments().getParcelable("model");

        ImageView cardIcon = view.findViewById(R.id.iv_card_type);
        TextView cardNumberView = view.findViewById(R.id.tv_card_title);
        TextView phoneView = view.findViewById(R.id.transaction_number);
        packNameView = view.findViewById(R.id.pack_name);
        callSmsLimitView = view.findViewById(R.id.callsms_limit);
        internetLimitView = view.findViewById(R.id.limit_internet);
        packsView = view.findViewById(R.id.recyclerview);
        validityView = view.findViewById(R.id.vigencia);
        // Vertical list that bindPack fills with the pack's free packages through a
        // FreePackAdapter.
        packsView.setLayoutManager(new LinearLayoutManager(context));
        priceView = view.findViewById(R.id.price);
        TextView emailView = view.findViewById(R.id.transaction_email);
        emailView.setText(SessionManager.getEmail(context));

        phoneView.setText(request.getPhoneNumber());

        // The icon and the masked number are both derived from the card number, which is never
        // shown in full.
        cardIcon.setImageResource(cardIconFor(request.getCardModel()));
        cardNumberView.setText(maskedCardNumber(request.getCardModel()));

        PlanInfo pack = findPack(request.getPackID());

        // A pack missing from the stored catalogue can't be shown nor paid.
        if (pack != null) {
            bindPack(pack);
            // The text is "$", then whatever getPrice prints, then ".00"; a price that prints as
            // 150 shows as "$150.00".
            priceView.setText("$" + pack.getPrice() + ".00");
        } else {
            // The error dialog replaces the pack details, so the pack views keep whatever the
            // layout gives them.
            ErrorReporter.showErrorDialog(context, "ConfirmationFragment", 885, "Lo sentimos :(", "El paquete elegido no corresponde a ningún paquete disponible");
        }

        Button payButton = view.findViewById(R.id.button_pay);
        // Disabled when no pack matched, so onPaymentConfirmed can't be reached for a pack that
        // isn't in the catalogue.
        payButton.setEnabled(pack != null);
        payButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The pay button only notifies the host through onPaymentConfirmed.
                listener.onPaymentConfirmed();
            }
        });

        return view;
    }

    /**
     * Chosen by the first character of the number: "4..." gives the Visa icon, "5..." the
     * Mastercard icon, and any other first character also falls back to the Visa icon. The number
     * must be non-empty.
     */
    private int cardIconFor(Card card) {
        char firstDigit = card.getNumber().charAt(0);
        switch (firstDigit) {
            case '4':
                return R.drawable.ic_visa;
            case '5':
                return R.drawable.ic_mastercard;
            default:
                return R.drawable.ic_visa;
        }
    }

    /**
     * Keeps only the last four characters: "4111111111111111" gives "Terminación 1111". The number
     * needs at least four characters, or substring throws.
     */
    private String maskedCardNumber(Card card) {
        int lastFourStart = card.getNumber().length() - 4;
        return "Terminación " + card.getNumber().substring(lastFourStart);
    }

    /**
     * Parses the whole stored catalogue on every call and scans it in order. The first PlanInfo
     * whose pack_id equals packId is returned, so with duplicate ids the earliest wins; null when
     * nothing matches.
     */
    private PlanInfo findPack(int packId) {
        String packages = DataPrefs.getJsPackages(context);
        Gson gson = new Gson();
        ArrayList<PlanInfo> packs = gson.fromJson(packages,
                new TypeToken<ArrayList<PlanInfo>>() {
                }.getType());

        for (PlanInfo info : packs) {
            if (info.getPack_id() == packId) {
                return info;
            }
        }

        return null;
    }

    /**
     * Binds by tipo_id. Types 1 and 3 set the name, internet limit, free-package list and
     * validity, leaving the call/SMS limit as the layout has it. Type 2 does the same and sets the
     * call/SMS limit to "N/A". Type 4 sets both limits to "N/A". Type 5 sets both to
     * "Proporcional" and attaches no free-package adapter. Any other value binds nothing. Validity
     * reads "Vigencia: 30 días" for a 30-day pack.
     */
    private void bindPack(PlanInfo pack) {

        if (pack.getTipo_id() == 1) {
            packNameView.setText(pack.getName());
            internetLimitView.setText(pack.getInternetLimit());
            FreePackAdapter adapterRegalo = new FreePackAdapter(context, pack.getFreePackages());
            packsView.setAdapter(adapterRegalo);
            validityView.setText("Vigencia: " + pack.getDays() + " días");
        } else if (pack.getTipo_id() == 3) {
            packNameView.setText(pack.getName());
            internetLimitView.setText(pack.getInternetLimit());
            FreePackAdapter adapterRegalo = new FreePackAdapter(context, pack.getFreePackages());
            packsView.setAdapter(adapterRegalo);
            validityView.setText("Vigencia: " + pack.getDays() + " días");
        } else if (pack.getTipo_id() == 2) {
            callSmsLimitView.setText("N/A");
            packNameView.setText(pack.getName());
            internetLimitView.setText(pack.getInternetLimit());
            FreePackAdapter adapterRegalo = new FreePackAdapter(context, pack.getFreePackages());
            packsView.setAdapter(adapterRegalo);
            validityView.setText("Vigencia: " + pack.getDays() + " días");
        } else if (pack.getTipo_id() == 4) {
            callSmsLimitView.setText("N/A");
            packNameView.setText(pack.getName());
            internetLimitView.setText("N/A");
            FreePackAdapter adapterRegalo = new FreePackAdapter(context, pack.getFreePackages());
            packsView.setAdapter(adapterRegalo);
            validityView.setText("Vigencia: " + pack.getDays() + " días");
        } else if (pack.getTipo_id() == 5) {
            callSmsLimitView.setText("Proporcional");
            packNameView.setText(pack.getName());
            internetLimitView.setText("Proporcional");
            validityView.setText("Vigencia: " + pack.getDays() + " días");
        }

        // Only when DebugChecker reports a debuggable build, the pack is serialized to JSON and
        // shown in a dialog whose single button just dismisses it. This runs for every tipo_id,
        // including ones that bind nothing above.
        if (DebugChecker.isDebuggable(context)) {
            Gson gson = new Gson();
            String value = gson.toJson(pack);

            new AlertDialog.Builder(context)
                    .setTitle("Debug")
                    .setMessage(value)
                    .setPositiveButton("ok", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    })
                    .show();
        }
    }

}
