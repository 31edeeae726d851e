package com.cylatix.driver;

import android.widget.ZoomButtonsController;

import org.robolectric.annotation.Implements;

/** The phone's own zoom buttons, which osmdroid's MapView calls: Robolectric's shadow leaves them unbuilt. */
@Implements(ZoomButtonsController.class)
public class RealZoomButtons {
}
