/*
 * Builds and refreshes TaxiActivity's busy screen. show() sets the portrait or landscape layout,
 * wires the SOS toggle and the distance wheel, then calls draw(); draw() needs the views looked up
 * there, so show() has to run first. The SOS toggle sends an ACTION_SOS request with id SOS_START
 * or SOS_STOP through context.send(). Moving the wheel stores its value in the service's
 * poligonPercent and recomputes the distance sent as distanceToOrder. draw() copies queue counters
 * from the activity's data unless the service reports an unpaid tariff or needs an update, and
 * shows the wheel only when poligonValue is positive.
 */
package com.cylatix.driver;

import android.content.res.Configuration;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import boopathy.wheel.view.Wheel;

public class TaxiBusy {
	final String LOG = "TaxiActivity";
	
    public static final int SOS_START = 1;
    public static final int SOS_STOP = 2;
	public TaxiActivity context;
	public String allDriver;
    public String myQueue;
    ToggleButton sosButton;
    LinearLayout llWhell;
    TextView textWhell;
    Wheel mWheel;
    
    public TaxiBusy(TaxiActivity _context) {
    	context = _context;
    	allDriver = "-";
    	myQueue = "-";
    }
    public void show() {
    	if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
        {
    		context.setContentView(R.layout.main);
        }
        else
        {
        	context.setContentView(R.layout.main_landscape);
        }
    	sosButton = (ToggleButton)context.findViewById(R.id.sos);
    	// Without an sos view the wheel wiring and the first draw are skipped too.
    	if(sosButton != null) {
    		sosButton.setOnCheckedChangeListener(new ToggleButton.OnCheckedChangeListener() {
    			@Override
    			public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
    				Log.d(LOG,"drawLayer change template");
    				if(isChecked) {
	        			// Button mask and result are cleared so the SOS request carries no
	        			// leftover dialog answer.
	        			context.data.setType(TaxiService.ACTION_SOS).setId(SOS_START).setButtons(0).setResoult("");
	        			context.send();
	        		} else {
    					context.data.setType(TaxiService.ACTION_SOS).setId(SOS_STOP).setButtons(0).setResoult("");
    					context.send();
    				}
    			}
        	});
    		
    		llWhell = (LinearLayout)context.findViewById(R.id.llWhell);
    		textWhell = (TextView)context.findViewById(R.id.textWhell);
    		mWheel = (Wheel)context.findViewById(R.id.wheel);
    		drawPoligonDistance();
    		
    		// All three callbacks do the same, so the label follows the wheel while it moves and
    		// after it stops.
    		mWheel.setOnScrollListener(new Wheel.OnScrollListener() {
				@Override
				public void onScrollStarted(Wheel view, float value, int roundValue) {
		    		context.service.poligonPercent = value;
					drawPoligonDistance();
				}
				@Override
				public void onScrollFinished(Wheel view, float value, int roundValue) {
		    		context.service.poligonPercent = value;
					drawPoligonDistance();
				}
				@Override
				public void onScroll(Wheel view, float value, int roundValue) {
		    		context.service.poligonPercent = value;
					drawPoligonDistance();
				}
			});
    		
    		draw();
    	}
    }
    
    public void drawPoligonDistance() {
		if(context.service != null) {
			String sign = "";
			if(context.service.poligonPercent>0)
				sign = "+";
			// Distance is poligonValue scaled by (1 + percent), e.g. 1000 with 0.25 gives 1250 m
			// and with -0.5 gives 500 m.
			context.service.data.distanceToOrder = Math.round(context.service.poligonValue+context.service.poligonValue*context.service.poligonPercent);
			// e.g. 0.25 becomes 25 and the label "+25% (1250 м)"; a negative value brings its own
			// minus, and 0 shows only metres.
			int pp = Math.round(context.service.poligonPercent*100);
			String text;
			if(pp!= 0) {
				text = "Расстояние: " + sign+pp + "% (" + context.service.data.distanceToOrder + " м)";
			} else {
				text = "Расстояние: " + context.service.data.distanceToOrder + " м";
			}
			textWhell.setText(text);
		}
    }
    
    public void draw() {
    	// The tariff flag comes from the service's data while the counters come from the
    	// activity's data.
    	if((context.service.data.extra & ServerData.EXTRA_NO_PAYED_TARIF) == 0) {
	    	allDriver = String.valueOf(context.data.allDriver);
	        myQueue = String.valueOf(context.data.myQueue);
	        
	        TextView notarif = (TextView) context.findViewById(R.id.notarif);
	        if(notarif!=null)
	        	notarif.setVisibility(View.GONE);
	        
    	} else {
    		allDriver = "-";
            myQueue = "-";
            
            TextView notarif = (TextView) context.findViewById(R.id.notarif);
	        if(notarif!=null)
	        	notarif.setVisibility(View.VISIBLE);
    	}
        
        // A pending update overrides the counters with "-" even when the tariff is paid.
        if(context.service!=null) {
        	if(context.service.need_update)  {
        		allDriver = "-";
                myQueue = "-";
        	}
        } 
        
        TextView allCount = (TextView) context.findViewById(R.id.all_count);
    	TextView myCount = (TextView) context.findViewById(R.id.my_count);
    	TextView busy = (TextView) context.findViewById(R.id.busy);
    	TextView nogps = (TextView) context.findViewById(R.id.nogps);
	        
 		if (allCount!=null)
 			allCount.setText(allDriver);
 		if (myCount!=null)
 			myCount.setText(myQueue);
 		
 		if (busy!=null)
 			busy.setVisibility(View.VISIBLE);
 		if (nogps!=null)
 			nogps.setVisibility(View.GONE);
 		
 		if(context.service.poligonValue<=0) {
 			llWhell.setVisibility(View.GONE);
 		} else {
 			llWhell.setVisibility(View.VISIBLE);
 			drawPoligonDistance();
 		}
 		
 		// One-shot request: the flag is cleared only after setValue succeeds, so a failed attempt
 		// is retried on the next draw.
 		if(context.service.needSetWheelToMin) {
 			try{
 				mWheel.setValue(-0.5f,true);
 				context.service.needSetWheelToMin = false;
 			}catch(Exception e) {
 			}
 			
 		}
    }
}
