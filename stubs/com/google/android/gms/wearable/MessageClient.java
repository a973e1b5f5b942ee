// Stand-in for Google Play services' Wear OS API (a host program and a paired watch, not
// available here): sends a message to a paired stand-in watch (StandInWatch), which keeps it
// in its inbox.
package com.google.android.gms.wearable;

import com.google.android.gms.tasks.Task;

import java.util.concurrent.atomic.AtomicInteger;

public class MessageClient {
    private static final AtomicInteger REQUEST_ID = new AtomicInteger();

    MessageClient() {
    }

    /** A successful task with the request id, or a failed task when no watch with that id is paired. */
    public Task<Integer> sendMessage(String nodeId, String path, byte[] data) {
        StandInWatch watch = StandInWatch.find(nodeId);
        if (watch == null) {
            return Task.forException(new IllegalStateException("Node not reachable: " + nodeId));
        }
        watch.receive(path, data);
        return Task.forResult(REQUEST_ID.incrementAndGet());
    }
}
