package draletro.recarga.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import draletro.recarga.R;
import draletro.recarga.adapter.CarrierAdapter;
import draletro.recarga.callback.CarrierCallback;

/**
 * Fragment Carrier
 * Donde el usuario selecciona la compañía.
 */
public class CarrierFragment extends Fragment {

    private CarrierCallback listener;
    private Context context;

    /**
     * Constructor de la clase Fragment
     */
    public CarrierFragment() {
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
        // The same object serves as context and as CarrierCallback; if it does not implement
        // CarrierCallback, this cast throws ClassCastException.
        listener = (CarrierCallback) getActivity();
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
        View view = inflater.inflate(R.layout.fragment_carrier, container, false);

        RecyclerView recyclerView = view.findViewById(R.id.recyclerview);
        CarrierAdapter adapter = new CarrierAdapter(context, listener);

        GridLayoutManager layoutManager = new GridLayoutManager(context, 2);
        // Two columns: position 0 spans both and every other item takes one. With five items the
        // rows are [0], [1, 2], [3, 4].
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                if (position == 0) {
                    return 2;
                }
                return 1;
            }
        });
        recyclerView.setLayoutManager(layoutManager);

        recyclerView.setAdapter(adapter);
        // With a fixed size, the RecyclerView does not re-measure itself when the adapter contents
        // change.
        recyclerView.setHasFixedSize(true);

        return view;
    }
}
