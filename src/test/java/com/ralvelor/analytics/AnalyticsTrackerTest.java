/*
 * Checks that AnalyticsTracker.sendEvent splits its string at a repeated separator into category,
 * action and label, and records a hit only when all three parts are there.
 */
package com.ralvelor.analytics;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsTrackerTest {

    @Test
    public void sendsEventsWithThreeFieldsOnly() {
        Context context = RuntimeEnvironment.getApplication();
        AnalyticsTracker.getInstance().setContext(context);
        Tracker tracker = GoogleAnalytics.getInstance(context).newTracker("UA-XXXXXXXX-X");
        // The hit count is taken first, so hits already on the tracker do not upset the checks.
        int before = tracker.getHits().size();

        AnalyticsTracker.getInstance().sendEvent("Tag Operation!@#$%^&*!@#$%^&*Write data");
        // With only category and action, the count stays the same.
        assertEquals(before, tracker.getHits().size());

        AnalyticsTracker.getInstance().sendEvent("Tag Operation!@#$%^&*!@#$%^&*Write data!@#$%^&*!@#$%^&*DESFire EV1");
        assertEquals(before + 1, tracker.getHits().size());
        // The new hit sits at index before; &t, &ec, &ea and &el hold the hit type, category,
        // action and label.
        Map<String, String> hit = tracker.getHits().get(before);
        assertEquals("event", hit.get("&t"));
        assertEquals("Tag Operation", hit.get("&ec"));
        assertEquals("Write data", hit.get("&ea"));
        assertEquals("DESFire EV1", hit.get("&el"));
    }
}
