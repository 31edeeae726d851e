/*
 * Builds and refreshes the driver's main screen on the TaxiActivity passed in. show picks the
 * portrait or landscape layout, wires the SOS toggle and the distance wheel, then calls draw. Both
 * controls write into state shared with the activity and its service: SOS requests go out through
 * context.data and context.send, and wheel moves store a fraction in service.poligonPercent, which
 * drawPoligonDistance turns into a distance in metres. draw fills the driver counts from
 * context.data and the service flags, and it relies on show having found the wheel views first.
 */
package com.cylatix.driver;

import android.content.res.Configuration;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import boopathy.wheel.view.Wheel;

public class TaxiMain {
    /**
     * Text shown in the two counters; "-" stands for a hidden value until draw fills them.
     */
    public String allDriver;
    public String myQueue;

    ToggleButton sosButton;

    LinearLayout llWhell;
    TextView textWhell;
    Wheel mWheel;

    public TaxiActivity context;

    final String LOG      ="TaxiActivity";

    private static final String TAG = "TaxiMain";


    public TaxiMain(TaxiActivity _context){
        context = _context;
        allDriver = "-";
        myQueue = "-";
    }

    public void show(){

        if(context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
            context.setContentView(R.layout.main);
        else
            context.setContentView(R.layout.main_landscape);

        sosButton = (ToggleButton) context.findViewById(R.id.sos);

        // The wheel views are looked up only when the sos view exists, and draw and
        // drawPoligonDistance both read them, so they need this branch to have run.
        if(sosButton!=null) {
            sosButton.setOnCheckedChangeListener(new OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView,
                                             boolean isChecked) {

                    if (isChecked) {
                        // The start and stop messages differ only in id; both carry no buttons and
                        // an empty result.
                        context.data.setType(TaxiService.ACTION_SOS).setId(TaxiService.SOS_START).setButtons(0).setResoult("");
                        context.send();
                    } else {
                        context.data.setType(TaxiService.ACTION_SOS).setId(TaxiService.SOS_STOP).setButtons(0).setResoult("");
                        context.send();
                    }
                }
            });

            llWhell = (LinearLayout)context.findViewById(R.id.llWhell);
            textWhell = (TextView)context.findViewById(R.id.textWhell);
            mWheel = (Wheel) context.findViewById(R.id.wheel);
            // Fills the label before any scroll, so it shows as soon as the layout appears.
            drawPoligonDistance();

            mWheel.setOnScrollListener(new Wheel.OnScrollListener() {
                public void onScrollStarted(Wheel view, float value, int roundValue) {
                    // Each of the three callbacks stores the raw wheel value as a fraction, such
                    // as the -0.5 that draw sets on reset, and redraws the label at once.
                    context.service.poligonPercent = value;
                    drawPoligonDistance();
                }

                public void onScrollFinished(Wheel view, float value, int roundValue) {
                    context.service.poligonPercent = value;
                    drawPoligonDistance();
                }

                public void onScroll(Wheel view, float value, int roundValue) {
                    context.service.poligonPercent = value;
                    drawPoligonDistance();
                }


            });
            draw();
        }
    }

    /**
     * Scales service.poligonValue by 1 plus the wheel fraction and stores the rounded result in
     * service.data.distanceToOrder. For example, 1000 with 0.25 gives 1250 and "+25% (1250 м)",
     * while 1000 with -0.5 gives 500 and "-50% (500 м)". Does nothing while the service is null.
     */
    public void drawPoligonDistance(){
        if(context.service!=null){
            String sign = "";
            // Only positive fractions get a sign added, because negative numbers already print
            // their minus.
            if(context.service.poligonPercent>0.0f) sign = "+";

            context.service.data.distanceToOrder = Math.round(context.service.poligonValue + (context.service.poligonValue * context.service.poligonPercent));
            int pp = Math.round(context.service.poligonPercent*100.0f);
            String text;
            // A fraction that rounds to 0% shows only the metres.
            if(pp != 0) {
                text = "Расстояние: " + sign + pp + "% ("+context.service.data.distanceToOrder+" м)";
            } else {
                text = "Расстояние: "+context.service.data.distanceToOrder+" м";
            }
            textWhell.setText(text);
        }
    }

    public void draw(){
        Log.d(TAG, "extra: "+context.service.data.extra);
        // When EXTRA_NO_PAYED_TARIF is set, the counts are hidden and the notarif view is shown
        // instead.
        if((context.service.data.extra&ServerData.EXTRA_NO_PAYED_TARIF)==0) {
            allDriver = String.valueOf(context.data.allDriver); //обычный режим
            myQueue = String.valueOf(context.data.myQueue);
            TextView notarif = (TextView) context.findViewById(R.id.notarif);
            if(notarif!=null) notarif.setVisibility(View.GONE);
        } else {
            allDriver = "-";
            myQueue = "-";
            TextView notarif = (TextView) context.findViewById(R.id.notarif);
            if(notarif!=null) notarif.setVisibility(View.VISIBLE);
        }

        // Runs after the tariff branch, so need_update hides the counts in either case.
        if(context.service != null && context.service.need_update){ // цифры не показываем
            allDriver = "-";
            myQueue = "-";
        }

        TextView all_count = (TextView) context.findViewById(R.id.all_count);
        TextView my_count = (TextView) context.findViewById(R.id.my_count);
        TextView busy = (TextView) context.findViewById(R.id.busy);

        if(all_count!=null)all_count.setText(allDriver);
        if(my_count!=null)my_count.setText(myQueue);
        if(busy!=null)busy.setVisibility(View.GONE);

        // A non-positive poligonValue hides the whole wheel block; otherwise the label is
        // refreshed from the current fraction.
        if(context.service.poligonValue<=0) {
            llWhell.setVisibility(View.GONE);
        } else {
            llWhell.setVisibility(View.VISIBLE);
            drawPoligonDistance();
        }

        Log.d(TAG, "needSetWheelToMin: "+context.service.needSetWheelToMin);

        //заодно попытаемся мгновенно выставить колесо на минимум (-50%)
        if(context.service.needSetWheelToMin){
            try{
                mWheel.setValue(-0.5f, true);
                // Cleared only after setValue returns, so if it throws, the flag stays set and the
                // next draw tries again; stopTaxometr in TaxometrData sets it.
                context.service.needSetWheelToMin = false;
            } catch(Exception e){}
        }
    }
}
