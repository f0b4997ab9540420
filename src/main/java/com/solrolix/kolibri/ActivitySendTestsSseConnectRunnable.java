package com.solrolix.kolibri;

import com.tylerjroach.eventsource.EventSource;

import java.util.HashMap;

public final class ActivitySendTestsSseConnectRunnable implements Runnable {
    public final ActivitySendTests this$0;

    public ActivitySendTestsSseConnectRunnable(ActivitySendTests activitySendTests) {
        this.this$0 = activitySendTests;
    }

    @Override // java.lang.Runnable
    public final void run() {
        HashMap<String, String> headers = new HashMap<>();
        // The token must already be loaded; if the preference is missing, an empty bearer token is
        // sent.
        headers.put("Authorization", "Bearer " + this.this$0.token);
        // User type 4 subscribes to the staff channel by staff_id, and all other types to the user
        // channel by user_id.
        if (this.this$0.user_type != 4) {
            ActivitySendTests activitySendTests = this.this$0;
            activitySendTests.myApiUrl = "/api/sse_notification?channel=user:" + this.this$0.user_id;
        } else {
            ActivitySendTests activitySendTests2 = this.this$0;
            activitySendTests2.myApiUrl = "/api/sse_notification?channel=staff:" + this.this$0.staff_id;
        }
        // The handler is assigned before the connection opens, so its non-null value marks SSE as
        // started.
        this.this$0.sseHandler = this.this$0.new SSEHandler();
        String logTag = this.this$0.LOG_TAG;
        this.this$0.eventSource = new EventSource.Builder(KolibriApp.domain + this.this$0.myApiUrl).eventHandler(this.this$0.sseHandler).headers(headers).build();
        this.this$0.eventSource.connect();
        // Called right after connect; the library's meaning for the argument decides the close
        // behaviour.
        this.this$0.eventSource.onClosed(true);
    }
}
