package com.welmetro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import androidx.media3.ui.PlayerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void launcherShowsThePlayerUnderThePage() {
        App app = new App();

        PlayerView playerView = app.activity.findViewById(R.id.playerview);
        assertSame(app.webView, app.activity.findViewById(R.id.webView));
        assertNotNull(app.player());
        assertSame(app.player(), playerView.getPlayer());
        assertTrue(app.webView.getSettings().getJavaScriptEnabled());
        assertNotNull(app.javascriptInterface("Android"));
        assertNotNull(app.javascriptInterface("AndroidInterface"));
        assertEquals("https://app.example/Astra/#/", shadowOf(app.webView).getLastLoadedUrl());
    }
}
