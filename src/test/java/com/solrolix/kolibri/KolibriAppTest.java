/*
 * Checks under Robolectric that, once the application has started, KolibriApp.default_domain and
 * KolibriApp.domain are both empty, and that setDomain replaces domain with exactly the value
 * passed.
 */
package com.solrolix.kolibri;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class KolibriAppTest {

    @Test
    public void startupTakesTheServerFromTheDomainSettingOnly() {
        Context context = RuntimeEnvironment.getApplication();
        // onCreate has run: the URLs it hides decrypt to nothing under the project's key
        assertEquals("", KolibriApp.default_domain);
        assertEquals("", KolibriApp.domain);
        KolibriApp.setDomain("https://server.example", context);
        assertEquals("https://server.example", KolibriApp.domain);
        // An empty value is kept as given; it is not swapped back for a default, as the next
        // assertion shows.
        KolibriApp.setDomain("", context);
        assertEquals("", KolibriApp.domain);
    }
}
