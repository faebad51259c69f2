/*
 * Checks the activity as the launcher starts it. The WebView and the player view are in place, and
 * the view shows the fragment's own player. JavaScript is on with both interfaces registered, the
 * start page is loaded, and the WebView settings and URL handling match those interfaces.
 */
package com.welmetro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebSettings;
import android.webkit.WebViewClient;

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
        // The view shows the very player the fragment holds, not a second one.
        assertSame(app.player(), playerView.getPlayer());
        assertTrue(app.webView.getSettings().getJavaScriptEnabled());
        assertNotNull(app.javascriptInterface("Android"));
        assertNotNull(app.javascriptInterface("AndroidInterface"));
        assertEquals("https://app.example/Astra/#/", shadowOf(app.webView).getLastLoadedUrl());
        // Only the app's own page, with no plain-http parts and no file access, gets the interfaces.
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, app.webView.getSettings().getMixedContentMode());
        assertFalse(app.webView.getSettings().getAllowUniversalAccessFromFileURLs());
        assertFalse(app.webView.getSettings().getAllowFileAccessFromFileURLs());
        WebViewClient client = shadowOf(app.webView).getWebViewClient();
        // false lets the WebView load the app's own routes, such as #/epg, itself.
        assertFalse(client.shouldOverrideUrlLoading(app.webView, "https://app.example/Astra/#/epg"));
        // true keeps any other host out of the WebView.
        assertTrue(client.shouldOverrideUrlLoading(app.webView, "https://other.example/"));
    }
}
