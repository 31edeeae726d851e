/*
 * Tests the taxometer and GPS tracking under Robolectric against a dispatch server that is started
 * once for the class. Each test logs in a fresh Host whose server replies are queued first. The
 * order JSON it builds has two zones and the five payment rows of PAY. Tests move the car either
 * by writing coordinates straight into the service data (at) or by simulating GPS fixes (gps), and
 * they pump the loopers between steps so the service can react. After each test, Host.closeLast
 * runs.
 */
package com.cylatix.driver;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.ListView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J5 taxometer and J16 GPS tracking. */
@RunWith(RobolectricTestRunner.class)
public class TaxometrTest {
    // id from to require type name formula
    static final String PAY = "1 1 1 1 0 Город 30+distanceDrive/1000*5;2 1 2 1 0 Пригород 40+distanceDrive/1000*8;"
            + "3 0 0 0 0 Багаж 10;4 0 0 1 1 Абонент -5;5 0 0 0 0 Ночь money/10";
    /**
     * Start zone 1 and finish zone 2 select the zone-2 tariff Пригород with no position at all, as
     * extrasAndTheAbonentRule relies on.
     */
    static final String ZONES12 = "{\"poligonStart\":1,\"poligonFinish\":2}";
    /**
     * The <tel> tags mark the number that becomes callNumber. The screen shows the text with the
     * tags removed.
     */
    static final String TEXT = "ул. Садовая 5 <tel>0501234567</tel>";
    Host host;

    @BeforeClass
    public static void server() {
        Host.startServer();
    }

    @After
    public void end() {
        Host.closeLast();
    }

    /**
     * A four-corner ring from lat1 to lat2 over lon 26.97..26.99, so any point at lon 26.98 with a
     * latitude between them is inside.
     */
    static String square(String lat1, String lat2) {
        return "[[" + lat1 + ",26.97],[" + lat1 + ",26.99],[" + lat2 + ",26.99],[" + lat2 + ",26.97]]";
    }

    /** The order JSON of a t 2 reply's h: zone 1 is lat 49.41..49.43, zone 2 lat 49.43..49.45. */
    static String order(String raw, String more) {
        String f = "";
        // Splitting each PAY entry on spaces gives the seven format arguments, so names and
        // formulas must not contain spaces. They must not contain apostrophes either, because the
        // final replace turns every apostrophe into a double quote.
        for (String p : PAY.split(";")) {
            f += String.format(",{'id':%s,'poligon_from':%s,'poligon_to':%s,'sort':0,'require':%s,'type':%s,'name':'%s','formula':'%s'}",
                    (Object[]) p.split(" "));
        }
        // Double quotes in raw are escaped so raw_data stays a JSON string inside the order. The
        // more argument must end with a comma. substring(1) drops the leading comma of the first
        // payment.
        return ("{'lat':49.44,'lon':26.98,'poligon_formula':4," + more + "'raw_data':'" + raw.replace("\"", "\\\"") + "','poligon':["
                + "{'id':1,'layer':0,'name':'A','poligon':'" + square("49.41", "49.43") + "'},{'id':2,'layer':0,'name':'B','poligon':'"
                + square("49.43", "49.45") + "'}],'formula':[" + f.substring(1) + "]}").replace('\'', '"');
    }

    /**
     * Replies are queued before login so that the first matching requests after login receive
     * them.
     */
    void login(String... replies) {
        host = new Host();
        for (String r : replies) Host.server.addReply(r);
        host.login();
    }

    /**
     * Bypasses the GPS filters, so the next timer tick sees this position as it is.
     */
    void at(double lat) {
        host.service.data.lat = lat;
        host.service.data.lon = 26.98;
    }

    void gps(double lat, float accuracy) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(26.98);
        // With accuracy 0 the Location carries no accuracy at all.
        if (accuracy > 0) l.setAccuracy(accuracy);
        shadowOf((LocationManager) host.app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
        host.pump(20);
    }

    /** The service's pre-start of a t 2 reply's order. */
    TaxometrData prestart(String raw, String more) {
        host.service.data.header = order(raw, more);
        host.service.data.text = TEXT;
        // Fails the test at once if the order cannot be read.
        assertTrue(host.service.taxometrData.preStartTaxometr());
        return host.service.taxometrData;
    }

