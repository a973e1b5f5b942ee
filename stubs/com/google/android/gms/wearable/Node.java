// Stand-in for Google Play services' Wear OS API (a host program and a paired watch, not
// available here): a device in the Wear network.
package com.google.android.gms.wearable;

public interface Node {
    String getId();
}
