/*
 * Exercises the main screen's options menu and its toggle buttons against the shared reply server.
 * It covers going busy and free, the penalty countdown, SOS, the requests each menu command sends,
 * and which items each state shows. A fresh Host is made before every test and closed after it.
 * login waits for layer 1, while launched only waits for the service to bind. Most checks compare
 * request counts from before and after an action, because the log also keeps requests from earlier
 * tests.
 */
package com.cylatix.driver;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.view.Menu;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ToggleButton;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J6 busy/free, J7 penalty, J8 SOS, J14 menu commands. */
@RunWith(RobolectricTestRunner.class)
public class MenuTest {
    /**
     * Rebuilt before each test and closed after it.
     */
    Host host;

    @BeforeClass
    public static void server() {
        Host.startServer();
    }

    @Before
    public void host() {
        host = new Host();
    }

    @After
    public void end() {
        host.close();
    }

    /** Logs in and waits for the main screen (template 1). */
    static TaxiActivity login(Host host) {
        // The reply gives t 5 with all 7 and mine 2; the main screen counts as up once layer is 1.
        Host.server.addReply("* {\"v\":1,\"t\":5,\"a\":7,\"m\":2}");
        TaxiActivity a = host.login();
        assertTrue(host.waitFor(30000, () -> a.layer == 1));
        return a;
    }

    /** The service is bound, no login: enough for the menu and the message dialog. */
    static TaxiActivity launched(Host host) {
        TaxiActivity a = host.launch();
        // No reply is queued, so the app stays on its first screen with only the service bound.
        assertTrue(host.waitFor(30000, () -> a.service != null));
        return a;
    }

    /**
     * Looks the button up on host.main() at each call instead of on a saved activity.
     */
    static void tap(int id, Host host) {
        ((ToggleButton) host.main().findViewById(id)).performClick();
    }

    @Test
    public void busyThenFree() {
        TaxiActivity a = login(host);
        // Counts taken before acting, since the log already holds requests from earlier tests.
        int busy = Host.requests("&t=8&").size(), free = Host.requests("&t=9&").size();
        // Queued before the click so the busy request t 8 gets t 10, which switches to layer 3.
        Host.server.addReply("&t=8& {\"v\":1,\"t\":10}");
        shadowOf(a).clickMenuItem(R.id.action_i_am_busy);
        assertTrue(host.waitFor(30000, () -> a.layer == 3));
        assertEquals(busy + 1, Host.requests("&t=8&").size());
        assertTrue(host.screen(), host.screen().contains("Занят"));
        // Rebuilds the menu by hand so the busy item's title reflects the new state.
        a.onPrepareOptionsMenu(a.menu);
        assertEquals("Я свободен", a.menu.findItem(R.id.action_i_am_busy).getTitle().toString());
        // The free request t 9 gets t 5, which returns to layer 1.
        Host.server.addReply("&t=9& {\"v\":1,\"t\":5}");
        shadowOf(a).clickMenuItem(R.id.action_i_am_busy);
        assertTrue(host.waitFor(30000, () -> a.layer == 1));
        assertEquals(free + 1, Host.requests("&t=9&").size());
    }

    @Test
    public void penaltyCountsDownAndFreesAtZero() {
        TaxiActivity a = login(host);
        int free = Host.requests("&t=9&").size();
        // t 12 with i 2 starts a two-second penalty on layer 4.
        Host.server.addReply("* {\"v\":1,\"t\":12,\"i\":2}");
        assertTrue(host.waitFor(30000, () -> a.layer == 4));
        TextView time = (TextView) a.findViewById(R.id.time_penalty);
        // A tick may already have passed, so any of 0 to 2 seconds is accepted.
        assertTrue(time.getText().toString(), time.getText().toString().matches("00:00:0[0-2]"));
        // Reaching zero sends the free request t 9.
        assertTrue(host.waitFor(30000, () -> Host.requests("&t=9&").size() > free));
        // Further pumping must neither go below zero nor send t 9 a second time.
        host.pump(2500);
        assertEquals("00:00:00", time.getText().toString());
        assertEquals(free + 1, Host.requests("&t=9&").size());
        Host.server.addReply("* {\"v\":1,\"t\":12,\"i\":0}"); // ends at once, never below zero
        assertTrue(host.waitFor(30000, () -> Host.requests("&t=9&").size() > free + 1));
        host.pump(2500);
        assertEquals("00:00:00", time.getText().toString());
        assertEquals(free + 2, Host.requests("&t=9&").size());
        // The layer stays 4, because the t 9 requests alone don't switch screens.
        assertEquals(4, a.layer);
        host.close(); // leaving the app stops the ticks
        // The cleared text stays empty only if no tick writes to it after close.
        time.setText("");
        host.pump(2500);
        assertEquals("", time.getText().toString());
    }

    @Test
    public void penaltyText() {
        launched(host);
        PenaltyData p = host.service.penaltyData;
        // 3725 s is 1 h, 2 min and 5 s.
        p.timePenalty = 3725;
        assertEquals("01:02:05", p.getTimeText());
    }

    @Test
    public void sosOnMainBusyAndPenaltyScreens() {
        login(host);
        tap(R.id.sos, host);
        // The first tap sends i 1.
        assertTrue(host.waitForRequest(30000, "&t=3&i=1&"));
        tap(R.id.sos, host);
        // Tapping the same toggle again sends i 2.
        assertTrue(host.waitForRequest(30000, "&t=3&i=2&"));
        Host.server.addReply("* {\"v\":1,\"t\":10}");
        // A t 10 reply moves to the busy layer, where SOS must still send i 1.
        assertTrue(host.waitFor(30000, () -> host.main().layer == 3));
        tap(R.id.sos, host);
        assertTrue(host.waitForRequest(30000, "&t=3&i=1&"));
        // t 12 moves to the penalty layer, whose SOS button also sends i 1.
        Host.server.addReply("* {\"v\":1,\"t\":12,\"i\":100}");
        assertTrue(host.waitFor(30000, () -> host.main().layer == 4));
        tap(R.id.sos, host);
        assertTrue(host.waitForRequest(30000, "&t=3&i=1&"));
    }

