package com.cylatix.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ToggleButton;
import android.widget.ZoomButtonsController;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowZoomButtonsController;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = TaxometrTest.Zoom.class)
public class TaxometrTest {
    /** The map's zoom buttons as a phone has them: Robolectric's shadow leaves their views out. */
    @Implements(ZoomButtonsController.class)
    public static class Zoom extends ShadowZoomButtonsController {
        @Implementation protected void setZoomInEnabled(boolean e) {}
        @Implementation protected void setZoomOutEnabled(boolean e) {}
        @Implementation protected void setVisible(boolean v) {}
    }

    @BeforeClass
    public static void server() {
        Host.startServer();
    }

    static String zone(int id, double lat1, double lat2) {
        return "{\"id\":" + id + ",\"layer\":0,\"name\":\"z" + id + "\",\"poligon\":\"[[" + lat1 + ",26.97],[" + lat1 + ",26.99],["
                + lat2 + ",26.99],[" + lat2 + ",26.97]]\"}";
    }

    static String pay(int id, int from, int to, int require, int type, String name, String formula) {
        return "{\"id\":" + id + ",\"poligon_from\":" + from + ",\"poligon_to\":" + to + ",\"sort\":" + id + ",\"require\":" + require
                + ",\"type\":" + type + ",\"name\":\"" + name + "\",\"formula\":\"" + formula + "\"}";
    }

    static String order(String extra) {
        return "{\"lat\":49.44,\"lon\":26.98,\"formula\":[" + pay(1, 1, 1, 1, 0, "Город", "30+distanceDrive/1000*5") + ","
                + pay(2, 1, 2, 1, 0, "Пригород", "40+distanceDrive/1000*8") + "," + pay(3, 0, 0, 0, 0, "Багаж", "10") + ","
                + pay(4, 0, 0, 1, 1, "Абонент", "-5") + "],\"poligon\":[" + zone(1, 49.41, 49.43) + "," + zone(2, 49.43, 49.45)
                + "],\"raw_data\":\"{}\"" + extra + "}";
    }

