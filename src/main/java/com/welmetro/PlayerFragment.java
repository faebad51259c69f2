/*
 * Hosts a web page that serves as the control UI for an ExoPlayer video player, and connects the
 * two. The page calls Java through objects registered as "Android" and "AndroidInterface". Each
 * call moves to the main thread, acts on the player or its track selector, and answers by
 * evaluating a named JavaScript callback in the same WebView. The player field is shared state:
 * lifecycle callbacks release and rebuild it, and playUrl swaps in a fresh player before each
 * stream, so every use checks it for null. Track lists are gathered by main-looper tasks and read
 * back after a fixed delay. The page can also start a self-update that installs only an APK
 * matching this app's package and signatures.
 */
package com.welmetro;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.TrackGroup;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.hls.HlsMediaSource;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.source.ProgressiveMediaSource;
import androidx.media3.exoplayer.source.TrackGroupArray;
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector;
import androidx.media3.exoplayer.trackselection.TrackSelection;
import androidx.media3.exoplayer.trackselection.TrackSelectionArray;
import androidx.media3.ui.PlayerView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import org.json.JSONObject;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

/**
 * Player-touching code runs on the main thread, the thread the player is built on. The WebView
 * invokes the bridge methods below on a background thread, so they post their work with
 * runOnUiThread or a main-looper Handler before reaching the player or the WebView.
 */
public class PlayerFragment extends Fragment {
    private static final String TAG = "PlayerFragment";
    /**
     * Partial wake lock created in onCreateView. It is acquired in onResume and released in
     * onPause and onDestroyView, each time guarded by isHeld, so the reference-counted lock never
     * holds more than once and is never released while not held.
     */
    private PowerManager.WakeLock wakeLock;
    private PlayerView playerView;
    private ExoPlayer player;
    private WebView webView;
    /**
     * Audio language codes, with the selected one first. The task posted by
     * updateAvailableAudioLanguages writes them, and getAudioTrack reads them half a second later;
     * null until that task has run once.
     */
    private String[] availableAudioLanguages;
    /**
     * Subtitle language codes written by the task posted from updateAvailableSubtitles.
     * getSubtitles sets this to null before each refresh, so a list from an earlier stream is
     * never sent again.
     */
    private String[] availableSubtitles;
    /**
     * Language code last passed to changeSubtitleLanguage, or null once subtitles were disabled.
     * getSubtitles puts it first in the list sent to the page.
     */
    public String currentSub;
    /**
     * Last URL the page asked to play through playChannel. onResume replays it after onStop has
     * released the player.
     */
    private String currentUrl;

    public PlayerFragment() {
        // Required empty public constructor
    }

    /**
     * Stores both strings in the argument Bundle under the keys "param1" and "param2", so they are
     * kept when the system re-creates the fragment.
     */
    public static PlayerFragment newInstance(String param1, String param2) {
        PlayerFragment fragment = new PlayerFragment();
        Bundle args = new Bundle();
        args.putString("param1", param1);
        args.putString("param2", param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_player, container, false);
        playerView = view.findViewById(R.id.playerview);
        webView = view.findViewById(R.id.webView);

        // The wake lock and the WebView are set up before the page loads, and the player is built
        // last.
        initializeWakeLock();
        setupWebView();
        // Second bridge, exposed to page scripts as AndroidInterface. Its one method forwards a
        // purchase request to the hosting MainActivity and does nothing when the fragment is
        // attached to another activity or to none.
        webView.addJavascriptInterface(new Object() {
            @JavascriptInterface
            public void startPurchase() {
                // Ova metoda se poziva iz JS koda
                if (getActivity() != null && getActivity() instanceof MainActivity) {
                    ((MainActivity) getActivity()).showPurchaseFlow(); // Poziva metodu u MainActivity
                }
            }
        }, "AndroidInterface");

        // An interface added with addJavascriptInterface becomes visible to page scripts only on
        // the next page load, so both bridges are registered before this first load.
        webView.loadUrl("https://app.example/Astra/#/");
        // Runs synchronously before onCreateView returns, so any bridge work the page posts to the
        // main thread finds the player already built.
        initializePlayer();
        // Starts a billing connection that loads the details of the product with this id. The
        // helper is not kept in a field; only its own callbacks refer to it.
        BillingHelper billingHelper = new BillingHelper();
        billingHelper.initBillingClient(getContext(), "year_sub_1");
        return view;
    }
    /**
     * Keeps navigation inside the app's own pages, and after each page load hooks the page's
     * epgReady event to the Android bridge.
     */
    private static class CustomWebViewClient extends WebViewClient {

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }

