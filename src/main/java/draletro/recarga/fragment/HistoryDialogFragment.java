/*
 * Shows a list of recharges in an alert dialog. newInstance stores the list in the arguments
 * bundle under "data". onAttach keeps the host context and casts it to RechargeChoiceCallback.
 * onCreateDialog then reads the list back, inflates the layout with the stored context and hands
 * the list and the callback to HistoryAdapter, which handles taps. The fragment lifecycle runs
 * onAttach before onCreateDialog, so both fields are set when the dialog is built.
 */
package draletro.recarga.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import draletro.recarga.R;
import draletro.recarga.adapter.HistoryAdapter;
import draletro.recarga.callback.RechargeChoiceCallback;
import draletro.recarga.model.Recharge;

/**
 * Dialog listing the recharges passed in. A tap is handled by HistoryAdapter through the
 * RechargeChoiceCallback host.
 */
public class HistoryDialogFragment extends DialogFragment {


    /**
     * Passing the list through arguments rather than a field lets the framework restore it when it
     * recreates the fragment.
     */
    public static HistoryDialogFragment newInstance(ArrayList<Recharge> recharges) {
        Bundle b = new Bundle();
        b.putParcelableArrayList("data", recharges);
        HistoryDialogFragment dialogFragment = new HistoryDialogFragment();
        dialogFragment.setArguments(b);
        return dialogFragment;
    }
    private RechargeChoiceCallback listener;
    private Context context;
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        View view = LayoutInflater.from(context).inflate(R.layout.dialogfragment_history,null);
        // The key must match the "data" key written by newInstance; the result is null when
        // newInstance was given null.
        @SuppressWarnings("unchecked") ArrayList<Recharge> recharges = getArguments().getParcelableArrayList("data");
        // With no list the dialog still opens, with an empty recycler view and only the title.
        if (recharges != null) {
            RecyclerView rv = view.findViewById(R.id.recyclerview);
            HistoryAdapter adapter = new HistoryAdapter(context,recharges,listener);
            // The third argument reverses the layout, so the first recharge in the list sits at
            // the bottom and the last at the top.
            LinearLayoutManager llm = new LinearLayoutManager(context, RecyclerView.VERTICAL, true);
            llm.setStackFromEnd(true);


            rv.setLayoutManager(llm);
            rv.setAdapter(adapter);
        }

        // Builder
        return  new AlertDialog.Builder(requireContext())
                .setTitle("Elige una recarga")
                .setView(view)
                .create();

    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The cast throws ClassCastException if the host does not implement
        // RechargeChoiceCallback. The stored context is later used for inflation and the adapter.
        this.listener = (RechargeChoiceCallback) context;
        this.context=context;
    }
}