    static void gps(Host host, double lat, double lon) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) host.app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
        host.pump(50);
    }

    static Host login() {
        Host host = new Host();
        host.launch();
        assertTrue(host.waitFor(5000, () -> Host.dialog() != null));
        AlertDialog d = (AlertDialog) Host.dialog();
        ((EditText) d.findViewById(R.id.call)).setText("12");
        ((EditText) d.findViewById(R.id.service)).setText("taxi");
        ((EditText) d.findViewById(R.id.pass)).setText("pw");
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(host.waitForRequest(5000, "d=12:1:pw"));
        return host;
    }

    @Test
    public void explore5() throws Exception {
        Host host = login();
        GpsShadow.satellites(6, 9, GpsStatus.GPS_EVENT_SATELLITE_STATUS);
        gps(host, 49.4290, 26.98);
        String reply = new JSONObject().put("v", 1).put("t", 2).put("i", 3).put("x", 8)
                .put("h", order(",\"balance\":60,\"alertbalance\":20,\"offprostoydist\":40")).put("e", "ул. Садовая 5 <tel>0501234567</tel>").toString();
        Host.server.addReply("* " + reply);
        assertTrue(host.waitForRequest(5000, "t=2&i=1&"));
        host.pump(600);
        System.out.println(host.screen());
        host.main().findViewById(R.id.pre_call_abonent).performClick();
        host.pump(100);
        System.out.println(host.screen());
        ((AlertDialog) Host.dialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertTrue(host.waitForRequest(3000, "t=20&"));
        host.main().findViewById(R.id.pre_call_abonent).performClick();
        host.pump(100);
        ((AlertDialog) Host.dialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.pump(100);
        System.out.println("dial " + shadowOf(host.app).getNextStartedActivity());
        ToggleButton start = (ToggleButton) host.main().findViewById(R.id.startButton);
        start.performClick();
        host.pump(100);
        System.out.println(host.screen());
        ((AlertDialog) Host.dialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(host.waitForRequest(3000, "t=2&i=3&"));
        host.main().findViewById(R.id.tarif).performClick();
        host.pump(600);
        ListView lv = (ListView) host.main().findViewById(R.id.payment);
        System.out.println("list children " + lv.getChildCount());
        lv.getChildAt(0).findViewById(R.id.checked).performClick();
        host.pump(1100);
        System.out.println(host.screen());
        ToggleButton pause = (ToggleButton) host.main().findViewById(R.id.pauseButton);
        pause.performClick();
        assertTrue(host.waitForRequest(3000, "t=2&i=5&"));
        host.pump(2000);
        System.out.println(host.screen());
        for (int i = 1; i <= 2; i++) {
            host.pump(1100);
            gps(host, 49.4290 + i * 0.0003, 26.98);
        }
        assertTrue(host.waitForRequest(3000, "t=2&i=9&"));
        host.pump(1200);
        System.out.println(host.screen());
        System.out.println(Host.requests("t=2&"));
        assertTrue(host.waitForRequest(16000, "t=2&i=8&"));
        System.out.println(Host.requests("t=2&i=8"));
        System.out.println(host.screen());
    }

    @Test
    public void explore16() throws Exception {
        Host host = login();
        Host.server.addReply("t=29 " + new JSONObject().put("v", 1).put("t", 29).put("h", "{\"poligons\":[{\"value\":\"1000,5\",\"layer\":0,\"points\":\"[[49.41,26.97],[49.41,26.99],[49.43,26.99],[49.43,26.97]]\"}]}"));
        Host.server.addReply("* {\"v\":1,\"t\":5,\"a\":7,\"m\":2}");
        GpsShadow.satellites(6, 9, GpsStatus.GPS_EVENT_SATELLITE_STATUS);
        gps(host, 49.4290, 26.98);
        host.pump(1100);
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(49.4293); l.setLongitude(26.98); l.setAccuracy(30);
        shadowOf((LocationManager) host.app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
        host.pump(1100);
        System.out.println("after acc " + host.service.data.lat);
        gps(host, 49.50, 26.98);
        System.out.println("after jump " + host.service.data.lat);
        host.pump(1100);
        gps(host, 49.4293, 26.98);
        System.out.println("after ok " + host.service.data.lat);
        host.pump(2000);
        System.out.println(host.screen() + " pv " + host.service.poligonValue);
        GpsShadow.satellites(2, 9, GpsStatus.GPS_EVENT_SATELLITE_STATUS);
        assertTrue(host.waitForRequest(8000, "t=16&i=7&"));
        host.service.countTimeLastKnownCoord = 29;
        assertTrue(host.waitForRequest(3000, "t=16&i=6&"));
        System.out.println(Host.requests("t=16"));
        System.out.println(Host.requests("n=500"));
    }

    @Test
    public void driverRunsTheTaxometer() throws Exception {
        Host host = login();
        GpsShadow.satellites(6, 9, GpsStatus.GPS_EVENT_SATELLITE_STATUS);
        gps(host, 49.4290, 26.98);
        String reply = new JSONObject().put("v", 1).put("t", 2).put("i", 3)
                .put("h", order(",\"poligon_formula\":4")).put("e", "ул. Садовая 5 <tel>0501234567</tel>").toString();
        Host.server.addReply("* " + reply);
        assertTrue(host.waitForRequest(5000, "t=2&i=1&"));
        host.pump(1500);
        System.out.println(host.screen());
        ToggleButton start = (ToggleButton) host.main().findViewById(R.id.startButton);
        start.performClick();
        assertTrue(host.waitForRequest(3000, "t=2&i=3&"));
        System.out.println("poligonStart " + host.service.taxometrData.poligonStart);
        for (int i = 1; i <= 4; i++) {
            host.pump(1100);
            gps(host, 49.4290 + i * 0.0003, 26.98);
        }
        host.pump(1500);
        System.out.println(host.screen());
        host.main().findViewById(R.id.tarif).performClick();
        host.pump(600);
        ListView lv = (ListView) host.main().findViewById(R.id.payment);
        System.out.println("list children " + lv.getChildCount() + " count " + lv.getAdapter().getCount());
        System.out.println(host.screen());
        start.performClick();
        host.pump(300);
        System.out.println(host.screen());
        ((AlertDialog) Host.dialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(host.waitForRequest(3000, "t=2&i=4&"));
        System.out.println(Host.requests("t=2&i=4&"));
        System.out.println(Host.requests("t=16&"));
    }
}