    static String selected(TaxometrData td) {
        String s = "";
        // Concatenates the ids of the selected rows in list order, so "24" means Пригород plus
        // Абонент.
        for (Payment p : td.payment) s += p.selected ? p.id : "";
        return s;
    }

    void click(int id, int button) {
        host.main().findViewById(id).performClick();
        host.pump(50);
        ((AlertDialog) Host.dialog()).getButton(button).performClick();
    }

    @Test
    public void driverRunsTheTaxometer() throws Exception {
        login();
        GpsShadow.satellites(6, 9, GpsStatus.GPS_EVENT_SATELLITE_STATUS);
        gps(49.4290, 0);
        String reply = new JSONObject().put("v", 1).put("t", 2).put("i", 3).put("x", 8)
                .put("h", order("{}", "'balance':100,'alertbalance':70,")).put("e", TEXT).toString();
        // The queued "*" reply answers the next request that matches no other script line.
        assertTrue(host.sends("t=2&i=2&", () -> Host.server.addReply("* " + reply))); // the 3 s countdown is over
        assertTrue(host.screen(), host.screen().contains("Автооплата | ул. Садовая 5 0501234567 | 00:00:0"));
        assertTrue(host.sends("t=20&", () -> click(R.id.pre_call_abonent, AlertDialog.BUTTON_NEGATIVE))); // "Автоматически"
        click(R.id.pre_call_abonent, AlertDialog.BUTTON_POSITIVE); // "Позвонить"
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("tel:0501234567", shadowOf(host.app).peekNextStartedActivity().getDataString());
        assertTrue(host.sends("t=2&i=3&", () -> click(R.id.startButton, AlertDialog.BUTTON_POSITIVE))); // autopay asks first
        // Each step is 0.0003° of latitude, about 33 m. Four steps end at 49.4302, inside zone 2.
        // The 1100 ms pump keeps each fix more than a second after the last, so none is dropped.
        for (int i = 1; i <= 4; i++) { // 4 x 33 m, into zone 2
            host.pump(1100);
            gps(49.4290 + i * 0.0003, 0);
        }
        host.main().findViewById(R.id.tarif).performClick();
        host.pump(300);
        ((ListView) host.main().findViewById(R.id.payment)).getChildAt(0).findViewById(R.id.checked).performClick();
        assertTrue(host.sends("t=2&i=5&", () -> host.main().findViewById(R.id.pauseButton).performClick()));
        assertTrue(host.sends("t=2&i=6&", () -> host.main().findViewById(R.id.pauseButton).performClick()));
        assertTrue(host.waitForRequest(30000, "t=2&i=8&"));
        // About 133 m on Пригород gives 40 + 0.133 × 8 ≈ 41.07.
        assertTrue(host.screen(), host.screen().contains("Внимание | Багаж | Ночь | Пригород | 41 грн. | Багаж | 10 грн. | Абонент | -5 грн."));
        click(R.id.startButton, AlertDialog.BUTTON_NEGATIVE); // "Нет": the trip goes on, no autopay question
        host.pump(300);
        assertNull(host.screen(), Host.dialog());
        assertTrue(host.sends("t=2&i=4&", () -> click(R.id.startButton, AlertDialog.BUTTON_POSITIVE)));
        String r = Host.requests("t=2&i=4&").get(0);
        // 41.07 + 10 − 5 = 46.07, which is reported as 46.
        assertTrue(r, r.contains("&r=Тариф Пригород: 41.07. Багаж: 10.00. Абонент: -5.00. Всего: 46|{\"isStart\":1,"));
    }

