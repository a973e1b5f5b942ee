// Stand-in for Google Play services' Wear OS API (a host program and a paired watch, not
// available here): finds the paired stand-in watches (StandInWatch) with a capability.
package com.google.android.gms.wearable;

import com.google.android.gms.tasks.Task;

public class CapabilityClient {
    public static final int FILTER_REACHABLE = 1;

    CapabilityClient() {
    }

    /** Every paired stand-in watch is reachable; none paired gives an empty set. */
    public Task<CapabilityInfo> getCapability(String name, int filter) {
        return Task.forResult(new CapabilityInfo(StandInWatch.nodesWith(name)));
    }
}
