/*
 * Runs the on-screen taxi meter for TaxiActivity, with all trip state kept in
 * context.service.taxometrData. show() builds a portrait or landscape layout and binds four tab
 * buttons, a map with car and destination markers, two payment lists and the start, pause, SOS and
 * call buttons. It then starts a one-second Timer whose ticks are posted to the main thread
 * through timerHandler. Each tick refreshes the labels and map, picks the route tariff from the
 * polygon the car is in, and recomputes the price with calculatePrice. It also updates the autopay
 * panel and sends raw data every 16 ticks. Start, stop, cancel, pause and resume each send an
 * ACTION_TAXOMETR message carrying one of the codes below, and stop also cancels the timer and
 * sends the summary from prepareResoult.
 */
package com.cylatix.driver;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.text.Html;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.util.Timer;
import java.util.TimerTask;

import org.acra.ACRA;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.util.BoundingBoxE6;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapController;
import org.osmdroid.views.MapView;

/**
 * Holds view references that show() looks up again on each call, so they are only valid after
 * show() has run for the current content view.
 */
public class TaxiTaxometr {
	final String LOG = "TaxiTaxometr";
	public TaxiActivity context;
	/**
	 * One-second refresh timer. show() replaces it, stopTaxometr and cancelTaxometr cancel it, and
	 * its own tick cancels it once taxometrData.isRun is false.
	 */
	public Timer taxiTimer;
	/**
	 * Codes passed to setId together with TaxiService.ACTION_TAXOMETR, telling the receiver which
	 * meter event a message reports.
	 */
	public static final int TAXOMETR_RUN = 1;
	public static final int TAXOMETR_COUNTDOWN_FINISH = 2;
	public static final int TAXOMETR_STARTBTN_START = 3;
	public static final int TAXOMETR_STARTBTN_FINISH = 4;
	public static final int TAXOMETR_PAUSEBTN_START = 5;
	public static final int TAXOMETR_PAUSEBTN_FINISH = 6;
	public static final int TAXOMETR_CANCEL = 7;
	public static final int TAXOMETR_RAW = 8;
	public static final int TAXOMETR_AUTO_OFF_PAUSEBTN = 9;
	
	private ToggleButton startButton;
	private ToggleButton pauseButton;
	private ToggleButton sosButton;
	private Button callAbonent;
	private MapView mapView;
    private MapController mapController;
    CheckBox mapcheckCenter;
    CheckBox mapcheckScale;
    Marker carMarker;
    Marker destMarker;
    
    /**
     * Selected tab, used as an index into the four parallel arrays below, so it must stay within
     * 0..3.
     */
    private int indexLayout = 0;
    /**
     * Static, so it is shared by every instance. It keeps the last confirmation dialog built by
     * the start button listener.
     */
    public static AlertDialog dialog = null;
    
    PaymentAdapter paymentAdapter;
    PaymentSelectedAdapter paymentSelectedAdapter;
    
    /**
     * LayoutList, ButtonList, BtnStatusOn and BtnStatusOff are parallel. Position i pairs a panel,
     * its tab button and that button's on and off images, so all four must keep the same length
     * and order.
     */
    public static final Integer[] LayoutList = {
    	R.id.taxometr_prestart, R.id.taxometr_on, R.id.taxometr_price, R.id.taxometr_map
    	};
    public static final Integer[] ButtonList = {
    	R.id.prestart, R.id.on, R.id.tarif, R.id.map
    	};
    public static final Integer[] BtnStatusOn = {
    		R.drawable.btn_prestart_on, R.drawable.btn_tax_on, R.drawable.btn_tarif_on, R.drawable.btn_map_on
    	};
    public static final Integer[] BtnStatusOff = {
    		R.drawable.btn_prestart_off, R.drawable.btn_tax_off, R.drawable.btn_tarif_off, R.drawable.btn_map_off
    	};
    /**
     * Built in the constructor. Timer tasks run on the Timer's own thread and post their view work
     * through this handler.
     */
    final Handler timerHandler;
    /**
     * The tick counter is compared with '>', so raw data goes out on the 16th tick. At one tick
     * per second that is every 16 seconds: the counter reaches 16, 16 > 15, it sends and resets to
     * 0.
     */
    public static final int SEND_RAW_DATA_PER_SEC = 15;

    /**
     * Animation loaded from R.anim.alpha in show(). It is started on the price label while paused
     * and cleared on resume.
     */
    Animation anim = null;
    private int countForSendRawData = 0;
    
