// Stand-in for Google Play services' Wear OS API (a host program and a paired watch, not
// available here): the app's service that the host hands watch messages to (see StandInWatch).
package com.google.android.gms.wearable;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

public abstract class WearableListenerService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onMessageReceived(MessageEvent messageEvent) {
    }

    /** Gives a service made by the stand-in host its context, as the system does before onCreate. */
    void attach(Context base) {
        attachBaseContext(base);
    }
}
