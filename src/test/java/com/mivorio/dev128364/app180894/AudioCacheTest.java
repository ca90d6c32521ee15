/*
 * Drives AudioCacheService end to end under Robolectric through Host: each test starts the service
 * with action intents, runs the started services until they settle, and checks cache state, files
 * on disk and the local broadcasts sent. install resets the process and empties the recorded
 * broadcasts before every test, and received() shortens and clears them, so each assertion sees
 * only what was sent since the last call. Downloads come from localhost:8089 and are compared with
 * the files under stubs/data/audio.
 */
package com.mivorio.dev128364.app180894;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {

    /**
     * Prefix shared by the app's action, broadcast and extra names.
     */
    private static final String P = "com.mivorio.dev128364.app180894.";
    private static final String EPISODE = "http://localhost:8089/audio/episode1.wav";

    private List<Intent> broadcasts;
    private AudioCacheService cache;

    @Rule
    public StubData stubs = new StubData();

    @Before
    public void install() throws Exception {
        Host.install();
        // The list is live: Host's receiver appends to it as local broadcasts arrive.
        broadcasts = Host.recordLocalBroadcasts(P + "AudioCache.broadcast.DOWNLOADED", P + "AudioCache.broadcast.ALREADY_IN_CACHE",
                P + "AudioCache.broadcast.DELETED", P + "AudioCache.broadcast.ERROR", P + "AudioCache.broadcast.LOADED",
                P + "FileDownloader.broadcast.PROGRESS", P + "FileDownloader.broadcast.CANCELLED", P + "FileDownloader.broadcast.ERROR");
        cache = Host.service(AudioCacheService.class);
        // The file this service saves to and loads from; the persistence test reuses the same name
        // for the restarted service.
        cache.setCurrentFile("audio_cache.dat");
        Host.runStartedServices();
        // Drops whatever the service's creation broadcast, so each test starts from an empty list.
        broadcasts.clear();
    }

    private List<String> received() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : broadcasts) {
            String action = intent.getAction();
            // An action such as ...app180894.AudioCache.broadcast.DOWNLOADED loses everything up
            // to app180894. (10 characters) and .broadcast, leaving AudioCache.DOWNLOADED; an
            // error message follows after a space, as in FileDownloader.ERROR HTTP 404 Not Found.
            actions.add(action.substring(action.indexOf("app180894.") + 10).replace(".broadcast", "")
                    + (intent.hasExtra(P + "extra.ERROR_MESSAGE") ? " " + intent.getStringExtra(P + "extra.ERROR_MESSAGE") : ""));
        }
        broadcasts.clear();
        return actions;
    }

    private static void start(String action, String uri, PendingIntent autoplay) {
        // Explicit intent to AudioCacheService with the URI as the FROM_URI extra; action is
        // DOWNLOAD or DELETE here.
        Intent intent = new Intent(P + "AudioCache.action." + action, null, Host.app(), AudioCacheService.class).putExtra(P + "extra.FROM_URI", uri);
        if (autoplay != null) {
            // Both the flag and the intent to run are set; the autoplay test shows the player
            // starting once the download ends.
            intent.putExtra(P + "extra.AUTOPLAY", true).putExtra(P + "extra.AUTOPLAY_INTENT", autoplay);
        }
        Host.app().startService(intent);
    }

    @Test
    public void downloadingStoresTheEpisodeInTheCacheOnce() throws Exception {
        start("DOWNLOAD", EPISODE, null);
        Host.runStartedServices();

        // One progress broadcast, then the result; the file is complete on disk and the service
        // has left the foreground.
        assertEquals(List.of("FileDownloader.PROGRESS", "AudioCache.DOWNLOADED"), received());
        assertTrue(cache.isCached(EPISODE));
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getItemState(EPISODE));
        File file = new File(cache.getFilePath(EPISODE));
        assertEquals(16044, file.length());
        assertTrue(shadowOf(cache).isForegroundStopped());

        // A second download of a cached URI only reports ALREADY_IN_CACHE, with no progress.
        start("DOWNLOAD", EPISODE, null);
        Host.runStartedServices();
        assertEquals(List.of("AudioCache.ALREADY_IN_CACHE"), received());
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void downloadWithAutoplayPlaysTheFileWhenDone() throws Exception {
        AudioService player = Host.service(AudioService.class);
        player.setPlaylist(new Playlist.PlaylistExpander("podcast", "Podcast")
                .setResources(new String[] { EPISODE }, new String[] { "One" }, new String[] { "" }, new String[] { "EPISODE" }).build());
        player.setUseAudioCache(true);
        PendingIntent play = PendingIntent.getService(Host.app(), 7,
                new Intent(P + "audio.action.PLAY", null, Host.app(), AudioService.class).putExtra(P + "extra.TRACK_INDEX", 0), 0);

        start("DOWNLOAD", EPISODE, play);
        Host.runStartedServices();
        assertTrue(cache.isCached(EPISODE));
        // The PLAY intent fired after the download put the player on track 0, playing locally.
        assertEquals(0, player.trackIndex);
        assertTrue(player.isLocalPlayback());
    }

    @Test
    public void cancellingARunningDownloadKeepsNoFile() throws Exception {
        System.setProperty("stubs.throttle", "16000");
        start("DOWNLOAD", EPISODE, null);
        // Only hands over the starts without running intent-service work, so the download is still
        // going while waitFor polls for DOWNLOADING.
        Host.deliverStartedServices();
        Host.deliverStartedServices();
        assertTrue(Host.waitFor(() -> cache.getItemState(EPISODE) == CacheItem.CacheState.DOWNLOADING));

        cache.cancelDownload(EPISODE);
        Host.runStartedServices();
        assertTrue(received().contains("FileDownloader.CANCELLED"));
        assertEquals(CacheItem.CacheState.CANCELLED, cache.getItemState(EPISODE));
        assertFalse(cache.isCached(EPISODE));
        // Removal of the partial file is awaited, as it may complete after the services settle.
        assertTrue(Host.waitFor(() -> !new File(cache.getFilePath(EPISODE)).exists()));
    }

    @Test
    public void aCancelLeavesTheQueuedDownloadsAndADownloadAgainToRun() throws Exception {
        System.setProperty("stubs.throttle", "16000");
        String second = "http://localhost:8089/audio/episode2.wav";
        start("DOWNLOAD", EPISODE, null);
        start("DOWNLOAD", second, null);
        Host.deliverStartedServices();
        Host.deliverStartedServices();
        assertTrue(Host.waitFor(() -> cache.getItemState(EPISODE) == CacheItem.CacheState.DOWNLOADING));

        cache.cancelDownload(EPISODE);
        Host.deliverStartedServices();
        Host.idle();
        assertEquals(CacheItem.CacheState.CANCELLED, cache.getItemState(EPISODE));
        // Starting the cancelled URI again must download it anew alongside the queued second one.
        start("DOWNLOAD", EPISODE, null);
        Host.runStartedServices();
        for (String uri : new String[] { second, EPISODE }) {
            assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getItemState(uri));
            // Each cached file must equal its source byte for byte, e.g. episode2.wav under
            // stubs/data/audio for the second URI.
            assertArrayEquals(Files.readAllBytes(Paths.get("stubs/data/audio", uri.substring(uri.lastIndexOf('/') + 1))),
                    Files.readAllBytes(Paths.get(cache.getFilePath(uri))));
        }
    }

    @Test
    public void aCancelOfAQueuedDownloadIsNoDownloadItself() throws Exception {
        System.setProperty("stubs.throttle", "32000");
        String second = "http://localhost:8089/audio/episode2.wav";
        start("DOWNLOAD", EPISODE, null);
        start("DOWNLOAD", second, null);
        Host.deliverStartedServices();
        Host.deliverStartedServices();
        // The second download waits behind the running first one.
        assertEquals(CacheItem.CacheState.QUEUED, cache.getItemState(second));

        cache.cancelDownload(second);
        Host.runStartedServices();
        // Cancelling a download that is only queued leaves it to run: it still ends DOWNLOADED and
        // no ERROR is broadcast.
        assertTrue(cache.isCached(second));
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getItemState(second));
        assertFalse(received().toString().contains("ERROR"));
    }

    @Test
    public void deleteRemovesTheFile() throws Exception {
        start("DOWNLOAD", EPISODE, null);
        Host.runStartedServices();
        File file = new File(cache.getFilePath(EPISODE));
        // Drops the download's broadcasts so the check below sees only the delete.
        received();

        start("DELETE", EPISODE, null);
        Host.runStartedServices();
        // The DELETED broadcast may need more main-thread turns after the services settle, so the
        // test waits for it.
        assertTrue(Host.waitFor(() -> !broadcasts.isEmpty()));
        assertEquals(List.of("AudioCache.DELETED"), received());
        assertFalse(file.exists());
        assertFalse(cache.isCached(EPISODE));
    }

    @Test
    public void theCacheIsSavedAndLoadedBackAndALegacyFileIsMergedIn() throws Exception {
        cache.setItemPositionAndState(EPISODE, 1500, CacheItem.CacheState.PAUSED);
        AudioCacheService.requestSaveCache(Host.app(), cache);
        // Delivers the save request; work then runs the saver's pending job so the file is
        // written.
        Host.deliverStartedServices();
        Host.work(Host.service(AudioCacheSaver.class));
        assertTrue(Host.app().getFileStreamPath("audio_cache.dat").exists());
        // A change made while that save finishes is written by the next one.
        Thread.sleep(5);
        cache.setItemPositionAndState(EPISODE, 1800, CacheItem.CacheState.STOPPED);
        Host.runStartedServices();
        AudioCacheService.requestSaveCache(Host.app(), cache);
        Host.runStartedServices();

        AudioCacheMap legacy = new AudioCacheMap(16, null);
        legacy.setPosition("http://localhost:8089/audio/episode2.wav", 700);
        // A separate map file holding only a position of 700 for episode2, under the name
        // requestLoad reads below.
        AudioCacheSaver.write(Host.app(), "Podcast38852_cache.dat", legacy);

        // The app starts again: a new cache service loads the file.
        Host.install();
        AudioCacheService again = Host.service(AudioCacheService.class);
        again.setCurrentFile("audio_cache.dat");
        // Both files are read: the episode keeps 1800 from the later save, episode2 gets 700, and
        // the separate file is deleted.
        again.requestLoad("Podcast38852_cache.dat");
        Host.runStartedServices();
        assertTrue(Host.waitFor(() -> !Host.app().getFileStreamPath("Podcast38852_cache.dat").exists()));
        assertEquals(1800, again.getItemPosition(EPISODE));
        assertEquals(700, again.getItemPosition("http://localhost:8089/audio/episode2.wav"));
    }

    @Test
    public void aServerErrorOrAWebPageGivesTheErrorWithItsMessage() throws Exception {
        start("DOWNLOAD", "http://localhost:8089/audio/missing.wav", null);
        Host.runStartedServices();
        // A 404 is broadcast twice, first by the downloader and then by the cache, each with the
        // HTTP status text.
        assertEquals(List.of("FileDownloader.ERROR HTTP 404 Not Found", "AudioCache.ERROR HTTP 404 Not Found"), received());
        assertEquals(CacheItem.CacheState.ERROR, cache.getItemState("http://localhost:8089/audio/missing.wav"));

        start("DOWNLOAD", "http://localhost:8089/pages/Website81341/index.html", null);
        Host.runStartedServices();
        // An HTML page is refused for its content type, yet the URI keeps a cache item.
        assertEquals(List.of("FileDownloader.ERROR Unacceptable content-type.", "AudioCache.ERROR Unacceptable content-type."), received());
        assertNotNull(cache.getCacheItem("http://localhost:8089/pages/Website81341/index.html"));
    }
}
