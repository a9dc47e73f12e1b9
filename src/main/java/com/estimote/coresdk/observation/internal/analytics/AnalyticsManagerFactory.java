/*
 * Hands out the process-wide EstimoteAnalyticsManager instead of building a new object on each
 * call.
 */
package com.estimote.coresdk.observation.internal.analytics;

import android.content.Context;

public class AnalyticsManagerFactory {

    public AnalyticsManager create(Context context) {
        return EstimoteAnalyticsManager.getInstance(context);
    }

}
