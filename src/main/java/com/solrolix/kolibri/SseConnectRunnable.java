/*
 * Opens a server-sent-events connection for a Test. It picks a user channel, or a staff channel
 * when user_type is 4, then builds the EventSource with a bearer-token header and a new
 * SSEHandler. Both are stored on the owner, the connection is opened, and the start time is
 * recorded in validationRequestStartTime.
 */
package com.solrolix.kolibri;

import com.tylerjroach.eventsource.EventSource;

import java.util.HashMap;
import java.util.Map;

public final class SseConnectRunnable implements Runnable {
    private final Test owner;

    public SseConnectRunnable(Test owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("Authorization", "Bearer " + owner.token);
        if (owner.user_type != 4) {
            owner.myApiUrl = "/api/sse_notification?channel=user:" + owner.user_id;
        } else {
            owner.myApiUrl = "/api/sse_notification?channel=staff:" + owner.staff_id;
        }
        owner.sseHandler = owner.new SSEHandler();
        owner.eventSource = new EventSource.Builder(KolibriApp.domain + owner.myApiUrl)
                .eventHandler(owner.sseHandler)
                .headers(headers)
                .build();


        owner.eventSource.connect();
        owner.validationRequestStartTime = System.currentTimeMillis();
        owner.eventSource.onClosed(true);
    }
}
