/*
 * Shows the driver's order history. On start it fetches the list with a background GET to the
 * first dispatch address, parses the reply into HistoryOrder rows, marks the current shift's rows
 * as checked, and shows totals for the checked rows. The shared historyOrders list is filled by
 * onResoult on the UI thread and read by both the adapter and updateInfo, so after any change the
 * adapter must be notified and updateInfo rerun. A failed request shows a dialog whose retry
 * button starts a fresh task. An intent extra named close finishes the screen, either on creation
 * or when a new intent arrives.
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HistoryActivity extends Activity {
	private final String TAG = "HistoryActivity";
	/**
	 * Client state, reset by postClear and refilled from each reply before the order list is read
	 * from its text field.
	 */
	ServerData data;
	ProgressDialog progressDialog;
	/**
	 * Handle of the latest request; it is replaced on every retry so that onDestroy cancels the
	 * current one.
	 */
	AsyncTask<String, Integer, String> task_get_total;
	/**
	 * Single list behind both the adapter and the totals; it is cleared and refilled on each
	 * parsed reply.
	 */
	final ArrayList<HistoryOrder> historyOrders = new ArrayList<HistoryOrder>();
	
	String device_id;

	private ListView listHistoryOrder;
	private LinearLayout infoHistoryOrder;
	private TextView noHistoryOrder;
	private HistoryAdapter historyAdapter;
	
	AlertDialog dialog = null;
	AlertDialog.Builder ad;
    /**
     * Dispatch base addresses from the launching intent; only the first entry is used for the
     * request.
     */
    String urlList[];
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.history_activity);
		Log.d(TAG, "onCreate");
		Intent intent = getIntent();
		
		// getExtras() must be non-null here, so the activity has to be started with extras; with
		// close set it finishes before any view or request is set up.
		boolean close = intent.getExtras().getBoolean("close");
		urlList = intent.getExtras().getStringArray("urlList");

		if(close){
			finish();
		}else{
			progressDialog = new ProgressDialog(this);			
			
			data = new ServerData(this.getApplicationContext());
			
			device_id = intent.getStringExtra("device_id");

			listHistoryOrder = (ListView)findViewById(R.id.listHistoryOrder);
			infoHistoryOrder = (LinearLayout)findViewById(R.id.infoHistoryOrder);
			noHistoryOrder = (TextView)findViewById(R.id.noHistoryOrder);
			// Only the empty-history message is visible at first; onResoult swaps in the list and
			// totals once at least one order arrives.
			listHistoryOrder.setVisibility(View.GONE);
			infoHistoryOrder.setVisibility(View.GONE);
			noHistoryOrder.setVisibility(View.VISIBLE);
			historyAdapter = new HistoryAdapter(this);
			listHistoryOrder.setAdapter(historyAdapter);			
			
			task_get_total = requestHistory();
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		boolean close = intent.getExtras().getBoolean("close");
		if(close)finish();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(progressDialog!=null)progressDialog.cancel();
		if(task_get_total != null)task_get_total.cancel(true);
	}
	
	
	/**
	 * Runs on the UI thread. Null or unparsable input leads to the error dialog, while a parsed
	 * reply rebuilds the list, the shift marks and the totals.
	 */
	public void onResoult(String res){
		Log.d(TAG, "onResoult: " + res);

		boolean error = false;		

		if(res == null){
			error = true;			
		}else{
			data.postClear();
			try {
				data.setFromJSONString(res);
			} catch (JSONException e1) {
				error = true;
			}
		}

		if(!error){
			int smena;
			try {
				historyOrders.clear();
				// The reply must hold an order array whose rows carry time, date, order, distance,
				// podacha, prostoy, price and effect, plus an integer smena. Any missing key logs
				// and returns with no dialog and without notifying the adapter.
				JSONObject tmp = new JSONObject(data.text);				
				JSONArray order = tmp.getJSONArray("order");
				for(int i = 0; i < order.length(); i++){
					JSONObject row = order.getJSONObject(i);
					historyOrders.add(new HistoryOrder(row.getString("time"), row.getString("date"), row.getString("order"), row.getInt("distance"),
							row.getInt("podacha"), row.getInt("prostoy"), row.getInt("price"), (float)row.getDouble("effect")));
				}
				smena = tmp.getInt("smena");
			} catch (JSONException e) {
				Log.e(TAG, e.getMessage());
				return;
			}			
			
			if(listHistoryOrder != null && infoHistoryOrder != null && noHistoryOrder != null){
				if(historyOrders.size() > 0 ){
					listHistoryOrder.setVisibility(View.VISIBLE);
					infoHistoryOrder.setVisibility(View.VISIBLE);
					noHistoryOrder.setVisibility(View.GONE);
				}
			}
			
			// orders of the current shift stay checked until the gap between two orders exceeds smena
			boolean is_check = true;
			// Dates are compared in milliseconds, so smena is a gap in ms. With smena 3600000 and
			// orders at 12:00, 11:30 and 09:00 the gaps are 30 min and 2.5 h, so the first two
			// stay checked and the third is unchecked. Once cleared, is_check never turns back on.
			for(int i = 0; i < historyOrders.size() - 1; i++){
				historyOrders.get(i).setCheck(is_check);
				if(historyOrders.get(i).getDate().getTime() - (historyOrders.get(i + 1)).getDate().getTime() > smena)is_check = false;
				historyOrders.get(i + 1).setCheck(is_check);
			}
			
			historyAdapter.notifyDataSetChanged();

			updateInfo();
			
			return;

		}
				
		// Skipped while finishing, so no dialog is shown on a closing window.
		if(!isFinishing()){
			ad = new AlertDialog.Builder(this);  
			ad.setTitle("Ошибка");  // заголовок
			ad.setIcon(R.drawable.ic_info);
			ad.setMessage("Невозможно соединится с сервером."); // сообщение
			ad.setCancelable(false);
			ad.setPositiveButton("Закрыть", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
					finish();
				}
			});
			
			ad.setNegativeButton("Повторить", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					// Starts a fresh request and keeps its handle so onDestroy can still cancel
					// it.
					task_get_total = requestHistory();
				}
			});
			
	        dialog = ad.create();
	        dialog.show();
		}
	}
	
	/**
	 * Sums the checked rows only and writes the five total fields; called after each load and
	 * after each checkbox toggle.
	 */
	public void updateInfo(){
		int distance = 0, podacha = 0, prostoy = 0, price = 0;
		float effect = 0;
		int effect_count = 0;
		for(int i = 0; i < historyOrders.size(); i++){
			if(historyOrders.get(i).isCheck()){
				distance += historyOrders.get(i).getDistance();
				podacha += historyOrders.get(i).getPodacha();
				prostoy += historyOrders.get(i).getProstoy();
				effect += historyOrders.get(i).getEffect();
				// Effect is averaged only over rows with a positive value: effects 4.0, 0 and 6.0
				// give 10 / 2 = 5.00, while zero-effect rows add nothing to the count.
				if(historyOrders.get(i).getEffect() > 0)++effect_count;
				price += historyOrders.get(i).getPrice();
			}
		}
		TextView all_podacha, all_distance, all_prostoy, all_effect, all_price;
		all_podacha = (TextView)findViewById(R.id.all_podacha);
		all_distance = (TextView)findViewById(R.id.all_distance);
		all_prostoy = (TextView)findViewById(R.id.all_prostoy);
		all_effect = (TextView)findViewById(R.id.all_effect);
		all_price = (TextView)findViewById(R.id.all_price);
		
		// Uses the same scaling as the per-row strings: podacha and distance are divided by 1000,
		// prostoy by 100, and price is shown as is. For example, a distance of 12500 prints 12.5.
		all_podacha.setText("Подача:\n" + String.valueOf(podacha / 1000.0f) + "\nкм.");
		all_distance.setText("Расст:\n" + String.valueOf(distance / 1000.0f) + "\nкм.");
		all_prostoy.setText("Простой: \n" + String.valueOf(prostoy / 100.0f) + "\nгрн.");
		
		if(effect_count == 0){
			all_effect.setText("Эффект: \n-");
		}else{
			all_effect.setText("Эффект: \n" + String.format("%.2f", (effect / effect_count)) + "\nгрн/км");
		}
		
		all_price.setText("Сумма:\n" + String.valueOf(price) + "\nгрн.");		
	}

	/**
	 * Runs the fetch off the UI thread with device_id as its only parameter and returns the
	 * started task.
	 */
	private AsyncTask<String, Integer, String> requestHistory(){
		AsyncTask<String, Integer, String> task =  new AsyncTask<String, Integer, String>() {
			@Override
			protected void onPreExecute() {
				progressDialog.setMessage("Подождите ...");
				progressDialog.setCancelable(false);
				progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				if(!isFinishing())progressDialog.show();
			}

			@Override
			protected String doInBackground(String... params) {
				String s = "";
				HttpURLConnection conn = null;
				try {
					// The device id is URL-encoded. A null id makes the encoder throw, which lands
					// in the generic catch and returns null like any network failure.
					String urlString = urlList[0] + "/?d=" + java.net.URLEncoder.encode(params[0], "utf-8") + "&e=0&t=" + TaxiService.ACTION_LIST_ORDER_HISTORY + "&i=0&a=-1000&o=-1000&b=0&r=0&s=0&v=" + data.VER + "&sv=" + data.SUBVER;
					URL url = new URL(urlString);
					conn = (HttpURLConnection) url.openConnection();
					conn.setRequestMethod("GET");
					conn.setDoInput(true);
					// Read timeout is 15 s and connect timeout 30 s; if either expires, an
					// exception is thrown and the task returns null.
					conn.setReadTimeout(15000);
		            conn.setConnectTimeout(30000);
					conn.connect();

					InputStream is = conn.getInputStream();               
					BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
					while (true) {
						String line = reader.readLine();
	                    if (null == line) break;
						// Lines are joined without separators, which leaves a JSON body parseable.
						s += line;
					}
					is.close();

					conn.disconnect();
					
				} catch (MalformedURLException e) {
					Log.d(TAG, "ERROR MalformedURLException doInBackground" + e.getMessage());
					e.printStackTrace();
					s =  null;
				} catch (Exception e) {
					Log.d(TAG, "ERROR AsyncTask doInBackground" + e.getMessage());
					e.printStackTrace();
					s =  null;
				} finally {
					// Runs on every path, so the connection is released even after an exception.
					if (conn != null) conn.disconnect();
				}
				return s;
			}
						
			@Override
			protected void onPostExecute(String res) {
				// The progress dialog is dismissed only when the activity is still alive and the
				// dialog is showing.
				if(!isFinishing() && progressDialog.isShowing())progressDialog.dismiss();				
				if(res == null)onResoult(null);
				else onResoult(res);
			}
		}.execute(device_id);

		return task;
	}
	
	/**
	 * Inner adapter over the activity's historyOrders list. It holds no copy, so changes to that
	 * list appear only after notifyDataSetChanged.
	 */
	public class HistoryAdapter extends BaseAdapter {
		LayoutInflater lInflater;
		HistoryActivity context;

		HistoryAdapter(HistoryActivity context) {
			this.context = context;		
			lInflater = context.getLayoutInflater();
		}
		
		/**
		 * Empties the shared list without notifying; callers must call notifyDataSetChanged
		 * themselves.
		 */
		public void clear(){
			historyOrders.clear();
		}

		@Override
		public int getCount() {
			return historyOrders.size();
		}

		@Override
		public Object getItem(int position) {		
			return historyOrders.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			Holder itemHolder;
			HistoryOrder ho = (HistoryOrder)getItem(position);
			
			// Child views are looked up once per inflated row and reused on recycled rows through
			// the view tag.
			if (view == null) {
				view = lInflater.inflate(R.layout.list_history_item, parent, false);
				itemHolder = new Holder();

				itemHolder.order = (TextView) view.findViewById(R.id.order);
				itemHolder.distance = (TextView) view.findViewById(R.id.distance);
				itemHolder.podacha = (TextView) view.findViewById(R.id.podacha);
				itemHolder.prostoy = (TextView) view.findViewById(R.id.prostoy);
				itemHolder.effect = (TextView) view.findViewById(R.id.effect);
				itemHolder.price = (TextView) view.findViewById(R.id.price);
				itemHolder.check = (CheckBox) view.findViewById(R.id.check);

				view.setTag(itemHolder);
			} else {
				itemHolder = (Holder) view.getTag();
			}

			itemHolder.order.setText(Html.fromHtml(ho.getOrder()));
			itemHolder.distance.setText(ho.getDistanceStr());
			itemHolder.podacha.setText(ho.getPodachaStr());
			itemHolder.prostoy.setText(ho.getProstoyStr());
			itemHolder.effect.setText(ho.getEffectStr());
			itemHolder.price.setText(ho.getPriceStr());

			itemHolder.check.setChecked(ho.isCheck());
			// The order itself goes in the checkbox tag, so a recycled row toggles the order it
			// now shows, not the one it was built for.
			itemHolder.check.setTag(ho);
			itemHolder.check.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					HistoryOrder element = (HistoryOrder)v.getTag();
					CheckBox cb = (CheckBox)v;
					// Flips the model first and mirrors it to the box, then recomputes the totals
					// from all rows.
					element.setCheck(!element.isCheck());
					cb.setChecked(element.isCheck());
					updateInfo();
				}
			});
			
			return view;
		}

		protected final class Holder {
			TextView order;
			TextView distance;
			TextView podacha;
			TextView prostoy;
			TextView effect;
			TextView price;
			CheckBox check;
		}
	}
}