    /**
     * Maps each tab button id to its position in ButtonList and shows the matching panel. The four
     * branches must follow the array order.
     */
    View.OnClickListener button_click = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (v.getId()==ButtonList[0]) {
				indexLayout = 0;
				showLayout();
			}
			if (v.getId()==ButtonList[1]) {
				indexLayout = 1;
				showLayout();
			}
			if (v.getId()==ButtonList[2]) {
				indexLayout = 2;
				showLayout();
			}
			if (v.getId()==ButtonList[3]) {
				indexLayout = 3;
				showLayout();
			}
		}
	};
    
	/**
	 * A Handler made with no Looper argument binds to the calling thread's Looper, so this must be
	 * constructed on the UI thread for the posted refreshes to touch views there.
	 */
	public TaxiTaxometr(TaxiActivity _context) {
		context = _context;
		timerHandler = new Handler();
	}
	
	/**
	 * Hides every panel and then shows the one at indexLayout, and likewise resets every tab icon
	 * to its off image before setting the selected one on. Ids missing from the current content
	 * view are skipped.
	 */
	public void showLayout() {
		LinearLayout ll;
    	for (int i = 0; i < LayoutList.length; i++) {
    		ll = (LinearLayout) context.findViewById(LayoutList[i]);
    		if (ll != null) ll.setVisibility(View.GONE);
    	}
    	ll = (LinearLayout) context.findViewById(LayoutList[indexLayout]);
    	if (ll != null) ll.setVisibility(View.VISIBLE);
    	
    	ImageView iv;
    	for (int i = 0; i < ButtonList.length; i++) {
    		iv = (ImageView) context.findViewById(ButtonList[i]);
    		if (iv != null) iv.setImageResource(BtnStatusOff[i]);
    	}
    	iv = (ImageView) context.findViewById(ButtonList[indexLayout]);
    	if (iv != null) iv.setImageResource(BtnStatusOn[indexLayout]);
	}
	
	public void draw() {
		
	}
	
	/**
	 * Shows the autopay panel only when the server's extra flags include EXTRA_AUTO_PAY. The
	 * panel's colour and text come from what the client would have left after this trip.
	 */
	public void showAutoPay() {
		LinearLayout autoPay = (LinearLayout) context.findViewById(R.id.layer_autopay);
    	if (autoPay!=null) {
    		// EXTRA_AUTO_PAY turns autopay on; without it the panel is hidden.
    		if ((context.service.data.extra & ServerData.EXTRA_AUTO_PAY)>0) {
    			autoPay.setVisibility(View.VISIBLE);
    			
    			ImageView ivAutoPay = (ImageView) context.findViewById(R.id.icon_autopay);
    			TextView textAutoPay = (TextView) context.findViewById(R.id.text_autopay);

    			if (ivAutoPay!=null && textAutoPay!=null) {
    				// Remaining balance = client balance minus overdraft minus the current price.
    				// For example, balance 100, overdraft 20 and price 70 give 10; with
    				// alertBalance 15 that falls in the yellow band.
    				double ost = context.service.taxometrData.balanceClient - context.service.taxometrData.overdraft - context.service.taxometrData.price;
    				// Bands are ost > alertBalance for green, 0 <= ost <= alertBalance for yellow
    				// and ost < 0 for red. The red check runs last, so its image and text win if
    				// alertBalance is below zero and both green and red match.
    				if (ost > context.service.taxometrData.alertBalance) {
    					ivAutoPay.setImageResource(R.drawable.hrn_green);
    					textAutoPay.setText("Автооплата");
    				}
    				if (ost <= context.service.taxometrData.alertBalance && ost >= 0) {
    					ivAutoPay.setImageResource(R.drawable.hrn_yellow);
    					textAutoPay.setText("Внимание");
    					// The flag is set after the first sound and is not cleared here, so the
    					// warning plays once per trip state rather than on every tick.
    					if (!context.service.taxometrData.soundAlertBalance) {
    						context.service.sound.taxiSound(TaxiSound.SOUND_ALERT_BALANCE);
    						context.service.taxometrData.soundAlertBalance = true;
    					}
    				}
    				if (ost < 0) {
    					ivAutoPay.setImageResource(R.drawable.hrn_red);
    					// %.0f rounds the negative remainder, so ost = -12.6 is shown as a debt of
    					// -13.
    					textAutoPay.setText(String.format("Долг:  %.0f грн",ost));
    					if (!context.service.taxometrData.soundCreditBalance) {
    						context.service.sound.taxiSound(TaxiSound.SOUND_NO_MONEY);
    						context.service.taxometrData.soundCreditBalance = true;
    					}
    				}
    			}				
    		} else {
    			autoPay.setVisibility(View.GONE);
    		}
    	}		
	}
	
    
    /**
     * Does nothing unless context.service is set. Each call replaces the content view, so every
     * view field and listener below is bound again from scratch.
     */
    public void show() {
    	if (context.service != null) {
    		if (context.getResources().getConfiguration().orientation==Configuration.ORIENTATION_PORTRAIT) {
    			context.setContentView(R.layout.taxometr);
    			
    		} else {
    			context.setContentView(R.layout.taxometr_landscape);
    		}
    		LinearLayout ll = (LinearLayout) context.findViewById(R.id.layer_button);
    		if (ll!=null) {
    			ll.setVisibility(View.VISIBLE);
    		}
    		// The tab buttons are not null-checked, so both layouts must contain all four ids.
    		for (int i = 0; i < ButtonList.length; i++) {
    			ImageView btn = (ImageView) context.findViewById(ButtonList[i]); 
    			btn.setOnClickListener(button_click);
    		}
    		
    		// isStart is checked after isRun and so takes priority. When neither is set,
    		// indexLayout keeps its previous value.
    		if (context.service.taxometrData.isRun) {
    			indexLayout = 0;
    		}
    		if (context.service.taxometrData.isStart) {
    			indexLayout = 1;
    		}
    		showLayout();
    		showAutoPay();
    		
    		mapcheckCenter = (CheckBox) context.findViewById(R.id.mapcheckCenter);
    		mapcheckScale = (CheckBox) context.findViewById(R.id.mapcheckScale);
    					
    		// Defaults are following the car off and fitting the route on. Fitting is switched off
    		// again below when there is no destination.
    		mapcheckCenter.setChecked(false);
    		mapcheckScale.setChecked(true);
    		
    		TextView pre_addr = (TextView) context.findViewById(R.id.pre_addr);
    		if (pre_addr != null) pre_addr.setMovementMethod(new ScrollingMovementMethod());
    		// The address is rendered as HTML and can scroll inside its TextView.
    		if (pre_addr != null && context.service.taxometrData.addr!=null) pre_addr.setText(Html.fromHtml(context.service.taxometrData.addr));
    		
    		mapView = (MapView) context.findViewById(R.id.mapview);    		
            mapView.setTileSource(TileSourceFactory.MAPNIK);
            mapView.setBuiltInZoomControls(true);
            mapController = (MapController) mapView.getController();
            mapController.setZoom(15);
            
            // New markers are added each time show() runs. The 0.5/1.0 anchor puts the
            // bottom-centre of the icon on the coordinate.
            carMarker = new Marker(mapView);    
            carMarker.setIcon(context.getResources().getDrawable(R.drawable.map_car));
            carMarker.setAnchor(0.5f, 1.0f);
            carMarker.setPosition(new GeoPoint(context.service.data.lat, context.service.data.lon));
            mapView.getOverlays().add(carMarker);
            
            // Only positive coordinates count as a destination. Without one, the fit-to-route box
            // is hidden and unchecked because it needs both points.
            if (context.service.taxometrData.destLat > 0 && context.service.taxometrData.destLon > 0) {
	            destMarker = new Marker(mapView);
	            destMarker.setIcon(context.getResources().getDrawable(R.drawable.map_dest));
	            destMarker.setAnchor(0.5f, 1.0f);
	            destMarker.setPosition(new GeoPoint(context.service.taxometrData.destLat, context.service.taxometrData.destLon));
	            mapView.getOverlays().add(destMarker);
            } else {
            	mapcheckScale.setChecked(false);
            	mapcheckScale.setVisibility(View.GONE);
            }
    		
    		startButton = (ToggleButton) context.findViewById(R.id.startButton);
    		pauseButton = (ToggleButton) context.findViewById(R.id.pauseButton);
    		// The pause button starts hidden. Each timer tick decides whether it becomes visible.
    		pauseButton.setVisibility(View.GONE);
    		// Restoring checked states here, before any listener is attached, keeps these calls
    		// from starting, stopping or pausing the meter.
    		startButton.setChecked(context.service.taxometrData.isStart);
    		pauseButton.setChecked(context.service.taxometrData.isPause);

    		// The full tariff list gets a new adapter each time, while the selected-items adapter
    		// is reused and refreshed with the same payment list.
    		paymentAdapter = new PaymentAdapter(context, context.service.taxometrData.payment);
            ListView payment = (ListView)context.findViewById(R.id.payment);
            payment.setAdapter(paymentAdapter); 
            
            ListView payment_selected = (ListView)context.findViewById(R.id.payment_selected);
            if (paymentSelectedAdapter==null) {
            	paymentSelectedAdapter = new PaymentSelectedAdapter(context, context.service.taxometrData.payment);
            } else {
            	paymentSelectedAdapter.update(context.service.taxometrData.payment);
            }
            payment_selected.setAdapter(paymentSelectedAdapter);
            
            // The two map checkboxes exclude each other. Checking "center" also resets the zoom to
            // 15, and checking "scale" unchecks "center".
            mapcheckCenter.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
    			@Override
    			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
    				if (isChecked) {
    					mapcheckScale.setChecked(false);
    					mapController.setZoom(15);
    				}
    			}
    		});
            
            mapcheckScale.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
    			@Override
    			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
    				if (isChecked) {
    					mapcheckCenter.setChecked(false);
    				}
    			}
    		});
    		
    		// Checking the button starts the meter, possibly after a confirmation. Unchecking it
    		// during a trip asks before finishing, and every "no" answer sets the toggle back.
    		startButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
    			@Override
    			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
    				if (isChecked) {
    					// "Нет" on the finish question re-checks a running trip: nothing to start.
    					if (context.service.taxometrData.isStart) return;
    					// GPS counts as working when neither coordinate is exactly 0. Otherwise a
    					// dialog offers to go back, which unchecks the button, or to finish with
    					// stopTaxometr.
    					if (context.service.data.lat!=0 && context.service.data.lon!=0) {
    						// With autopay on, starting needs an extra confirmation. "Отмена"
    						// unchecks the toggle, and because isStart is still false, that
    						// uncheck triggers nothing.
    						if ((context.service.data.extra & ServerData.EXTRA_AUTO_PAY)>0) {
    							AlertDialog.Builder ad = new AlertDialog.Builder(context);
    							ad.setTitle("Внимание");
    							ad.setIcon(R.drawable.ic_info);
    							ad.setMessage("Включена автооплата, Вы уверены в старте таксометра?");
    							ad.setCancelable(false);
    				    		ad.setPositiveButton("Да", new DialogInterface.OnClickListener() {
    				    			@Override
    				    			public void onClick(DialogInterface dialog, int id) {
    				    				dialog.dismiss();
    				    				startTaxometr();
    				    				// After starting, the view switches to the "on" panel,
    				    				// index 1.
    				    				indexLayout = 1;
    				    				showLayout();
    				    			}
    				    		});
    				    		ad.setNegativeButton("Отмена", new DialogInterface.OnClickListener() {
    				    			@Override
    				    			public void onClick(DialogInterface dialog, int id) {
    				    				dialog.dismiss();
    				    				startButton.setChecked(false);
    				    			}
    				    		});
    				    		// Stored in the static field so other code can reach the open
    				    		// dialog.
    				    		dialog = ad.create();
    				    		dialog.show();
    						} else {
    							startTaxometr();
    							indexLayout = 1;
    		    				showLayout();
    						}
    					} else {
    						AlertDialog.Builder ad = new AlertDialog.Builder(context);
    						ad.setTitle("Сообщение");
    						ad.setIcon(R.drawable.ic_info);
    						ad.setMessage("Таксометр запустить невозможно, GPS не работает. Включите GPS приемник.");
    						ad.setCancelable(false);
    			    		ad.setPositiveButton("Продолжить", new DialogInterface.OnClickListener() {
    			    			@Override
    			    			public void onClick(DialogInterface dialog, int id) {
    			    				dialog.dismiss();
    			    				startButton.setChecked(false);
    			    			}
    			    		});
    			    		ad.setNegativeButton("Завершить", new DialogInterface.OnClickListener() {
    			    			@Override
    			    			public void onClick(DialogInterface dialog, int id) {
    			    				dialog.dismiss();
    			    				stopTaxometr();
    			    			}
    			    		});
    			    		dialog = ad.create();
    			    		dialog.show();
    					}
    				} else {
    					// An uncheck with no trip running, such as the one from a cancel button,
    					// needs no action.
    					if (context.service.taxometrData.isStart) {
    						AlertDialog.Builder ad = new AlertDialog.Builder(context);
    						ad.setTitle("Сообщение");
    						ad.setIcon(R.drawable.ic_info);
    						ad.setMessage("Вы уверены в завершении заказа?");
    						ad.setCancelable(false);
    			    		ad.setPositiveButton("Да", new DialogInterface.OnClickListener() {
    			    			@Override
    			    			public void onClick(DialogInterface dialog, int id) {
    			    				dialog.dismiss();
    			    				stopTaxometr();
    			    			}
    			    		});
    			    		ad.setNegativeButton("Нет", new DialogInterface.OnClickListener() {
    			    			@Override
    			    			public void onClick(DialogInterface dialog, int id) {
    			    				dialog.dismiss();
    			    				startButton.setChecked(true);
    			    			}
    			    		});
    			    		dialog = ad.create();
    			    		dialog.show();
    					}
    				}
    			}
    		});
    		
    		anim = AnimationUtils.loadAnimation(context, R.anim.alpha);
    		// Restarts the price animation when the screen is rebuilt while the trip is already
    		// paused.
    		if (context.service.taxometrData.isPause) {
    			TextView _hrn = (TextView)context.findViewById(R.id.price_hrn);
        		if (_hrn!=null) _hrn.startAnimation(anim);
    		}    		
    		// Pausing starts the price animation and then records the pause. Resuming clears the
    		// animation and records the resume. Each step also sends a message.
    		pauseButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if (isChecked) {
						TextView _hrn = (TextView)context.findViewById(R.id.price_hrn);
						if (_hrn!=null) _hrn.startAnimation(anim);
						pauseTaxometr();
					} else {
						TextView _hrn = (TextView)context.findViewById(R.id.price_hrn);
						if (_hrn!=null) _hrn.clearAnimation();
						resumeTaxometr();
					}
				}
			});
    		
    		// The SOS toggle sends SOS_START or SOS_STOP through the activity's own data and
    		// send(). The timer below is scheduled only when both the SOS toggle and the call
    		// button exist in the layout.
    		sosButton = (ToggleButton)context.findViewById(R.id.sos);
    		if (sosButton!=null) {
    			sosButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						if (isChecked) {
		            		context.data.setType(TaxiService.ACTION_SOS).setId(TaxiService.SOS_START).setButtons(0).setResoult("");
		            		context.send();
						} else {
		            		context.data.setType(TaxiService.ACTION_SOS).setId(TaxiService.SOS_STOP).setButtons(0).setResoult("");
		            		context.send();
						}					
					}
				});
    			callAbonent = (Button)context.findViewById(R.id.pre_call_abonent);
    			if (callAbonent!=null) {
    				callAbonent.setVisibility(View.VISIBLE);
    				// The call button is shown only when a client number is known. The click
    				// handler checks the number again before offering any choice.
    				if (context.service.taxometrData.callNumber==null) {
    					callAbonent.setVisibility(View.GONE);
    				}
    				callAbonent.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (context.service.taxometrData.callNumber!=null) {
								AlertDialog.Builder ad = new AlertDialog.Builder(context);
    							ad.setTitle("Уведомление");
    							ad.setIcon(R.drawable.ic_info);
    							ad.setMessage(Html.fromHtml("Выберите способ уведомления клиента о прибытии авто"));
    							ad.setCancelable(false);
    			    			ad.setPositiveButton("Позвонить", new DialogInterface.OnClickListener() {
    			    				@Override
    			    				public void onClick(DialogInterface dialog, int id) {
    			    					dialog.dismiss();
    									// ACTION_DIAL opens the dialer with the number filled in,
    									// and the driver still places the call.
    									Intent callIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:"+context.service.taxometrData.callNumber));
    									context.startActivity(callIntent);
    			    				}
    			    			});
    			    			ad.setNegativeButton("Автоматически", new DialogInterface.OnClickListener() {
    			    				@Override
    			    				public void onClick(DialogInterface dialog, int id) {
    			    					dialog.dismiss();
    			    					// Asks the server to notify the client of the arrival,
    			    					// with no call from this phone.
    			    					context.data.setType(TaxiService.ACTION_AUTO_CALL_ARRIVED).setId(0).setButtons(0).setResoult("");
    			    					context.send();
    			    				}
    			    			});
    			    			ad.create().show();
							}
						}
					});
    			
    				// Resets the raw data countdown so the first send after show() comes 16 ticks
    				// later.
    				countForSendRawData = 0;
    			
    				// Cancels any earlier timer so repeated show() calls never leave two refresh
    				// loops running.
    				if (taxiTimer!=null) taxiTimer.cancel();
    				taxiTimer = new Timer();
    				TimerTask secTask = new TimerTask() {
    			    	@Override
    			    	public void run() {
    			        	// The task runs on the Timer thread. Posting the Runnable moves all
    			        	// view updates onto timerHandler's thread.
    			        	timerHandler.post(new Runnable() {
							public void run() {
    			        		// When the trip is no longer running, this tick only cancels the
    			        		// timer and updates nothing.
    			        		if (!context.service.taxometrData.isRun && taxiTimer!=null) {
    			        			// отключение таймера при обнулении
    			        			taxiTimer.cancel();
    			        		} else {

	    						TextView pre_countdown_time = (TextView)context.findViewById(R.id.pre_countdown_time);
	    						if (pre_countdown_time!=null) {
	    							// The countdown text is white while getTimeCountDownSign() is
	    							// negative and red from zero upward.
	    							if (context.service.taxometrData.getTimeCountDownSign()<0) {
	    								pre_countdown_time.setTextColor(Color.rgb(255, 255, 255));
	    							} else {
	    								pre_countdown_time.setTextColor(Color.rgb(255, 0, 0));
	    							}
	    							pre_countdown_time.setText(context.service.taxometrData.getTimeCountDownText());
	    						}
	    						TextView pre_countdown_km = (TextView)context.findViewById(R.id.pre_countdown_km);
	    						if (pre_countdown_km!=null) {
	    							pre_countdown_km.setText(context.service.taxometrData.getPreDistanceTextKm());
	    						}
	    						TextView km = (TextView)context.findViewById(R.id.km);
	    						if (km!=null) {
	    							km.setText(context.service.taxometrData.getDistanceTextKm());
	    						}
	    						TextView km_m = (TextView)context.findViewById(R.id.km_m);
	    						if (km_m!=null) {
	    							km_m.setText(context.service.taxometrData.getDistanceTextKm_M());
	    						}
	    						TextView time = (TextView)context.findViewById(R.id.time);
	    						if (time!=null) {
	    							time.setText(context.service.taxometrData.getTimeDriveText());
	    						}
	    						TextView timesec = (TextView)context.findViewById(R.id.time_sec);
	    						if (timesec!=null) {
	    							timesec.setText(context.service.taxometrData.getTimeDriveTextSec());
	    						}
	    						TextView prostoy = (TextView)context.findViewById(R.id.prostoy);
	    						if (prostoy!=null) {
	    							prostoy.setText(context.service.taxometrData.getProstoyText());
	    						}
	    						TextView prostoysec = (TextView)context.findViewById(R.id.prostoy_sec);
	    						if (prostoysec!=null) {
	    							prostoysec.setText(context.service.taxometrData.getProstoyTextSec());
	    						}
	    					
	    		            	if (mapView != null) {
	    		            		// The car is drawn only with positive coordinates. Otherwise
	    		            		// it becomes fully transparent and the follow checkbox is
	    		            		// hidden, since there is nothing to follow.
	    		            		if (context.service.data.lat > 0 && context.service.data.lon > 0) {
	    		            			GeoPoint carPoint = new GeoPoint(context.service.data.lat, context.service.data.lon);
	    		            			carMarker.setPosition(carPoint);
	    		            			carMarker.setAlpha(1f);
	    		            			mapcheckCenter.setVisibility(View.VISIBLE);
	    		            			if (mapcheckCenter.isChecked()) {
	    		            				mapController.setCenter(carPoint);
	    		            			}
	    		            		} else {
	    		            			carMarker.setAlpha(0f);
	    		            			mapcheckCenter.setVisibility(View.GONE);
	    		            		}
	    		            	
	    		            		// Fitting frames both the destination and the car when the car
	    		            		// position is known. It falls back to centring on the
	    		            		// destination when it is not.
	    		            		if (mapcheckScale.isChecked()) {
	    		            			if (context.service.data.lat > 0 && context.service.data.lon > 0) {
	    		            				BoundingBoxE6 boundingBox = new BoundingBoxE6(context.service.taxometrData.destLat, context.service.taxometrData.destLon, context.service.data.lat, context.service.data.lon);
	    		            		    	mapView.zoomToBoundingBox(boundingBox);
	    		            			} else {
	    		            				mapController.setCenter(new GeoPoint(context.service.taxometrData.destLat, context.service.taxometrData.destLon));
	    		            			}
	    		            		}
	    		            		mapView.invalidate();
								}
	    		            
	    		            	// Stays 0 unless the trip has a start polygon and the car has
	    		            	// positive coordinates. Then it takes the id of the first polygon
	    		            	// in the list that contains the car.
	    		            	int _tmp_poligonFinish = 0;

	    		            	if (context.service.taxometrData.poligonStart > 0) {
	    		            		if (context.service.data.lat > 0 && context.service.data.lon > 0) {
	    		            			if (context.service.taxometrData.poligon != null) {
	    		            				for (int i = 0; i < context.service.taxometrData.poligon.size(); i++) {
	    		    	            			if (context.service.taxometrData.poligon.get(i).inPoligone(context.service.data.lat, context.service.data.lon)) {
	    		    	            				_tmp_poligonFinish = context.service.taxometrData.poligon.get(i).id;
	    		    	            				break;
	    		    	            			}
	    		    	            		}
	    		            			}
	    		            		}
	    		            	}

	    	    	        	// Route tariffs are chosen again only when the car enters a
	    	    	        	// different polygon, so a manual choice survives until then.
	    	    	        	// Leaving every polygon gives 0, and the previous finish is kept.
	    	    	        	if (_tmp_poligonFinish>0 && context.service.taxometrData.poligonFinish!=_tmp_poligonFinish) {
	    	    	        		context.service.taxometrData.poligonFinish = _tmp_poligonFinish;
	    	    	        	
	    	    	            	if (context.service.taxometrData.poligonStart > 0 && context.service.taxometrData.poligonFinish>0) {
	    		            			if (context.service.taxometrData.payment != null) {
	    		            				// Every route tariff (both polygon ids set) is
	    		            				// deselected, and only the one that goes from
	    		            				// poligonStart to the new finish is selected; extras
	    		            				// with ids 0/0 are left as they are. For example,
	    		            				// start 3 and finish 7 select the 3→7 tariff and
	    		            				// deselect 3→5.
	    		            				for (int i = 0; i < context.service.taxometrData.payment.size(); i++) {
	    		            					int _from = context.service.taxometrData.payment.get(i).poligon_from;
	    		            					int _to = context.service.taxometrData.payment.get(i).poligon_to;
	    		            					if (_from > 0 && _to > 0) {
	    		            						context.service.taxometrData.payment.get(i).selected = false;
	    		        	            			if (_from == context.service.taxometrData.poligonStart && _to == context.service.taxometrData.poligonFinish) {
	    		        	            				context.service.taxometrData.payment.get(i).selected = true;
	    		        	            			}
	    		            					}
	    		            				}
	    		            			}
	    		            		}
	    	    	        	}
	    		            
	    		            	// The price is recomputed on every tick from the current trip
	    		            	// variables and selections, and stored rounded down to whole
	    		            	// units.
	    		            	double res = calculatePrice();
	    		            
	    		            	if (context.service.taxometrData != null) {
	    		            		context.service.taxometrData.price = Math.floor(res);	
	    		            	} else {
	    		            		// Reports the missing trip data to ACRA together with the
	    		            		// driver's call sign and service name.
	    		            		ACRA.getErrorReporter().putCustomData("REPORT FOR Driver context.service.taxometrData is NULL", "Driver: "+context.service.data.call+":"+context.service.data.name_service);
    		            			ACRA.getErrorReporter().handleException(null);
	    		            	}
	    	
	    						TextView price_hrn = (TextView)context.findViewById(R.id.price_hrn);
	    						if (price_hrn!=null) {
	    							price_hrn.setText(String.format("%.0f",Math.floor(res)));
	    						}
	    					
	    						showAutoPay();
	    					
	    						// The selected tariffs and their value fields may have changed
	    						// during this tick, so the list is refreshed.
	    						paymentSelectedAdapter.update(context.service.taxometrData.payment);
	    						paymentSelectedAdapter.notifyDataSetChanged();
	    					
	    						// sending RAW DATA to server
	    			    		countForSendRawData++;
	    			    		if (countForSendRawData > SEND_RAW_DATA_PER_SEC) {
	    			    			countForSendRawData = 0;
	        						// Raw data goes through the service's own data object and
	        						// send(), not through the activity's.
	        						context.service.data.setType(TaxiService.ACTION_TAXOMETR).setId(TAXOMETR_RAW).setButtons(0).setResoult(context.service.taxometrData.makeDataForSend());
	        						context.service.send();
	    			    		}
	    			    	
	    			    		// The pause button is visible only when the server's show-pause
	    			    		// formula evaluates above 0 and the pauseButtonVisible flag is
	    			    		// set.
	    			    		pauseButton.setVisibility(((calculateTaxometrBtn(context.service.taxometrData.formulaIsShowProstoyButton)>0.0) && context.service.taxometrData.pauseButtonVisible) ? View.VISIBLE : View.GONE);
    			        		}
    			        	}});
    			    	}
    				};
    				// A delay of 0 makes the first refresh run at once, and later refreshes follow
    				// every 1000 ms.
    				taxiTimer.schedule(secTask, 0, 1000);
    			
    				// Tells the server the meter screen is running. This happens once per show(),
    				// and only along the branch where the timer was scheduled.
    				context.service.data.setType(TaxiService.ACTION_TAXOMETR).setId(TAXOMETR_RUN).setButtons(0).setResoult("");
    				context.service.send();
    			}
    		}
    	}
	}
    
    /**
     * Computes the same total as calculatePrice and then evaluates formula_btn with "money" set to
     * that total. It returns 0 when there is no payment list. If formula_btn fails to parse, it
     * returns the total itself, which can make the pause button visible whenever the total is
     * above 0.
     */
    public double calculateTaxometrBtn(String formula_btn) {
    	double res = 0.0;
    	double money = 0.0;
    	int idTarif = 0;
		if (context.service.taxometrData.payment != null) {
			MatchParser p = new MatchParser();

        	// These trip measurements are the variables that server formulas may refer to.
        	p.setVariable("timeCountDown", context.service.taxometrData.timeCountDown);
        	p.setVariable("timePrestart", context.service.taxometrData.timePrestart);
        	p.setVariable("timeDrive", context.service.taxometrData.timeDrive);
        	p.setVariable("timeProstoy", context.service.taxometrData.timeProstoy);
     	
        	p.setVariable("distanceStart", context.service.taxometrData.distanceStart);
        	p.setVariable("distancePrestart", context.service.taxometrData.distancePrestart);
        	p.setVariable("distanceDrive", context.service.taxometrData.distanceDrive);
        	p.setVariable("distanceFinish", context.service.taxometrData.distanceFinish);
        	
        	p.setVariable("typeOrder", context.service.taxometrData.typeOrder);
        	
        	// Base fare: the first selected tariff whose polygons match start→finish and whose
        	// formula is not empty. Its result is also written to that tariff's value. A parse
        	// error stops the search and leaves the base at 0.
        	if (context.service.taxometrData.poligonStart > 0 && context.service.taxometrData.poligonFinish > 0) {
        		for (int i = 0; i < context.service.taxometrData.payment.size(); i++) {
        			int _from = context.service.taxometrData.payment.get(i).poligon_from;
            		int _to = context.service.taxometrData.payment.get(i).poligon_to;
            		boolean _selected = context.service.taxometrData.payment.get(i).selected;
    	            String _formula = context.service.taxometrData.payment.get(i).formula;
    	            if (_from == context.service.taxometrData.poligonStart && _to == context.service.taxometrData.poligonFinish && _selected && _formula.length() > 0) {
    	            	
    	            	try {
    	            		money = p.Parse(_formula);
    	            		idTarif = context.service.taxometrData.payment.get(i).id;
    	            		
 		            		context.service.taxometrData.payment.get(i).value = money;
 		            		
 		            		break;
    	            	} catch (Exception e) {
							e.printStackTrace();
							ACRA.getErrorReporter().putCustomData("REPORT FOR Driver calculateTaxometrBtn(1): ["+context.service.data.call+":"+context.service.data.name_service+"]", e.toString());
							ACRA.getErrorReporter().putCustomData("REPORT FOR Driver calculateTaxometrBtn(1) formula: "+_formula, e.toString());
							ACRA.getErrorReporter().handleException(null);
							break;
						}
    	            }
        		}
    		}
        	// Extras are evaluated after this point, so their formulas can use the base fare as
        	// "money" and the chosen tariff id as "idTarif".
        	p.setVariable("money", money);
        	p.setVariable("idTarif", idTarif);
        	
        	// Доп. надбавки
        	res = money;
        	for (int i = 0; i < context.service.taxometrData.payment.size(); i++) {
    			int _from = context.service.taxometrData.payment.get(i).poligon_from;
        		int _to = context.service.taxometrData.payment.get(i).poligon_to;
        		boolean _selected = context.service.taxometrData.payment.get(i).selected;
	            String _formula = context.service.taxometrData.payment.get(i).formula;
	            try {
	            	// Extras are the selected items with both polygon ids at 0. A client-specific
	            	// extra counts only when its id equals abonent_poligon_formula; otherwise 0 is
	            	// stored and added. One extra failing to parse skips only that extra.
	            	if (_from == 0 && _to == 0 && _selected) {
		            	double add_pay = 0.0;
		            	if (!context.service.taxometrData.payment.get(i).abonent) {
		            		add_pay = p.Parse(_formula);
		            	} else {
		            		if (context.service.taxometrData.payment.get(i).id==context.service.taxometrData.abonent_poligon_formula) {
		            			add_pay = p.Parse(_formula);
		            		}
		            	}
		            	
		            	context.service.taxometrData.payment.get(i).value = add_pay;
		            	res += add_pay;
		            }
	            } catch (Exception e) {
					e.printStackTrace();
					ACRA.getErrorReporter().putCustomData("REPORT FOR Driver calculateTaxometrBtn(2): ["+context.service.data.call+":"+context.service.data.name_service+"]", e.toString());
					ACRA.getErrorReporter().putCustomData("REPORT FOR Driver calculateTaxometrBtn(2) formula: "+_formula, e.toString());
					ACRA.getErrorReporter().handleException(null);
				}
        	}
        	// Replaces "money" with base plus extras, so formula_btn sees the full running total.
        	p.setVariable("money", res);
        	
            try {
        		res = p.Parse(formula_btn);	
        	} catch (Exception e) {
				e.printStackTrace();
				ACRA.getErrorReporter().putCustomData("REPORT FOR Driver calculateTaxometrBtn(3): ["+context.service.data.call+":"+context.service.data.name_service+"]", e.toString());
				ACRA.getErrorReporter().putCustomData("REPORT FOR Driver calculateTaxometrBtn(3) formula_btn: "+formula_btn, e.toString());
				ACRA.getErrorReporter().handleException(null);
			}
        	
		}
		return res;
    }
    
    /**
     * Returns the unrounded trip total: the base fare from the selected start→finish tariff plus
     * every selected extra, each result also stored in its value field. For example, base 50 with
     * extras 10 and 5.5 gives 65.5, which the timer floors to 65. The result is 0 when there is no
     * payment list.
     */
    public double calculatePrice() {
    	double res = 0.0;
    	double money = 0.0;
    	int idTarif = 0;
		if (context.service.taxometrData.payment != null) {
			MatchParser p = new MatchParser();

        	p.setVariable("timeCountDown", context.service.taxometrData.timeCountDown);
        	p.setVariable("timePrestart", context.service.taxometrData.timePrestart);
        	p.setVariable("timeDrive", context.service.taxometrData.timeDrive);
        	p.setVariable("timeProstoy", context.service.taxometrData.timeProstoy);
     	
        	p.setVariable("distanceStart", context.service.taxometrData.distanceStart);
        	p.setVariable("distancePrestart", context.service.taxometrData.distancePrestart);
        	p.setVariable("distanceDrive", context.service.taxometrData.distanceDrive);
        	p.setVariable("distanceFinish", context.service.taxometrData.distanceFinish);
        	
        	p.setVariable("typeOrder", context.service.taxometrData.typeOrder);
        	
        	// Without both a start and a finish polygon the base stays 0, and only extras count.
        	if (context.service.taxometrData.poligonStart > 0 && context.service.taxometrData.poligonFinish > 0) {
	            for (int i = 0; i < context.service.taxometrData.payment.size(); i++) {
	            	int _from = context.service.taxometrData.payment.get(i).poligon_from;
	        		int _to = context.service.taxometrData.payment.get(i).poligon_to;
	        		boolean _selected = context.service.taxometrData.payment.get(i).selected;
    	            String _formula = context.service.taxometrData.payment.get(i).formula;
    	            if (_from == context.service.taxometrData.poligonStart && _to == context.service.taxometrData.poligonFinish && _selected && _formula.length() > 0) {
    	            	
    	            	try {
    	            		money = p.Parse(_formula);
    	            		idTarif = context.service.taxometrData.payment.get(i).id;
    	            		
    		            	context.service.taxometrData.payment.get(i).value = money;
    		            	
    		            	break;
    	            	} catch (Exception e) {
							e.printStackTrace();
							ACRA.getErrorReporter().putCustomData("REPORT FOR Driver calculatePrice(1): ["+context.service.data.call+":"+context.service.data.name_service+"]", e.toString());
							ACRA.getErrorReporter().putCustomData("REPORT FOR Driver calculatePrice(1) formula: "+_formula, e.toString());
							ACRA.getErrorReporter().handleException(null);
							break;
						}
    	            }
	            }
        	}
        	p.setVariable("money", money);
        	p.setVariable("idTarif", idTarif);
        	
        	// Доп. надбавки
        	res = money;
        	// Same rules for extras as in calculateTaxometrBtn. A failing formula leaves that
        	// item's previous value in place and adds nothing to the total.
        	for (int i = 0; i < context.service.taxometrData.payment.size(); i++) {
            	int _from = context.service.taxometrData.payment.get(i).poligon_from;
        		int _to = context.service.taxometrData.payment.get(i).poligon_to;
        		boolean _selected = context.service.taxometrData.payment.get(i).selected;
	            String _formula = context.service.taxometrData.payment.get(i).formula;
	            
	            try { 
		            if (_from == 0 && _to == 0 && _selected) {
		            	double add_pay = 0.0; 
		            	if (!context.service.taxometrData.payment.get(i).abonent) {
		            		add_pay = p.Parse(_formula);
		            	} else {
		            		if (context.service.taxometrData.payment.get(i).id==context.service.taxometrData.abonent_poligon_formula) {
		            			add_pay = p.Parse(_formula);
		            		}
		            	}	

		            	context.service.taxometrData.payment.get(i).value = add_pay;
		            	res += add_pay;
		            }
	            } catch (Exception e) {
					e.printStackTrace();
					ACRA.getErrorReporter().putCustomData("REPORT FOR Driver calculatePrice(2): ["+context.service.data.call+":"+context.service.data.name_service+"]", e.toString());
					ACRA.getErrorReporter().putCustomData("REPORT FOR Driver calculatePrice(2) formula: "+_formula, e.toString());
					ACRA.getErrorReporter().handleException(null);
				}
        	}   	
		}
		return res;
    }
    
    /**
     * Builds the finishing summary from the value fields stored by the last price calculation,
     * without evaluating formulas again. Selected items with a non-zero value are listed and
     * summed, and the floored sum becomes the final price. After the "|" separator it appends
     * makeDataForSend().
     */
    public String prepareResoult() {
    	double res = 0.0;
    	String resStr = "";
    	if (context.service.taxometrData.payment != null) {
			for (int i = 0; i < context.service.taxometrData.payment.size(); i++) {
				int _from = context.service.taxometrData.payment.get(i).poligon_from;
        		int _to = context.service.taxometrData.payment.get(i).poligon_to;
        		boolean _selected = context.service.taxometrData.payment.get(i).selected;
        		double _value = context.service.taxometrData.payment.get(i).value;
        		String _name = context.service.taxometrData.payment.get(i).name;
        		
	            if (_from > 0 && _to > 0) {
            		if (_selected) {
            			if (_value != 0) {
                			// String.format follows the device's default locale, so the decimal
                			// separator may be a comma. For example, "Тариф A: 50.00." followed by
                			// " B: 10.50." gives the total " Всего: 60".
                			resStr += "Тариф "+_name+": "+String.format("%.2f",_value)+".";
                			res = res + _value;
            			}
            		}
	            }
	            if (_from == 0 && _to == 0) {
	            	if (_selected) {
	            		if (_value != 0) {
	            			resStr += " "+context.service.taxometrData.payment.get(i).name+": "+String.format("%.2f",_value)+".";
	            			res = res + _value;
	            		}
	            	}
	            }
        	}
    	}
    	
    	resStr += " Всего: "+String.format("%.0f",Math.floor(res));
    	resStr += "|";
    	// Overwrites the price with the floored sum of the listed items.
    	context.service.taxometrData.price = Math.floor(res);
		
		return resStr+context.service.taxometrData.makeDataForSend();
    }
    
    /**
     * Reports the start first, then starts the trip data, then records as poligonStart the id of
     * the first polygon containing startLat/startLon. If no polygon contains that point,
     * poligonStart keeps its earlier value.
     */
    public void startTaxometr() {
    	
    	context.data.setType(TaxiService.ACTION_TAXOMETR).setId(TAXOMETR_STARTBTN_START).setButtons(0).setResoult("");
    	context.send();
    	
    	context.service.taxometrData.startTaxometr();
    	
    	if (context.service.taxometrData.poligon != null) {
    		for (int i = 0; i < context.service.taxometrData.poligon.size(); i++) {
	    		if (context.service.taxometrData.poligon.get(i).inPoligone(context.service.taxometrData.startLat, context.service.taxometrData.startLon)) {
	    			context.service.taxometrData.poligonStart = context.service.taxometrData.poligon.get(i).id;
	    			break;
	    		}
	    	}
    	}
    }
    
    /**
     * The timer is cancelled before the summary is built, so no later tick recalculates the price
     * after it has been sent.
     */
    public void stopTaxometr() {
    	
    	if (taxiTimer!=null) taxiTimer.cancel();
    	
    	context.data.setType(TaxiService.ACTION_TAXOMETR).setId(TAXOMETR_STARTBTN_FINISH).setButtons(0).setResoult(prepareResoult());
    	context.send();
    	
	}
    
    /**
     * Stops the refresh timer and reports a cancellation with an empty result.
     */
    public void cancelTaxometr() {
    	
    	if (taxiTimer!=null) taxiTimer.cancel();
    	
    	context.data.setType(TaxiService.ACTION_TAXOMETR).setId(TAXOMETR_CANCEL).setButtons(0).setResoult("");
    	context.send();
    	
	}
    
    /**
     * Updates the trip data first and then reports the pause. resumeTaxometr follows the same
     * order.
     */
    public void pauseTaxometr() {
    	
    	context.service.taxometrData.pauseTaxometr();
    	
    	context.data.setType(TaxiService.ACTION_TAXOMETR).setId(TAXOMETR_PAUSEBTN_START).setButtons(0).setResoult("");
    	context.send();
    	
	}
    
    public void resumeTaxometr() {
    	
    	context.service.taxometrData.resumeTaxometr();
    	
    	context.data.setType(TaxiService.ACTION_TAXOMETR).setId(TAXOMETR_PAUSEBTN_FINISH).setButtons(0).setResoult("");
    	context.send();
    	
	}

}