    @Test
    public void gpsTracking() throws Exception {
        // The first reply answers a request containing "t=29". The second answers any request.
        login("t=29 " + new JSONObject().put("v", 1).put("t", 29).put("h",
                ("{'poligons':[{'value':'1000,5','layer':0,'points':'" + square("49.41", "49.43") + "'}]}").replace('\'', '"')),
                "* {\"v\":1,\"t\":5,\"a\":7,\"m\":2}");
        assertTrue(host.sends("t=16&i=2&a=0.0&o=0.0&b=0&r=6:9&", () -> GpsShadow.satellites(6, 9, GpsStatus.GPS_EVENT_SATELLITE_STATUS)));
        assertTrue(host.sends("a=49.42&o=26.98&b=0&r=&s=1&n=500&", () -> gps(49.42, 0)));
        assertTrue(host.screen(), host.screen().contains("| 7 | 2 | Расстояние: -50% (500 м)"));
        gps(49.42, 0);
        assertTrue(host.sends("t=16&i=7&a=49.42&", () -> GpsShadow.satellites(2, 9, GpsStatus.GPS_EVENT_SATELLITE_STATUS))); // 5 s later
        // Once countTimeLastKnownCoord passes 30, the service reports i=6 with zero coordinates.
        assertTrue(host.sends("t=16&i=6&a=0.0&o=0.0&", () -> host.service.countTimeLastKnownCoord = 31)); // after 30 s
    }

    @Test
    public void zoneTariffFollowsTheFinishZone() {
        login();
        TaxometrData td = prestart("{}", "");
        host.main().taxometr.show();
        at(49.42);
        host.main().taxometr.startTaxometr();
        assertEquals(1, td.poligonStart);
        // 2000 m on Город gives 30 + 2 × 5 = 40, less 5 for Абонент = 35. In zone 2, Пригород
        // gives 40 + 2 × 8 = 56 − 5 = 51.
        td.distanceDrive = 2000;
        host.pump(1200);
        assertEquals("14", selected(td)); // Город and the required Абонент
        assertEquals(35, td.price, 0);
        at(49.44);
        host.pump(1200);
        assertEquals("24", selected(td));
        assertEquals(51, td.price, 0);
        at(49.50); // outside every zone: the last one stays
        host.pump(1200);
        assertEquals(2, td.poligonFinish);
        assertEquals("24", selected(td));
    }

    @Test
    public void extrasAndTheAbonentRule() {
        login();
        TaxometrData td = prestart(ZONES12, "");
        TaxiTaxometr t = host.main().taxometr;
        td.distanceDrive = 2500;
        // 2500 m on Пригород gives 40 + 2.5 × 8 = 60.
        assertEquals(55, t.calculatePrice(), 1e-9); // 60 - 5 (Абонент is the order's poligon_formula)
        // Indexes 2 and 4 are Багаж (id 3) and Ночь (id 5).
        td.payment.get(2).selected = td.payment.get(4).selected = true;
        // 60 + 10 + 60/10 − 5 = 71.
        assertEquals(71, t.calculatePrice(), 1e-9); // + 10 + money/10 of the tariff alone
        td.abonent_poligon_formula = 3;
        // Pointing abonent_poligon_formula at id 3 drops Абонент's −5, giving 60 + 10 + 6 = 76.
        assertEquals(76, t.calculatePrice(), 1e-9);
        td.payment.get(1).formula = "40+";
        // The tariff counts as 0, Ночь adds 0/10, and only Багаж's 10 remains.
        assertEquals(10, t.calculatePrice(), 1e-9); // a bad tariff formula: extras only
    }

    @Test
    public void finishReport() {
        login();
        TaxometrData td = prestart(ZONES12, "");
        TaxiTaxometr t = host.main().taxometr;
        td.distanceDrive = 1234;
        td.payment.get(2).selected = true;
        t.calculatePrice();
        String r = t.prepareResoult();
        // 40 + 1.234 × 8 = 49.872, plus 10 minus 5 is 54.872, so the price is truncated to 54
        // rather than rounded.
        assertEquals(54, td.price, 0);
        assertEquals("Тариф Пригород: 49.87. Багаж: 10.00. Абонент: -5.00. Всего: 54|" + td.makeDataForSend(), r);
    }

