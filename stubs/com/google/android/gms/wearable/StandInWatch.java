// Stand-in for a paired Wear OS watch and the Wear OS host that connects it (a device and a host
// program, not available here). A test pairs a watch, lets it send messages to the app's
// WearableListenerService, and reads what the app sent back from the watch's inbox.
package com.google.android.gms.wearable;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * A paired watch: a node that advertises one capability while paired.
 */
public final class StandInWatch implements Node {
    /** The intent action the host uses to find the app's WearableListenerService. */
    public static final String MESSAGE_RECEIVED = "com.google.android.gms.wearable.MESSAGE_RECEIVED";
    /** The node id of the phone, the source of the messages in a watch's inbox. */
    public static final String PHONE_NODE_ID = "phone";

    private static final Map<String, StandInWatch> PAIRED = new LinkedHashMap<>();
    private static int count;

    private final String id;
    private final String capability;
    private final BlockingQueue<MessageEvent> inbox = new LinkedBlockingQueue<>();

    private StandInWatch(String id, String capability) {
        this.id = id;
        this.capability = capability;
    }

    /** Pairs a new watch that advertises the capability (e.g. "create_otp"). */
    public static synchronized StandInWatch pair(String capability) {
        count++;
        StandInWatch watch = new StandInWatch("watch-" + count, capability);
        PAIRED.put(watch.id, watch);
        return watch;
    }

    public static synchronized void unpairAll() {
        PAIRED.clear();
    }

    static synchronized StandInWatch find(String nodeId) {
        return PAIRED.get(nodeId);
    }

    static synchronized Set<Node> nodesWith(String capability) {
        Set<Node> nodes = new LinkedHashSet<>();
        for (StandInWatch watch : PAIRED.values()) {
            if (watch.capability.equals(capability)) {
                nodes.add(watch);
            }
        }
        return nodes;
    }

    @Override
    public String getId() {
        return id;
    }

    /**
     * Sends a message from this watch to the app, on the caller's thread: the app's services for
     * the MESSAGE_RECEIVED action and this wear:// path are created, attached to the context, and
     * given the message, then destroyed.
     */
    public void sendMessage(Context ctx, String path, byte[] data) {
        Intent intent = new Intent(MESSAGE_RECEIVED, Uri.parse("wear://" + id + path)).setPackage(ctx.getPackageName());
        List<ResolveInfo> services = ctx.getPackageManager().queryIntentServices(intent, 0);
        if (services == null || services.isEmpty()) {
            throw new IllegalStateException("No service with action " + MESSAGE_RECEIVED + " in " + ctx.getPackageName());
        }
        for (ResolveInfo info : services) {
            WearableListenerService service;
            try {
                service = (WearableListenerService) Class.forName(info.serviceInfo.name, true, ctx.getClassLoader())
                        .getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException ex) {
                throw new IllegalStateException("Cannot create " + info.serviceInfo.name, ex);
            }
            service.attach(ctx);
            service.onCreate();
            service.onMessageReceived(new MessageEvent(path, data, id));
            service.onDestroy();
        }
    }

    /** The next message the app sent to this watch, or null when none came within the time. */
    public MessageEvent take(long timeoutMs) throws InterruptedException {
        return inbox.poll(timeoutMs, TimeUnit.MILLISECONDS);
    }

    void receive(String path, byte[] data) {
        inbox.add(new MessageEvent(path, data, PHONE_NODE_ID));
    }
}
