/*
 * Runs the driver's main screen on top of TaxiService. onCreate starts and binds the service.
 * While the activity is visible, a half-second timer drains the service's activityData queue into
 * one ServerData object, shows errors or server dialogs, and switches between four screen helpers
 * through drawLayer. Menu and dialog actions write their request into that same object, and send()
 * delivers it to the service as an Intent extra. The activity reads and writes service fields
 * directly and keeps the current dialog in static fields. Exit goes through exitTaxi, then a
 * countdown screen, then closeTaxi, which unbinds, stops the service and finishes.
 */
package com.cylatix.driver;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;

public class TaxiActivity extends Activity {
	
	final String LOG = "TaxiActivity";
	public static final String BROADCAST_ACTION = "com.example.sitytaxi";
	/**
	 * Extra key under which both send() variants put the serialized ServerData for the service.
	 */
	public static final String PARAM = "TaxiParam";
	public static final String RESOULT_CODE = "TaxiResoultCode";
	/**
	 * Shared by both directions: checkNewDataFromService parses each update into it, and menu and
	 * dialog actions overwrite its type, id, buttons and result before send() serializes the whole
	 * object.
	 */
	ServerData data;	
	/**
	 * Set in onServiceConnected and cleared in onServiceDisconnected; most methods check it for
	 * null before use.
	 */
	TaxiService service;
	/**
	 * Bit set of TaxiService status flags read by showError, where each set bit adds one line to
	 * the message.
	 */
	int resCode;
	boolean isShowError;
	/**
	 * Flipped on every timer tick, so the icons that use it swap images every 500 ms and blink
	 * once a second.
	 */
	boolean imageStatus;	
	/**
	 * Set by exitTaxi; once it is true, showError returns early, so no error dialog opens over the
	 * close screen.
	 */
	boolean exitTaxiWasPressed = false;
	/**
	 * Dialog built for the last update with a positive typeLayout; onDestroy finishes its
	 * countdown and dismisses it.
	 */
	TaxiDialog tDialog;
	
	Timer timerLag; 
	Handler timerLagHandler;
	
	TaxiTaxometr taxometr;
	TaxiMain main;
	TaxiBusy busy;
	TaxiPenalty penalty;
	/**
	 * Template id now on screen; drawLayer compares it with service.data.template to choose
	 * between redrawing the screen and switching to another one.
	 */
	int layer;

	
	/**
	 * These are static, so they hold the most recent dialog from showError, exitMenuClick or
	 * sendMsgToDriver, and onPause closes whichever dialog is stored here.
	 */
	public static AlertDialog.Builder ad;
	public static AlertDialog dialog = null;
	public static CountDownTimer errorAutoclose = null;
	/**
	 * Error dialog autoclose delay in milliseconds, that is 10 seconds.
	 */
	public static final int AUTOCLOSE = 10000;
	/**
	 * Button set for the next error dialog; showError resets these on each call, and the autoclose
	 * timer reads continueBtn.
	 */
	public static Boolean continueBtn = true;
	public static Boolean finishBtn = true;
	public static Boolean okBtn = false;
	
	/**
	 * Indexed by the connection quality 0 to 3 computed in createTimerLag; the timer alternates
	 * between the On and Off arrays to make the icon blink.
	 */
	public static final Integer[] imageStatusOn = {R.drawable.level_0_1, R.drawable.level_1_1, R.drawable.level_2_1, R.drawable.level_3_1};
	public static final Integer[] imageStatusOff = {R.drawable.level_0_0, R.drawable.level_1_0, R.drawable.level_2_0, R.drawable.level_3_0};
	

    /**
     * Steps left on the close screen's progress bar; one step every 150 ms makes 100 steps last
     * about 15 seconds before closeTaxi.
     */
    private static int countDownClose = 100;
    private Handler handler = new Handler();
    
    /**
     * Runs on the main thread through handler, lowers the progress bar one step per run and
     * reposts itself until the count drops below zero.
     */
    private final Runnable closeRunnable = new Runnable() {
    
    	@Override
    	public void run() {
    		countDownClose--;
    		ProgressBar pbCount = (ProgressBar) findViewById(R.id.progressBarCloseMsg); 
    		if(pbCount != null){
    			pbCount.setProgress(countDownClose);
    		}


    		// The bar reaches 0 one run before the count goes negative, so the empty bar shows for
    		// one 150 ms step before the app closes.
    		if(countDownClose<0){
    			handler.removeCallbacks(closeRunnable);
    			//закрываем ПО
    			closeTaxi();
    		}else{
        		handler.postDelayed(closeRunnable, 150);
    		}

    	}
    	
    };

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(LOG, "onCreate");		
		// The start layout with the animated logo stays up until drawLayer shows the first screen
		// helper.
		setContentView(R.layout.start);
		ImageView image = (ImageView)findViewById(R.id.logo);
		Animation animation = AnimationUtils.loadAnimation(this, R.anim.rotate);
		image.startAnimation(animation);


