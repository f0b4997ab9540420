/*
 * Stand-in for the EventSource library (com.tylerjroach:eventsource), which no registry here
 * serves. It really reads a text/event-stream: connect() opens a streaming GET on a background
 * thread (Accept: text/event-stream plus the given headers), parses the "event:", "data:", "id:"
 * and comment lines, and calls the handler once per event; when the stream ends or fails it
 * reconnects after a pause until close() is called.
 */
package com.tylerjroach.eventsource;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class EventSource implements EventSourceHandler {
    private static final long RECONNECT_DELAY_MS = 1000;

    private final String url;
    private final EventSourceHandler handler;
    private final Map<String, String> headers;
    private volatile boolean closed;
    private volatile HttpURLConnection connection;
    private String lastEventId = "";

    private EventSource(String url, EventSourceHandler handler, Map<String, String> headers) {
        this.url = url;
        this.handler = handler;
        this.headers = headers;
    }

    public void connect() {
        closed = false;
        Thread reader = new Thread(this::readLoop, "EventSource " + url);
        reader.setDaemon(true);
        reader.start();
    }

    public void close() {
        closed = true;
        HttpURLConnection open = connection;
        if (open != null) open.disconnect();
    }

    private void readLoop() {
        while (!closed) {
            try {
                HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                connection = conn;
                conn.setRequestProperty("Accept", "text/event-stream");
                if (!lastEventId.isEmpty()) conn.setRequestProperty("Last-Event-ID", lastEventId);
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    conn.setRequestProperty(header.getKey(), header.getValue());
                }
                int code = conn.getResponseCode();
                if (code != 200) throw new java.io.IOException("HTTP " + code + " from " + url);
                onConnect();
                BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8));
                String event = "message";
                StringBuilder data = new StringBuilder();
                String line;
                while (!closed && (line = in.readLine()) != null) {
                    if (line.isEmpty()) {
                        if (data.length() > 0) {
                            onMessage(event, new MessageEvent(data.toString(), lastEventId, url));
                        }
                        event = "message";
                        data.setLength(0);
                    } else if (line.startsWith(":")) {
                        onComment(line.substring(1).trim());
                    } else {
                        int colon = line.indexOf(':');
                        String field = colon < 0 ? line : line.substring(0, colon);
                        String value = colon < 0 ? "" : line.substring(colon + 1);
                        if (value.startsWith(" ")) value = value.substring(1);
                        // A retry: field is ignored, so reconnects always wait RECONNECT_DELAY_MS,
                        // whereas the library's parser takes a numeric retry value as its new
                        // reconnection time.
                        if (field.equals("event")) event = value;
                        else if (field.equals("data")) data.append(data.length() > 0 ? "\n" : "").append(value);
                        else if (field.equals("id")) lastEventId = value;
                    }
                }
                in.close();
            } catch (Exception e) {
                if (!closed) onError(e);
            }
            onClosed(!closed);
            if (closed) return;
            try {
                Thread.sleep(RECONNECT_DELAY_MS);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    @Override
    public void onConnect() throws Exception {
        if (handler != null) handler.onConnect();
    }

    @Override
    public void onMessage(String event, MessageEvent message) throws Exception {
        if (handler != null) handler.onMessage(event, message);
    }

    @Override
    public void onComment(String comment) throws Exception {
        if (handler != null) handler.onComment(comment);
    }

    @Override
    public void onError(Throwable t) {
        if (handler != null) handler.onError(t);
    }

    @Override
    public void onClosed(boolean willReconnect) {
        if (handler != null) handler.onClosed(willReconnect);
    }

    public static class Builder {
        private final String url;
        private EventSourceHandler handler;
        private Map<String, String> headers = new HashMap<>();

        public Builder(String url) {
            this.url = url;
        }

        public Builder eventHandler(EventSourceHandler handler) {
            this.handler = handler;
            return this;
        }

        public Builder headers(Map<String, String> headers) {
            this.headers = headers;
            return this;
        }

        public EventSource build() {
            return new EventSource(url, handler, headers);
        }
    }
}
