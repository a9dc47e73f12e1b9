package com.evvonia.messangi.android.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MessangiAppTest {

    @Test
    public void initializesFromItsResources() {
        Context context = RuntimeEnvironment.getApplication();
        MessangiApp app = MessangiApp.initialize(context);

        // getInstance must hand back the very object that initialize returned.
        assertSame(app, MessangiApp.getInstance());
        MessangiOptions options = app.getOptions();
        // The resources leave the server unset ("dummyValue"), so the built-in host is used.
        assertEquals("https://api.vendor.example/vendor-staging/rest/message/", options.getHost());
        assertEquals("messangi", options.getAppName());
        assertEquals("dummyValue", options.getPublicKey());
        assertNull(options.getCallbackUrl());
        assertEquals("Default", app.getDefaultWorkspace().getName());
    }
}
