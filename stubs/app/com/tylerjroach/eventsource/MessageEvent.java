/*
 * Stand-in for the EventSource library (com.tylerjroach:eventsource), which no registry here
 * serves: one event read from a text/event-stream.
 */
package com.tylerjroach.eventsource;

public class MessageEvent {
    public final String data;
    public final String lastEventId;
    public final String origin;

    public MessageEvent(String data, String lastEventId, String origin) {
        this.data = data;
        this.lastEventId = lastEventId;
        this.origin = origin;
    }
}
