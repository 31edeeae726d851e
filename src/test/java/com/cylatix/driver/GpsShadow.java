package com.cylatix.driver;

import android.location.GnssStatus;
import android.location.GpsStatus;
import android.location.LocationManager;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

/**
 * The device's GpsStatus calls as Android gives them to an app that targets SDK 30 or lower
 * (Robolectric's own shadow refuses them on every SDK above 30). satellites() is the host's way
 * to put satellites in.
 */
@Implements(LocationManager.class)
public class GpsShadow extends ShadowLocationManager {
    static final List<GpsStatus.Listener> listeners = new ArrayList<>();
    static GpsStatus status;

    private static void checkTarget() {
        if (RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion > 30) {
            throw new UnsupportedOperationException("GpsStatus APIs not supported");
        }
    }

    @Implementation
    protected boolean addGpsStatusListener(GpsStatus.Listener listener) {
        checkTarget();
        listeners.add(listener);
        return true;
    }

    @Implementation
    protected void removeGpsStatusListener(GpsStatus.Listener listener) {
        listeners.remove(listener);
    }

    @Implementation
    protected GpsStatus getGpsStatus(GpsStatus ignored) {
        checkTarget();
        return status;
    }

    /** Reports all satellites, used of them in the fix, to every listener as the given event. */
    static void satellites(int used, int all, int event) {
        GnssStatus.Builder b = new GnssStatus.Builder();
        for (int i = 0; i < all; i++) {
            b.addSatellite(GnssStatus.CONSTELLATION_GPS, i + 1, 30f, 0f, 45f, true, true, i < used, false, 0f, false, 0f);
        }
        status = GpsStatus.create(b.build(), 0);
        for (GpsStatus.Listener l : new ArrayList<>(listeners)) l.onGpsStatusChanged(event);
    }
}
