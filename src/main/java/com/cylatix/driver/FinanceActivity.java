/*
 * Shows a finance screen and lets the user pay for a tariff over a period, by fetching five pieces
 * of information from a server and filling text views and two spinners from the replies. Each
 * request runs in an AsyncTask created by requestFinance, which sends an HTTP GET and hands the
 * reply text to onResoult on the UI thread. onResoult parses every reply into the one shared
 * ServerData object and dispatches on its type field to the method that fills the matching view.
 * The spinner selections kept in indexTarif and indexPeriod let onClick build the payment request
 * after a confirmation dialog, and a reply of type FINANCE_UPDATE_INFO reloads all five pieces and
 * shows the server's message.
 */
package com.cylatix.driver;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;

public class FinanceActivity extends Activity implements View.OnClickListener {
    private final String TAG = "FinanceActivity";
    // CONSTANS
    public static final int	FINANCE_GET_TOTAL = 1, FINANCE_GET_TARIF = 2, FINANCE_GET_PERIOD = 3,
            FINANCE_GET_CURRENT_TARIF = 4, FINANCE_GET_JOURNAL = 5, FINANCE_PAYED = 6, FINANCE_UPDATE_INFO = 7;

    /**
     * Shared by every request: each reply is parsed into this one object, and the update methods
     * read its text field right after, on the UI thread.
     */
    ServerData data;
    /**
     * Taken from the starting intent; onNewIntent does not replace it.
     */
    String [] urlList;
    String device_id;
    AlertDialog.Builder ad;
    AlertDialog dialog = null;
    ProgressDialog progressDialog;
    /**
     * Parallel arrays filled by updateTarif and updatePeriod: index i of an id array matches index
     * i of its name array, and a spinner position indexes both.
     */
    String [] tarifId, tarifName, periodId, periodName;
    /**
     * Spinner positions, reset to 0 in onCreate and updated by the spinner listeners; onClick uses
     * them to index the arrays above.
     */
    int indexTarif, indexPeriod;
    /**
     * Handles of the five info requests from the latest updateInfo call, kept so onDestroy can
     * cancel them; each updateInfo call overwrites them.
     */
    AsyncTask<String, Integer, String> task_get_total, task_get_tarif,
        task_get_period, task_get_current_tarif, task_get_journal;
    boolean destroyed; // a reply that comes after onDestroy is dropped

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.finance_activity);
        Intent intent = getIntent();
        // When the intent asks to close, the activity finishes before anything is set up, so
        // progressDialog stays null and onDestroy checks for that.
        boolean close = intent.getExtras().getBoolean("close");
        urlList = intent.getExtras().getStringArray("urlList");
        if (close) {
            finish();
        } else {
            progressDialog = new ProgressDialog(this);
            data = new ServerData(getApplicationContext());
            indexTarif = 0;
            indexPeriod = 0;
            device_id = intent.getStringExtra("device_id");
            updateInfo();
            Button btnOK = (Button) findViewById(R.id.btnOK);
            btnOK.setOnClickListener(this);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Only the close flag is read from a new intent; urlList and device_id keep the values
        // from onCreate.
        boolean close = intent.getExtras().getBoolean("close");
        if (close) {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (progressDialog != null) progressDialog.cancel();
        // Only the five info tasks are held in fields, so a pending FINANCE_PAYED request keeps
        // running after destroy; its reply is dropped.
        destroyed = true;
        // With cancel(true) the background thread may be interrupted, and a cancelled task runs
        // onCancelled instead of onPostExecute, so its reply never reaches onResoult.
        if (task_get_total != null) task_get_total.cancel(true);
        if (task_get_tarif != null) task_get_tarif.cancel(true);
        if (task_get_period != null) task_get_period.cancel(true);
        if (task_get_current_tarif != null) task_get_current_tarif.cancel(true);
        if (task_get_journal != null) task_get_journal.cancel(true);
    }

    /**
     * Receives each request's reply text, or null when the request failed. A null reply and a
     * reply that is not valid JSON both lead to the error dialog; otherwise the parsed type picks
     * the view to update, and a type not listed in the switch, such as FINANCE_PAYED, changes
     * nothing.
     */
    public void onResoult(String res) {
        boolean error = (res == null);
        if (res != null) {
            data.postClear();
            try {
                data.setFromJSONString(res);
            } catch (JSONException e) {
                error = true;
            }
        }
        if (error){
            // Skipped while finishing; the method still returns without updating any view.
            if (!isFinishing()) {
                ad = new AlertDialog.Builder(this);
                ad.setTitle("Ошибка");
                ad.setIcon(R.drawable.ic_info);
                ad.setMessage("Невозможно соединится с сервером.");
                ad.setCancelable(false);
                ad.setPositiveButton("Закрыть",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                                finish();
                            }
                        }
                );
                ad.setNegativeButton("Повторить",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Retry reloads all five info requests, whichever one failed.
                                updateInfo();
                            }
                        }
                );
                dialog = ad.create();
                dialog.show();
            }
            return;
        }
        switch (data.type) {
            case FINANCE_GET_TOTAL:
                updateTotal();
                break;
            case FINANCE_GET_TARIF:
                updateTarif();
                break;
            case FINANCE_GET_PERIOD:
                updatePeriod();
                break;
            case FINANCE_GET_CURRENT_TARIF:
                updateCurrentTarif();
                break;
            case FINANCE_GET_JOURNAL:
                updateJournal();
                break;
            case FINANCE_UPDATE_INFO:
                // A completed operation reloads every view first, then shows the server's text
                // only when it is not empty.
                updateInfo();
                if (data.text.length() > 0) {
                    ad = new AlertDialog.Builder(this);
                    ad.setTitle("Результат операции");
                    ad.setIcon(R.drawable.ic_info);
                    ad.setMessage(data.text);
                    ad.setCancelable(false);
                    ad.setPositiveButton("Ok",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                }
                            }
                    );
                    dialog = ad.create();
                    dialog.show();
                }
                break;
        }
    }

    public void updateInfo(){
        task_get_total = requestFinance(FINANCE_GET_TOTAL, "");
        task_get_tarif = requestFinance(FINANCE_GET_TARIF, "");
        task_get_period = requestFinance(FINANCE_GET_PERIOD, "");
        task_get_current_tarif = requestFinance(FINANCE_GET_CURRENT_TARIF, "");
        task_get_journal = requestFinance(FINANCE_GET_JOURNAL, "");
    }

    private void updateJournal(){
        TextView listJournal = (TextView) findViewById(R.id.fValJournal);
        // Tildes become colons before the HTML is parsed, and toString keeps only the plain text,
        // dropping any styling. For example, "10~30" shows as "10:30".
        if (listJournal != null) listJournal.setText(Html.fromHtml(data.text.replace("~", ":")).toString());
    }

    private void updateCurrentTarif(){
        TextView fValCurrentTarif = (TextView) findViewById(R.id.fValCurrentTarif);
        if (fValCurrentTarif != null) fValCurrentTarif.setText(Html.fromHtml(data.text).toString());
    }

    private void updateTotal(){
        TextView fValTotal = (TextView) findViewById(R.id.fValTotal);
        // Shown as it arrives, without the HTML parsing used for the journal and current tariff.
        if (fValTotal != null) fValTotal.setText(data.text);
    }

    private void updateTarif(){
        // Expects "id=>name" entries separated by "|". For example, "3=>A|5=>B" gives tarifId
        // {"3","5"} and tarifName {"A","B"}. Empty text gives empty lists; an entry without "=>"
        // throws on index 1.
        String [] tmp = data.text.length() == 0 ? new String[0] : data.text.split("[|]");
        tarifId = new String[tmp.length];
        tarifName = new String[tmp.length];
        for (int i = 0; i < tmp.length; i++) {
            tarifId[i] = tmp[i].split("=>")[0];
            tarifName[i] = tmp[i].split("=>")[1];
        }
        // The names fill the spinner, so the position selected there indexes both tarifId and
        // tarifName.
        ArrayAdapter<String> tarif_adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, tarifName);
        tarif_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        Spinner tarif = (Spinner) findViewById(R.id.fValTarif);
        if (tarif != null) tarif.setAdapter(tarif_adapter);
        tarif.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View itemSelected, int selectedItemPosition, long selectedId) {
                indexTarif = selectedItemPosition;
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    private void updatePeriod(){
        // Same "id=>name|id=>name" format, empty and failure rules as the tariff list.
        String [] tmp = data.text.length() == 0 ? new String[0] : data.text.split("[|]");
        periodId = new String[tmp.length];
        periodName = new String[tmp.length];
        for (int i = 0; i < tmp.length; i++) {
            periodId[i] = tmp[i].split("=>")[0];
            periodName[i] = tmp[i].split("=>")[1];
        }
        ArrayAdapter<String> period_adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, periodName);
        period_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        Spinner period = (Spinner) findViewById(R.id.fValPeriod);
        if (period != null) period.setAdapter(period_adapter);
        period.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View itemSelected, int selectedItemPosition, long selectedId) {
                indexPeriod = selectedItemPosition;
            }
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Payment needs both lists loaded and not empty. Until then the button does nothing.
        if (tarifName == null || periodName == null || tarifName.length == 0 || periodName.length == 0) return;
        ad = new AlertDialog.Builder(this);
        ad.setTitle("Подтвердите операцию");
        ad.setIcon(R.drawable.ic_info);
        // The message quotes the names at the saved spinner positions; the ids at the same
        // positions go into the request.
        ad.setMessage("Вы действительно желаете оплатить тариф \"" + tarifName[indexTarif] + "\" за \"" + periodName[indexPeriod] + "\"");
        ad.setCancelable(false);
        ad.setNegativeButton("Отменить",
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                }
            }
        );
        ad.setPositiveButton("Оплатить",
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // Sends the chosen ids joined as "tarifId|periodId", for example "3|7", as the
                    // extra. This task is not stored in a field, and the reply's type decides what
                    // onResoult does with it.
                    requestFinance(FINANCE_PAYED, tarifId[indexTarif] + "|" + periodId[indexPeriod]);
                    dialog.dismiss();
                }
            }
        );
        dialog = ad.create();
        dialog.show();
    }

    /**
     * Starts one request and returns its task. The three execute arguments arrive in
     * doInBackground as params: the device id, the action number as text and the extra.
     */
    private AsyncTask<String, Integer, String> requestFinance(Integer action, String extra) {
        AsyncTask<String, Integer, String> task =  new AsyncTask<String, Integer, String>() {
            protected void onPreExecute() {
                progressDialog.setMessage("Подождите ...");
                progressDialog.setCancelable(false);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                // Every task shows the same progress dialog, so the first reply to arrive hides it
                // even while other requests are still pending.
                if (!isFinishing()) progressDialog.show();
            }

            protected String doInBackground(String... params) {
                String res = null;
                HttpURLConnection conn = null;
                try {
                    // Only the first URL in urlList is used.
                    String srv = urlList[0] +
                            "/" + "?d=" + java.net.URLEncoder.encode(params[0], "utf-8") + "&e=0&t=" + TaxiService.ACTION_FINANCE +
                            "&i=" + params[1] + "&a=-1000&o=-1000&b=0&r=" + java.net.URLEncoder.encode(params[2], "utf-8") + "&s=0&v=" + data.VER + "&sv=" + data.SUBVER;
                    // The device id goes in d and the extra in r, both URL-encoded; the action
                    // number goes unencoded in i, and the remaining parameters are fixed apart
                    // from the version fields read from ServerData.
                    URL url = new URL(srv);
                    conn = (HttpURLConnection) url.openConnection();
                    conn.setRequestMethod("GET");
                    conn.setDoInput(true);
                    // A read stalled for over 15 seconds or a connect taking over 30 seconds
                    // throws, which leaves the result null.
                    conn.setReadTimeout(15000);
                    conn.setConnectTimeout(30000);
                    conn.connect();
                    InputStream is = conn.getInputStream();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
                    String line, sData = "";
                    // readLine drops line breaks, so a multi-line body is joined into one string
                    // with no separators.
                    while ((line = reader.readLine()) != null) {
                        sData += line;
                    }
                    is.close();
                    conn.disconnect();
                    res = sData;
                    Log.d(TAG, "res: " + String.valueOf(res.length()));
                } catch (MalformedURLException e) {
                    Log.d(TAG, "ERROR MalformedURLException doInBackground" + e.getMessage());
                    e.printStackTrace();
                } catch (Exception e) {
                    Log.d(TAG, "ERROR AsyncTask doInBackground" + e.getMessage());
                    e.printStackTrace();
                } finally {
                    // Also reached after an exception, so the connection is released on every
                    // path.
                    if (conn != null) conn.disconnect();
                }
                // A null result tells onResoult the request failed.
                return res;
            }

            protected void onPostExecute(String res) {
                if (destroyed) return;
                // The progress dialog is only touched while the activity is not finishing.
                if (!isFinishing()) {
                    if (progressDialog.isShowing()) progressDialog.dismiss();
                }
                if (res == null) onResoult(null);
                else onResoult(res);
            }
        };
        task.execute(device_id, action.toString(), extra);
        return task;
    }
}
