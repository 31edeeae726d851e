/*
 * Tests the finance screen, which loads with five t 19 requests (i 1 to 5: balance, tariffs,
 * periods, current tariff, journal) and pays with a sixth (i 6). replies queues answers for one
 * full load, and opened waits until the journal and total are filled. The tests cover paying a
 * chosen tariff and the reload after it, an empty tariff list, a payment answered after the screen
 * is gone, and Retry after a failed load.
 */
package com.cylatix.driver;

import static com.cylatix.driver.HistoryTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.Spinner;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J11 finance. */
@RunWith(RobolectricTestRunner.class)
public class FinanceTest {
    @BeforeClass
    public static void server() {
        Host.startServer();
    }

    @After
    public void end() {
        Host.closeLast();
    }

    /** The stand-in's replies to the five t 19 requests (i 1 to 5, answered with t 1 to 5). */
    static void replies(String total) throws Exception {
        reply("t=19&i=1&", 1, total, null);
        // Lists are id=>name pairs joined by |. The ids, not the names, go into the payment
        // request.
        reply("t=19&i=2&", 2, "3=>Эконом|5=>Бизнес", null);
        reply("t=19&i=3&", 3, "1=>День|7=>Неделя", null);
        // Markup in the current tariff and ~ in the journal are expected back as plain text and a
        // colon.
        reply("t=19&i=4&", 4, "<b>Эконом</b> до 02.02", null);
        reply("t=19&i=5&", 5, "01.02 12~30 +100", null);
    }

    /** Opens finance from the menu and waits until the five replies are shown. */
    static Activity opened(Host host) {
        Activity f = open(host, R.id.action_finance);
        assertTrue(host.waitFor(30000, () -> text(f, R.id.fValJournal).length() > 0 && text(f, R.id.fValTotal).length() > 0));
        return f;
    }

    @Test
    public void financeShowsAccountAndPaysChosenTariffForPeriod() throws Exception {
        Host host = login();
        replies("Баланс: 100");
        Activity f = opened(host);
        assertEquals("Баланс: 100", text(f, R.id.fValTotal));
        assertEquals("Эконом до 02.02", text(f, R.id.fValCurrentTarif));
        assertEquals("01.02 12:30 +100", text(f, R.id.fValJournal));
        Spinner tarif = (Spinner) f.findViewById(R.id.fValTarif), period = (Spinner) f.findViewById(R.id.fValPeriod);
        assertEquals("Бизнес", tarif.getAdapter().getItem(1));
        assertEquals("Неделя", period.getAdapter().getItem(1));
        tarif.setSelection(1);
        period.setSelection(1);
        host.pump(100);
        f.findViewById(R.id.btnOK).performClick();
        AlertDialog ask = (AlertDialog) Host.dialog();
        assertEquals("Вы действительно желаете оплатить тариф \"Бизнес\" за \"Неделя\"", shadowOf(ask).getMessage().toString());
        // The i 6 answer and a second full load are queued before confirming, because paying
        // reloads all five.
        reply("t=19&i=6&", 7, "Оплачено", null);
        replies("Баланс: 40");
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Бизнес has id 5 and Неделя has id 7, so r is 5|7.
        assertTrue(host.waitForRequest(30000, "t=19&i=6&a=-1000&o=-1000&b=0&r=5|7&"));
        assertTrue(host.waitFor(30000, () -> text(f, R.id.fValTotal).equals("Баланс: 40")));
        AlertDialog result = (AlertDialog) Host.dialog();
        assertEquals("Результат операции", shadowOf(result).getTitle().toString());
        assertEquals("Оплачено", shadowOf(result).getMessage().toString());
    }

    @Test
    public void emptyTariffListLeavesNothingToPay() throws Exception {
        Host host = login();
        reply("t=19&i=2&", 2, "", null);
        replies("Баланс: 100");
        Activity f = opened(host);
        // The empty i=2 reply leaves the tariff spinner with no items, so OK opens no
        // confirmation.
        assertEquals(0, ((Spinner) f.findViewById(R.id.fValTarif)).getAdapter().getCount());
        f.findViewById(R.id.btnOK).performClick();
        assertNull(Host.dialog());
    }

    @Test
    public void paymentAnsweredAfterLeavingReloadsNothing() throws Exception {
        Host host = login();
        replies("Баланс: 100");
        Activity f = opened(host);
        f.findViewById(R.id.btnOK).performClick();
        reply("t=19&i=6&", 7, "Оплачено", null);
        int loads = Host.requests("t=19&i=1&").size();
        // Confirming, leaving and destroying the screen all happen before sends starts waiting for
        // the i=6 request.
        assertTrue(host.sends("t=19&i=6&", () -> {
            synchronized (Host.server) { // the stand-in answers once the driver has left
                ((AlertDialog) Host.dialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
                f.finish();
                host.deliver();
            }
        }));
        host.pump(1000);
        // No new i=1 request was sent: the payment's answer reloads nothing once the screen is
        // destroyed.
        assertEquals(loads, Host.requests("t=19&i=1&").size());
    }

    @Test
    public void financeErrorRetryResendsAllFive() throws Exception {
        Host host = login();
        int before = Host.requests("t=19&").size();
        Host.server.addReply("t=19&i=1& oops");
        Activity f = open(host, R.id.action_finance);
        AlertDialog d = errorDialog(host);
        replies("Баланс: 100");
        d.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertTrue(host.waitFor(30000, () -> text(f, R.id.fValJournal).length() > 0));
        assertEquals("Баланс: 100", text(f, R.id.fValTotal));
        // There are ten t 19 requests because the failed attempt still sent all five and Retry
        // sent five more.
        assertEquals(before + 10, Host.requests("t=19&").size());
    }
}
