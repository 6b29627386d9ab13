package draletro.recarga.fragment;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import draletro.recarga.R;
import draletro.recarga.callback.PaymentCallback;

/**
 * Fragment Complete
 * Esta pantalla se muestra cuando el usuario realiza un pago exitoso.
 */
public class CompleteFragment extends Fragment {

    private PaymentCallback listener;

    /**
     * Remueve el listener del {@link Fragment}
     */
    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing the listener makes any pending 3-second task skip onReset.
        listener = null;
    }

    /**
     * Asigna el lister del {@link Fragment}
     *
     * @param context El contexto del {@link Fragment}
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement PaymentCallback; any other context fails at once with a
        // RuntimeException.
        if (context instanceof PaymentCallback) {
            listener = (PaymentCallback) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement PaymentCallback");
        }
    }

    /**
     * Contructor de la clase {@link Fragment}
     */
    public CompleteFragment() {
    }

    /**
     * Inicializa las variables del {@link Fragment}
     *
     * @param savedInstanceState El restaurador de datos del {@link Fragment}
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Inicializa la vista del {@link Fragment}
     *
     * @param inflater           El inflador
     * @param container          El contenedor de vistas del {@link Fragment}
     * @param savedInstanceState El restaurador de estado del {@link Fragment}
     * @return La vista ya inflada
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Scheduled before inflating. Every onCreateView call posts its own task, so recreating
        // the view queues another onReset.
        scheduleCompletion();

        return inflater.inflate(R.layout.fragment_complete, container, false);
    }

    /**
     * Notifica al listener despues de 3 segundos
     */
    private void scheduleCompletion() {
        // Handler() uses the Looper of the calling thread, so the task runs on the thread that
        // created this view.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Null once onDetach has run; this check prevents a NullPointerException after
                // that.
                if (listener != null) {
                    listener.onReset();
                }
            }
        }, 3000);
    }

}
