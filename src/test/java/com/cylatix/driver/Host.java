package com.cylatix.driver;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import dispatch.DispatchServer;

/**
 * The host's part under Robolectric, which Android does on a phone: launches TaxiActivity, grants
 * the manifest's permissions, creates TaxiService when the app binds or starts it, delivers each
 * startService intent to onStartCommand, starts the activities the app starts, and advances the
 * main looper as real time passes. Nothing more.
 */
class Host {
    static DispatchServer server;

    /** Starts the stand-in server; call before the app's Application is created (a @BeforeClass). */
    static DispatchServer startServer() {
        if (server == null) {
            server = new DispatchServer(0);
            server.start();
            System.setProperty("cylatix.server", server.getUrl());
        }
        return server;
    }

    final Application app = RuntimeEnvironment.getApplication();
    ServiceController<TaxiService> serviceController;
    TaxiService service;
    final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private int startId;

    private static Host last;

    /** Ends the test's run while its looper still runs, so no timer of it outlives the test. */
    static void closeLast() {
        if (last != null) last.close();
    }

    Host() {
        if (last != null) last.close();
        last = this;
        if (server != null) server.clear();
        GpsShadow.listeners.clear();
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false); // as on Android
        try {
            PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
            shadowOf(app).grantPermissions(info.requestedPermissions);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Starts the app as the launcher does. */
    TaxiActivity launch() {
        start(new Intent(app, TaxiActivity.class));
        return main();
    }

    /** Launches and logs in as call 12 of service "taxi" with password "pw"; waits for the first request with them. */
    TaxiActivity login() {
        launch();
        if (!waitFor(30000, () -> dialog() != null)) throw new AssertionError("no login dialog");
        AlertDialog d = (AlertDialog) dialog();
        ((android.widget.EditText) d.findViewById(R.id.call)).setText("12");
        ((android.widget.EditText) d.findViewById(R.id.service)).setText("taxi");
        ((android.widget.EditText) d.findViewById(R.id.pass)).setText("pw");
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        if (!waitForRequest(30000, "d=12:1:pw")) throw new AssertionError("no request after login");
        return main();
    }

    TaxiActivity main() {
        for (ActivityController<? extends Activity> c : stack) {
            if (c.get() instanceof TaxiActivity) return (TaxiActivity) c.get();
        }
        return null;
    }

    Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    /** Ends the run, as Android ends a closed app: its screens, then the service. A new Host ends the one before. */
    void close() {
        while (!stack.isEmpty()) {
            try {
                destroy(stack.get(stack.size() - 1));
            } catch (RuntimeException e) {
                // an earlier test's screen after Robolectric reset its looper
            }
        }
        try {
            if (service != null) serviceController.destroy();
        } catch (RuntimeException e) {
            // as above
        }
        service = null;
        // the next run starts as a new process: without the polygons this one was sent
        ((java.util.List<?>) ReflectionHelpers.getStaticField(TaxiService.class, "poligon")).clear();
    }

    /** The driver leaves the app (Home): the top screen is paused and stopped. */
    void home() {
        stack.get(stack.size() - 1).pause().stop();
    }

    private void createService() {
        if (service != null) return;
        serviceController = Robolectric.buildService(TaxiService.class).create();
        service = serviceController.get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, TaxiService.class), service.onBind(new Intent(app, TaxiService.class)));
    }

    private void start(Intent intent) {
        Class<?> cls;
        try {
            cls = Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException | NullPointerException e) {
            return; // another app's activity, such as the dialer
        }
        if (cls == TaxiActivity.class) createService();
        int flags = intent.getFlags();
        for (int i = stack.size() - 1; i >= 0; i--) {
            if (stack.get(i).get().getClass() != cls || (flags & Intent.FLAG_ACTIVITY_CLEAR_TOP) == 0) continue;
            while (stack.size() > i + 1) destroy(stack.get(stack.size() - 1));
            ActivityController<? extends Activity> c = stack.get(i);
            if ((flags & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0) {
                c.newIntent(intent);
                if (!c.get().isFinishing()) c.restart().resume();
                return;
            }
            destroy(c);
            break;
        }
        ActivityController<? extends Activity> prev = stack.isEmpty() ? null : stack.get(stack.size() - 1);
        if (prev != null) prev.pause();
        @SuppressWarnings("unchecked")
        ActivityController<? extends Activity> c = Robolectric.buildActivity((Class<? extends Activity>) cls, intent);
        stack.add(c);
        c.create();
        if (c.get().isFinishing()) { // a screen that finishes in onCreate is never shown
            stack.remove(c);
            c.destroy();
            if (prev != null) prev.resume();
            return;
        }
        c.start().postCreate(null).resume().visible().windowFocusChanged(true);
        if (prev != null) prev.stop();
    }

    private void destroy(ActivityController<? extends Activity> c) {
        stack.remove(c);
        c.pause().stop().destroy();
    }

    /** Hands on what the app asked of the system since the last call. */
    void deliver() {
        for (int round = 0; round < 20; round++) {
            boolean any = false;
            Intent i;
            while ((i = shadowOf(app).getNextStartedService()) != null) {
                any = true;
                createService();
                service.onStartCommand(i, 0, ++startId);
            }
            while ((i = shadowOf(app).getNextStoppedService()) != null) {
                any = true;
                if (service != null) {
                    serviceController.destroy();
                    service = null;
                }
            }
            while ((i = shadowOf(app).getNextStartedActivity()) != null) {
                any = true;
                start(i);
            }
            for (ActivityController<? extends Activity> c : new ArrayList<>(stack)) {
                if (c.get().isFinishing()) {
                    any = true;
                    boolean wasTop = c == stack.get(stack.size() - 1);
                    destroy(c);
                    if (wasTop && !stack.isEmpty()) stack.get(stack.size() - 1).restart().resume();
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
            if (!any) return;
        }
    }

    /** Lets ms of real time pass: the app's timers and HTTP run, the main looper keeps up. */
    void pump(long ms) {
        long end = System.currentTimeMillis() + ms;
        long last = System.currentTimeMillis();
        do {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            long now = System.currentTimeMillis();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
            last = now;
            deliver();
        } while (System.currentTimeMillis() < end);
    }

    /** Pumps until the condition holds, for at most ms; returns whether it held. */
    boolean waitFor(long ms, java.util.function.BooleanSupplier condition) {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            pump(50);
            if (condition.getAsBoolean()) return true;
        }
        return false;
    }

    /** The stand-in's requests that contain part, in order. */
    static List<String> requests(String part) {
        List<String> r = new ArrayList<>();
        for (String s : server.getRequests()) if (s.contains(part)) r.add(s);
        return r;
    }

    /** Waits until the stand-in got a request containing part. */
    boolean waitForRequest(long ms, String part) {
        int before = requests(part).size();
        return waitFor(ms, () -> requests(part).size() > before);
    }

    /** Does action; true once the stand-in then gets a request containing part (the app may send before action returns). */
    boolean sends(String part, Runnable action) {
        int n = requests(part).size();
        action.run();
        return waitFor(30000, () -> requests(part).size() > n);
    }

    static Dialog dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() ? d : null;
    }

    /** The texts a person sees: the top screen's shown texts, then an open dialog's. */
    String screen() {
        StringBuilder sb = new StringBuilder();
        Activity a = top();
        if (a != null) {
            sb.append(a.getClass().getSimpleName()).append(":");
            texts(a.getWindow().getDecorView(), sb);
        }
        Dialog d = dialog();
        if (d != null) {
            sb.append("\n  dialog:");
            if (d instanceof AlertDialog) sb.append(" [").append(shadowOf((AlertDialog) d).getTitle()).append("]");
            texts(d.getWindow().getDecorView(), sb);
        }
        return sb.toString();
    }

    private static void texts(View v, StringBuilder sb) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            if (t != null && t.length() > 0) sb.append(" | ").append(t);
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) texts(g.getChildAt(i), sb);
        }
    }
}
