/*
 * Builds a diagnostic screen that shows the current prepaid plan from PlanController in a set of
 * text views and logs the stored notification flag. Three buttons start separate checks. One
 * converts a bundled JSON resource of packs into another key layout and logs it. One fetches the
 * card list with the session token and prints the raw response. One runs an AsyncTask that dumps
 * every stored notification row to the log. The checks share no state except the cardsList view
 * written by the network response.
 */
package draletro.recarga.activities;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import draletro.recarga.R;
import draletro.recarga.controller.PlanController;
import draletro.recarga.database.NotificationEntity;
import draletro.recarga.database.NotificationRepository;
import draletro.recarga.model.usage.PrepaidPlan;
import draletro.recarga.support.ErrorReporter;
import draletro.recarga.support.RequestQueueHolder;
import draletro.recarga.support.SessionManager;

import org.json.JSONArray;
import org.json.JSONObject;

public class DebugActivity extends AppCompatActivity {
    private static final String TAG = "DebugActivity";

    /**
     * A field rather than a local because fetchCardsList's response listener writes to it after
     * onCreate has returned.
     */
    private TextView cardsList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_debug2);


        // The plan is read once at creation. The views below are filled only when it is non-null
        // and otherwise keep their layout text.
        PlanController planController = new PlanController(this);
        PrepaidPlan plan = planController.getCurrentPlan();

        // Reads a flag from a private preferences file. false is logged both when the flag is off
        // and when the key was never written.
        Log.d(TAG, "Notif active:" + getSharedPreferences("sp_my_sh_pr_86", Context.MODE_PRIVATE)
                .getBoolean("sp_notif_act", false));

        TextView carrierTv = findViewById(R.id.carrier), rawDataAmountTv = findViewById(R.id.raw_data_amount),
                daysTv = findViewById(R.id.days), startDateTv = findViewById(R.id.start_date),
                startDateFTv = findViewById(R.id.start_date_f), endDateTv = findViewById(R.id.end_date),
                endDateFTv = findViewById(R.id.end_date_f), freeAppsTv = findViewById(R.id.free_apps),
                totalUsageTv = findViewById(R.id.total_usage), daysLeftTv = findViewById(R.id.days_left);

        Button btnJSON = findViewById(R.id.json_button);
        btnJSON.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Copies the raw resource into memory one byte at a time. An IOException is only
                // printed, and whatever bytes were read are still parsed below using the default
                // charset.
                InputStream is = getResources().openRawResource(R.raw.example_pack);
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                // Reading the bytes out of the file
                int i;
                try {
                    i = is.read();
                    while (i != -1) {
                        byteArrayOutputStream.write(i);
                        i = is.read();
                    }
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                try {
                    // Each entry of the "data" array becomes a new object. The brand name is
                    // upper-cased, ids, name and amount are copied, and tipo_id, nav_limit and an
                    // empty freepackages array are filled with fixed values.
                    JSONArray arr = new JSONObject(byteArrayOutputStream.toString()).getJSONArray("data");
                    JSONArray convertedPacks = new JSONArray();
                    for (int c = 0; c < arr.length(); c++) {
                        JSONObject entry = arr.getJSONObject(c);
                        JSONObject carrier = entry.getJSONObject("marca");
                        JSONObject pack = new JSONObject();
                        String nombre_marca = carrier.getString("nombre").toUpperCase();
                        int id_marca = carrier.getInt("id");
                        String nombre = entry.getString("nombre");
                        int id = entry.getInt("id");

                        String dias_raw = entry.getString("vigencia");
                        int dias = 0;
                        // "NUNCA" in any case gives -1 days. Otherwise the first
                        // whitespace-separated token is parsed, so "30 dias" gives 30. A
                        // non-numeric token throws here, the catch below takes it, and no array is
                        // logged at all.
                        if(dias_raw.equalsIgnoreCase("NUNCA")){
                            dias = -1;
                        } else{
                            dias_raw = dias_raw.split("\\s+")[0];
                            dias = Integer.parseInt(dias_raw);
                        }
                        int monto = entry.getInt("monto");

                        pack.put("carrier", nombre_marca);
                        pack.put("carrierid", id_marca);
                        pack.put("tipo_id", 5);
                        pack.put("name", nombre);
                        pack.put("pack_id", id);
                        pack.put("nav_limit", 0);
                        pack.put("days", dias);
                        pack.put("price", monto);
                        pack.put("freepackages", new JSONArray());
                        convertedPacks.put(pack);
                    }
                    // The converted array is only logged; nothing is stored or shown.
                    Log.d(TAG, convertedPacks.toString());

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        cardsList = findViewById(R.id.cards_list);

        Button btnCards = findViewById(R.id.cards_button);
        btnCards.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fetchCardsList();
            }
        });

        if (plan != null) {
            carrierTv.setText(plan.getCarrier());
            rawDataAmountTv.setText(String.valueOf(plan.getRaw_data_amount()));
            daysTv.setText(String.valueOf(plan.getDays()));
            startDateTv.setText(String.valueOf(plan.getStart_date()));
            endDateTv.setText(String.valueOf(plan.getEnd_date()));
            freeAppsTv.setText(plan.getFreeApps());
            // Total usage and days left come from the controller, not the plan object; getDaysLeft
            // is given the same plan read above.
            totalUsageTv.setText(planController.getTotalUsage());
            daysLeftTv.setText(String.valueOf(planController.getDaysLeft(plan)));
            startDateFTv.setText(plan.getFormattedDate(plan.getStart_date()));
            endDateFTv.setText(plan.getFormattedDate(plan.getEnd_date()));
        }

        TextView dbNotif = findViewById(R.id.db_notif);
        Button dbButton = findViewById(R.id.db_button);

        dbButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new task is created on each click because an AsyncTask instance can be
                // executed only once. The DAO query then runs off the main thread.
                NotifyTask nt = new NotifyTask(DebugActivity.this);
                nt.execute();
            }
        });
    }


    private void fetchCardsList(){
        // The token is read once per fetch and captured by getHeaders below, so every retry of
        // this request uses the same value.
        final String token = SessionManager.getToken(this);

        JsonObjectRequest cardListRequest =
                new JsonObjectRequest(Request.Method.GET,
                        "https://api.topup.example/api/card/list", null,
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                cardsList.setText(response.toString());
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                // Failures go only to ErrorReporter with code 881; the text view
                                // keeps its previous content.
                                ErrorReporter.reportVolleyError("DebugActivity", error, 881);
                            }
                        }) {
                    @Override
                    public Map<String, String> getHeaders() {
                        HashMap<String, String> headers = new HashMap<>();
                        headers.put("Accept", "application/json");
                        headers.put("Content-Type", "application/json");
                        headers.put("Authorization", "Bearer " + token);
                        return headers;
                    }
                };

        // 0 ms initial timeout, 1 retry.
        cardListRequest.setRetryPolicy(new DefaultRetryPolicy(0,
                1,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Volley runs the request on its own threads and delivers the response listener on the
        // main thread, so setting the view text there is allowed.
        RequestQueueHolder.getInstance(this)
                .addToRequestQueue(cardListRequest);
    }

    /**
     * Static, so it keeps no implicit reference to the activity; it holds only the Context it is
     * given, which the repository is built from.
     */
    static class NotifyTask extends AsyncTask<Void, Void, Void> {
        Context ctx;

        public NotifyTask(Context ctx) {
            this.ctx = ctx;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            Log.d(TAG, "Notify async started");
            NotificationRepository nr = new NotificationRepository(ctx);

            Gson gson = new Gson();

            // Every notification row is turned into JSON with Gson and logged; nothing goes back
            // to the UI.
            for (NotificationEntity n : nr.getDao().getAll()) {
                Log.d(TAG, "onChanged: Observer" + gson.toJson(n));
            }

            return null;
        }
    }
}