    @Test
    public void menuCommands() {
        TaxiActivity a = login(host);
        // Fragments each command must send; the last is the driver message built from call 34 and
        // text hi in the dialog below.
        String[] sent = {"&t=17&i=3&", "&t=7&", "&t=18&", "&t=4&", "&t=23&i=34&a=0.0&o=0.0&b=1&r=hi&"};
        // Counts from before the clicks, one per expected fragment.
        int[] before = new int[sent.length];
        for (int k = 0; k < sent.length; k++) before[k] = Host.requests(sent[k]).size();
        for (int id : new int[] {R.id.action_auto_accept, R.id.action_who_where, R.id.action_own_order, R.id.action_msg}) {
            shadowOf(a).clickMenuItem(id);
        }
        shadowOf(a).clickMenuItem(R.id.action_msg_driver);
        AlertDialog d = (AlertDialog) Host.dialog();
        ((EditText) d.findViewById(R.id.msg_call)).setText("34");
        ((EditText) d.findViewById(R.id.msg_text)).setText("hi");
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Passes once every fragment's count has grown, in whatever order the requests went out.
        assertTrue(host.waitFor(30000, () -> {
            for (int k = 0; k < sent.length; k++) if (Host.requests(sent[k]).size() == before[k]) return false;
            return true;
        }));
        // Items that open screens instead of sending requests, paired by index with the expected
        // activity class.
        int[] items = {R.id.action_order_history, R.id.action_finance, R.id.action_cars_of_map, R.id.action_efir};
        Class<?>[] screens = {HistoryActivity.class, FinanceActivity.class, CarsOnMapActivity.class, ProposeOrderActivity.class};
        for (int i = 0; i < items.length; i++) {
            shadowOf(a).clickMenuItem(items[i]);
            // Each click must start exactly the next activity in this list.
            Intent started = shadowOf(a).getNextStartedActivity();
            assertEquals(screens[i].getName(), started.getComponent().getClassName());
        }
    }

    static boolean visible(Menu m, int id) {
        return m.findItem(id).isVisible();
    }

    @Test
    public void menuItemsByExtraTemplateAndBusy() {
        TaxiActivity a = launched(host);
        assertTrue(host.waitFor(30000, () -> a.menu != null));
        Menu m = a.menu;
        // With extra 4, all six items are hidden.
        a.data.extra = 4;
        a.onPrepareOptionsMenu(m);
        for (int id : new int[] {R.id.action_auto_accept, R.id.action_i_am_busy, R.id.action_own_order,
                R.id.action_who_where, R.id.action_order_history, R.id.action_msg}) {
            assertFalse(visible(m, id));
        }
        // With extra 0, the five work items show but the message item stays hidden.
        a.data.extra = 0;
        a.onPrepareOptionsMenu(m);
        for (int id : new int[] {R.id.action_auto_accept, R.id.action_i_am_busy, R.id.action_own_order,
                R.id.action_who_where, R.id.action_order_history}) {
            assertTrue(visible(m, id));
        }
        assertFalse(visible(m, R.id.action_msg));
        // Busy hides auto-accept and keeps the busy item, now titled as going free.
        host.service.iAmBusy = true;
        a.onPrepareOptionsMenu(m);
        assertFalse(visible(m, R.id.action_auto_accept));
        assertTrue(visible(m, R.id.action_i_am_busy));
        assertEquals("Я свободен", m.findItem(R.id.action_i_am_busy).getTitle().toString());
        host.service.iAmBusy = false;
        // Template 2 hides auto-accept, busy and own-order but keeps who-where.
        host.service.data.template = 2;
        a.onPrepareOptionsMenu(m);
        assertFalse(visible(m, R.id.action_auto_accept) || visible(m, R.id.action_i_am_busy) || visible(m, R.id.action_own_order));
        assertTrue(visible(m, R.id.action_who_where));
    }

    @Test
    public void messageToDriverNeedsNumericCallAndText() {
        TaxiActivity a = launched(host);
        shadowOf(a).clickMenuItem(R.id.action_msg_driver);
        Host.dialog().cancel(); // the back key
        shadowOf(Looper.getMainLooper()).idle();
        // After cancel the requested orientation is unspecified again, so the dialog leaves no
        // lock behind.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, a.getRequestedOrientation());
        // Each case holds call number, text and whether a type 23 command is expected; an empty or
        // non-numeric call or empty text sends nothing.
        String[][] cases = {{"", "hi", "false"}, {"abc", "hi", "false"}, {"34", "", "false"}, {"34", "hi", "true"}};
        for (String[] c : cases) {
            shadowOf(a).clickMenuItem(R.id.action_msg_driver);
            AlertDialog d = (AlertDialog) Host.dialog();
            ((EditText) d.findViewById(R.id.msg_call)).setText(c[0]);
            ((EditText) d.findViewById(R.id.msg_text)).setText(c[1]);
            d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            boolean sent = false;
            Intent i;
            // Drains every recorded service start, so one case's send can't be counted for the
            // next.
            while ((i = shadowOf(a.getApplication()).getNextStartedService()) != null) {
                String p = i.getStringExtra(TaxiActivity.PARAM);
                sent |= p != null && p.contains("\"type\":23");
            }
            assertEquals(c[0] + "/" + c[1], Boolean.parseBoolean(c[2]), sent);
        }
    }
}
