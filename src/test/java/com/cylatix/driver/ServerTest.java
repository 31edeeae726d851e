/*
 * Runs the service's request-and-reply loop against the shared server. It covers server dialogs
 * and their answer bits, one-at-a-time sending with a resend after an unreadable reply, and the
 * switch to the next address after repeated failures. It also covers the main screen's counters
 * and distance wheel, the notification while the app is hidden, crash reports, and ServerData's
 * parsing of replies. Replies are queued on Host.server and requests are checked in its log; each
 * test ends by closing the Host built last.
 */
package com.cylatix.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.location.Location;
import android.location.LocationManager;
import android.media.SoundPool;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import boopathy.wheel.view.Wheel;

import java.time.Duration;
import java.util.ArrayList;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** J2, J3, J4, J17, J18: the service's command loop, dialogs, main screen, errors, notification, reports. */
@RunWith(RobolectricTestRunner.class)
public class ServerTest {
    @BeforeClass
    public static void server() {
        Host.startServer();
    }

    @After
    public void end() {
        Host.closeLast();
    }

    private static AlertDialog waitDialog(Host host, String title) {
        // Polls until a dialog with this exact title is showing, so a leftover dialog with another
        // title doesn't satisfy it.
        assertTrue(title, host.waitFor(30000, () -> Host.dialog() != null && title.equals(String.valueOf(shadowOf((AlertDialog) Host.dialog()).getTitle()))));
        return (AlertDialog) Host.dialog();
    }

    private static String message(AlertDialog d) {
        return String.valueOf(shadowOf(d).getMessage());
    }

    /** Sends a command the way the menu does. */
    private static void command(Host host, int type) {
        // Clears id, buttons and result so that only the type differs from one command to the
        // next.
        host.main().data.setType(type).setId(0).setButtons(0).setResoult("");
        host.main().send();
    }

    @Test
    public void serverDialogsAreAnsweredWithTheirButtonBit() {
        Host host = new Host();
        host.login();
        // t 40 with b 7 shows Yes, No and Cancel; the answer echoes the pressed button's bit, so
        // No sends b 2.
        Host.server.addReply("* {\"v\":1,\"t\":40,\"l\":1,\"c\":2,\"h\":\"Вопрос\",\"e\":\"Едете?\",\"b\":7,\"by\":\"Да\",\"bn\":\"Нет\",\"bc\":\"Отмена\",\"s\":3}");
        AlertDialog d = waitDialog(host, "Вопрос");
        assertEquals("Едете?", message(d));
        assertEquals("Отмена", d.getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());
        d.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertTrue(host.waitForRequest(30000, "t=40&i=0&a=0.0&o=0.0&b=2&"));
        // Read by reflection to reach the SoundPool shadow.
        SoundPool pool = ReflectionHelpers.getField(host.service.sound, "sound");
        // Marks the new-order sample as loaded, after which the shadow records the dialog's play.
        shadowOf(pool).notifyResourceLoaded(R.raw.neworder, true);
        assertTrue(shadowOf(pool).wasResourcePlayed(R.raw.neworder));
        host.service.sound.taxiSound(TaxiSound.SOUND_NEW_ORDER); // the loaded sample plays again, not loaded anew
        assertEquals(2, shadowOf(pool).getResourcePlaybacks(R.raw.neworder).size());

        // t 41 lists choices as id=>label pairs split by |; picking the second sends its id as r
        // 2, with b 8.
        Host.server.addReply("* {\"v\":1,\"t\":41,\"l\":1,\"h\":\"Выбор\",\"e\":\"1=>Один|2=>Два\",\"b\":8}");
        d = waitDialog(host, "Выбор");
        assertEquals("Два", shadowOf(d).getItems()[1].toString());
        shadowOf(d).clickOnItem(1);
        assertTrue(host.waitForRequest(30000, "t=41&i=0&a=0.0&o=0.0&b=8&r=2&"));

        // u 1 closes the dialog on its own after a second and answers with b 16.
        Host.server.addReply("* {\"v\":1,\"t\":42,\"l\":1,\"h\":\"Авто\",\"e\":\"x\",\"b\":1,\"by\":\"Ok\",\"u\":1}");
        waitDialog(host, "Авто");
        assertTrue(host.waitForRequest(30000, "t=42&i=0&a=0.0&o=0.0&b=16&"));
    }

