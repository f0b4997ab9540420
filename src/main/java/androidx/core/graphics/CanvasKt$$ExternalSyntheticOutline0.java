package androidx.core.graphics;

import com.solrolix.kolibri.ActivityLogin;

/**
 * R8 outline shared by the login error listeners: reads one field (always "message") from an
 * error response body. A body that is not JSON gives null.
 */
public final class CanvasKt$$ExternalSyntheticOutline0 {

    public static String m(byte[] data, String key) {
        return ActivityLogin.trimMessage(new String(data), key);
    }
}
