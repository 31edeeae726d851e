/*
 * Shows the free orders offered to the driver on one tab, with district and order-type filters on
 * two more. It binds to TaxiService and copies the service's lists into local ones once a second.
 * A second poller asks the service every ten seconds to check for deleted offers. Picking an order
 * opens a yes/no/cancel dialog whose answer goes back through the service. Filter taps are sent to
 * TaxiService as intents. Both pollers run only between onResume and onPause, and they skip their
 * work until the binding connects.
 */
package com.cylatix.driver;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.util.ArrayList;

public class ProposeOrderActivity extends Activity {
	protected static final String TAG = "ProposeOrderActivity";
	public TaxiService service;
	private ToggleButton toogleButtonEfir;
	private ToggleButton toogleButtonAutoOpen;
	private int idOrderSelected = 0; 
	private ListView listProposeOrder;
	private ListView listFilterOrder;
	private ListView listFilterTypeOrder; 
	private TextView noProposeOrder;
	private ProposeOrderAdapter proposeOrderAdapter;
	private ProposeFilterAdapter proposeFilterAdapter;
	private ProposeFilterAdapter proposeFilterTypeOrderAdapter;
    /**
     * These lists are handed to the adapters in onCreate, so a refresh must clear and refill them
     * rather than replace them.
     */
    final ArrayList<ProposeOrder> proposeOrders = new ArrayList<ProposeOrder>();
    final ArrayList<FilterOrder> proposeOrderFilter = new ArrayList<FilterOrder>();
    final ArrayList<FilterOrder> proposeTypeOrderFilter = new ArrayList<FilterOrder>();
    private Handler handler = new Handler();
	private Handler handlerCheckDeletedProposeOrder = new Handler();
    /**
     * Runs once a second: it mirrors the service's on-air and auto-open flags into the toggles,
     * copies the service's three lists into the local ones and notifies the adapters.
     */
    private final Runnable checkEfir = new Runnable() {
		public void run() {
			if (service != null) {
				if ((toogleButtonEfir != null) && (service.isEfirOn)) {
					toogleButtonEfir.setChecked(true);
				} else {
					toogleButtonEfir.setChecked(false);
				}
				if ((toogleButtonAutoOpen != null) && (service.autoOpenProposeActivity)) {
					toogleButtonAutoOpen.setChecked(true);
				} else {
					toogleButtonAutoOpen.setChecked(false);
				}
				// An empty offer list hides the list view and shows the placeholder text instead.
				if ((listProposeOrder != null) && (noProposeOrder != null)) {
					if (service.proposeOrders.size() > 0) {
						listProposeOrder.setVisibility(View.VISIBLE);
						noProposeOrder.setVisibility(View.GONE);
					} else {
						listProposeOrder.setVisibility(View.GONE);
						noProposeOrder.setVisibility(View.VISIBLE);
					}
				}
				proposeOrders.clear();
				proposeOrders.addAll(service.proposeOrders);
				proposeOrderAdapter.notifyDataSetChanged();
				proposeOrderFilter.clear();
				proposeOrderFilter.addAll(service.proposeOrderFilter);
				proposeFilterAdapter.notifyDataSetChanged();
				proposeTypeOrderFilter.clear();
				proposeTypeOrderFilter.addAll(service.proposeTypeOrderFilter);
				proposeFilterTypeOrderAdapter.notifyDataSetChanged();
				// Closes the screen when no offers remain, but only while the service's
				// isAutoOpenProposeActivity flag is set; switching tabs clears that flag.
				if ((proposeOrders.size() == 0) && (service.isAutoOpenProposeActivity)) {
					finish();
				}
			}
			// Reposts even while service is still null, so the refresh starts working as soon as
			// the binding connects.
			handler.postDelayed(checkEfir, 1000);
		}
	};

	/**
	 * Every ten seconds, asks the server through the service to check for deleted offers, sending
	 * the telephone info as the result.
	 */
	private final Runnable checkDeletedProposeOrder = new Runnable() {
		public void run() {
			if (service != null) {
				service.data
				.setType(TaxiService.ACTION_CHECK_DELETED_PROPOSE_ORDER)
				.setId(0)
				.setButtons(0)
				.setResoult(service.getTelephoneInfo());
				service.send();
			}

			handlerCheckDeletedProposeOrder.postDelayed(checkDeletedProposeOrder, 10000);
		}
	};


