/*
 * Covers orders proposed over broadcast. They arrive as t 28 replies into the service's
 * proposeOrders and are listed newest first on ProposeOrderActivity. From there each is answered,
 * expires or is pruned by a t 30 list. login queues the district (t 31) and order-type (t 34)
 * replies ahead of the main t 5 reply, so both filter tabs have data. The Host is a field, so the
 * After method can close it.
 */
package com.cylatix.driver;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.CheckedTextView;
import android.widget.ListView;
import android.widget.TabHost;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J9: proposed orders (broadcast) and the district / order-type filters. */
@RunWith(RobolectricTestRunner.class)
public class ProposeOrderTest {
    @BeforeClass
    public static void server() {
        Host.startServer();
    }

    final Host host = new Host();

    /** Stops the timers and requests, so that they don't eat the next test's replies and data. */
    @After
    public void stop() {
        host.close();
    }

    /**
     * Lets the JSON be written with single quotes; every ' becomes ".
     */
    static String j(String s) {
        return s.replace('\'', '"');
    }

    /** Logs in to the main screen with broadcast on (x 16); the stand-in answers t 31 and t 34. */
    static TaxiActivity login(Host host) {
        // The h field carries the district list as a JSON string, so it is quoted into the outer
        // reply; Центр is checked and Вокзал is not.
        Host.server.addReply("t=31& " + j("{'v':1,'t':31,'h':") + JSONObject.quote(
                j("{'districts':[{'id':4,'check':1,'name':'Центр'},{'id':5,'check':0,'name':'Вокзал'}]}")) + "}");
        // One order type, Межгород, unchecked, which the type tab later toggles.
        Host.server.addReply("t=34& " + j("{'v':1,'t':34,'h':") + JSONObject.quote(
                j("{'type_orders':[{'id':2,'check':0,'name':'Межгород'}]}")) + "}");
        Host.server.addReply(j("* {'v':1,'t':5,'a':7,'m':2,'x':16}"));
        TaxiActivity a = host.login();
        // Also waits for the type filter, which comes in through a reply of its own.
        assertTrue(host.waitFor(30000, () -> a.layer == 1 && host.service.proposeTypeOrderFilter.size() == 1));
        return a;
    }

    /** The server proposes order id (t 28), to be answered within u seconds. */
    static void propose(Host host, int id, int u) {
        // b 7 with labels for Yes, No and Cancel; u is the time to answer in seconds.
        Host.server.addReply(j("* {'v':1,'t':28,'i':" + id + ",'h':'Заказ " + id + "','e':'text','u':" + u
                + ",'b':7,'by':'Да','bn':'Нет','bc':'Отмена','x':16}"));
        // Waits until the service holds the order, so later steps see it.
        assertTrue(host.waitFor(30000, () -> ids(host).contains(id)));
    }

    static List<Integer> ids(Host host) {
        List<Integer> r = new ArrayList<>();
        // Iterates a copy of the service's list, keeping its order, which the tests check as
        // newest first.
        for (ProposeOrder o : new ArrayList<>(host.service.proposeOrders)) r.add(o.getId());
        return r;
    }

    static ProposeOrderActivity screen(Host host) {
        // Null while another activity is on top.
        return host.top() instanceof ProposeOrderActivity ? (ProposeOrderActivity) host.top() : null;
    }