    @Test
    public void commandsGoOneAtATimeAndAreResentAfterABadReply() {
        Host host = new Host();
        host.login();
        // An unreadable reply to 77 makes the service send 77 again before 78, so the log reads
        // 77, 77, 78.
        Host.server.addReply("t=77& {bad");
        command(host, 77);
        command(host, 78);
        assertTrue(host.waitForRequest(30000, "t=78&"));
        ArrayList<String> order = new ArrayList<>();
        // Keeps the text between &t= and &i= of each request.
        for (String r : Host.server.getRequests()) if (r.contains("t=77&") || r.contains("t=78&")) order.add(r.substring(r.indexOf("&t=") + 3, r.indexOf("&i=")));
        assertEquals("[77, 77, 78]", order.toString());
        AlertDialog err = waitDialog(host, "Сообщение"); // with the reply after the bad one
        assertTrue(message(err).contains("Ошибка при обработке данных"));
        host.home(); // the phone locks: the dialog goes, and a later error is still shown
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, host.main().getRequestedOrientation());
        // Restarts and resumes the first activity on the stack, so the next error has a screen to
        // appear on.
        host.stack.get(0).restart().resume();

        // v 2 is above the app's version (VER is 1 below) and asks for an update, leaving only the
        // Finish button.
        Host.server.addReply("t=79& {\"v\":2}");
        command(host, 79);
        AlertDialog d = waitDialog(host, "Сообщение");
        assertTrue(message(d).contains("Обновите приложение"));
        assertEquals(View.GONE, d.getButton(AlertDialog.BUTTON_POSITIVE).getVisibility());
        assertEquals("Завершить", d.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
    }

