/*
 * Drives the app under Robolectric against a local reply server shared by the whole class. A login
 * whose reply answers the d=12:1:pw request must leave an authdata file. A fresh start must then
 * reuse that file without showing a dialog. A malformed file must be deleted and the login dialog
 * shown instead.
 */
package com.cylatix.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J1: start, login, the redirect, and the saved credentials. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    @BeforeClass
    public static void server() {
        // Started once for the class, so every test shares the same server, its queued replies and
        // its request log.
        Host.startServer();
    }

    @After
    public void end() {
        // Closes the Host built last, so its timers and requests stop before the next test.
        Host.closeLast();
    }

    @Test
    public void loginRedirectsThenSavedCredentialsSkipTheDialog() throws Exception {
        Host host = new Host();
        // Queued before login so that the credentials request gets a t 14 reply.
        Host.server.addReply("d=12:1:pw {\"v\":1,\"t\":14,\"i\":1}");
        host.login();
        File auth = new File(host.app.getFilesDir(), "authdata");
        assertTrue(host.waitFor(30000, auth::exists));
        // The file holds three colon-separated fields, 12, taxi and pw; the middle one comes back
        // below as redirect=taxi.
        assertEquals("12:taxi:pw", new String(Files.readAllBytes(auth.toPath()), "UTF-8"));

        // A second Host stands for a new app start that reads the same files directory.
        Host again = new Host(); // the app closed and started again
        again.launch();
        assertTrue(again.waitForRequest(30000, "redirect=taxi"));
        assertNull(Host.dialog());
        Host.server.addReply("d=12:1:pw {\"v\":1,\"t\":14,\"i\":2}");
        // A further t 14 reply for the same credentials must end with the saved file removed.
        assertTrue(again.waitFor(30000, () -> !auth.exists()));
    }

    @Test
    public void badCredentialsFileIsDeletedAndLoginAsked() throws Exception {
        Host host = new Host();
        File auth = new File(host.app.getFilesDir(), "authdata");
        try (FileWriter w = new FileWriter(auth)) {
            // Only two fields instead of the three a real login writes, so reading the file fails.
            w.write("12:taxi");
        }
        host.launch();
        assertTrue(host.waitFor(30000, () -> Host.dialog() != null));
        assertFalse(auth.exists());
        // The failed read leaves the service name empty rather than taking the second field.
        assertEquals("", host.service.data.name_service);
    }
}
