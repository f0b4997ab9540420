/*
 * Checks Verify.verifyResponseStructure, which gives 1 when a response has the fields its request
 * code needs and 0 otherwise. It covers the login code 9302 and the measurement code 2, with 0 as
 * the third argument throughout.
 */
package com.solrolix.kolibri.Utils;

import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VerifyTest {

    @Test
    public void loginResponseNeedsTokenStatusAndUserId() throws Exception {
        assertEquals(1, Verify.verifyResponseStructure(9302,
                new JSONObject("{\"token\":\"t\",\"_status\":\"OK\",\"user_id\":\"u\"}"), 0));
        // A token alone is not enough for 9302; _status and user_id must also be present.
        assertEquals(0, Verify.verifyResponseStructure(9302, new JSONObject("{\"token\":\"t\"}"), 0));
    }

    @Test
    public void incompleteMeasurementFallsBackToTheItemIdCheck() throws Exception {
        // For code 2, a response without measurement fields still passes when an item carries an
        // _id. An empty _items list gives 0.
        assertEquals(1, Verify.verifyResponseStructure(2, new JSONObject("{\"_items\":[{\"_id\":\"a\"}]}"), 0));
        assertEquals(0, Verify.verifyResponseStructure(2, new JSONObject("{\"_items\":[]}"), 0));
    }
}
