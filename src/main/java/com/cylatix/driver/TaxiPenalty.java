/*
 * Shows the penalty screen and keeps its remaining-time label current. show installs the penalty
 * layout and wires the SOS toggle to send SOS start or stop through context.data and context.send.
 * It then starts a one-second Timer whose ticks post draw through a Handler. draw reads the text
 * from context.service.penaltyData on each tick.
 */
package com.cylatix.driver;

import android.os.Handler;
import android.util.Log;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.util.Timer;
import java.util.TimerTask;

public class TaxiPenalty {

    ToggleButton sosButton;

    public TaxiActivity context;
    final String LOG = "TaxiPenalty";
    Timer penaltyTimer; // TaxiActivity.onDestroy cancels it
    private TextView time_penalty;
    /**
     * Created in the constructor, so it is bound to the Looper of the thread that builds this
     * object; timer ticks post through it instead of touching views from the Timer's own thread.
     */
    final Handler penaltyHandler;

    public TaxiPenalty(TaxiActivity _context) {
        context = _context;
        penaltyHandler = new Handler();
    }

    public void show() {

        context.setContentView(R.layout.penalty);

        sosButton = (ToggleButton) context.findViewById(R.id.sos);

        if (sosButton != null) {
            sosButton.setOnCheckedChangeListener(new OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView,
                                             boolean isChecked) {

                    Log.d(LOG, "drawLayer change template");
                    if (isChecked) {
                        context.data.setType(TaxiService.ACTION_SOS).setId(TaxiService.SOS_START).setButtons(0).setResoult("");
                        context.send();
                    } else {
                        context.data.setType(TaxiService.ACTION_SOS).setId(TaxiService.SOS_STOP).setButtons(0).setResoult("");
                        context.send();
                    }
                }
            });

            // A previous timer is cancelled first, so calling show again leaves only one timer
            // ticking.
            if (penaltyTimer != null)
                penaltyTimer.cancel();

            penaltyTimer = new Timer();

            // The first tick runs at once (delay 0), then one follows every 1000 ms.
            penaltyTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    penaltyHandler.post(new Runnable() {
                        public void run() {
                            draw();
                            // PenaltyData never takes timePenalty below 0, so no negative time is
                            // drawn and the ticks go on until TaxiActivity.onDestroy.
                            if (context.service.penaltyData.timePenalty < 0) {
                                penaltyTimer.cancel();
                            }
                        }
                    });
                }
            }, 0L, 1000);
        }
    }

    public void draw() {
        // Looked up again on each call, so it follows whatever layout is current; a missing view
        // is skipped.
        time_penalty = (TextView) context.findViewById(R.id.time_penalty);
        if(time_penalty!=null) time_penalty.setText(context.service.penaltyData.getTimeText());
    }
}