    @Test
    public void countersComeBackFromRawData() {
        login();
        String raw = "{\"isStart\":1,\"isPause\":1,\"timeCountDown\":90,\"timePrestart\":75,\"timeDrive\":300,\"timeProstoy\":40,"
                + "\"distanceStart\":1500,\"distancePrestart\":800,\"distanceDrive\":4200,\"distanceFinish\":2100,"
                + "\"poligonStart\":1,\"poligonFinish\":2,\"typeOrder\":3,\"price\":0}";
        TaxometrData td = prestart(raw, "'typeOrder':1,'offprostoydist':70,");
        // Every counter from raw_data comes back unchanged and in the same key order.
        assertEquals(raw, td.makeDataForSend());
        assertEquals("24", selected(td));
        assertTrue(td.pauseButtonVisible);
        assertEquals(70, td.auto_off_prostoy_distance, 0);
        assertEquals("0501234567", td.callNumber);
        td.isRun = false;
        // Renaming raw_data to raw removes a key that preStartTaxometr needs.
        host.service.data.header = order("{}", "").replace("raw_data", "raw"); // a required key missing
        assertFalse(td.preStartTaxometr());
        assertTrue(prestart("{\"isStart\":1}", "").isStart); // the order sent again is read
    }

    @Test
    public void withoutDestinationTheMapIsNotFittedToTheRoute() {
        login();
        prestart("{}", "'lat':0,");
        host.main().taxometr.show();
        assertFalse(host.main().taxometr.mapcheckScale.isChecked());
    }

    @Test
    public void pauseSwitchesOffPastItsDistance() {
        login();
        TaxometrData td = prestart("{}", "'offprostoydist':50,");
        at(49.42);
        td.startTaxometr();
        td.pauseTaxometr();
        // 0.0004° of latitude, about 44 m, is under the 50 m limit.
        at(49.4204); // 44 m
        host.pump(1200);
        assertTrue(td.isPause);
        assertTrue(host.sends("t=2&i=9&", () -> at(49.4205))); // 56 m
        assertFalse(td.isPause);
        assertTrue(host.waitFor(30000, () -> host.screen().contains("Автовыключение простоя")));
        // A distance of 0 keeps the pause on even after roughly a kilometre.
        td.auto_off_prostoy_distance = 0;
        td.pauseTaxometr();
        at(49.43);
        host.pump(1200);
        assertTrue(td.isPause);
    }

    @Test
    public void accuracyAndSpeedFilters() {
        login();
        TaxometrData td = host.service.taxometrData;
        td.isRun = td.isStart = true;
        gps(49.42, 0); // only stored
        gps(49.4203, 40); // 33 m, within the accuracy
        gps(49.47, 0); // 5.5 km in a few seconds
        gps(49.4203, 0); // under a second later
        // All three fixes after the first were rejected, so the stored position has not moved.
        assertEquals(49.42, host.service.data.lat, 0);
        assertEquals(0, td.distanceDrive, 0);
        host.pump(1100);
        gps(49.4203, 0);
        assertEquals(49.4203, host.service.data.lat, 0);
        // The fix more than a second later is accepted and adds the 0.0003° step, about 33.4 m.
        assertEquals(33.4, td.distanceDrive, 0.1);
    }

    @Test
    public void inPoligoneOnAConcaveShape() {
        // lat 0..3, lon 0..3 less a notch lat 1..2, lon 1..3
        Poligon c = new Poligon(1, 0, "C", "[[0,0],[0,3],[1,3],[1,1],[2,1],[2,3],[3,3],[3,0]]");
        String in = "";
        // In order, the points are inside, in the notch, inside, inside, on the notch's lower edge
        // and three outside the shape, which gives "10111000".
        double[][] pts = {{0.5, 2}, {1.5, 2}, {1.5, 0.5}, {2.5, 1}, {0.5, 1}, {4, 1}, {1.5, -1}, {1.5, 3.5}};
        for (double[] p : pts) in += c.inPoligone(p[0], p[1]) ? "1" : "0";
        assertEquals("10111000", in);
        // A ring of only two points contains nothing.
        assertFalse(new Poligon(2, 0, "", "[[0,0],[0,3]]").inPoligone(0, 1));
        // Malformed point JSON gives false instead of throwing.
        assertFalse(new Poligon(3, 0, "", "[[0,0],[0,3],[3").inPoligone(1, 1));
    }
}
