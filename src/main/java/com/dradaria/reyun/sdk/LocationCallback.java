package com.dradaria.reyun.sdk;

import android.location.Address;
import android.location.Location;

/** Receives a location fix (address null when not resolved or not asked for). */
public interface LocationCallback {
    void locationResult(Location location, Address address);
}
