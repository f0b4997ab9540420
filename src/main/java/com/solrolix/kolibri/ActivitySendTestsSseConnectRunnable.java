package com.solrolix.kolibri;

import com.tylerjroach.eventsource.EventSource;

import java.util.HashMap;

public final class ActivitySendTestsSseConnectRunnable implements Runnable {
    public final ActivitySendTests activity;

    public ActivitySendTestsSseConnectRunnable(ActivitySendTests activitySendTests) {
        this.activity = activitySendTests;
    }

    @Override // java.lang.Runnable
    public final void run() {
        HashMap<String, String> headers = new HashMap<>();
        // The token must already be loaded; if the preference is missing, an empty bearer token is
        // sent.
        headers.put("Authorization", "Bearer " + this.activity.token);
        // User type 4 subscribes to the staff channel by staff_id, and all other types to the user
        // channel by user_id.
        if (this.activity.user_type != 4) {
            ActivitySendTests activitySendTests = this.activity;
            activitySendTests.myApiUrl = "/api/sse_notification?channel=user:" + this.activity.user_id;
        } else {
            ActivitySendTests activitySendTests2 = this.activity;
            activitySendTests2.myApiUrl = "/api/sse_notification?channel=staff:" + this.activity.staff_id;
        }
        // The handler is assigned before the connection opens, so its non-null value marks SSE as
        // started.
        this.activity.sseHandler = this.activity.new SSEHandler();
        String logTag = this.activity.LOG_TAG;
        this.activity.eventSource = new EventSource.Builder(KolibriApp.domain + this.activity.myApiUrl).eventHandler(this.activity.sseHandler).headers(headers).build();
        this.activity.eventSource.connect();
        // Called right after connect; the library's meaning for the argument decides the close
        // behaviour.
        this.activity.eventSource.onClosed(true);
    }
}