    // пользователь выбрал предлагаемый заказ
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The id is kept in a field because the dialog's button listeners read it later,
				// when a button is clicked.
				idOrderSelected = ((ProposeOrder) proposeOrderAdapter.getItem(position)).getId();        			
				AlertDialog.Builder ad;
				ad = new AlertDialog.Builder(ProposeOrderActivity.this);
				ad.setIcon(R.drawable.ic_info);
				ad.setTitle(((ProposeOrder) proposeOrderAdapter.getItem(position)).getHeader());
				ad.setMessage(Html.fromHtml(((ProposeOrder) proposeOrderAdapter.getItem(position)).getText()));
				// Each button sends the same order id with a different ServerData button code.
				ad.setPositiveButton(((ProposeOrder) proposeOrderAdapter.getItem(position)).getTextBtnYes(), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						service.sendReactPreOrder(idOrderSelected, ServerData.BTN_YES); 
					}
				});
				ad.setNegativeButton(((ProposeOrder) proposeOrderAdapter.getItem(position)).getTextBtnNo(), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						service.sendReactPreOrder(idOrderSelected, ServerData.BTN_NO);
					}
				});
				ad.setNeutralButton(((ProposeOrder) proposeOrderAdapter.getItem(position)).getTextBtnCancel(), 
						new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						service.sendReactPreOrder(idOrderSelected, ServerData.BTN_CANCEL);   					
					}
				});
				ad.create().show();							
			}
		};

		
	/**
	 * Reports the tapped district and its current check state, as "1" or "0", to TaxiService by
	 * intent.
	 */
	private AdapterView.OnItemClickListener itemFilterClickListener = new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Log.d("ProposeOrderActivity", "itemFilterClickListener");
				int index = ((FilterOrder) proposeFilterAdapter.getItem(position)).getId();
				int i = (((FilterOrder) proposeFilterAdapter.getItem(position)).isCheck()) ? 1: 0;
				data
				.setType(TaxiService.ACTION_SET_DISTRICT)
				.setId(index)
				.setResoult(String.valueOf(i));
				send();
			}
		};
		
	/**
	 * Works like the district filter, but for order types, using ACTION_SET_TYPE_ORDER.
	 */
	private AdapterView.OnItemClickListener itemFilterTypeOrderClickListener = new AdapterView.OnItemClickListener() {
			@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Log.d("ProposeOrderActivity", "itemFilterTypeOrderClickListener");
				int index = ((FilterOrder) proposeFilterTypeOrderAdapter.getItem(position)).getId();
				int i = (((FilterOrder) proposeFilterTypeOrderAdapter.getItem(position)).isCheck()) ? 1: 0;
				data
				.setType(TaxiService.ACTION_SET_TYPE_ORDER)
				.setId(index)
				.setResoult(String.valueOf(i));
				send();
			}
		};
		
	private ServiceConnection taxiServiceConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder binder) {
			// The binder hands over the service instance itself, so the activity reads and writes
			// its fields directly.
			TaxiService.TaxiServiceBinder b = (TaxiService.TaxiServiceBinder) binder;
			service = b.getService();
			service.autoOpenProposeActivityWasShowed = true;
			service.isOpenProposeActivityShow = true;
			// получить данные по районам
			service.data
			.setType(TaxiService.ACTION_GET_DISTRICT);
			service.sendInfo("ACTION_GET_DISTRICT");
			// получить доступные типы заказов
			service.data
			.setType(TaxiService.ACTION_GET_TYPE_ORDER);
			service.sendInfo("ACTION_GET_TYPE_ORDER");
		}

		// Clearing service makes the pollers and toggle handlers skip their work until a new
		// connection is made.
		public void onServiceDisconnected(ComponentName className) {
			service = null;
		}
        
	};
	
    /**
     * Kept separate from service.data; it is created at the end of onCreate and used only by the
     * filter listeners through send().
     */
    private ServerData data;

    /**
     * Serializes data into the TaxiParam extra and delivers it with startService, so it works
     * without the binding.
     */
    public void send() {
		Log.d("ProposeOrderActivity", "send: data = " + data.toString());
    	Intent i = new Intent(this, TaxiService.class)
		.putExtra("TaxiParam", data.toString());
    	startService(i);
    }
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
		Log.d("ProposeOrderActivity", "onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.propose_order);
      	Intent intent = new Intent(this, TaxiService.class);
     	// BIND_AUTO_CREATE starts the service if needed; service stays null until
     	// onServiceConnected runs.
     	bindService(intent, taxiServiceConnection, BIND_AUTO_CREATE);
        
     	// The adapters keep references to the final lists, so checkEfir's in-place refills show up
     	// after notifyDataSetChanged.
     	proposeOrderAdapter = new ProposeOrderAdapter(this);
     	proposeOrderAdapter.setData(proposeOrders);
     	proposeFilterAdapter = new ProposeFilterAdapter(this);
     	proposeFilterAdapter.setData(proposeOrderFilter);
     	proposeFilterTypeOrderAdapter = new ProposeFilterAdapter(this);
     	proposeFilterTypeOrderAdapter.setData(proposeTypeOrderFilter);
     	toogleButtonEfir = (ToggleButton)findViewById(R.id.efir);
     	toogleButtonAutoOpen = (ToggleButton)findViewById(R.id.auto_open);
        // находим список
        listProposeOrder = (ListView) findViewById(R.id.listProposeOrder);
        listFilterOrder = (ListView) findViewById(R.id.listFilterOrder);
        listFilterTypeOrder = (ListView)findViewById(R.id.listFilterTypeOrder);
        noProposeOrder = (TextView) findViewById(R.id.noProposeOrder);
        
        // Sends an on-air change request through the service instead of using the toggle's own
        // state; checkEfir later sets the toggle from service.isEfirOn.
        toogleButtonEfir.setOnClickListener(new View.OnClickListener()  {
				@Override
				public void onClick(View v) {
					if (service != null) {
						service.data
						.setType(TaxiService.ACTION_EFIR)
						.setId(TaxiService.CHANGE_ACTION_EFIR)
						.setButtons(0)
						.setResoult(service.getTelephoneInfo());
						service.send();			    	
					}				}
			
			});
        // Auto-open is a local flag on the service, flipped without a server request.
        toogleButtonAutoOpen.setOnClickListener(new View.OnClickListener()  {
			@Override
			public void onClick(View v) {
				if (service != null) {
					service.autoOpenProposeActivity = !(service.autoOpenProposeActivity);
				}				}
		
		});
        // Each list is wired only if the layout contains it.
        if (listProposeOrder != null) {
            // присваиваем адаптер списку
        	listProposeOrder.setAdapter(proposeOrderAdapter);
            listProposeOrder.setSelection(0);                
        	// слушаем выбор в списке
        	listProposeOrder.setOnItemClickListener(itemClickListener);
        }
        if (listFilterOrder != null) {
            // присваиваем адаптер списку
        	listFilterOrder.setAdapter(proposeFilterAdapter);	 
        	listFilterOrder.setSelection(0);                
        	// слушаем выбор в списке
        	listFilterOrder.setOnItemClickListener(itemFilterClickListener);
        }
        if (listFilterTypeOrder != null) {
            // присваиваем адаптер списку
        	listFilterTypeOrder.setAdapter(proposeFilterTypeOrderAdapter);	 
        	listFilterTypeOrder.setSelection(0);                
        	// слушаем выбор в списке
        	listFilterTypeOrder.setOnItemClickListener(itemFilterTypeOrderClickListener);
        }

		// Keeps the display on while offers are shown.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		this.setTitle("Свободные заказы");

		TabHost tabHost = (TabHost)findViewById(R.id.tabHost);
		tabHost.setup();
		
		TabHost.TabSpec tabSpec;
		
		tabSpec = tabHost.newTabSpec("tag1");
		tabSpec.setContent(R.id.tab_order);
		tabSpec.setIndicator("Заказы");
		tabHost.addTab(tabSpec);
		
		tabSpec = tabHost.newTabSpec("tag2");
		tabSpec.setContent(R.id.tab_districts);
		tabSpec.setIndicator("Районы");
		tabHost.addTab(tabSpec);
		
		tabSpec = tabHost.newTabSpec("tag3");
		tabSpec.setContent(R.id.tab_type_order);
		tabSpec.setIndicator("Типы");
		tabHost.addTab(tabSpec);

		tabHost.setCurrentTab(0);
		// Any tab switch clears isAutoOpenProposeActivity, which stops checkEfir from closing the
		// screen when offers run out.
		tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {

			@Override
			public void onTabChanged(String tabId) {
				if (service != null) {
					service.isAutoOpenProposeActivity = false;
					
				}				
			}
		});
		data  = new ServerData(this);
	}

    protected void onResume() {
		super.onResume();
		// On first start the binding has not connected yet, so onServiceConnected sets these flags
		// instead.
		if (service != null) {
			service.isOpenProposeActivityShow = true;
			service.autoOpenProposeActivityWasShowed = true;
		}
		// Both pollers start at once and keep reposting themselves until onPause removes them.
		handler.post(checkEfir);
		handlerCheckDeletedProposeOrder.post(checkDeletedProposeOrder);
	}

    protected void onPause() {
		super.onPause();
		if (service != null) {
			service.isOpenProposeActivityShow = false;
		}
		// Removing the callbacks ends the self-reposting loops, so nothing polls while the screen
		// is hidden.
		handler.removeCallbacks(checkEfir);
		handlerCheckDeletedProposeOrder.removeCallbacks(checkDeletedProposeOrder);
	}

    protected void onDestroy() {
		super.onDestroy();
		// Nulling the connection guards against unbinding twice.
		if (taxiServiceConnection != null) {
			unbindService(taxiServiceConnection);
			taxiServiceConnection = null;
		}
	}
    
    
    /**
     * Forwards an answer to the service, and drops it when not connected.
     */
    public void sendReactPreOrder(int id, int react) {
		if (service != null) {
			service.sendReactPreOrder(id,  react);
		}
	}

}
