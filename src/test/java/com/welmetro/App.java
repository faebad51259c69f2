package com.welmetro;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import androidx.media3.exoplayer.ExoPlayer;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Method;
import java.time.Duration;

/** The app as its launcher starts it, and the page's side of its JavaScript interfaces. */
final class App {
    final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    final MainActivity activity = controller.get();
    final PlayerFragment fragment =
            (PlayerFragment) activity.getSupportFragmentManager().findFragmentById(R.id.player_fragment_container);
    final WebView webView = fragment.getWebView();
    final PlayerFragment.WebAppInterface android = (PlayerFragment.WebAppInterface) javascriptInterface("Android");

    Object javascriptInterface(String name) {
        return shadowOf(webView).getJavascriptInterface(name);
    }

    /** Calls a method of an interface by name, as the page does. */
    Object call(String name, String method, Object... args) throws Exception {
        Object target = javascriptInterface(name);
        for (Method m : target.getClass().getMethods()) {
            if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                return m.invoke(target, args);
            }
        }
        throw new NoSuchMethodException(name + "." + method);
    }

    String lastScript() {
        return shadowOf(webView).getLastEvaluatedJavascript();
    }

    ExoPlayer player() {
        return ReflectionHelpers.getField(fragment, "player");
    }

    /** Lets the app and its player work for the given time, in small steps. */
    void run(long millis) {
        for (long t = 0; t < millis; t += 10) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            ExoPlayer player = player();
            if (player != null) {
                shadowOf(player.getPlaybackLooper()).idle();
            }
        }
    }
}
