/*
 * Shows a card-failure screen whose single button asks the host, through CardFormCallback, to
 * finish with RESULT_CANCELED; the host must implement that interface because onAttach casts the
 * context to it.
 */
package draletro.recarga.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import draletro.recarga.R;
import draletro.recarga.callback.CardFormCallback;

/**
 * Says that the card can't be used; its button ends the screen with RESULT_CANCELED.
 */
public class FragmentCardFail extends Fragment {
    public static FragmentCardFail newInstance() {
        return new FragmentCardFail();
    }

    private CardFormCallback listener;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        listener = (CardFormCallback) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_card_fail, container, false);
        // The result code reaches the host through finishWithResult, the same call
        // FakeTokenFragment uses with RESULT_OK.
        root.findViewById(R.id.button_card_fail).setOnClickListener(view -> listener.finishWithResult(Activity.RESULT_CANCELED));
        return root;
    }
}