        /**
         * Returning true cancels the load, so a link outside the app's own origin prefix is
         * dropped instead of shown here. URLs under that prefix return false and load in this
         * WebView.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Samo stranice aplikacije dobijaju JavaScript interfejse
            return !url.startsWith("https://app.example/");
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            // Every finished load is a new document, so the listener is added again each time.
            // When the page dispatches epgReady on document, the script calls Android.onEPGReady
            // through the bridge.
            view.evaluateJavascript(
                    "(function() { document.addEventListener('epgReady', function() { Android.onEPGReady(); }); })()",
                    null);
        }


    }
    /**
     * Configures the WebView used as the page-based control UI and registers the "Android" bridge.
     * It must run before loadUrl for the bridge to be visible to the first page.
     */
    private void setupWebView() {
        WebSettings webSettings = webView.getSettings();
        WebView.setWebContentsDebuggingEnabled(true);
        // A transparent background lets views behind the WebView show through wherever the page
        // draws nothing.
        webView.setBackgroundColor(Color.TRANSPARENT);

        webSettings.setJavaScriptEnabled(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setDisplayZoomControls(false);
        webSettings.setDomStorageEnabled(true);
        webSettings.setSupportMultipleWindows(false);
        webSettings.setDomStorageEnabled(true);
        webSettings.setAllowFileAccessFromFileURLs(false);
        webSettings.setAllowUniversalAccessFromFileURLs(false);
        // MIXED_CONTENT_NEVER_ALLOW blocks http subresources on https pages. The two file-URL
        // flags stop file: pages from reading other files or origins.
        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        webView.setWebViewClient(new CustomWebViewClient());
        webView.setWebChromeClient(new WebChromeClient());
        webSettings.setAllowFileAccessFromFileURLs(false);
        webSettings.setAllowUniversalAccessFromFileURLs(false);
        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        // LOAD_NO_CACHE makes every load come from the network, so the page always matches the
        // server copy.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);


        // WebAppInterface is an inner class, so besides the fragment reference passed here it can
        // reach this fragment's fields and methods directly.
        webView.addJavascriptInterface(new WebAppInterface(getActivity(), webView, player,this), "Android");
    }
    /**
     * Formats the player's duration as HH:MM:SS for getTotalDurationJS. It answers "00:00:00" when
     * there is no player, or when the duration is C.TIME_UNSET or not positive, as it is until the
     * media has been prepared far enough to know its length.
     */
    public String getTotalDurationFormatted() {
        if (player != null) {
            long durationMs = player.getDuration();
            if (durationMs != C.TIME_UNSET && durationMs > 0) {
                String formattedDuration = formatTime(durationMs);
                Log.d(TAG, "Trajanje filma: " + formattedDuration);
                return formattedDuration;
            } else {
                Log.e(TAG, "Duration is unset or invalid.");
            }
        } else {
            Log.e(TAG, "Player is null.");
        }
        return "00:00:00";
    }

    public String getCurrentTimeFormatted() {
        if (player != null) {
            long currentPositionMs = player.getCurrentPosition();
            return formatTime(currentPositionMs);
        }
        return "00:00:00";
    }

    /**
     * Splits milliseconds into whole hours, minutes and seconds by integer division and
     * remainders, dropping leftover milliseconds. For example, 3,725,000 ms gives 1 hour, 125,000
     * / 60,000 = 2 minutes and 5,000 / 1000 = 5 seconds, so "01:02:05". Hours are not wrapped at
     * 24 and can exceed two digits.
     */
    private String formatTime(long timeMs) {
        long hours = timeMs / (1000 * 60 * 60);
        long minutes = (timeMs % (1000 * 60 * 60)) / (1000 * 60);
        long seconds = (timeMs % (1000 * 60)) / 1000;

        return String.format("%02d:%02d:%02d", hours, minutes, seconds);
    }
    /**
     * Accepts an APK only if its package name equals this app's and its signing certificates equal
     * the installed app's. Any exception while reading either package is logged and counts as a
     * rejection.
     */
    private boolean isUpdateOfThisApp(Context context, File apkFile) {
        try {
            PackageManager pm = context.getPackageManager();
            String ownPackage = context.getPackageName();
            PackageInfo archive = pm.getPackageArchiveInfo(apkFile.getAbsolutePath(), PackageManager.GET_SIGNATURES);
            // A null archive means the file could not be parsed as a package, and an empty
            // signature array leaves nothing to compare; both cases reject.
            if (archive == null || !ownPackage.equals(archive.packageName) || archive.signatures == null || archive.signatures.length == 0) {
                return false;
            }
            PackageInfo installed = pm.getPackageInfo(ownPackage, PackageManager.GET_SIGNATURES);
            Signature[] own = installed.signatures;
            // Both arrays become sets, so order is ignored but each side must hold exactly the
            // same certificates. One extra or missing signer makes them differ.
            return own != null && new HashSet<>(Arrays.asList(own)).equals(new HashSet<>(Arrays.asList(archive.signatures)));
        } catch (Exception e) {
            Log.e(TAG, "APK verification error: ", e);
            return false;
        }
    }

    /**
     * Runs from the download-complete receiver. It checks that the file exists, rejects any APK
     * that fails isUpdateOfThisApp, and otherwise hands the file to the system package installer,
     * which asks the user to confirm.
     */
    private void installAPK(Context context, File apkFile) {
        if (apkFile.exists()) {
            if (!isUpdateOfThisApp(context, apkFile)) {
                // A rejected file is deleted, so it cannot be picked up again later.
                apkFile.delete();
                Toast.makeText(context, "Invalid APK!", Toast.LENGTH_SHORT).show();
                return;
            }
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {  // FileProvider radi za API 24+
                Uri apkUri = FileProvider.getUriForFile(context, "com.welmetro.provider", apkFile);
                intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } else {  // Direktna putanja do fajla za staru verziju Android-a
                intent.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
            }
            context.startActivity(intent);
        } else {
            Toast.makeText(context, "APK not found!", Toast.LENGTH_SHORT).show();
        }
    }
    /**
     * Turns off every text renderer that currently has a track selected. Renderers without a
     * selection are left as they are; with no player it only logs.
     */
    public void disableSubtitles() {
        if (player == null) {
            Log.e(TAG, "Player is null, cannot change audio language.");
            return;
        }

        TrackSelectionArray trackSelections = player.getCurrentTrackSelections();

        for (int i = 0; i < player.getRendererCount(); i++) {
            if (player.getRendererType(i) == C.TRACK_TYPE_TEXT && trackSelections.get(i) != null) {
                // Parameters are rebuilt from the player's current ones on each pass, so a
                // renderer disabled in an earlier pass stays disabled. The cast holds because
                // initializePlayer builds the player with a DefaultTrackSelector.
                DefaultTrackSelector.Parameters parameters = ((DefaultTrackSelector.Parameters) player.getTrackSelectionParameters()).buildUpon()
                        .setRendererDisabled(i, true)
                        .build();
                player.setTrackSelectionParameters(parameters);

                Log.d(TAG, "Text track disabled after load");
            }
        }
    }

    /**
     * Sends playback position as a whole percentage of the duration to the page's onVideoProgress.
     * Nothing is sent while the duration is not positive, which also covers C.TIME_UNSET.
     */
    public void fetchVideoProgress() {
        if (player == null) {
            Log.e(TAG, "Player is null, cannot get video progress");
            return;
        }

        long currentPosition = player.getCurrentPosition();  // Trenutno vreme
        long totalDuration = player.getDuration();  // Ukupno trajanje

        if (totalDuration > 0) {
            // The position is multiplied by 100 before dividing, so integer division keeps whole
            // percents. For example, 45,000 ms of 180,000 ms gives 4,500,000 / 180,000 = 25, and
            // 59,999 ms of 180,000 ms truncates 33.33 to 33.
            int progressPercentage = (int) ((currentPosition * 100) / totalDuration);  // Računanje procenta napretka

            // Pripremi JavaScript kod
            String jsCode = "onVideoProgress(" + progressPercentage + ")";

            // Dodaj ovaj kod koji se izvršava na UI-thread-u
            getActivity().runOnUiThread(() -> {
                webView.evaluateJavascript(jsCode, null);
            });
        } else {
            Log.e(TAG, "Total duration is not valid.");
        }
    }
    // Metoda za promenu audio jezika
    public void changeAudioLanguage(String languageCode) {
        // Only sets a preferred audio language on the copied parameters. The selector then picks
        // tracks again, with all other parameters carried over by buildUpon.
        if (player == null) {
            Log.e(TAG, "Player is null, cannot change audio language.");
            return;
        }

        DefaultTrackSelector.Parameters.Builder parametersBuilder = ((DefaultTrackSelector.Parameters) player.getTrackSelectionParameters()).buildUpon();
        parametersBuilder.setPreferredAudioLanguage(languageCode); // Postavi željeni jezik za audio

        player.setTrackSelectionParameters(parametersBuilder.build());
        Log.d(TAG, "Audio language changed to: " + languageCode);
    }
    /**
     * Null, an empty string or "Disabled" (the entry getSubtitles adds to the page's list) turn
     * subtitles off. Any other code switches the text renderer back on and asks for that language.
     */
    public void changeSubtitleLanguage(String languageCode) {
        if (player == null) {
            Log.e(TAG, "Player is null, cannot change subtitles.");
            return;
        }

        // Recorded before branching so getSubtitles can list this language first; the disable
        // branch clears it again.
        currentSub = languageCode;

        if (languageCode == null || languageCode.isEmpty() || languageCode.equals("Disabled")) {
            currentSub = null;
            TrackSelectionArray trackSelections = player.getCurrentTrackSelections();

            for (int i = 0; i < player.getRendererCount(); i++) {
                if (player.getRendererType(i) == C.TRACK_TYPE_TEXT && trackSelections.get(i) != null) {
                    DefaultTrackSelector.Parameters parameters = ((DefaultTrackSelector.Parameters) player.getTrackSelectionParameters()).buildUpon()
                            .setRendererDisabled(i, true)
                            .build();
                    player.setTrackSelectionParameters(parameters);
                    Log.d(TAG, "Text track disabled after load");
                }
            }
            Log.d(TAG, "Subtitles disabled");
        } else {
            DefaultTrackSelector.Parameters.Builder parametersBuilder = ((DefaultTrackSelector.Parameters) player.getTrackSelectionParameters()).buildUpon();
            // If several renderers handle text, the loop leaves the index of the last one.
            int textRenderer = C.INDEX_UNSET;
            for (int i = 0; i < player.getRendererCount(); i++) {
                if (player.getRendererType(i) == C.TRACK_TYPE_TEXT) {
                    textRenderer = i;
                }
            }
            if (languageCode == null || languageCode.isEmpty() || languageCode.equals("none")) {
                parametersBuilder.setRendererDisabled(textRenderer, true);
            } else {
                // Re-enabling is needed because a disabled renderer stays off even when a
                // preferred language is set. For "en", the renderer is switched back on and the
                // selector then prefers English text tracks.
                parametersBuilder.setRendererDisabled(textRenderer, false);
                parametersBuilder.setPreferredTextLanguage(languageCode);
            }

            player.setTrackSelectionParameters(parametersBuilder.build());
            Log.d(TAG, languageCode == null || languageCode.equals("none") ? "Subtitles disabled" : "Subtitles set to: " + languageCode);
        }
    }

    /**
     * Shows the body in a toast and passes it to the page's reload function as one string
     * argument. The other toasts only report which branch ran.
     */
    public void callReloadFunction(String body){
        Toast.makeText(getContext(), body, Toast.LENGTH_SHORT).show();
        if (webView != null) {
            Toast.makeText(getContext(), "POZIV RELOAD", Toast.LENGTH_SHORT).show();
            // Vrednost se prosleđuje kao ispravno escapovan JS string
            String jsCode = "reload(" + JSONObject.quote(String.valueOf(body)) + ");";
            // JSONObject.quote adds surrounding double quotes and escapes quotes, backslashes and
            // control characters, so a body containing a quote or newline still forms one valid
            // string literal. A null body becomes the text "null" through String.valueOf.
            webView.evaluateJavascript(jsCode, null);
        } else {
            Toast.makeText(getContext(), "WEB VIEW JE NULL", Toast.LENGTH_SHORT).show();
        }
    }
    /**
     * Reports the raw position in milliseconds to the page's onCurrentPosition. It is reached from
     * the bridge's getCurrentPosition on the main thread.
     */
    private void performGetCurrentPosition() {
        if (player != null) {
            long currentPosition = player.getCurrentPosition();

            // Pripremi JavaScript kod sa trenutnom pozicijom
            String jsCode = "onCurrentPosition(" + currentPosition + ");";

            // Izvrši JavaScript kod putem WebView-a
            getActivity().runOnUiThread(() -> {
                webView.evaluateJavascript(jsCode, null); // Izvrši JS funkciju
            });

            // Log poziv za debagovanje
            Log.d(TAG, "Trenutna pozicija plejera: " + currentPosition);
        } else {
            Log.e(TAG, "Player nije inicijalizovan.");
        }
    }

    /**
     * Reports the duration in milliseconds, as a number, to onTotalDuration, and only once it is
     * known. getTotalDurationJS calls the same page function with an HH:MM:SS string instead.
     */
    private void performGetTotalDuration() {
        if (player != null) {
            long totalDuration = player.getDuration();

            if (totalDuration != C.TIME_UNSET && totalDuration > 0) {
                String jsCode = "onTotalDuration(" + totalDuration + ");";

                getActivity().runOnUiThread(() -> {
                    webView.evaluateJavascript(jsCode, null);
                });

                Log.d(TAG, "Ukupno trajanje plejera: " + totalDuration);
            } else {
                Log.e(TAG, "Ukupno trajanje je nepoznato ili nevalidno.");
            }
        } else {
            Log.e(TAG, "Player nije inicijalizovan.");
        }
    }

    /**
     * Chooses by isPlaying. A player that is buffering with play requested reads as not playing,
     * so it gets play() again rather than pause().
     */
    private void performTogglePlayPause() {
        if (player != null) {
            if (player.isPlaying()) {
                player.pause();
            } else {
                player.play();
            }
        } else {
            Log.e(TAG, "Player is null, cannot toggle play/pause.");
        }
    }

    /**
     * The argument is an offset, not a position. At 60,000 ms, -10 seeks to 50,000 ms and 30 seeks
     * to 90,000 ms; the sum goes to seekTo unclamped.
     */
    private void performSeekTo(long seconds) {
        if (player != null) {
            long newPosition = player.getCurrentPosition() + seconds * 1000;
            player.seekTo(newPosition);
        } else {
            Log.e(TAG, "Player is null, cannot seek.");
        }
    }


    /**
     * Rebuilds availableAudioLanguages from the current track groups, with the selected language
     * first. The work is posted to the main looper, so the field changes after this returns, and
     * getAudioTrack waits before reading it.
     */
    private void updateAvailableAudioLanguages() {
        if (player != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    TrackGroupArray trackGroups = player.getCurrentTrackGroups();

                    if (trackGroups != null) {
                        ArrayList<String> languages = new ArrayList<>();
                        String currentAudioLanguage = null;

                        // Prvo pronađite trenutno odabrani audio jezik
                        TrackSelectionArray trackSelections = player.getCurrentTrackSelections();
                        if (trackSelections != null) {
                            // Scans the selections renderer by renderer and stops at the first
                            // selected format whose MIME type starts with "audio". With several
                            // audio selections only the first counts, and a null language becomes
                            // "Unknown".
                            outerLoop:
                            for (int rendererIndex = 0; rendererIndex < trackSelections.length; rendererIndex++) {
                                TrackSelection trackSelection = trackSelections.get(rendererIndex);
                                if (trackSelection != null) {
                                    for (int trackIndex = 0; trackIndex < trackSelection.length(); trackIndex++) {
                                        Format format = trackSelection.getFormat(trackIndex);
                                        if (format.sampleMimeType != null && format.sampleMimeType.startsWith("audio")) {
                                            // Ovo je trenutno odabrani audio jezik
                                            currentAudioLanguage = format.language != null ? format.language : "Unknown";
                                            Log.d(TAG, "Current audio language: " + currentAudioLanguage);
                                            break outerLoop;  // Zaustavite pretragu nakon pronalaženja prvog jezika
                                        }
                                    }
                                }
                            }
                        }

                        // Prolazite kroz sve dostupne jezike i dodajte ih u listu
                        for (int groupIndex = 0; groupIndex < trackGroups.length; groupIndex++) {
                            TrackGroup group = trackGroups.get(groupIndex);

                            for (int trackIndex = 0; trackIndex < group.length; trackIndex++) {
                                Format format = group.getFormat(trackIndex);

                                if (format.sampleMimeType != null && format.sampleMimeType.startsWith("audio")) {
                                    // Each language appears once however many tracks share it.
                                    // Tracks without a language all collapse into one "Unknown"
                                    // entry.
                                    String languageCode = (format.language != null) ? format.language : "Unknown";

                                    // Dodajte isključivo ako nije već u listi
                                    if (!languages.contains(languageCode)) {
                                        languages.add(languageCode);
                                        Log.d(TAG, "Found language: " + languageCode);
                                    }
                                }
                            }
                        }

                        // Premestite trenutno odabrani audio jezik na prvo mesto
                        if (currentAudioLanguage != null && languages.contains(currentAudioLanguage)) {
                            // Removing and re-inserting at index 0 moves the selected language to
                            // the front. For groups en, sr, en with sr selected, the list goes
                            // from [en, sr] to [sr, en].
                            languages.remove(currentAudioLanguage);
                            languages.add(0, currentAudioLanguage);
                            Log.d(TAG, "Moved current language to the beginning: " + currentAudioLanguage);
                        }

                        // Sačuvajte dostupne jezike
                        availableAudioLanguages = languages.toArray(new String[0]);

                        Log.d(TAG, "Available audio languages (with current first): " + Arrays.toString(availableAudioLanguages));
                    } else {
                        Log.e(TAG, "TrackGroups is null.");
                    }
                }
            });
        } else {
            Log.e(TAG, "Player is null.");
        }
    }
    /**
     * Collects subtitle language codes into availableSubtitles in a task posted to the main
     * looper. The returned list is the same object that task fills later, so at return it has
     * normally not been filled yet; callers read the field after a delay instead.
     */
    private ArrayList<String> updateAvailableSubtitles() {
        // Kreiraj listu za titlove
        ArrayList<String> subtitles = new ArrayList<>();

        // Provera da li je ExoPlayer inicijalizovan
        if (player == null) {
            Log.e(TAG, "Player is null.");
            return subtitles; // Ako je player null, vraćamo praznu listu
        }

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Dobavite TrackGroupArray
                TrackGroupArray trackGroups = player.getCurrentTrackGroups();

                if (trackGroups == null) {
                    return;
                }

                for (int groupIndex = 0; groupIndex < trackGroups.length; groupIndex++) {
                    TrackGroup group = trackGroups.get(groupIndex);

                    for (int trackIndex = 0; trackIndex < group.length; trackIndex++) {
                        Format format = group.getFormat(trackIndex);

                        if (format.sampleMimeType != null && (format.sampleMimeType.startsWith("text") || format.sampleMimeType.equals(MimeTypes.APPLICATION_MEDIA3_CUES))) {
                            String languageCode = (format.language != null) ? format.language : "Unknown";
                            subtitles.add(languageCode);
                        } else {
                            Log.d(TAG, "No text track at index " + trackIndex);
                        }
                    }
                }

                if (subtitles.isEmpty()) {
                }

                // Never reached when the player has no track groups, so getSubtitles still sees
                // the null it wrote and reports no subtitles.
                availableSubtitles = subtitles.toArray(new String[0]);
            }


        });
        return subtitles;
    }

    /**
     * Builds the ExoPlayer with a DefaultTrackSelector, attaches it to the PlayerView, and hooks
     * end of playback to onVideoEnd. It runs from onCreateView, resetPlayer and onResume; any
     * exception is logged rather than thrown.
     */
    private void initializePlayer() {
        try {
            // Passing true with these attributes lets the player handle audio focus itself,
            // pausing or lowering volume when another app takes focus.
            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setUsage(C.USAGE_MEDIA)
                    .setContentType(C.AUDIO_CONTENT_TYPE_MOVIE)
                    .build();
            DefaultTrackSelector trackSelector = new DefaultTrackSelector(requireContext());
            player = new ExoPlayer.Builder(requireContext())
                    .setTrackSelector(trackSelector)
                    .setAudioAttributes(audioAttributes, true)
                    .build();
            playerView.setPlayer(player);
            // Keeps the screen on while the PlayerView is shown, separately from the wake lock.
            playerView.setKeepScreenOn(true);

            player.addListener(new Player.Listener() {
                @Override
                public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                    if (playbackState == Player.STATE_READY) {
                        Log.d(TAG, "Player is ready");
                    }
                }
            });

            // STATE_ENDED is reached when the current media plays to its end, and that triggers
            // the next-episode request. Errors are only logged.
            player.addListener(new Player.Listener() {
                @Override
                public void onPlaybackStateChanged(int playbackState) {
                    if (playbackState == Player.STATE_ENDED) {
                        Log.d("ExoPlayer", "Video playback has ended.");
                        onVideoEnd();
                    }
                }

                @Override
                public void onPlayerError(PlaybackException error) {
                    Log.e("ExoPlayer", "Playback error: " + error.getMessage());
                }
            });

        } catch (Exception e) {
            Log.e(TAG, "Error initializing player: ", e);
        }
    }

    /**
     * Asks the page for the next episode by calling getNextEpisode if it is defined. The
     * expression yields null otherwise, so a page without that function causes no script error.
     */
    private void onVideoEnd() {
        Log.d("ExoPlayer", "Performing actions at the end of the video.");
        getActivity().runOnUiThread(() -> {
            // evaluateJavascript returns the result JSON-encoded, so whatever getNextEpisode
            // returns arrives as JSON text in value.
            webView.evaluateJavascript("(typeof getNextEpisode === 'function') ? getNextEpisode() : null;", value -> {
                if (value != null) {
                    Log.d("JSResult", "Rezultat iz JavaScript-a: " + value);
                } else {
                    Log.e("JSResult", "Funkcija nije dostupna.");
                }
            });
        });
    }
    /**
     * Replaces the current stream: a fresh player is built first, then the new source is set,
     * prepared and started with playWhenReady.
     */
    public void playUrl(String url) {
        // resetPlayer and the block below both use runOnUiThread. On the main thread each runs at
        // once; otherwise both queue on the main looper in call order. Either way the source goes
        // to the new player.
        resetPlayer();
        Uri uri = Uri.parse(url);
        MediaSource mediaSource = createMediaSource(uri);

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                player.setMediaSource(mediaSource);
                player.prepare();
                player.setPlayWhenReady(true);
            }
        });
    }

    private MediaSource createMediaSource(Uri uri) {
        // Chooses by the extension of the last path segment, which excludes any query string.
        // "index.m3u8" gives "m3u8" and an HLS source, "movie.mp4" a progressive one. A segment
        // without a dot is compared whole, because lastIndexOf returns -1 and +1 makes 0.
        if (uri.getLastPathSegment().substring(uri.getLastPathSegment().lastIndexOf(".") + 1).equalsIgnoreCase("m3u8")) {
            return new HlsMediaSource.Factory(new DefaultHttpDataSource.Factory())
                    .createMediaSource(MediaItem.fromUri(uri));
        } else {
            return new ProgressiveMediaSource.Factory(new DefaultHttpDataSource.Factory())
                    .createMediaSource(MediaItem.fromUri(uri));
        }
    }

    /**
     * Releases the current player and builds a new one on the main thread; with no player it does
     * nothing.
     */
    private void resetPlayer() {
        if (player != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    player.release();
                    player = null;
                    initializePlayer();
                }
            });
        }
    }

    public WebView getWebView(){
        return webView;
    }


    /**
     * Frees the player and the wake lock together with the view they were created for in
     * onCreateView.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (player != null) {
            player.release();
            player = null;
        }
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
    }

    /**
     * Stops playback while the fragment is not in front. The player is kept, so onResume can
     * continue from the same position unless onStop releases it first.
     */
    @Override
    public void onPause() {
        super.onPause();
        try {
            if (player != null) {
                player.setPlayWhenReady(false);
                player.pause();
            }
        } catch (Exception e) {
            Log.e(TAG, "Error in onPause: ", e);
        }
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
    }

    /**
     * Resumes the existing player or, when onStop has released it, rebuilds one and replays
     * currentUrl. Any exception here is logged, so the wake lock below is still acquired.
     */
    @Override
    public void onResume() {
        super.onResume();
        try {
            if (player != null) {
                if (!player.isPlaying()) {
                    player.prepare();
                    player.setPlayWhenReady(true);
                }
            } else {
                // playUrl runs resetPlayer itself, so this freshly built player is released and
                // replaced once more before the source is set.
                initializePlayer();
                playUrl(currentUrl);
            }
        } catch (Exception e) {
            Log.e(TAG, "Error in onResume: ", e);
        }
        if (wakeLock != null && !wakeLock.isHeld()) {
            wakeLock.acquire();
        }
    }

    /**
     * Releasing on stop frees decoders and network while the fragment is hidden. onResume then
     * sees the null field and rebuilds from currentUrl.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (player != null) {
            player.release();
            player = null;
            Log.d(TAG, "Player released onStop");
        }
    }

    /**
     * Only creates the lock; onResume acquires it.
     */
    private void initializeWakeLock() {
        PowerManager powerManager = (PowerManager) requireContext().getSystemService(Context.POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MyApp::MyWakelockTag");
    }

    /**
     * Bridge object exposed to the page as "Android". The WebView calls its annotated methods on a
     * background thread, so each method that touches the player or the WebView posts to the main
     * thread. Most answer by evaluating a page callback; a few return strings or numbers directly.
     */
    public class WebAppInterface {
        Context mContext;
        WebView mWebView;
        ExoPlayer player;
        PlayerFragment fragment;
        WebAppInterface(Context c, WebView webView, ExoPlayer player, PlayerFragment fragment) {
            mContext = c;
            mWebView = webView;
            this.player = player;
            this.fragment = fragment;
        }

        /**
         * The result reaches the page later through its onVideoProgress callback, not as a return
         * value.
         */
        @JavascriptInterface
        public void getVideoProgress() {
            if (fragment != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        fragment.fetchVideoProgress();  // Pozovi metodu iz fragmenta
                    }
                });
            }
        }

        /**
         * The URL is stored before playback starts, so a later onResume can replay the same
         * channel.
         */
        @JavascriptInterface
        public void playChannel(String url) {
            currentUrl = url;
            if (fragment != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        fragment.playUrl(url);  // Pokretanje URL-a preko fragment funkcije
                    }
                });
            }
        }
        /**
         * Returns local date and time as one string: abbreviated weekday, day and month each
         * followed by a dot, a comma, then 24-hour hours and minutes. Weekday names follow the
         * device locale, and the page can split at the comma.
         */
        @JavascriptInterface
        public String getCurrentDateTime() {
            SimpleDateFormat dateFormat = new SimpleDateFormat("EEE dd.MM.", Locale.getDefault());
            SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
            Date now = new Date();
            String formattedDate = dateFormat.format(now);
            String formattedTime = timeFormat.format(now);

            // Kombinuj datum i vreme sa zarezom
            return formattedDate + "," + formattedTime;
        }
        /**
         * The seconds are an offset that performSeekTo adds to the current position, so negative
         * values seek backwards.
         */
        @JavascriptInterface
        public void seekTo(int seconds) {
            Log.d(TAG, "Seek called with seconds: " + seconds);

            if (fragment != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        fragment.performSeekTo(seconds); // Pozovi metodu iz PlayerFragment
                    }
                });
            }
        }

        /**
         * Toggles on the main thread, so isPlaying and the following play or pause see the same
         * player state.
         */
        @JavascriptInterface
        public void togglePlayPause() {
            Log.d(TAG, "Toggle play/pause called");

            // Proverite da li je fragment prosleđen
            if (fragment != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        fragment.performTogglePlayPause(); // Pozovi metodu iz PlayerFragment
                    }
                });
            }
        }

        /**
         * Ends the app's process at once; nothing in this method schedules a relaunch.
         */
        @JavascriptInterface
        public void restartApp() {
            // Gasi proces aplikacije.
            android.os.Process.killProcess(android.os.Process.myPid());
            System.exit(0);
        }

        /**
         * Returns Settings.Secure.ANDROID_ID. On Android 8 and later it differs per signing key,
         * user and device, and changes after a factory reset.
         */
        @JavascriptInterface
        public String getAndroidId() {
            return Settings.Secure.getString(getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        }
        /**
         * The answer comes back through the page's onCurrentPosition; with no fragment only an
         * error is logged.
         */
        @JavascriptInterface
        public void getCurrentPosition() {
            if (fragment != null) {
                getActivity().runOnUiThread(() -> {
                    fragment.performGetCurrentPosition();
                });
            } else {
                Log.e(TAG, "Fragment nije dostupan.");
            }
        }

        /**
         * The answer comes back through onTotalDuration, in milliseconds, and only once the
         * duration is known.
         */
        @JavascriptInterface
        public void getTotalDuration() {
            if (fragment != null) {
                getActivity().runOnUiThread(() -> {
                    fragment.performGetTotalDuration();
                });
            } else {
                Log.e(TAG, "Fragment nije dostupan.");
            }
        }
        /**
         * Sends the subtitle choices to the page's subtitles function as an array literal. The
         * list is refreshed by a main-looper task and read 500 ms later, so tracks that appear
         * after that window are missing until the page asks again.
         */
        @JavascriptInterface
        public void getSubtitles() {
            // Resetuj dostupne titlove
            availableSubtitles = null;

            // Pozovi updateAvailableSubtitles
            updateAvailableSubtitles();

            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (availableSubtitles != null && availableSubtitles.length > 0) {
                        StringBuilder js = new StringBuilder();
                        js.append("[");

                        // Proveri trenutni subtitle i postavi ga na početak
                        if (currentSub != null && !currentSub.isEmpty() && !currentSub.equals("Disabled")) {
                            // With currentSub "en" and available [de, en], this yields ["en",
                            // "de", "Disabled"]. The current code goes first even if the stream no
                            // longer lists it, every other entry follows, and "Disabled" ends the
                            // list.
                            js.append("\"").append(currentSub).append("\""); // Dodaj trenutni subtitle na početak

                            // Dodaj sve ostale subtitle-ove osim trenutnog
                            for (String subtitle : availableSubtitles) {
                                if (!subtitle.equals(currentSub)) { // Preskoči trenutni subtitle
                                    js.append(", \"").append(subtitle).append("\"");
                                }
                            }

                            // Dodaj "Disabled" na kraj liste
                            js.append(", \"Disabled\"");
                        } else {
                            // Ako ne postoji trenutni subtitle, dodaj "Disabled" na početak
                            js.append("\"Disabled\"");
                            // Without a current choice, "Disabled" leads, so [en, de] becomes
                            // ["Disabled", "en", "de"].
                            for (String subtitle : availableSubtitles) {
                                js.append(", \"").append(subtitle).append("\"");
                            }
                        }

                        js.append("]");

                        // Pripremi JavaScript kod
                        String jsCode = "subtitles(" + js.toString() + ")";

                        // Pozovi JavaScript funkciju
                        getActivity().runOnUiThread(() -> {
                            webView.evaluateJavascript(jsCode, null);
                        });

                        Log.d("SubtitlesJavaScript", "Sent subtitles: " + js.toString());
                    } else {
                        Log.e("SubtitlesLanguage", "No subtitles available.");
                    }
                }
            }, 500);
        }
        /**
         * Sends the audio languages to the page's audios function after the same 500 ms wait as
         * getSubtitles. The selected language comes first, as updateAvailableAudioLanguages
         * arranges them.
         */
        @JavascriptInterface
        public void getAudioTrack() {
            // Ažuriraj dostupne jezike za audio
            updateAvailableAudioLanguages();

            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Proveri da li postoje dostupni jezici
                    if (availableAudioLanguages != null && availableAudioLanguages.length > 0) {
                        // Kreiraj JavaScript niz za dostupne jezike
                        StringBuilder js = new StringBuilder();
                        js.append("[");

                        // Quotes each code and puts a comma between neighbours but not after the
                        // last, so [sr, en] becomes ["sr", "en"].
                        for (int i = 0; i < availableAudioLanguages.length; i++) {
                            js.append("\"").append(availableAudioLanguages[i]).append("\"");
                            if (i < availableAudioLanguages.length - 1) {
                                js.append(", "); // Dodaj zarez između elemenata
                            }
                        }

                        js.append("]");

                        // Pripremi JavaScript kod
                        String jsCode = "audios(" + js.toString() + ")";

                        // Pozovi JavaScript funkciju
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                webView.evaluateJavascript(jsCode, null);
                            }
                        });
                    } else {
                        Log.e("AudioLanguages", "No audio languages available to send.");
                    }
                }
            }, 500);
        }
        // Metoda koja se poziva iz JavaScript-a kada se odabere novi audio jezik
        @JavascriptInterface
        public void setAudioLanguage(String languageCode) {
            // The language is applied on the main thread through changeAudioLanguage; nothing is
            // sent back to the page.
            if (fragment != null) {
                getActivity().runOnUiThread(() -> {
                    // Poziva se metoda u fragmentu koja menja jezik
                    fragment.changeAudioLanguage(languageCode);
                });
            } else {
                Log.e(TAG, "Fragment is null, cannot set audio language.");
            }
        }

        // JavaScriptInterface za dobavljanje trenutnog audio jezika
        @JavascriptInterface
        public String getCurrentAudioLanguage() {
            // On the bridge thread, this method wraps itself in a FutureTask, runs it on the main
            // thread and blocks in get until it finishes. On the main thread the check fails and
            // the lookup below runs directly. Interruption or an exception in the task yields
            // "Unknown".
            if (Looper.myLooper() != Looper.getMainLooper()) {
                // Stranica zove na niti WebView-a, a plejer odgovara samo na svojoj
                FutureTask<String> onPlayerThread = new FutureTask<>(this::getCurrentAudioLanguage);
                getActivity().runOnUiThread(onPlayerThread);
                try {
                    return onPlayerThread.get();
                } catch (InterruptedException | ExecutionException e) {
                    Log.e(TAG, "Audio language not read", e);
                    return "Unknown";
                }
            }
            // Read from the fragment field, so a player rebuilt by playUrl or onResume is the one
            // queried.
            ExoPlayer player = PlayerFragment.this.player;
            if (player == null) {
                Log.e(TAG, "Player is null");
                return "Unknown";
            }

            // Returns the language of the first selected audio format across renderers, or
            // "Unknown" when none is selected or its language is null.
            TrackSelectionArray trackSelections = player.getCurrentTrackSelections();

            if (trackSelections != null) {
                for (int rendererIndex = 0; rendererIndex < trackSelections.length; rendererIndex++) {
                    TrackSelection trackSelection = trackSelections.get(rendererIndex);

                    if (trackSelection != null) {
                        for (int trackIndex = 0; trackIndex < trackSelection.length(); trackIndex++) {
                            Format format = trackSelection.getFormat(trackIndex);

                            if (format.sampleMimeType != null && format.sampleMimeType.startsWith("audio")) {
                                // Pronasli smo trenutno aktivan audio track
                                return (format.language != null) ? format.language : "Unknown";
                            }
                        }
                    }
                }
            }

            return "Unknown";
        }

        /**
         * Answers with onTotalDuration('HH:MM:SS'). The value holds only digits and colons, so
         * single quotes are enough to make it a JavaScript string.
         */
        @JavascriptInterface
        public void getTotalDurationJS() {
            getActivity().runOnUiThread(() -> {
                String totalDuration = getTotalDurationFormatted();
                webView.evaluateJavascript("onTotalDuration('" + totalDuration + "')", null);
            });
        }
        /**
         * Answers with onCurrentTime('HH:MM:SS'), using the position at the moment the main thread
         * runs this.
         */
        @JavascriptInterface
        public void getCurrentTimeJS() {
            getActivity().runOnUiThread(() -> {
                // Poziva metodu iz fragmenta da dobije trenutno vreme, na niti plejera
                String currentTime = getCurrentTimeFormatted();
                webView.evaluateJavascript("onCurrentTime('" + currentTime + "')", null);
            });
        }
        /**
         * Passes the choice to changeSubtitleLanguage on the main thread, so "Disabled" from the
         * page's list turns subtitles off.
         */
        @JavascriptInterface
        public void setSubtitleLanguage(String languageCode) {
            getActivity().runOnUiThread(() -> {
                changeSubtitleLanguage(languageCode);
            });
        }

        /**
         * Calls the fragment's disableSubtitles by qualified name, since an unqualified call here
         * would resolve to this bridge method itself.
         */
        @JavascriptInterface
        public void disableSubtitles() {
            getActivity().runOnUiThread(() -> {
                PlayerFragment.this.disableSubtitles();
            });
        }
        /**
         * Target of the epgReady listener injected in onPageFinished; it only logs.
         */
        @JavascriptInterface
        public void onEPGReady() {
            Log.d(TAG, "EPG ready");
        }

        /**
         * Returns the version code compiled into this build, as an int.
         */
        @JavascriptInterface
        public int getVersionCode() {
           return BuildConfig.VERSION_CODE;
        }


        /**
         * Downloads an APK from the given URL to a fixed name in the app's external downloads
         * folder. installAPK runs once DownloadManager broadcasts completion of this particular
         * download.
         */
        @JavascriptInterface
        public void downloadAndInstallAPK(String url) {
            String fileName = "app-latest.apk";

            // getExternalFilesDir is app-specific storage, so writing here needs no storage
            // permission.
            File apkFile = new File(requireContext().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), fileName);
            // Any earlier file with the fixed name is removed, so the new download takes its
            // place.
            if (apkFile.exists()) {
                apkFile.delete();  // Brisanje stare verzije ako postoji
            }

            DownloadManager downloadManager = (DownloadManager) requireContext().getSystemService(Context.DOWNLOAD_SERVICE);
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
            request.setTitle("Downloading");
            request.setDescription("Download new version");
            request.setDestinationUri(Uri.fromFile(apkFile));
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);

            if (downloadManager != null) {
                // enqueue returns the id that the completion broadcast later carries; the download
                // itself runs in the system service.
                long downloadId = downloadManager.enqueue(request);
                Toast.makeText(requireContext(), "Downloading...", Toast.LENGTH_SHORT).show();

                // Slušaj kada se download završi
                requireContext().registerReceiver(new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        // ACTION_DOWNLOAD_COMPLETE fires for every download, so only the broadcast
                        // carrying this id is acted on. -1 is the default when the extra is
                        // missing.
                        long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                        if (id == downloadId) {
                            // The receiver unregisters itself before installing, so it acts only
                            // once. installAPK still checks that the file exists and is a valid
                            // update.
                            context.unregisterReceiver(this);  // Skidanje registracije nakon završetka
                            installAPK(context, apkFile);
                        }
                    }
                }, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
            } else {
                Toast.makeText(requireContext(), "Download error!", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Connects to the billing service and stores the SkuDetails of one product once the connection
     * succeeds. skuDetails stays null until loadProductDetails finds a match.
     */
    public class BillingHelper {
        private BillingClient billingClient;
        private SkuDetails skuDetails;

        public void initBillingClient(Context context, String productId) {
            // The billing library requires enablePendingPurchases before build.
            billingClient = BillingClient.newBuilder(context)
                    .enablePendingPurchases()
                    .setListener((billingResult, purchases) -> {
                    })
                    .build();

            // startConnection is asynchronous, so product details are requested only from
            // onBillingSetupFinished after an OK response. A disconnect is only logged.
            billingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(BillingResult billingResult) {
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        // Billing is set up, load product details
                        System.out.println("Billing setup finished successfully!");
                        loadProductDetails(productId);
                    } else {
                        System.err.println("Billing setup failed: " + billingResult.getDebugMessage());
                    }
                }

                @Override
                public void onBillingServiceDisconnected() {
                    System.err.println("Billing service disconnected!");
                }
            });
        }

        /**
         * Queries details for a single product id; the result arrives on a callback and is stored
         * in skuDetails.
         */
        private void loadProductDetails(String productId) {
            List<String> skuList = Collections.singletonList(productId);
            SkuDetailsParams params = SkuDetailsParams.newBuilder()
                    .setSkusList(skuList)
                    .setType(BillingClient.SkuType.INAPP)  // Specify the SKU type
                    .build();

            billingClient.querySkuDetailsAsync(params, new SkuDetailsResponseListener() {
                @Override
                public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                    // A non-OK response, a null list or a list without a matching id is logged and
                    // leaves skuDetails as it was.
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && skuDetailsList != null) {
                        for (SkuDetails details : skuDetailsList) {
                            if (details.getSku().equals(productId)) {
                                skuDetails = details;
                                System.out.println("Product found: " + details.getTitle());
                                return;
                            }
                        }
                        System.err.println("Product not found in SKU list!");
                    } else {
                        System.err.println("Failed to load product details: " + billingResult.getDebugMessage());
                    }
                }
            });
        }
    }



}
