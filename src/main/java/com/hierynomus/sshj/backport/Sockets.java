/*
 * Adapts a Socket to Closeable: returns the socket itself when its runtime class implements
 * Closeable, otherwise wraps it in an anonymous Closeable whose close() calls socket.close().
 */
package com.hierynomus.sshj.backport;

import java.io.Closeable;
import java.io.IOException;
import java.net.Socket;

public class Sockets {
    public static Closeable asCloseable(final Socket socket) {
        if (Closeable.class.isAssignableFrom(socket.getClass())) {
            return Closeable.class.cast(socket);
        } else {
            return new Closeable() {
                @Override
                public void close()
                        throws IOException {
                    socket.close();
                }
            };
        }
    }
}
