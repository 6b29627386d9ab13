/*
 * Lists the packs that match one carrier id and one pack type. It parses the full catalogue from
 * DataPrefs on each view creation, keeps the matching entries in their original order, and hands
 * them to a PackAdapter with the host activity as the PaymentCallback.
 */
package draletro.recarga.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;

import java.util.ArrayList;

import draletro.recarga.R;
import draletro.recarga.adapter.PackAdapter;
import draletro.recarga.callback.PaymentCallback;
import draletro.recarga.model.usage.PlanInfo;
import draletro.recarga.support.DataPrefs;

/**
 * The packs of one carrier and pack type from the stored catalogue; a pack chosen goes to the
 * PaymentCallback host.
 */
public class PackListFragment extends Fragment {

    public static PackListFragment newInstance(int carrier, int type) {
        PackListFragment fragment = new PackListFragment();
        Bundle args = new Bundle();
        args.putInt("carrier", carrier);
        args.putInt("type", type);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_packs, container, false);
        int carrier = requireArguments().getInt("carrier");
        int type = requireArguments().getInt("type");

        ArrayList<PlanInfo> packs = new ArrayList<>();
        // A catalogue that can't be read comes back from DataPrefs as "[]", which leaves the list
        // empty; with carrier 3 and type 2, only entries with carrierid 3 and tipo_id 2 stay.
        for (PlanInfo info : new Gson().fromJson(DataPrefs.getJsPackages(getContext()), PlanInfo[].class)) {
            if (info.getCarrierid() == carrier && info.getTipo_id() == type) {
                packs.add(info);
            }
        }

        RecyclerView recyclerView = view.findViewById(R.id.recyclerview);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        // The host activity must implement PaymentCallback, or this cast throws
        // ClassCastException.
        recyclerView.setAdapter(new PackAdapter(getContext(), carrier, type, packs, (PaymentCallback) getActivity()));
        return view;
    }
}
