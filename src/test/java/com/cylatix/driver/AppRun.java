package com.cylatix.driver;

import android.app.AlertDialog;
import android.widget.EditText;

import java.io.File;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The start (see README): the stand-in dispatch server with the script -Drun.script, then the app
 * under Robolectric pointed at it for -Drun.seconds, printing each screen and dialog as it
 * changes. -Drun.login=CALL:SERVICE:PASS types the login and presses "Послать".
 * Surefire runs it only when named: mvn test -Dtest=AppRun.
 */
@RunWith(RobolectricTestRunner.class)
public class AppRun {
    @BeforeClass
    public static void server() {
        Host.startServer();
    }

    @Test
    public void run() {
        String login = System.getProperty("run.login");
        Host host = new Host();
        String script = System.getProperty("run.script");
        if (script != null) Host.server.loadScript(new File(script));
        host.launch();
        long end = System.currentTimeMillis() + 1000L * Integer.parseInt(System.getProperty("run.seconds", "60"));
        String shown = "", toast = null;
        while (System.currentTimeMillis() < end && host.main() != null) {
            host.pump(200);
            if (login != null && Host.dialog() instanceof AlertDialog && Host.dialog().findViewById(R.id.pass) != null) {
                AlertDialog d = (AlertDialog) Host.dialog();
                String[] p = login.split(":");
                ((EditText) d.findViewById(R.id.call)).setText(p[0]);
                ((EditText) d.findViewById(R.id.service)).setText(p[1]);
                ((EditText) d.findViewById(R.id.pass)).setText(p[2]);
                System.out.println("== " + host.screen());
                d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
                login = null;
            }
            String now = host.screen();
            if (!now.equals(shown)) System.out.println("== " + now);
            shown = now;
            String t = ShadowToast.getTextOfLatestToast();
            if (t != null && !t.equals(toast)) System.out.println("== toast: " + t);
            toast = t;
        }
        Host.server.stop();
    }
}
