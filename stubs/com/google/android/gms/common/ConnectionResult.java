// Stand-in for Google Play services (a host program not available here): the status codes
// GoogleApiAvailability answers with.
package com.google.android.gms.common;

public final class ConnectionResult {
    public static final int SUCCESS = 0;

    private ConnectionResult() {
    }
}
