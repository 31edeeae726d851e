/*
 * Checks the two ways the app ends: the driver choosing exit from the menu, and the server sending
 * t 27. Each test owns a fresh Host, closed in @After. The first test runs the close countdown on
 * the main looper's clock with idleFor; the second waits in real time for the credentials file to
 * appear and then vanish.
 */
package com.cylatix.driver;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.widget.ProgressBar;

import java.io.File;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J15: exit from the menu, the close countdown, and the server's t 27. */
@RunWith(RobolectricTestRunner.class)
public class ExitTest {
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

    @Test
    public void exitFromMenuClosesScreensAndCountsDown() {
        TaxiActivity a = MenuTest.login(host);
        shadowOf(a).clickMenuItem(R.id.action_order_history);
        assertTrue(host.waitFor(30000, () -> host.top() instanceof HistoryActivity));
        shadowOf(a).clickMenuItem(R.id.action_exit);
        AlertDialog d = (AlertDialog) Host.dialog();
        assertEquals("Завершение", shadowOf(d).getTitle().toString());
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Confirming sends a t 1 request whose r field names the exit menu button.
        assertTrue(host.waitForRequest(30000, "&t=1&i=0&a=0.0&o=0.0&b=0&r=Нажата кнопка меню exit"));
        // The history screen is closed, and the main screen stays to show the countdown.
        assertSame(a, host.top());
        ProgressBar bar = (ProgressBar) a.findViewById(R.id.progressBarCloseMsg);
        // idleFor moves the looper's clock 12 s without real waiting. At that point the app is
        // still open and its bar stands strictly between 0 and 25.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(12));
        assertFalse(a.isFinishing());
        assertTrue(String.valueOf(bar.getProgress()), bar.getProgress() > 0 && bar.getProgress() < 25);
        assertNotNull(host.service);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        // After 16 s in all, deliver passes on the service stop and the finishing screens, leaving
        // neither service nor screens.
        host.deliver();
        assertNull(host.service);
        assertTrue(host.stack.isEmpty());
    }

    @Test
    public void serverCloseDeletesCredentials() {
        MenuTest.login(host);
        File auth = new File(host.app.getFilesDir(), TaxiService.FILENAME_SD);
        Host.server.addReply("* {\"v\":1,\"t\":14,\"i\":1}");
        // The t 14 reply leads the app to write the credentials file into its files directory.
        assertTrue(host.waitFor(30000, auth::exists));
        Host.server.addReply("* {\"v\":1,\"t\":27}");
        assertTrue(host.waitFor(30000, () -> host.service == null && host.stack.isEmpty()));
        assertFalse(auth.exists());
    }
}
