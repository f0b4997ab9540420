/*
 * Checks CustomRetryPolicyJava built with 100, 2 and 1f. Two timeouts are accepted and counted,
 * and a third makes retry throw. A 401 response is not retried: its first retry call throws the
 * very error passed in.
 */
package com.solrolix.kolibri.Network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import com.android.volley.NetworkResponse;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;

import org.junit.Test;

public class CustomRetryPolicyJavaTest {

    @Test
    public void timeoutsAreRetriedAsOftenAsAllowedAndA401Never() throws Exception {
        CustomRetryPolicyJava policy = new CustomRetryPolicyJava(100, 2, 1f);
        policy.retry(new TimeoutError());
        policy.retry(new TimeoutError());
        // Two accepted retries leave the count at the second constructor argument.
        assertEquals(2, policy.getCurrentRetryCount());
        try {
            policy.retry(new TimeoutError());
            fail("a third timeout is retried");
        } catch (VolleyError expected) {
        }
        // Volley's NetworkResponse takes the status code, body, not-modified flag, network time
        // and headers; only the 401 code matters here.
        VolleyError unauthorized = new VolleyError(new NetworkResponse(401, new byte[0], false, 0, null));
        try {
            new CustomRetryPolicyJava(100, 2, 1f).retry(unauthorized);
            fail("a 401 is retried");
        } catch (VolleyError refused) {
            assertSame(unauthorized, refused);
        }
    }
}