    /** J9 as a driver uses it: broadcast icon, answer an order, both filter tabs, broadcast toggle, menu item. */
    @Test
    public void driverAnswersOrderAndSetsFilters() {
        TaxiActivity a = login(host);
        propose(host, 501, 60);
        propose(host, 502, 60);
        a.findViewById(R.id.efir).performClick();
        host.pump(500);
        ProposeOrderActivity p = screen(host);
        assertNotNull(host.screen(), p);
        ListView orders = (ListView) p.findViewById(R.id.listProposeOrder);
        // Row 1 is 501, because 502 is newer and sits at row 0.
        shadowOf(orders).performItemClick(1);
        AlertDialog d = (AlertDialog) Host.dialog();
        assertEquals("Заказ 501", shadowOf(d).getTitle().toString());
        assertEquals("Отмена", d.getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());
        // Yes answers with b 1, and 501 leaves the list, so only 502 remains.
        assertTrue(host.sends("t=28&i=501&a=0.0&o=0.0&b=1&", () -> d.getButton(AlertDialog.BUTTON_POSITIVE).performClick()));
        assertEquals(List.of(502), ids(host));

        TabHost tabs = (TabHost) p.findViewById(R.id.tabHost);
        tabs.setCurrentTab(1);
        ListView districts = (ListView) p.findViewById(R.id.listFilterOrder);
        host.pump(300);
        // Builds the first row straight from the adapter to read its text and check mark.
        CheckedTextView row = (CheckedTextView) districts.getAdapter().getView(0, null, districts);
        assertEquals("Центр", row.getText().toString());
        assertTrue(row.isChecked());
        // Tapping Вокзал (id 5, unchecked) sends t 32 for that id.
        assertTrue(host.sends("t=32&i=5&a=0.0&o=0.0&b=0&r=0&", () -> shadowOf(districts).performItemClick(1)));
        tabs.setCurrentTab(2);
        ListView types = (ListView) p.findViewById(R.id.listFilterTypeOrder);
        // The only type row, id 2, sends t 35.
        assertTrue(host.sends("t=35&i=2&", () -> shadowOf(types).performItemClick(0)));
        // The broadcast toggle on this screen sends t 25 with i 3.
        assertTrue(host.sends("t=25&i=3&", () -> p.findViewById(R.id.efir).performClick()));

        p.finish();
        host.pump(300);
        // Once the list screen finishes, the main activity is back on top, and the menu item opens
        // the list again.
        assertSame(a, host.top());
        shadowOf(a).clickMenuItem(R.id.action_efir);
        host.pump(300);
        assertNotNull(host.screen(), screen(host));
    }

    @Test
    public void expiredOrderIsAnsweredWith16() {
        login(host);
        propose(host, 601, 1);
        // With u 1 the order is answered with b 16 once its second runs out, then dropped from the
        // list.
        assertTrue(host.waitForRequest(30000, "t=28&i=601&a=0.0&o=0.0&b=16&"));
        assertFalse(ids(host).contains(601));
    }

    @Test
    public void ordersNewestFirstAndT30KeepsOnlyListed() {
        TaxiActivity a = login(host);
        propose(host, 701, 60);
        propose(host, 702, 60);
        propose(host, 703, 60);
        // Newest first: the last order proposed is at index 0.
        assertEquals(List.of(703, 702, 701), ids(host));
        // 703 and 702 go: two neighbours, so a skipped index after a removal shows.
        Host.server.addReply("t=30& " + j("{'v':1,'t':30,'e':") + JSONObject.quote(j("{'list_order':[701,999]}")) + "}");
        // The t 30 reply lists 701 and 999; 701 stays, 702 and 703 go, and 999, which is not held,
        // adds nothing.
        a.findViewById(R.id.efir).performClick();
        assertTrue(host.waitFor(30000, () -> ids(host).size() < 3));
        assertEquals(List.of(701), ids(host));
        // The redrawn screen shows only the order that is left.
        host.pump(1200);
        String s = host.screen();
        assertTrue(s, s.contains("Заказ 701") && !s.contains("702") && !s.contains("703"));
    }

    /** With auto-open on, the screen opens by itself once per new order, not again after it was shown. */
    @Test
    public void autoOpenOnlyOnceUntilScreenShown() {
        TaxiActivity a = login(host);
        propose(host, 801, 60);
        host.pump(1200);
        // Auto-open starts off, so a new order alone leaves the main screen on top.
        assertSame("auto-open is off", a, host.top());
        a.findViewById(R.id.efir).performClick();
        host.pump(300);
        screen(host).findViewById(R.id.auto_open).performClick();
        // Clicking the check on the list screen turns auto-open on in the service.
        assertTrue(host.service.autoOpenProposeActivity);
        screen(host).finish();
        host.pump(1500);
        // 801 was already shown, so it must not open the screen again.
        assertSame("already shown for 801", a, host.top());
        propose(host, 802, 60);
        // A new order with auto-open on brings the screen up without a tap.
        assertTrue(host.waitFor(30000, () -> screen(host) != null));
        screen(host).finish();
        host.pump(1500);
        assertSame("shown once for 802", a, host.top());
        host.service.proposeOrders.clear(); // the order went
        // With no orders left, a screen opened from the menu is not closed.
        shadowOf(a).clickMenuItem(R.id.action_efir);
        host.pump(1500);
        assertNotNull("opened from the menu stays", screen(host));
    }
}
