/*
 * Offers two cards, one for packs and one for airtime, and reports the user's choice to the host
 * activity through PaymentCallback.onPackTypeSelected. Each card passes fixed literals: 3 as the
 * first argument, then 3 with "Paquetes" for packs or 5 with "Tiempo Aire" for airtime. The host
 * is cast in onCreate, which runs before onCreateView, where the click listeners use it.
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

public class PackTypeFragment extends Fragment {

    private PaymentCallback listener;

    public PackTypeFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Whatever getActivity() returns must implement PaymentCallback, or this cast throws
        // ClassCastException.
        listener = (PaymentCallback) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_att_neo, container, false);

        CardView packs = view.findViewById(R.id.card_packs);
        CardView tae = view.findViewById(R.id.card_tae);

        packs.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The first argument is 3 for both cards; only the second value and the label tell
                // the two choices apart.
                listener.onPackTypeSelected(3, 3, "Paquetes");
            }
        });

        tae.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onPackTypeSelected(3, 5, "Tiempo Aire");
            }
        });

        return view;
    }
}
