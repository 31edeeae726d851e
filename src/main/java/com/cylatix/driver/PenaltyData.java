/*
 * Counts a penalty down once per second; when it reaches zero, it sets the service state to free
 * and sends it. The timer thread only posts to a Handler made in the constructor, so the decrement
 * runs on the looper of the thread that built this object.
 */
package com.cylatix.driver;

import android.os.Handler;
import android.util.Log;

import java.util.Timer;
import java.util.TimerTask;

public class PenaltyData {
	final String LOG = "PenaltyData";
	public int timePenalty;
	private Timer penaltyTimer;
	TaxiService service;
	final Handler penaltyHandler;
	
	public PenaltyData(TaxiService _service){
		service = _service;
		penaltyHandler = new Handler();
	}
	
	public void startPenalty(){
		Log.d(LOG, "startPenalty");
		// Restarting replaces any countdown that is already running.
		if(penaltyTimer != null) penaltyTimer.cancel();
		penaltyTimer = new Timer();
		// The first tick comes at once, so a penalty of 5 reaches 0 about 4 seconds after the
		// start.
		penaltyTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				penaltyHandler.post(new Runnable(){
					@Override
					public void run() {
						timePenalty = Math.max(timePenalty - 1, 0);
						// The timer stops once the count reaches 0, a penalty of 0 or less on the first tick.
						if(timePenalty == 0){
							service.data.setType(TaxiService.ACTION_FREE).setId(0).setButtons(0).setResoult("");
							service.send();
							penaltyTimer.cancel();
						}
					}
				});			
			}
		}, 0, 1000);
	}
	
	public String getTimeText(){
		int h, m, s;
		// Splits the seconds into hours, minutes and seconds: 3725 gives 01:02:05.
		h = timePenalty / 3600;
		m = (timePenalty - h * 3600) / 60;
		s = timePenalty - h * 3600 - m * 60;
		return String.format("%02d", h) + ":" + String.format("%02d", m) + ":" + String.format("%02d", s);
	}
}
