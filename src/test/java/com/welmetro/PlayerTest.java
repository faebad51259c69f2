/*
 * Tests the page's player calls on the Android interface against a real media3 player fed from
 * App's local server. film.wav gives a progressive file of known length, and live.m3u8 gives HLS
 * with two audio and two subtitle languages. Most answers go back to the page as scripts, so tests
 * read lastScript after a call, running the loopers on where the answer comes later. selected and
 * textRendererDisabled read the player's current track selection and renderer state.
 */
package com.welmetro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.PowerManager;

import androidx.media3.common.C;
import androidx.media3.common.Player;
import androidx.media3.common.Tracks;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.hls.HlsManifest;
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPowerManager;

import java.util.Arrays;

/** The page's player calls on the `Android` interface. */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    private App app;

    @Before
    public void start() {
        app = new App();
    }

    /** The page pauses the film, seeks back to its start and on by the given seconds. */
    private void pauseAt(int seconds) throws Exception {
        // The -5 s seek lands at the start of the 5 s film wherever play had reached, so the
        // second seek leaves the position at exactly the given seconds.
        app.play("film.wav");
        app.call("Android", "togglePlayPause");
        app.call("Android", "seekTo", -5);
        app.call("Android", "seekTo", seconds);
    }

    /** The language of the selected track of a type, null with none selected. */
    private String selected(int trackType) {
        for (Tracks.Group group : app.player().getCurrentTracks().getGroups()) {
            for (int i = 0; i < group.length; i++) {
                // The first selected track of that type gives the answer.
                if (group.getType() == trackType && group.isTrackSelected(i)) {
                    return group.getTrackFormat(i).language;
                }
            }
        }
        return null;
    }

    private boolean textRendererDisabled() {
        ExoPlayer player = app.player();
        for (int i = 0; i < player.getRendererCount(); i++) {
            if (player.getRendererType(i) == C.TRACK_TYPE_TEXT) {
                // getRendererDisabled exists only on DefaultTrackSelector.Parameters, hence the
                // cast; the first text renderer found is the one checked.
                return ((DefaultTrackSelector.Parameters) player.getTrackSelectionParameters()).getRendererDisabled(i);
            }
        }
        throw new AssertionError("no text renderer");
    }

    @Test
    public void finishedPageListensForTheEpgThatTheInterfaceTakes() throws Exception {
        // Robolectric's WebView loads nothing, so the page's finish is reported by hand.
        shadowOf(app.webView).getWebViewClient().onPageFinished(app.webView, "https://app.example/Astra/#/");
        assertTrue(app.lastScript().contains("addEventListener('epgReady', function() { Android.onEPGReady(); })"));

        app.call("Android", "onEPGReady");
        // The interface answers by logging under the PlayerFragment tag.
        assertTrue(ShadowLog.getLogsForTag("PlayerFragment").stream().anyMatch(log -> log.msg.equals("EPG ready")));
    }

    @Test
    public void playChannelPlaysHlsAsHlsAndOtherUrlsProgressively() throws Exception {
        app.play("live.m3u8");
        assertTrue(app.player().getCurrentManifest() instanceof HlsManifest);

        app.play("film.wav");
        // A progressive file has no manifest; the 5000 ms duration comes from 40000 sample bytes
        // at 8000 a second.
        assertNull(app.player().getCurrentManifest());
        assertEquals(5000, app.player().getDuration());
        assertTrue(app.player().isPlaying());
    }

    @Test
    public void togglePlayPausePausesAPlayingPlayerAndPlaysAPausedOne() throws Exception {
        app.play("film.wav");
        app.call("Android", "togglePlayPause");
        // Pausing leaves playWhenReady false; the second toggle sets it back and playback resumes.
        assertFalse(app.player().getPlayWhenReady());

        app.call("Android", "togglePlayPause");
        assertTrue(app.player().isPlaying());
    }

    @Test
    public void seekToMovesBySecondsFromThePosition() throws Exception {
        pauseAt(1);
        app.call("Android", "seekTo", 2);
        // pauseAt(1) leaves the position at 1000 ms, and moving on by 2 s gives 3000.
        assertEquals(3000, app.player().getCurrentPosition());
    }

    @Test
    public void pageGetsThePosition() throws Exception {
        pauseAt(1);
        app.call("Android", "getCurrentPosition");
        // The position is sent in milliseconds.
        assertEquals("onCurrentPosition(1000);", app.lastScript());
    }

    @Test
    public void pageGetsOnlyAKnownDuration() throws Exception {
        String before = app.lastScript();
        app.call("Android", "getTotalDuration");
        // Before any channel plays, the duration is unknown and nothing is sent.
        assertEquals(before, app.lastScript());

        app.play("film.wav");
        app.call("Android", "getTotalDuration");
        assertEquals("onTotalDuration(5000);", app.lastScript());
    }

    @Test
    public void pageGetsTheProgress() throws Exception {
        pauseAt(2);
        app.call("Android", "getVideoProgress");
        // Progress is a whole percentage: 2000 of 5000 ms gives 40.
        assertEquals("onVideoProgress(40)", app.lastScript());
    }

    @Test
    public void pageGetsTheTimePlayed() throws Exception {
        pauseAt(2);
        app.call("Android", "getCurrentTimeJS");
        // Times are sent as hours, minutes and seconds, with two digits each.
        assertEquals("onCurrentTime('00:00:02')", app.lastScript());
    }

    @Test
    public void pageGetsTheTimeInAll() throws Exception {
        app.play("film.wav");
        app.call("Android", "getTotalDurationJS");
        assertEquals("onTotalDuration('00:00:05')", app.lastScript());
    }

    @Test
    public void pageGetsTheAudioLanguages() throws Exception {
        app.play("live.m3u8");
        app.call("Android", "getAudioTrack");
        // The list reaches the page later than the call returns, so 500 ms of looper time pass
        // before it is read.
        app.run(500);
        assertEquals("audios([\"en\", \"hbs-srp\"])", app.lastScript());
    }

    @Test
    public void chosenAudioLanguagePlaysAndComesFirst() throws Exception {
        app.play("live.m3u8");
        app.call("Android", "setSubtitleLanguage", "de");
        app.call("Android", "setAudioLanguage", "sr");  // media3 names Serbian "hbs-srp"
        // The preferences change at once; the player's selection only follows after its loads,
        // hence the wait.
        assertEquals(Arrays.asList("hbs-srp"), app.player().getTrackSelectionParameters().preferredAudioLanguages);
        assertEquals(Arrays.asList("de"), app.player().getTrackSelectionParameters().preferredTextLanguages);
        app.until(() -> "hbs-srp".equals(selected(C.TRACK_TYPE_AUDIO)));

        app.call("Android", "getAudioTrack");
        app.run(500);
        assertEquals("audios([\"hbs-srp\", \"en\"])", app.lastScript());
    }

    @Test
    public void pageGetsTheLanguageOfThePlayingAudio() throws Exception {
        assertEquals("Unknown", app.call("Android", "getCurrentAudioLanguage"));
        app.play("live.m3u8");
        // en is the playlist's DEFAULT rendition, so it plays with no choice made; with no channel
        // the answer is Unknown.
        assertEquals("en", app.call("Android", "getCurrentAudioLanguage"));
    }

    @Test
    public void subtitleListStartsWithDisabledUntilOneIsChosen() throws Exception {
        app.play("live.m3u8");
        app.call("Android", "getSubtitles");
        app.run(500);
        // With no subtitle chosen, Disabled leads the list. Once de is chosen it leads, the other
        // language follows and Disabled goes last.
        assertEquals("subtitles([\"Disabled\", \"en\", \"de\"])", app.lastScript());

        app.call("Android", "setSubtitleLanguage", "de");
        app.call("Android", "getSubtitles");
        app.run(500);
        assertEquals("subtitles([\"de\", \"en\", \"Disabled\"])", app.lastScript());
    }

    @Test
    public void chosenSubtitlesShowAndDisabledTurnsThemOffWithTheAudioKept() throws Exception {
        app.play("live.m3u8");
        app.call("Android", "setAudioLanguage", "sr");
        app.call("Android", "setSubtitleLanguage", "de");
        app.until(() -> "de".equals(selected(C.TRACK_TYPE_TEXT)));

        app.call("Android", "setSubtitleLanguage", "Disabled");
        // Disabled switches the text renderer off rather than choosing a language, and the sr
        // audio preference stays.
        assertTrue(textRendererDisabled());
        app.until(() -> selected(C.TRACK_TYPE_TEXT) == null);
        assertEquals(Arrays.asList("hbs-srp"), app.player().getTrackSelectionParameters().preferredAudioLanguages);
    }

    @Test
    public void disableSubtitlesDisablesTheTextRenderer() throws Exception {
        app.play("live.m3u8");
        app.call("Android", "setSubtitleLanguage", "en");
        app.until(() -> "en".equals(selected(C.TRACK_TYPE_TEXT)));

        app.call("Android", "disableSubtitles");
        // disableSubtitles does the same to the text renderer as choosing Disabled.
        assertTrue(textRendererDisabled());
    }

    @Test
    public void pageIsAskedForTheNextEpisodeAtTheEnd() throws Exception {
        // The film is paused at 4 of its 5 s, so about 1 s of play reaches the end.
        pauseAt(4);
        app.call("Android", "getCurrentPosition");
        app.call("Android", "togglePlayPause");
        app.until(() -> app.player().getPlaybackState() == Player.STATE_ENDED);
        // At the end the app asks the page for the next episode, guarded in case the page defines
        // no such function.
        assertEquals("(typeof getNextEpisode === 'function') ? getNextEpisode() : null;", app.lastScript());
    }

    @Test
    public void pauseAndStopHoldThePlayerAndResumePlaysTheKeptChannel() throws Exception {
        app.play("film.wav");
        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        // Playback holds a wake lock, which pausing releases and resuming takes again.
        assertTrue(wakeLock.isHeld());

        app.controller.pause();
        assertFalse(app.player().getPlayWhenReady());
        assertFalse(wakeLock.isHeld());
        app.controller.resume();
        assertTrue(app.player().getPlayWhenReady());
        assertTrue(wakeLock.isHeld());

        app.controller.pause().stop();
        // Stopping releases the player, so the fragment holds none.
        assertNull(app.player());
        app.controller.restart().resume();
        app.until(() -> app.player() != null && app.player().isPlaying());
        // After the restart the fragment plays the channel it kept, by the same URL.
        assertEquals(App.MEDIA + "film.wav", app.player().getCurrentMediaItem().localConfiguration.uri.toString());
        assertTrue(wakeLock.isHeld());
    }
}
