/*
 * Drives the cars-on-map screen against DispatchServer. Each test logs in, queues the t 21 reply
 * with the CARS list and an optional header, opens the screen from the main menu, and compares the
 * map's overlays, as read by shown, with an expected string. The tests vary what decides the
 * markers and the centre: the default preferences, preferences changed on the Setting screen, a
 * listShow value written before opening, and a failed first request answered after Retry. login,
 * reply, open and errorDialog come from HistoryTest, and the @After hook ends the run so no timer
 * outlives a test.
 */
package com.cylatix.driver;

import static com.cylatix.driver.HistoryTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.widget.ListView;

import java.util.Locale;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.api.IGeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;
import org.robolectric.RobolectricTestRunner;

/** J12 cars on the map and J13 its settings. */
@RunWith(RobolectricTestRunner.class)
public class CarsOnMapTest {
    // zone 500 m | call,status,lat,lon,service: own car (5), before (2), busy (3), free-out (4), order (6),
    // own order (7), after (1) of service 1, and a car of service 2
    static final String CARS = "500|A1,5,49.40,26.90,1|B2,2,49.41,26.91,1|C3,3,49.41,26.92,1|D4,4,49.41,26.93,1"
            + "|F6,6,49.41,26.94,1|G7,7,49.41,26.95,1|H1,1,49.41,26.96,1|E5,2,49.41,26.97,2";

    @BeforeClass
    public static void server() {
        Host.startServer();
    }

    @After
    public void end() {
        Host.closeLast();
    }

    /** What the map shows: the longitude of each marker (hundredths), "o" for the zone circle, then "@" the centre. */
    static String shown(Activity m) {
        MapView mv = (MapView) m.findViewById(R.id.mapview);
        StringBuilder sb = new StringBuilder();
        // Overlays are listed in the map's order. Any overlay that is not a Marker prints as "o",
        // and in the expected strings it comes after the markers.
        for (Overlay o : mv.getOverlays())
            sb.append(o instanceof Marker ? String.format(Locale.US, "%.2f ", ((Marker) o).getPosition().getLongitude()) : "o ");
        IGeoPoint c = mv.getMapCenter();
        return sb.append(String.format(Locale.US, "@%.2f,%.2f", c.getLatitude(), c.getLongitude())).toString();
    }

    @Test
    public void mapShowsFreeCarsOfOwnServiceCentredOnOwnCar() throws Exception {
        Host host = login();
        int before = Host.requests("t=21&").size();
        // The header 49.50|27.00 is the centre used only when no car is the driver's own, as
        // listShowTwoKeepsFreeOutCarsAndWithoutOwnCarHeaderIsCentre shows.
        reply("t=21&", 21, CARS, "49.50|27.00");
        Activity m = open(host, R.id.action_cars_of_map);
        // The wait keys on "o" because the circle follows the markers, so once it appears the
        // whole list is drawn.
        assertTrue(host.waitFor(30000, () -> shown(m).contains("o")));
        // Only A1 (own, 26.90), B2 (before, 26.91) and H1 (after, 26.96) of service 1 are drawn.
        // The busy, free-out, order and own-order cars and the service 2 car are left off, and the
        // centre is A1's position rather than the header.
        assertEquals("26.90 26.91 26.96 o @49.40,26.90", shown(m));
        // Opening the screen sent exactly one t 21 request.
        assertEquals(before + 1, Host.requests("t=21&").size());
        shadowOf(m).clickMenuItem(R.id.action_help);
        assertNotNull(Host.dialog().findViewById(R.id.imageView7));
        // The help dialog's legend explains the marker colours; two of its texts are checked here.
        assertTrue(host.screen(), host.screen().contains("| Свободен, в очереди перед вами |") && host.screen().contains("| Свой заказ |"));
        // A car with status 4 maps to the busy marker drawable.
        assertEquals(R.drawable.marker_4_busy, (int) ((CarsOnMapActivity) m).getIdMarkerResource(new CarsAdapter("", 9, 0, 0, 4)));
    }

    @Test
    public void settingChangedOnItsScreenChangesTheMap() throws Exception {
        Host host = login();
        reply("t=21&", 21, CARS, "49.50|27.00");
        Activity m = open(host, R.id.action_cars_of_map);
        assertTrue(host.waitFor(30000, () -> shown(m).contains("o")));
        shadowOf(m).clickMenuItem(R.id.action_setting);
        host.pump(300);
        PreferenceActivity s = (PreferenceActivity) host.top();
        assertTrue(s instanceof Setting);
        ListView lv = s.getListView();
        for (int pos : new int[] {0, 3}) // "Показывать круг" off, "Все службы" on
            lv.performItemClick(lv.getAdapter().getView(pos, null, lv), pos, pos);
        // The reply is queued before leaving Setting because the map asks again when it returns to
        // the front.
        reply("t=21&", 21, CARS, "49.50|27.00");
        s.onBackPressed();
        assertTrue(host.waitFor(30000, () -> shown(m).contains("26.97")));
        // With the circle off there is no "o". With all services on, E5 of service 2 (26.97) joins
        // the same three cars.
        assertEquals("26.90 26.91 26.96 26.97 @49.40,26.90", shown(m));
    }

    @Test
    public void listShowTwoKeepsFreeOutCarsAndWithoutOwnCarHeaderIsCentre() throws Exception {
        Host host = login();
        // The value is written into the default SharedPreferences before the screen opens, which
        // is where CarsOnMapActivity reads listShow.
        PreferenceManager.getDefaultSharedPreferences(host.app).edit().putString("listShow", "2").commit();
        // A1's status becomes 2, so no car is the driver's own.
        reply("t=21&", 21, CARS.replace("A1,5", "A1,2"), "49.50|27.00");
        Activity m = open(host, R.id.action_cars_of_map);
        assertTrue(host.waitFor(30000, () -> shown(m).contains("26.93")));
        // With listShow 2 the free-out car D4 (26.93) is drawn too. Without an own car the centre
        // is the header's 49.50,27.00, and no circle is expected.
        assertEquals("26.90 26.91 26.93 26.96 @49.50,27.00", shown(m));
    }

    @Test
    public void mapErrorRetryAsksAgain() throws Exception {
        Host host = login();
        // A body that is not JSON makes the first t 21 load fail, so the error dialog appears.
        Host.server.addReply("t=21& oops");
        Activity m = open(host, R.id.action_cars_of_map);
        AlertDialog d = errorDialog(host);
        reply("t=21&", 21, CARS.replace("A1,5", "A1,2"), null); // no own car, no h: the default centre
        // The negative button is Retry, and the second request gets the reply queued just above.
        d.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertTrue(host.waitFor(30000, () -> shown(m).contains("26.91")));
        assertTrue(shown(m), shown(m).endsWith("@49.42,26.99"));
    }
}
