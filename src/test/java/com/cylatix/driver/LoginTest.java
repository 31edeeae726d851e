package com.cylatix.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.EditText;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    @BeforeClass
    public static void server() {
        Host.startServer();
    }

    @Test
    public void loginSendsRedirectThenDeviceId() {
        Host host = new Host();
        host.launch();
        assertTrue(host.waitFor(5000, () -> Host.dialog() != null));
        System.out.println(host.screen());
        AlertDialog d = (AlertDialog) Host.dialog();
        ((EditText) d.findViewById(R.id.call)).setText("12");
        ((EditText) d.findViewById(R.id.service)).setText("taxi");
        ((EditText) d.findViewById(R.id.pass)).setText("pw");
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(host.waitForRequest(5000, "redirect=taxi"));
        assertTrue(host.waitForRequest(5000, "d=12:1:pw"));
        System.out.println(host.screen());
    }
}
