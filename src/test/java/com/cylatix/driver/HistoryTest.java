/*
 * Tests the order history screen and holds the helpers that the other screen tests import. login
 * queues a t 5 answer and signs in through Host. reply queues a JSON answer for requests
 * containing a given part. open taps a main-menu item and lets Host start the screen. errorDialog
 * waits for the Ошибка dialog and its Retry button. The history tests check which orders the shift
 * marks, the totals of the marked orders, and that Retry loads again.
 */
package com.cylatix.driver;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J10 order history; the helpers here serve FinanceTest and CarsOnMapTest too. */
@RunWith(RobolectricTestRunner.class)
public class HistoryTest {
    // newest first; the shift (smena, ms) is 2 h: 14:00 and 13:00 belong to it, 08:00 does not
    static final String ORDERS = ("{'smena':7200000,'order':["
            + "{'time':'14:00','date':'01.02.2024','order':'Вокзал','distance':2500,'podacha':1000,'prostoy':150,'price':50,'effect':2.0},"
            + "{'time':'13:00','date':'01.02.2024','order':'Рынок','distance':4000,'podacha':500,'prostoy':0,'price':70,'effect':0},"
            + "{'time':'08:00','date':'01.02.2024','order':'Парк','distance':1000,'podacha':500,'prostoy':50,'price':30,'effect':3.0}]}")
            .replace('\'', '"');

    @BeforeClass
    public static void server() {
        Host.startServer();
    }

    @After
    public void end() {
        Host.closeLast();
    }

    /** Logs in as the driver does and reaches the main screen. */
    static Host login() {
        Host host = new Host();
        // The answer is queued before logging in, so it is already waiting when the login request
        // arrives.
        Host.server.addReply("* {\"v\":1,\"t\":5,\"a\":7,\"m\":2}");
        host.login();
        // One second of pumping lets the answer be handled before the test goes on.
        host.pump(1000);
        return host;
    }

    /** Queues the stand-in's reply of type t with text e (and header h) for a request containing part. */
    static void reply(String part, int t, String e, String h) throws Exception {
        // Every reply carries v 1. h is added only when given, as with the map's centre header.
        JSONObject o = new JSONObject().put("v", 1).put("t", t).put("e", e);
        if (h != null) o.put("h", h);
        Host.server.addReply(part + " " + o);
    }

    /** Taps a main-menu item and returns the screen it opened. */
    static Activity open(Host host, int item) {
        shadowOf(host.main()).clickMenuItem(item);
        // The pump lets Host.deliver start the activity the menu item asked for, so top is the new
        // screen.
        host.pump(300);
        return host.top();
    }

    static String text(Activity a, int id) {
        // Newlines become spaces so multi-line fields compare as one line.
        return ((TextView) a.findViewById(id)).getText().toString().replace('\n', ' ');
    }

    /** Waits for the screen's error dialog (Close and Retry). */
    static AlertDialog errorDialog(Host host) {
        // The loading ProgressDialog is also a showing Dialog, so it is skipped; only the error
        // dialog ends the wait.
        assertTrue(host.waitFor(30000, () -> Host.dialog() != null && !(Host.dialog() instanceof ProgressDialog)));
        AlertDialog d = (AlertDialog) Host.dialog();
        assertEquals("Ошибка", shadowOf(d).getTitle().toString());
        assertEquals("Повторить", d.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        return d;
    }

    @Test
    public void historyChecksCurrentShiftAndTotalsCheckedOrders() throws Exception {
        Host host = login();
        reply("t=33", 33, ORDERS, null);
        Activity h = open(host, R.id.action_order_history);
        // 120 is 50 + 70, the prices of the two orders inside the shift.
        assertTrue(host.waitFor(30000, () -> text(h, R.id.all_price).contains("120")));
        ListView list = (ListView) h.findViewById(R.id.listHistoryOrder);
        host.pump(100);
        assertEquals(3, list.getChildCount());
        assertTrue(host.screen().contains("14:00 01.02.2024 | Вокзал"));
        CheckBox[] check = new CheckBox[3];
        for (int i = 0; i < 3; i++) check[i] = (CheckBox) list.getChildAt(i).findViewById(R.id.check);
        assertTrue(check[0].isChecked() && check[1].isChecked() && !check[2].isChecked());
        // The checked orders cover 2500 + 4000 m, shown as 6.5 km; their prostoy of 150 + 0 is
        // shown as 1.5.
        assertEquals("Расст: 6.5 км.", text(h, R.id.all_distance));
        assertEquals("Простой:  1.5 грн.", text(h, R.id.all_prostoy));
        assertEquals("Эффект:  2.00 грн/км", text(h, R.id.all_effect)); // the zero effect is not counted
        check[2].performClick();
        // Checking Парк adds 30, giving 50 + 70 + 30 = 150, and the effect becomes (2.0 + 3.0) / 2
        // = 2.50.
        assertEquals("Сумма: 150 грн.", text(h, R.id.all_price));
        assertEquals("Эффект:  2.50 грн/км", text(h, R.id.all_effect));
    }

    @Test
    public void historyErrorRetryLoadsAgain() throws Exception {
        Host host = login();
        int before = Host.requests("t=33&").size();
        Host.server.addReply("t=33 oops");
        Activity h = open(host, R.id.action_order_history);
        AlertDialog d = errorDialog(host);
        reply("t=33", 33, ORDERS, null);
        d.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertTrue(host.waitFor(30000, () -> text(h, R.id.all_price).contains("120")));
        // Two t 33 requests: the failed one and the retry.
        assertEquals(before + 2, Host.requests("t=33&").size());
    }
}