    @Test
    public void sixFailuresShowTheErrorThenTheNextAddressIsUsed() {
        Host host = new Host();
        host.login();
        TaxiService s = host.service;
        // The first address is one where nothing is expected to answer; the second is the test
        // server.
        s.data.urlList = new String[] {"http://127.0.0.1:9", Host.server.getUrl()};
        s.urlIndex = 0;
        AlertDialog d = waitDialog(host, "Сообщение");
        assertTrue(message(d).contains("Невозможно установить соединение"));
        assertFalse(s.isConnect);
        int before = Host.server.getRequests().size();
        assertTrue(host.waitFor(20000, () -> !d.isShowing())); // closes itself after 10 s
        // Once the dialog closes, urlIndex moves to the second address and requests resume there.
        assertEquals(1, s.urlIndex);
        assertTrue(host.waitFor(30000, () -> Host.server.getRequests().size() > before));

        // Points back at the failing address; this time Continue is pressed, and it too moves on
        // and reconnects.
        s.urlIndex = 0;
        AlertDialog again = waitDialog(host, "Сообщение");
        again.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); // Продолжить
        host.pump(100);
        assertEquals(1, s.urlIndex);
        assertTrue(s.isConnect);
    }

    @Test
    public void mainScreenShowsCountsNoticesAndTheDistanceWheel() {
        Host host = new Host();
        // h carries a polygon list as an escaped JSON string: value 1000 on layer 0 over the
        // square from 50,30 to 51,31, which holds the fix set below.
        Host.server.addReply("t=29& {\"v\":1,\"t\":29,\"h\":\"{\\\"poligons\\\":[{\\\"value\\\":\\\"1000\\\",\\\"layer\\\":0,\\\"points\\\":\\\"[[50,30],[50,31],[51,31],[51,30]]\\\"}]}\"}");
        // x 5 includes bit 4, so the notice below shows.
        Host.server.addReply("* {\"v\":1,\"t\":5,\"a\":7,\"m\":2,\"x\":5}");
        TaxiActivity a = host.login();
        assertTrue(host.waitFor(30000, () -> a.findViewById(R.id.all_count) != null));
        TextView all = a.findViewById(R.id.all_count);
        // While that extra is set, the count shows a dash instead of the 7 drivers.
        assertTrue(host.waitFor(30000, () -> "-".equals(all.getText().toString())));
        assertEquals(View.VISIBLE, a.findViewById(R.id.notarif).getVisibility()); // extra bit 4
        assertEquals(R.drawable.aa_on, shadowOf(((android.widget.ImageView) a.findViewById(R.id.auto_accept)).getDrawable()).getCreatedFromResId());

        // With x 0 the counts 7 and 2 from the earlier reply appear and the notice hides.
        Host.server.addReply("* {\"v\":1,\"t\":5,\"x\":0}");
        assertTrue(host.waitFor(30000, () -> "7".equals(all.getText().toString())));
        assertEquals("2", ((TextView) a.findViewById(R.id.my_count)).getText().toString());
        assertEquals(View.GONE, a.findViewById(R.id.notarif).getVisibility());
        // No location has arrived yet, so the no-GPS mark shows.
        assertTrue(host.waitFor(30000, () -> a.findViewById(R.id.nogps).getVisibility() == View.VISIBLE));
        a.findViewById(R.id.status_connect).performClick();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Задержка передачи"));

        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(50.5);
        l.setLongitude(30.5);
        l.setTime(System.currentTimeMillis());
        // A fix inside the polygon shows the distance wheel, and the next request carries n 500.
        shadowOf((LocationManager) host.app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
        assertTrue(host.waitFor(30000, () -> a.findViewById(R.id.llWhell).getVisibility() == View.VISIBLE));
        assertTrue(host.waitForRequest(30000, "&n=500&"));
        Wheel w = a.findViewById(R.id.wheel);
        long t = SystemClock.uptimeMillis();
        // Dragging across half the wheel's width turns it to 1000 m, which is then sent as n 1000.
        w.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 0, 10, 0));
        w.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, w.getWidth() / 2f, 10, 0));
        w.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, w.getWidth() / 2f, 10, 0));
        assertEquals("Расстояние: 1000 м", ((TextView) a.findViewById(R.id.textWhell)).getText().toString());
        assertTrue(host.waitForRequest(30000, "&n=1000&"));
        // Simulates losing the service, so the status tap below runs with no service bound.
        ReflectionHelpers.<ServiceConnection>getField(a, "taxiServiceConnection").onServiceDisconnected(null);
        a.findViewById(R.id.status_gps).performClick(); // no service: nothing to show
    }

    @Test
    public void hiddenAppShowsANotificationAndIsBroughtUpForAMessage() {
        Host host = new Host();
        host.login();
        // Hiding the app posts a notification that opens TaxiActivity.
        host.home();
        NotificationManager nm = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(host.waitFor(30000, () -> !shadowOf(nm).getAllNotifications().isEmpty()));
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals(R.drawable.logo_notif, n.icon);
        assertEquals(TaxiActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());

        TaxiActivity hidden = host.main();
        Host.server.addReply("* {\"v\":1,\"t\":40,\"l\":1,\"h\":\"Срочно\",\"e\":\"x\",\"b\":1,\"by\":\"Ok\"}");
        waitDialog(host, "Срочно");
        // A server dialog brings up a new main activity on top and removes the notification.
        assertTrue(host.main() != hidden && host.top() == host.main());
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
        PowerManager.WakeLock wake = ShadowPowerManager.getLatestWakeLock();
        // After 11 s the wake lock taken for the dialog is no longer held.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertFalse(wake.isHeld()); // the screen is not kept on for good
        host.home();
        KeyguardManager km = (KeyguardManager) host.app.getSystemService(Context.KEYGUARD_SERVICE);
        assertTrue(shadowOf(km.newKeyguardLock("test")).isEnabled()); // the lock screen is back
    }

    @Test
    public void badCommandAndBadFormulaAreReportedToTheCrashAddress() {
        Host host = new Host();
        host.launch();
        // An unparseable TaxiParam makes onStartCommand fail, and the failure is posted to the
        // crash address naming that method.
        host.app.startService(new Intent(host.app, TaxiService.class).putExtra("TaxiParam", "{"));
        assertTrue(host.waitForRequest(30000, "POST /client/index/crash"));
        assertTrue(Host.requests("POST /client/index/crash").get(0).contains("TaxiService.onStartCommand"));

        host.service.taxometrData.payment = new ArrayList<>();
        // The formula "10+" ends in an operator, which MatchParser rejects, so calculatePrice
        // posts a crash report too.
        host.service.taxometrData.payment.add(new Payment(1, 0, 0, 0, 1, 0, "Багаж", "10+", 0));
        host.main().taxometr.calculatePrice();
        assertTrue(host.waitFor(30000, () -> Host.requests("TaxiTaxometr.calculatePrice").size() > 0));
    }

    @Test
    public void replyParsingKeepsMissingKeysAndResetsOnVersionZero() throws Exception {
        ServerData d = new ServerData(RuntimeEnvironment.getApplication());
        assertEquals(1, d.VER);
        assertEquals(0, d.SUBVER);
        // b 3 has no Cancel bit, so the Cancel label is blanked though bc was sent.
        d.setFromJSONString("{\"v\":1,\"t\":5,\"i\":3,\"a\":7,\"m\":2,\"b\":3,\"by\":\"Да\",\"bn\":\"Нет\",\"bc\":\"-\",\"x\":16,\"w\":-5}");
        assertEquals(5, d.type);
        assertEquals("Да", d.btnYes);
        assertEquals("", d.btnCancel); // no Cancel bit
        // Keys left out of a reply keep their earlier values.
        d.setFromJSONString("{\"v\":1,\"i\":4}");
        assertEquals(5, d.type);
        assertEquals(7, d.allDriver);
        assertEquals(16, d.extra);
        // A reply without v resets type and id to 0 even though t 9 was sent, and does not apply a
        // 1, so allDriver stays 7.
        d.setFromJSONString("{\"t\":9,\"a\":1}");
        assertEquals(0, d.type);
        assertEquals(0, d.id);
        assertEquals(7, d.allDriver);

        ServerData copy = new ServerData(RuntimeEnvironment.getApplication());
        // toString and fromString carry text and buttons over to a second instance.
        copy.fromString(d.setText("x").setButtons(ServerData.BTN_NO).setHeader("h").toString());
        assertEquals("x", copy.text);
        assertEquals(ServerData.BTN_NO, copy.buttons);
    }
}
