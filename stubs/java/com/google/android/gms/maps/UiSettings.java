// Stand-in for Google Maps' UiSettings: plain flags.
package com.google.android.gms.maps;

/**
 * Setters only store flags; in Google Maps they also change the map's controls.
 */
public class UiSettings {
    private boolean tiltGestures = true;
    private boolean myLocationButton = true;
    private boolean compass = true;

    UiSettings() {
    }

    public void setTiltGesturesEnabled(boolean enabled) {
        tiltGestures = enabled;
    }

    public boolean isTiltGesturesEnabled() {
        return tiltGestures;
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
        myLocationButton = enabled;
    }

    public boolean isMyLocationButtonEnabled() {
        return myLocationButton;
    }

    public void setCompassEnabled(boolean enabled) {
        compass = enabled;
    }

    public boolean isCompassEnabled() {
        return compass;
    }
}
