/*
 * Starts the real launcher activity under Robolectric and acts as the page. It calls the WebView's
 * JavaScript interfaces by reflection from a thread of its own, and it serves test media from an
 * in-memory map over loopback HTTP. Tests call an interface and then move time on with run or
 * until, which drain the main, bridge and playback loopers in turn. Afterwards they read the last
 * script sent to the page, or the player the fragment holds.
 */
package com.welmetro;

import static org.robolectric.Shadows.shadowOf;

import android.media.MediaCodecInfo.CodecProfileLevel;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import androidx.media3.common.MimeTypes;
import androidx.media3.exoplayer.ExoPlayer;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.function.BooleanSupplier;

/** The app as its launcher starts it, and the page's side of its JavaScript interfaces. */
final class App {
    /** The test's own media, served on 127.0.0.1: film.wav (5 s of µ-law, which no decoder plays here) and live.m3u8 (HLS). */
    static final String MEDIA = serve();

    final ActivityController<MainActivity> controller;
    final MainActivity activity;
    final PlayerFragment fragment;
    final WebView webView;
    /** The WebView's own thread, with a looper, on which it calls the interfaces for the page. */
    private final HandlerThread bridge = new HandlerThread("JavaBridge");

    App() {
        // The device has an AAC decoder for the HLS audio. media3 keeps the decoders it found in a cache of
        // its own across tests, so every test's device has it.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("fake.aac.decoder")
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(MediaFormat.createAudioFormat(MimeTypes.AUDIO_AAC, 44100, 1))
                        .setProfileLevels(new CodecProfileLevel[0]).build())
                .build());
        // setup() takes the activity through create, start and resume, so the player already
        // exists here and the codec above must be added before this line.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        fragment = (PlayerFragment) activity.getSupportFragmentManager().findFragmentById(R.id.player_fragment_container);
        webView = fragment.getWebView();
        bridge.start();
    }

    Object javascriptInterface(String name) {
        return shadowOf(webView).getJavascriptInterface(name);
    }

    /** Calls a method that an interface gives the page, as the page does: on the bridge thread, while the main thread goes on. */
    Object call(String name, String method, Object... args) throws Exception {
        Object target = javascriptInterface(name);
        // The method called is the first public one with this name and argument count that carries
        // @JavascriptInterface, so unannotated methods stay out of reach, as they are for the
        // page.
        for (Method m : target.getClass().getMethods()) {
            if (m.getName().equals(method) && m.getParameterCount() == args.length
                    && m.isAnnotationPresent(JavascriptInterface.class)) {
                FutureTask<Object> call = new FutureTask<>(() -> m.invoke(target, args));
                new Handler(bridge.getLooper()).post(call);
                // The main looper is drained while waiting, so work that the call posts to the
                // main thread runs while the bridge thread is still busy; the drain after the loop
                // runs what the call posted just before it returned.
                while (!call.isDone()) {
                    shadowOf(Looper.getMainLooper()).idle();
                }
                shadowOf(Looper.getMainLooper()).idle();
                try {
                    return call.get();
                } catch (ExecutionException e) {
                    // Method.invoke wraps the interface's own exception in an
                    // InvocationTargetException, and only the ExecutionException around it is
                    // removed, so callers such as DeviceTest catch the InvocationTargetException.
                    throw (Exception) e.getCause();
                }
            }
        }
        throw new NoSuchMethodException(name + "." + method);
    }

    String lastScript() {
        return shadowOf(webView).getLastEvaluatedJavascript();
    }

    ExoPlayer player() {
        // Reads the fragment's private field, which is null while the fragment holds no player, as
        // after the activity stops.
        return ReflectionHelpers.getField(fragment, "player");
    }

    /** Lets the app and its player work for the given time, in small steps. */
    void run(long millis) {
        // Steps are 10 ms, so a time that is not a multiple of 10 rounds up: run(15) takes two
        // steps. Each step moves the main clock on, drains the bridge, drains the main looper
        // again for what the bridge posted, then drains the playback looper of whatever player the
        // fragment holds at that moment.
        for (long t = 0; t < millis; t += 10) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            shadowOf(bridge.getLooper()).idle();
            shadowOf(Looper.getMainLooper()).idle();
            ExoPlayer player = player();
            if (player != null) {
                shadowOf(player.getPlaybackLooper()).idle();
            }
        }
    }

    /** Lets the app work until the condition holds, giving the player's loads real time too. */
    void until(BooleanSupplier condition) throws InterruptedException {
        // At most 500 rounds: 5 s of looper time and about 1 s of real sleep, which the player's
        // loads on their own threads need.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            run(10);
            Thread.sleep(2);
        }
        if (!condition.getAsBoolean()) {
            throw new AssertionError("the app never got there");
        }
    }

    /** The page chooses a channel, which the player has ready. */
    void play(String file) throws Exception {
        call("Android", "playChannel", MEDIA + file);
        // Returns only once the player is ready, so tests can read its duration, tracks and
        // position straight away.
        until(() -> player().getPlaybackState() == ExoPlayer.STATE_READY);
    }

    private static String serve() {
        Map<String, byte[]> files = new HashMap<>();
        files.put("film.wav", wav(5));
        String audio = "#EXTM3U\n#EXT-X-TARGETDURATION:10\n#EXTINF:10.0,\n%s\n#EXT-X-ENDLIST\n";
        // One variant, whose audio group offers en (the default) and sr, and whose subtitle group
        // offers en and de.
        files.put("live.m3u8", text("#EXTM3U\n"
                + "#EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID=\"a\",LANGUAGE=\"en\",NAME=\"English\",DEFAULT=YES,AUTOSELECT=YES,URI=\"en.m3u8\"\n"
                + "#EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID=\"a\",LANGUAGE=\"sr\",NAME=\"Srpski\",AUTOSELECT=YES,URI=\"sr.m3u8\"\n"
                + "#EXT-X-MEDIA:TYPE=SUBTITLES,GROUP-ID=\"s\",LANGUAGE=\"en\",NAME=\"English\",AUTOSELECT=YES,URI=\"en-vtt.m3u8\"\n"
                + "#EXT-X-MEDIA:TYPE=SUBTITLES,GROUP-ID=\"s\",LANGUAGE=\"de\",NAME=\"Deutsch\",AUTOSELECT=YES,URI=\"de-vtt.m3u8\"\n"
                + "#EXT-X-STREAM-INF:BANDWIDTH=100000,CODECS=\"avc1.42e00a,mp4a.40.2\",AUDIO=\"a\",SUBTITLES=\"s\"\n"
                + "video.m3u8\n"));
        files.put("video.m3u8", text(String.format(audio, "video.ts")));
        for (String language : new String[]{"en", "sr", "de"}) {
            files.put(language + ".m3u8", text(String.format(audio, language + ".aac")));
            files.put(language + ".aac", adts(500));
            files.put(language + "-vtt.m3u8", text(String.format(audio, language + ".vtt")));
            files.put(language + ".vtt", text("WEBVTT\n\n00:00.000 --> 00:01.000\n" + language + "\n"));
        }
        try {
            // Port 0 lets the system pick a free loopback port, and the returned URL carries the
            // port it got.
            HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            server.createContext("/", exchange -> {
                // The key is the path without its leading slash, so /live.m3u8 looks up live.m3u8;
                // names not in the map get a 404 with no body.
                byte[] body = files.get(exchange.getRequestURI().getPath().substring(1));
                String range = exchange.getRequestHeaders().getFirst("Range");
                if (body == null) {
                    exchange.sendResponseHeaders(404, -1);
                } else if (range != null) {
                    // Only the start of the range is read, and the answer always runs to the end
                    // of the file: "bytes=100-" on the 40046-byte film gives a 206 with
                    // Content-Range bytes 100-40045/40046 and a 39946-byte body.
                    int from = Integer.parseInt(range.replaceAll("bytes=(\\d+)-.*", "$1"));
                    exchange.getResponseHeaders().add("Content-Range", "bytes " + from + "-" + (body.length - 1) + "/" + body.length);
                    body = Arrays.copyOfRange(body, from, body.length);
                    exchange.sendResponseHeaders(206, body.length);
                } else {
                    exchange.sendResponseHeaders(200, body.length);
                }
                try (OutputStream out = exchange.getResponseBody()) {
                    if (body != null) {
                        out.write(body);
                    }
                }
            });
            server.start();
            return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] text(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    /** A WAV file of µ-law silence (format tag 7, 8 kHz, 8 bits, one channel). */
    private static byte[] wav(int seconds) {
        // One byte per sample at 8000 samples a second, so 5 s is 40000 bytes, which the player
        // reports as 5000 ms.
        int size = 8000 * seconds;
        // The header is 46 bytes: RIFF and its size (8), WAVEfmt (8), the fmt size (4), an 18-byte
        // fmt chunk, and data with its size (8).
        ByteBuffer wav = ByteBuffer.allocate(46 + size).order(ByteOrder.LITTLE_ENDIAN);
        wav.put(text("RIFF")).putInt(38 + size).put(text("WAVEfmt ")).putInt(18)
                .putShort((short) 7).putShort((short) 1).putInt(8000).putInt(8000)
                .putShort((short) 1).putShort((short) 8).putShort((short) 0)
                .put(text("data")).putInt(size);
        while (wav.hasRemaining()) {
            wav.put((byte) 0xFF);
        }
        return wav.array();
    }

    /** AAC LC frames in ADTS (44.1 kHz, one channel), each a 7-byte header and 8 bytes of payload. */
    private static byte[] adts(int frames) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Every frame is 15 bytes, and its header splits that length over three bytes: length >>
        // 11 into the fourth, length >> 3 into the fifth, and the low 3 bits into the top of the
        // sixth. For 15 this gives 0x40, 0x01 and 0xFF.
        int length = 15;
        for (int i = 0; i < frames; i++) {
            out.write(new byte[]{(byte) 0xFF, (byte) 0xF1, (byte) 0x50, (byte) (0x40 | length >> 11),
                    (byte) (length >> 3), (byte) ((length & 7) << 5 | 0x1F), (byte) 0xFC}, 0, 7);
            out.write(new byte[length - 7], 0, length - 7);
        }
        return out.toByteArray();
    }
}
