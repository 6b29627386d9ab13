/*
 * Shows three cards, and a tap on any card sends a fixed pair of numbers and a text to the host
 * activity through PaymentCallback.onPackTypeSelected. The host is cast in onCreate, so it must
 * implement PaymentCallback before any card can be tapped.
 */
package draletro.recarga.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;

import draletro.recarga.R;
import draletro.recarga.callback.PaymentCallback;

public class TelcelFragment extends Fragment {

    private PaymentCallback listener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getActivity is cast directly, so a host that is not a PaymentCallback throws
        // ClassCastException when the fragment is created.
        listener = (PaymentCallback) getActivity();
        if (getArguments() != null) {
            String mParam1 = getArguments().getString("param1");
            String mParam2 = getArguments().getString("param2");

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_telcel_neo, container, false);
        CardView packs = view.findViewById(R.id.card_packs);
        CardView internet = view.findViewById(R.id.card_internet);
        CardView tae = view.findViewById(R.id.card_tae);
        packs.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // All three cards pass 1 as the first value. The second value is 1 here, 2 for
                // internet and 5 for tae, followed by a display text for each.
                listener.onPackTypeSelected(1,1,"Paquetes Amigo Sin Límite");
            }
        });
        internet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onPackTypeSelected(1,2,"Internet Amigo");
            }
        });
        tae.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onPackTypeSelected(1,5,"Tiempo Aire");
            }
        });

        return view;
    }
}