		data = new ServerData(getApplicationContext());	
		
		// Each screen helper receives this activity, and drawLayer is the only caller shown here.
		taxometr = new TaxiTaxometr(this);
		main = new TaxiMain(this);
		busy = new TaxiBusy(this);
		penalty = new TaxiPenalty(this);
		
		// With layer at 0, the first update calls show() if its template differs from 0 and draw()
		// if it equals 0.
		layer = 0;
		
		imageStatus = false;		
		resCode = 0;		
		isShowError = false;
		startTaxiService();
		// Keeps the screen on while this window is visible.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); 
		exitTaxiWasPressed = false;
    }
	

	@Override
	public void onStart() {
		super.onStart();
		Log.d(LOG, "onStart");
		// service stays null until onServiceConnected runs, so this starts and binds again
		// whenever no connection is held.
		if(service == null){
			startTaxiService();
		}
	}
	
	@Override
	public void onResume() {
		Log.d(LOG, "onResume");
		super.onResume();
		// Tells the service the activity is in front; onPause reports false.
		if(service != null){
			service.showActivity(true);			
		} 
		// A new timer is created on each resume and cancelled in onPause, so only one runs while
		// the activity is visible.
		createTimerLag();
	}	
	
	@Override
	public void onPause() {
		super.onPause();
		Log.d(LOG, "onPause");
		if(service != null){
			service.showActivity(false);	
		}
    	// Closes any dialog still held in the static field, whichever method opened it, and
    	// releases the orientation lock taken for it.
    	if(dialog!=null){
    		if(dialog.isShowing()) dialog.dismiss();
    		dialog.cancel();
    		// The dismissed dialog's autoclose and flag go with it, so a later error is shown.
    		if(errorAutoclose!=null) errorAutoclose.cancel();
    		isShowError = false;
    		unlockOrientation();
    	}
		// With the timer stopped, updates wait in activityData until the next onResume drains
		// them.
		if(timerLag!=null){
			timerLag.cancel();
		}
		
	}	
	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.d(LOG, "onDestroy");
		
		if(service != null){
			service.destroyActivity(true);		
		}
		// The screen helpers' own timers would keep firing after destruction if they were not
		// cancelled here.
		if(taxometr.taxiTimer != null){
			taxometr.taxiTimer.cancel();
		}
		if(penalty.penaltyTimer != null){
			penalty.penaltyTimer.cancel();
		}
		if(timerLag!=null){
			timerLag.cancel();
		}		
		// closeTaxi nulls the connection after unbinding, so this unbinds only when that has not
		// already happened.
		if(taxiServiceConnection!=null){
			unbindService(taxiServiceConnection);
			taxiServiceConnection = null;
		}
		if(tDialog != null){
			if(tDialog.cdt != null){
				// onFinish is called directly before cancel so the dialog's finish step still runs
				// although the countdown is cut short.
				tDialog.cdt.onFinish();
				tDialog.cdt.cancel();
			}
			if(tDialog.dialog != null){
				if(tDialog.dialog.isShowing()){ 
					tDialog.dialog.dismiss();
				}
			}
		}		
	}
	
	
	//подключение к сервису
	private ServiceConnection taxiServiceConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder binder) {
			// The cast only succeeds for the service's local binder class.
			TaxiService.TaxiServiceBinder b = (TaxiService.TaxiServiceBinder) binder;
			service = b.getService();
			service.showActivity(true);	
			// Pushes the current data to the service as soon as it is reachable; until this point
			// the timer cannot drain updates because service is null.
			send();
			// The service gets its TelephonyManager from this activity's context.
			service.telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		}

		public void onServiceDisconnected(ComponentName className) {
			service = null;
		}
	};	

	//таймер обновления данных в шапке
	public void createTimerLag(){
		// Schedules a tick every 500 ms with no initial delay on the Timer's own thread.
		timerLag = new Timer();
		timerLagHandler = new Handler();
		timerLag.schedule(new TimerTask() { 
			@Override
			public void run() {
				// Views can only be touched on the main thread, so each tick posts its work to
				// this Handler, which was created on the main thread in onResume.
				timerLagHandler.post(new Runnable() {
					@Override
					public void run() {
						if(service != null){
							// Each call polls one message, so the loop handles every queued update
							// in order before the header is refreshed.
							while(!service.activityData.isEmpty()){
								checkNewDataFromService();
							}
							
							ImageView status_connect = (ImageView)findViewById(R.id.status_connect);
							if(status_connect!=null){		
								// Maps lag to quality, for example lag 2 gives 3, lag 5 gives 2
								// and lag 9 gives 1, while a lost connection overrides any lag
								// with 0.
								int index = 0;
								if(service.lag < 4) index = 3;
								if(service.lag >= 4 && service.lag < 7) index = 2;
								if(service.lag >= 7) index = 1;
								if(service.isConnect == false) index = 0;
								if(imageStatus) status_connect.setImageResource(imageStatusOn[index]);
				            	else status_connect.setImageResource(imageStatusOff[index]);
								imageStatus = !imageStatus;
							}
							
							ImageView status_gps = (ImageView)findViewById(R.id.status_gps);
							int count_sattelites = 0;
							if(status_gps!=null){
								count_sattelites = service.count_sattelites;
								// Without a valid position the count is capped at 3; for example,
								// 6 satellites with lat 0 shows gps_3, and the nogps notice below
								// then appears if the driver is not busy.
								if((service.isNullCoord || service.data.lat == 0 || service.data.lon == 0) && count_sattelites>3) count_sattelites = 3;							
								if(count_sattelites == 0) status_gps.setImageResource(R.drawable.gps_0);
								if(count_sattelites == 1) status_gps.setImageResource(R.drawable.gps_1);
								if(count_sattelites == 2) status_gps.setImageResource(R.drawable.gps_2);
								if(count_sattelites == 3) status_gps.setImageResource(R.drawable.gps_3);
								if(count_sattelites == 4) status_gps.setImageResource(R.drawable.gps_4);
								if(count_sattelites == 5) status_gps.setImageResource(R.drawable.gps_5);
								if(count_sattelites == 6) status_gps.setImageResource(R.drawable.gps_6);
								if(count_sattelites == 7) status_gps.setImageResource(R.drawable.gps_7);
								if(count_sattelites >= 8) status_gps.setImageResource(R.drawable.gps_8);							
							}
							
							TextView nogps = (TextView)findViewById(R.id.nogps);
							if(nogps!=null){
								// The notice is always hidden when the EXTRA_NO_PAYED_TARIF bit is
								// set; otherwise it shows when fewer than 4 satellites are counted
								// and the driver is free.
								if((service.data.extra & ServerData.EXTRA_NO_PAYED_TARIF) == 0){
									if(count_sattelites < 4 && !service.iAmBusy){
										nogps.setVisibility(View.VISIBLE);
									}else{
										nogps.setVisibility(View.GONE);
									}
								}else{
									nogps.setVisibility(View.GONE);
								}
							}							
							
							LinearLayout llWhell = (LinearLayout)findViewById(R.id.llWhell);
							if(llWhell != null){
								// The wait panel needs a positive poligonValue and non-zero
								// coordinates, and its text turns red while the wait order is
								// paused.
								if(service.poligonValue > 0 && service.data.lat != 0 && service.data.lon != 0){
									llWhell.setVisibility(View.VISIBLE);
									TextView waitOrder = (TextView)findViewById(R.id.waitOrder);
									if(waitOrder != null){
										waitOrder.setText(data.getWaitOrder());
										if(data.isWaitOrderPause()){
											waitOrder.setTextColor(Color.RED);
										}else{
											waitOrder.setTextColor(Color.WHITE);
										}
									}

								}else{
									llWhell.setVisibility(View.GONE);
								}
								
							}

							
							ImageView auto_accept = (ImageView)findViewById(R.id.auto_accept);
							if(auto_accept != null){
								// Reads the activity's own copy of extra, not the service's copy.
								if((data.extra & ServerData.EXTRA_I_AM_READY_TO_ACCEPT_ORDER) >0 ){
									auto_accept.setImageResource(R.drawable.aa_on);
								}else{
									auto_accept.setImageResource(R.drawable.aa_off);
								}
							}
							
							ImageView efir = (ImageView)findViewById(R.id.efir);
							if(efir != null){
								// With proposed orders the icon blinks, and the offer screen is
								// opened automatically when the service asks for it and has not
								// shown it yet.
								if((data.extra & ServerData.EXTRA_EFIR) > 0){
									if( service != null){
										if(service.proposeOrders.size() > 0){
											if(imageStatus){
												efir.setImageResource(R.drawable.efir_on);
											}else{
												efir.setImageResource(R.drawable.efir_off);
											}										
											if(service.autoOpenProposeActivity == true && service.autoOpenProposeActivityWasShowed == false){
												// Passing null marks this as an automatic open in
												// efirClick.
												efirClick(null);
											}	
										}else{
											efir.setImageResource(R.drawable.efir_on);
										}
									}
								}else{
									efir.setImageResource(R.drawable.efir_off);
								}								
							}

						}
					}
				});
			}
		}, 0, 500);
	}

	public void checkNewDataFromService(){

		// poll returns null on an empty queue, and then nothing happens.
		String stringData = service.activityData.poll();
		if(stringData != null){			
			try {
				data.fromString( stringData );
			} catch (JSONException e) {
				// A message that cannot be parsed is reported as STATUS_ERROR_JSON and is not
				// drawn.
				resCode = TaxiService.STATUS_ERROR_JSON;
				showError();
				return;
			}
			if(data.type == TaxiService.ACTION_CLOSE_APP  || data.type == TaxiService.ACTION_CLOSE_APP_AND_DELETE_FILE){
				closeTaxi();
			}else{
				// A positive retCode from the server becomes the error flag set shown by
				// showError.
				if(data.retCode>0){
					resCode = data.retCode;
					showError();
				}else{
					
					// A positive typeLayout opens a server dialog; if that dialog auto closes, the
					// service's reconnect timer is cancelled first.
					if(data.typeLayout>0){
						if(service.tReconnect != null){
							if(data.autoClose > 0){
								service.tReconnect.cancel();
							}
						}						
						tDialog = new TaxiDialog(this);
						tDialog.show();
					}
					
					// Runs after a server dialog too, so the screen behind it is kept up to date.
					drawLayer();
				}				
			}
			
		}
		
	}
	
	
	private void startTaxiService() {
	    // Starting the service as well as binding it keeps it running after unbind, which is why
	    // closeTaxi stops it explicitly.
	    startService(new Intent(this, TaxiService.class));
	    Intent intent = new Intent(this, TaxiService.class);
	    bindService(intent, taxiServiceConnection, Context.BIND_AUTO_CREATE);        
	}
	
	/**
	 * Sends a separate ServerData without touching the shared data object.
	 */
	public void send(ServerData tmp_data){
		startService(new Intent(this, TaxiService.class)
        .putExtra(PARAM, tmp_data.toString())); 
	}
		
	public void send(){
		// Each call delivers a new Intent to the running service's onStartCommand carrying the
		// current state of data.
		startService(new Intent(this, TaxiService.class)
        .putExtra(PARAM, data.toString())); 
	}
	
	public void showError(){
		if(service == null ) return;
		// Only one error dialog at a time. The flag is cleared by a button, by the autoclose
		// timer or by onPause, which dismisses the dialog.
		if(isShowError) return;
		if(service.isCloseApp) return;
		if(exitTaxiWasPressed) return;
		
		isShowError = true;
		// These static flags are reset on every call. STATUS_AUTO_OFF_PAUSEBTN below swaps Continue and
		// Finish for a single Ok.
		continueBtn = true;
		finishBtn = true;
		okBtn = false;


		// Each set bit appends one line; for example, STATUS_ERROR_CONNECT together with
		// STATUS_AUTO_OFF_PAUSEBTN gives two lines and a single Ok button.
		String msg = "";
		if((resCode & TaxiService.STATUS_ERROR_JSON) > 0){
			msg+="Ошибка при обработке данных<br/>";
		}
		if((resCode & TaxiService.STATUS_UPDATER) > 0){
			msg+="Обновите приложение с адреса:<br/>";
			msg+="<b>http://update.example/taxi.apk</b><br/>Программа будет завершена.<br/>";
			
			// The nogps banner is reused to show the update notice.
			TextView need_update = (TextView)findViewById(R.id.nogps);
			if(layer == ServerData.TEMPLATE_MAIN) main.draw(); // only the shown main screen can be redrawn
			if(need_update!=null){
				need_update.setText("Обновите приложение с адреса:\nhttp://update.example/taxi.apk");
			}
		}
		if((resCode & TaxiService.STATUS_ERROR_CONNECT) > 0){
			msg+="Невозможно установить соединение с Интернет<br/>";
		}
		if((resCode & TaxiService.STATUS_AUTO_OFF_PAUSEBTN) > 0){
			msg+="Автовыключение простоя<br/>";
			ToggleButton pauseButton=(ToggleButton)findViewById(R.id.pauseButton);
			if(pauseButton!=null){
				// Brings the pause toggle back in line with the service's taxometer state.
				pauseButton.setChecked(service.taxometrData.isPause);
			}
			continueBtn = false;
			finishBtn = false;
			okBtn = true;
		}		
		
		
		
		
		data.template = 0;
		ad = new AlertDialog.Builder(this); 
		ad.setTitle("Сообщение");  
		ad.setIcon(R.drawable.ic_info);
		ad.setMessage(Html.fromHtml(msg));
		ad.setCancelable(false);
		
		
		// With STATUS_UPDATER set there is no Continue button and no autoclose, so the dialog stays
		// up until Finish is pressed. If STATUS_AUTO_OFF_PAUSEBTN is also set, only Ok remains.
		if((resCode & TaxiService.STATUS_UPDATER) == 0){   
			if(continueBtn){
				ad.setPositiveButton("Продолжить", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						if(errorAutoclose!=null) errorAutoclose.cancel();
						dialog.dismiss();			
						// Moves to the next server URL and wraps around, using the default list
						// when the server list is empty; with 3 URLs, index 2 becomes 3, then 0.
						if(!service.isConnect){
							service.urlIndex++;
							if(service.data.urlList.length == 0){
								if(service.urlIndex >= ServerData.urlListDefault.length) service.urlIndex = 0;
							}else{
								if(service.urlIndex >= service.data.urlList.length) service.urlIndex = 0;
							}
							service.isConnect = true;
						}							
						isShowError = false;
						unlockOrientation();
					}
				});
			}
			
			// Ticks every second but only acts on finish, 10 seconds after the dialog opens.
			errorAutoclose = new CountDownTimer(AUTOCLOSE, 1000){
				public void onTick(long millisUntilFinished) {

				}
				public void onFinish() {
					// Does nothing if the dialog was already closed by a button or by onPause.
					if(dialog!=null && dialog.isShowing()){
						if(!isFinishing()){
							dialog.dismiss();
						}
						// Without a Continue button, as with STATUS_AUTO_OFF_PAUSEBTN, the URL is
						// left as it is.
						if(continueBtn){
							if(!service.isConnect){
								service.urlIndex++;
								if(service.data.urlList.length == 0){
									if(service.urlIndex >= ServerData.urlListDefault.length) service.urlIndex = 0;
								}else{
									if(service.urlIndex >= service.data.urlList.length) service.urlIndex = 0;
								}
								service.isConnect = true;
							}							
						}
						
						isShowError = false;
						unlockOrientation();
					}
				}				
			}.start();			
			
		}
		
		if(finishBtn){ 
			ad.setNegativeButton("Завершить", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					if(errorAutoclose!=null) errorAutoclose.cancel();
					dialog.dismiss();
					// exitTaxi sets exitTaxiWasPressed, so no further error dialog opens during
					// shutdown.
					exitTaxi("Нажата кнопка завершение приложения с диалога ошибки");
					isShowError = false;
					unlockOrientation();
				}
			});
		}
		
		if(okBtn){ 
			ad.setNeutralButton("Ok", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					if(errorAutoclose!=null) errorAutoclose.cancel();
					dialog.dismiss();
					isShowError = false;
					unlockOrientation();
				}
			});
		}
		
				
		// Locks orientation before showing, and every button path or onPause unlocks it, so the
		// screen cannot rotate while the dialog is up.
		lockOrientation();  
	    dialog = ad.create();  
	    dialog.show();  
	}
	
	Menu menu;
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.taxi, menu);
		this.menu = menu;
		MenuItem item_action_exit = menu.findItem(R.id.action_exit);
		// The exit item's title also shows the version from data.
		String title = String.valueOf(item_action_exit.getTitle());
		title+="   (версия: "+data.VER+"."+data.SUBVER+")";
		item_action_exit.setTitle(title);
		return true;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item_action_i_am_busy = menu.findItem(R.id.action_i_am_busy);
		MenuItem item_action_msg = menu.findItem(R.id.action_msg);
		MenuItem item_action_who_where = menu.findItem(R.id.action_who_where);
		MenuItem item_action_order_history = menu.findItem(R.id.action_order_history);
		MenuItem item_action_auto_accept = menu.findItem(R.id.action_auto_accept);
		MenuItem item_action_own_order = menu.findItem(R.id.action_own_order);
		
		// The message list item is always hidden.
		item_action_msg.setVisible(false);
		if(service!=null){
			// EXTRA_NO_PAYED_TARIF hides every driver action item.
			if((data.extra & ServerData.EXTRA_NO_PAYED_TARIF) >0){
				item_action_auto_accept.setVisible(false);
				item_action_i_am_busy.setVisible(false);
				item_action_own_order.setVisible(false);
				item_action_who_where.setVisible(false);
				item_action_order_history.setVisible(false);
			}else{
				item_action_who_where.setVisible(true);
				item_action_order_history.setVisible(true);
				// While the service needs an update, these items stay visible but are disabled.
				item_action_i_am_busy.setEnabled(!service.need_update);
				item_action_who_where.setEnabled(!service.need_update);
				item_action_order_history.setEnabled(!service.need_update);
				
				if(!service.iAmBusy){
					item_action_i_am_busy.setTitle(R.string.i_am_busy);
				}else{
					item_action_i_am_busy.setTitle(R.string.i_am_free);
			    }
				
				// The taxometer template hides the busy and own order items. Auto accept appears only
				// when the driver is free and the taxometer is not shown.
				if(service.data.template == ServerData.TEMPLATE_TAXOMETR){
					item_action_i_am_busy.setVisible(false);
					item_action_own_order.setVisible(false);					
				}else{
					item_action_i_am_busy.setVisible(true);	
					item_action_own_order.setVisible(true);
				}
				
				if(service.iAmBusy == false && service.data.template != ServerData.TEMPLATE_TAXOMETR){
					item_action_auto_accept.setVisible(true);
					
				}else{
					item_action_auto_accept.setVisible(false);
				}
				
				// The title offers the opposite of the current auto accept state.
				if((data.extra & ServerData.EXTRA_I_AM_READY_TO_ACCEPT_ORDER) >0 ){
					item_action_auto_accept.setTitle(R.string.action_auto_accept_off);
				}else{
					item_action_auto_accept.setTitle(R.string.action_auto_accept_on);
				}
			}
		}
		
		
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		 case R.id.action_exit:
			exitMenuClick();
			break;		
		 case R.id.action_msg:
			 if(service != null){
				// Every server action follows this pattern: it sets type, id, buttons and the
				// phone info from the service as the result on the shared data, then sends the
				// whole object.
				data.setType(TaxiService.ACTION_GET_MSG_LIST)
				.setId(0)
				.setButtons(0)
				.setResoult(service.getTelephoneInfo());
				send();
			}
			break;
		case R.id.action_auto_accept:
			if(service != null){
				data.setType(TaxiService.ACTION_AUTO_ACCEPT)
				.setId(3)
				.setButtons(0)
				.setResoult(service.getTelephoneInfo());
				send();
			}
			break;
		case R.id.action_who_where:
			if(service != null){
				data.setType(TaxiService.ACTION_WHO_WHERE)
				.setId(0)
				.setButtons(0)
				.setResoult(service.getTelephoneInfo());
				send();
			}
			break;
			
		case R.id.action_i_am_busy:
			if(service != null){
				// Does nothing on the taxometer screen; otherwise it toggles busy and free,
				// changing the title at once without waiting for the server's reply.
				if(service.data.template != ServerData.TEMPLATE_TAXOMETR){				
					if(service.iAmBusy){
						data.setType(TaxiService.ACTION_FREE)
						.setId(0)
						.setButtons(0)
						.setResoult(service.getTelephoneInfo());
						send();
						item.setTitle(R.string.i_am_busy);
					}else{ 
						data.setType(TaxiService.ACTION_BUSY)
						.setId(0)
						.setButtons(0)
						.setResoult(service.getTelephoneInfo());
						send();
						item.setTitle(R.string.i_am_free);
					}	
				}
			}
			break;
		case R.id.action_own_order:
			if(service != null){
				data.setType(TaxiService.ACTION_OWN_ORDER)
				.setId(0)
				.setButtons(0)
				.setResoult(service.getTelephoneInfo());
				send();
			}
			break;
		case R.id.action_order_history:
			if(service != null){
			    // Sub-screens get the device id and URL list; CLEAR_TOP with SINGLE_TOP reuses a
			    // running instance, and close set to false keeps it open.
			    Intent intent_history = new Intent(this, HistoryActivity.class);
			    intent_history.putExtra("device_id",service.data.getDeviceId());
			    intent_history.putExtra("urlList",service.data.urlList);
			    intent_history.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			    intent_history.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			    intent_history.putExtra("close", false);
			    startActivity(intent_history);
			}
			break;
		case R.id.action_efir:
			if(service != null){
				service.isAutoOpenProposeActivity = false; // opened by the driver, as a tap on the icon
	            Intent intent_propose_order = new Intent(this, ProposeOrderActivity.class);
	            intent_propose_order.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	            intent_propose_order.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
	            startActivity(intent_propose_order);
			}
			break;
		case R.id.action_finance:
			if(service != null){
	            Intent intent_finance = new Intent(this, FinanceActivity.class);
	            intent_finance.putExtra("device_id",service.data.getDeviceId());
	            intent_finance.putExtra("urlList",service.data.urlList);
	            intent_finance.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	            intent_finance.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
	            intent_finance.putExtra("close", false);
	            startActivity(intent_finance);
			}
			break;
		case R.id.action_msg_driver:
			sendMsgToDriver();
			break;
		case R.id.action_cars_of_map:
			if(service != null){
		        Intent cars_of_map = new Intent(this, CarsOnMapActivity.class);        
		        cars_of_map.putExtra("device_id",service.data.getDeviceId());
		        cars_of_map.putExtra("urlList",service.data.urlList);
		        cars_of_map.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		        cars_of_map.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		        cars_of_map.putExtra("close", false);
		        startActivity(cars_of_map);				
			}
			break;
		}
		return true;
	}
	/**
	 * Sends close set to true with CLEAR_TOP and SINGLE_TOP, so a running instance receives it as
	 * a new intent; if none is running, this starts one.
	 */
	private void closeFinance(){
        Intent intent_finance = new Intent(this, FinanceActivity.class);
        intent_finance.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent_finance.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent_finance.putExtra("close", true);
        startActivity(intent_finance);
	}
	
	private void closeHistory(){
        Intent intent_history = new Intent(this, HistoryActivity.class);
        intent_history.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent_history.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent_history.putExtra("close", true);
        startActivity(intent_history);
	}		
	
	private void closeCarOfMap(){
        Intent cars_of_map_finance = new Intent(this, CarsOnMapActivity.class);
        cars_of_map_finance.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        cars_of_map_finance.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        cars_of_map_finance.putExtra("close", true);
        startActivity(cars_of_map_finance);
	}
	
	/**
	 * Closes the sub-screens, reports the exit reason to the service with the phone info appended,
	 * and then shows the countdown screen that ends in closeTaxi.
	 */
	public void exitTaxi(String msg){
		closeFinance();
		closeCarOfMap();
		closeHistory();
		
		exitTaxiWasPressed = true;
		if(service != null){
			msg += service.getTelephoneInfo();
		}
		data.setType(TaxiService.ACTION_CLOSE_APP).setId(0).setButtons(0).setResoult(msg);
		send();    
		setContentView(R.layout.close);
		ProgressBar pbCount = (ProgressBar) findViewById(R.id.progressBarCloseMsg); 
		// R.layout.close must contain progressBarCloseMsg, because this line does not check for
		// null.
		pbCount.setMax(100);
		pbCount.setProgress(100);
		countDownClose = 100;
		handler.post(closeRunnable);
	}

	/**
	 * Runs from the countdown's end or when the server sends a close action; it stops the timer
	 * and countdown, unbinds, stops the service and finishes.
	 */
	public void closeTaxi(){
		if(timerLag!=null){
			timerLag.cancel();
		}
		handler.removeCallbacks(closeRunnable);
		
		if(taxiServiceConnection!=null){
			if(service != null){
				// Unbinds only while connected, and nulling the field afterwards keeps onDestroy
				// from unbinding a second time.
				unbindService(taxiServiceConnection);
			}
			taxiServiceConnection = null;
		}		
		stopService(new Intent(this, TaxiService.class));
		if(!isFinishing()){
			finish();
		}
	} 
	
	public void drawLayer(){
		// Nothing is drawn while the service needs an update.
		if(!service.need_update){
			if(service.data.template == layer){
				switch(layer){
					case ServerData.TEMPLATE_MAIN:
						main.draw();
						break;
					case ServerData.TEMPLATE_TAXOMETR:
						taxometr.draw();
						break;
					case ServerData.TEMPLATE_BUSY:
						busy.draw();
						break;
					case ServerData.TEMPLATE_PENALTY:
						penalty.draw();
						break;
				}
			}else{
				// An unknown template still becomes the current layer, but no helper is shown for
				// it.
				layer = service.data.template;
				switch(layer){
					case ServerData.TEMPLATE_MAIN:
						main.show();
						break;
					case ServerData.TEMPLATE_TAXOMETR:
						taxometr.show();
						break;
					case ServerData.TEMPLATE_BUSY:
						busy.show();
						break;
					case ServerData.TEMPLATE_PENALTY:
						penalty.show();
						break;
				}
			}			
		}
	}
	
	/**
	 * Asks for confirmation; Yes goes to exitTaxi and No only closes the dialog.
	 */
	public void exitMenuClick(){
		ad = new AlertDialog.Builder(this);  
		ad.setTitle("Завершение");  
		ad.setIcon(R.drawable.ic_info);
		ad.setCancelable(false);
		ad.setMessage(Html.fromHtml("Вы уверены в завершении работы?"));  
		
		ad.setPositiveButton("Да", new DialogInterface.OnClickListener() {  
			public void onClick(DialogInterface dialog, int id) { 
				exitTaxi("Нажата кнопка меню exit");
				unlockOrientation();
			}  
		});  
  		ad.setNegativeButton("Нет", new DialogInterface.OnClickListener() {  
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
				unlockOrientation();
			}  
		});  
		lockOrientation();  
	    dialog = ad.create();  
	    dialog.show();  
	}
	
	/**
	 * Tapping a status icon shows its detail with the version: transfer lag in seconds for the
	 * connection icon, or the service's GPS text for the GPS icon.
	 */
	public void showStatus(View v){
		if(service == null) return;
		switch (v.getId()) {
            case R.id.status_connect:
                Toast.makeText(getApplicationContext(), "Задержка передачи: "+service.lag+" сек. (версия: "+data.VER+"."+data.SUBVER+")",
                            Toast.LENGTH_LONG).show();
                break;
            case R.id.status_gps:
                Toast.makeText(getApplicationContext(), service.gps_info+" (версия: "+data.VER+"."+data.SUBVER+")",
                            Toast.LENGTH_LONG).show();
                break;
		}
	}
	
	public void efirClick(View v){
		if(service != null){
			// A null view means the timer opened the screen, and a real view means the driver
			// tapped the icon.
			if(v == null){
				service.isAutoOpenProposeActivity = true;
			}else{
				service.isAutoOpenProposeActivity = false;
			}
	        Intent intent_propose_order = new Intent(this, ProposeOrderActivity.class);
	        intent_propose_order.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	        intent_propose_order.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
	        startActivity(intent_propose_order);
		}		
	}
	
	public void sendMsgToDriver(){
		LayoutInflater li = getLayoutInflater();
		// Declared final so the button listener can read the input fields from it.
		final View view = li.inflate(R.layout.msg,null);
		ad = new AlertDialog.Builder(this); 
		ad.setTitle("Сообщение для водителя");  
		ad.setIcon(R.drawable.ic_info);
		ad.setView(view);
		
		ad.setPositiveButton("Отправить сообщение", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				EditText msg_call = (EditText)view.findViewById(R.id.msg_call);
				EditText msg_text = (EditText)view.findViewById(R.id.msg_text);
				int call = 0;
				try{
					// Text that is not a number leaves call at 0, so nothing is sent; for example,
					// "12" with a text sends id 12 with BTN_YES.
					call = Integer.parseInt(msg_call.getText().toString() );
				}catch(Exception e){}
				if(call>0 && msg_text.getText().toString().length()>0){
					data.setType(TaxiService.ACTION_SEND_MSG_TO_DRIVER)
					.setId(call)
					.setButtons(ServerData.BTN_YES)
					.setResoult(msg_text.getText().toString());
					send();
				}				
				unlockOrientation();
			}
		});
		// The back key or a tap outside cancels the dialog without a button.
		ad.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				unlockOrientation();
			}
		});
		lockOrientation();  

	    dialog = ad.create();  
	    dialog.show(); 
	}	
	
	
	public void unlockOrientation(){
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
	}
	
	/**
	 * API 18 and newer can lock to the current orientation directly, while older versions request
	 * an explicit orientation computed by getOrientation.
	 */
	public void lockOrientation(){
	     
	    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
	        setRequestedOrientation(getOrientation());
	    } else {
	        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
	    }	    
	}
	
	/**
	 * Works out the explicit orientation the screen has now from the display rotation and whether
	 * the configuration is landscape.
	 */
	private int getOrientation(){
		
	    int result;

	    int SCREEN_ORIENTATION_LANDSCAPE = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
	    // Below API 9 there are no reverse orientations, so the plain ones are used instead.
	    int SCREEN_ORIENTATION_REVERSE_LANDSCAPE = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
	    int SCREEN_ORIENTATION_REVERSE_PORTRAIT = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;	    
	        
	    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
	        SCREEN_ORIENTATION_REVERSE_LANDSCAPE = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
	        SCREEN_ORIENTATION_REVERSE_PORTRAIT = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
	    }
	    else if (isLandscape270()) {
	        // landscape and reverse landscape are swapped on these devices
	        SCREEN_ORIENTATION_LANDSCAPE = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
	        SCREEN_ORIENTATION_REVERSE_LANDSCAPE = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
	    }	        
	        
	    WindowManager wm = getWindowManager();
	    Display display = wm.getDefaultDisplay();
	    // Together with the display rotation, this gives the orientation to request.
	    boolean isLandscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;  
	        
	    // For example, rotation 90 in landscape gives landscape, and rotation 180 in portrait
	    // gives reverse portrait.
	    switch (display.getRotation()) {
	        case Surface.ROTATION_0: 
	            if (isLandscape){
	            	result= SCREEN_ORIENTATION_LANDSCAPE;
	            	break;
	            }     
	            else{
	            	result= ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
	            	break;
	            }   
	        case Surface.ROTATION_90:
	            if (isLandscape){
	            	result= SCREEN_ORIENTATION_LANDSCAPE;
	            	break;
	            }
	            else{
	            	result= SCREEN_ORIENTATION_REVERSE_PORTRAIT;
	            	break;
	            }
	            
	        case Surface.ROTATION_180:
	            if (isLandscape){
	            	result= SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
	            	break;
	            }   
	            else{
	            	result= SCREEN_ORIENTATION_REVERSE_PORTRAIT;
	            	break;
	            }    

	        case Surface.ROTATION_270:        
	            if (isLandscape){
	            	result= SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
	            	break;
	            }
	            else{
	            	result= ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
	            	break;
	            }

	        // Reached only for a rotation value outside the four Surface constants.
	        default: throw new AssertionError();
	    }
	        
	    return result;

	}
	
	/**
	 * True for one manufacturer, except for the two models it names.
	 */
	private static boolean isLandscape270(){
	    return Build.MANUFACTURER.equals("Amazon") && !Build.MODEL.equals("KFOT") && !Build.MODEL.equals("Kindle Fire");
	}	
	
}
