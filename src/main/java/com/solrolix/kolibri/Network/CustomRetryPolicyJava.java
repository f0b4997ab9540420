package com.solrolix.kolibri.Network;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;

public class CustomRetryPolicyJava implements RetryPolicy {
    public DefaultRetryPolicy defaultRetryPolicy;
    public int code_unautoraized = 401;

    /**
     * Constructs a new retry policy.
     *
     * @param initialTimeoutMs  The initial timeout for the policy.
     * @param maxNumRetries     The maximum number of retries.
     * @param backoffMultiplier Backoff multiplier for the policy.
     */
    public CustomRetryPolicyJava(int initialTimeoutMs, int maxNumRetries, float backoffMultiplier) {
        defaultRetryPolicy = new DefaultRetryPolicy(initialTimeoutMs, maxNumRetries, backoffMultiplier);
    }

    /**
     * Returns the current timeout.
     */
    @Override
    public int getCurrentTimeout() {
        return defaultRetryPolicy.getCurrentTimeout();
    }

    /**
     * Returns the current retry count.
     */
    @Override
    public int getCurrentRetryCount() {
        return defaultRetryPolicy.getCurrentRetryCount();
    }

    /**
     * Prepares for the next retry; an unauthorized response is not retried.
     *
     * @param error The error of the last attempt.
     */
    @Override
    public void retry(VolleyError error) throws VolleyError {
        if (error != null && error.networkResponse != null
                && error.networkResponse.statusCode == code_unautoraized) {
            throw error;
        }
        defaultRetryPolicy.retry(error);
    }
}
