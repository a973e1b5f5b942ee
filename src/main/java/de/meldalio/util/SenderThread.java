/*
 * Sends a text message over the Wearable message API to each connected node whose id equals the
 * given source node id. It runs on its own thread, so the caller is not blocked while the send is
 * queued.
 */
package de.meldalio.util;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.Wearable;

import java.util.Set;

/**
 * This class allows you to send a message to a Node.
 */
public class SenderThread extends Thread {
    private static final String TAG = "SENDER_THREAD";

    // Node ID
    private final String sourceNodeId;
    private final Context ctx;
    private final String path;
    private final String message;
    private final Set<Node> connectedNodes;

    public SenderThread(Context ctx, String path, String message, String sourceNodeId, Set<Node> nodes) {
        this.ctx = ctx;
        this.path = path;
        this.message = message;
        this.sourceNodeId = sourceNodeId;
        this.connectedNodes = nodes;
    }

    // Sends the message to the connected node with the source node id.
    @Override
    public void run() {
        Log.d(TAG, "Nachricht an " + sourceNodeId);
        // Nothing is sent when the id is empty or no node set was given, and nothing is sent when
        // no node in connectedNodes has this id.
        if (!Util.isNullOrEmpty(sourceNodeId) && connectedNodes != null) {
            for (Node node : connectedNodes) {
                if (sourceNodeId.equals(node.getId())) {
                    // Send message
                    Task<Integer> sendMessageTask = Wearable.getMessageClient(ctx).sendMessage(sourceNodeId, path, message.getBytes());

                    // The send is asynchronous; its outcome is only logged, with no retry or
                    // report to the caller, and message.getBytes() encodes with the platform
                    // default charset.
                    sendMessageTask.addOnCompleteListener(new OnCompleteListener<Integer>() {
                        @Override
                        public void onComplete(@NonNull Task<Integer> task) {
                            Log.d(TAG, "Nachricht gesendet(complete,successful)): " + task.isComplete() + ", " + task.isSuccessful());
                        }
                    });
                }
            }
        }
    }
}
