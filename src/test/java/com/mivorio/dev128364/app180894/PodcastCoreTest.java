/*
 * Drives the playlist manager and the audio service through Android intents under Robolectric and
 * checks the local broadcasts they send. Before each test, install() sets up Host and starts
 * recording intents with the listed manager and audio actions. received() turns those intents into
 * short strings and empties the record, so each assertion sees only what arrived since the
 * previous call. manager() and playing() both start a service with an intent and then run the
 * started services. playing() also advances the main looper, so playback changes posted there have
 * happened before the assertions. The playlist that podcastPlaylist() builds from the four track
 * resource arrays is shared by the audio service and, in the first test, by the manager's current
 * playlist.
 */
package com.mivorio.dev128364.app180894;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PodcastCoreTest {

    /**
     * Prefixes joined to suffixes by plain concatenation, so the trailing dots matter: MANAGER
     * heads the manager's action and broadcast names, EXTRA its extra keys, and AUDIO the audio
     * service's actions, broadcasts and extras.
     */
    private static final String MANAGER = "com.mivorio.dev128364.app180894.Podcast38852.PlaylistManager.";
    private static final String EXTRA = "com.mivorio.dev128364.app180894.PlaylistManager.extra.";
    private static final String AUDIO = "com.mivorio.dev128364.app180894.";

    /**
     * Host fills this with the recorded intents in arrival order, and received() empties it.
     */
    private List<Intent> broadcasts;

    @Rule
    public StubData stubs = new StubData();

    @Before
    public void install() throws Exception {
        Host.install();
        // Only these eight actions are recorded, so a broadcast with any other action never shows
        // up in received().
        broadcasts = Host.recordLocalBroadcasts(MANAGER + "broadcast.PLAYLIST_LOADED", MANAGER + "broadcast.PLAYLIST_NOT_LOADED",
                MANAGER + "broadcast.PLAYLIST_EXPANDED", MANAGER + "broadcast.PLAYLIST_SAVED", MANAGER + "broadcast.ERROR",
                AUDIO + "broadcast.STATE_CHANGED", AUDIO + "broadcast.TRACK_CHANGED", AUDIO + "broadcast.ERROR");
    }

    private List<String> received() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : broadcasts) {
            // Each entry is the action's last dotted segment, followed by the manager STATUS extra
            // and then the audio STATE extra when present, each after a space; an ERROR action
            // carrying STATUS ERROR_SAVING gives "ERROR ERROR_SAVING", and STATE_CHANGED carrying
            // state Playing gives "STATE_CHANGED Playing".
            actions.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1)
                    + (intent.hasExtra(EXTRA + "STATUS") ? " " + intent.getStringExtra(EXTRA + "STATUS") : "")
                    + (intent.hasExtra(AUDIO + "extra.STATE") ? " " + intent.getStringExtra(AUDIO + "extra.STATE") : ""));
        }
        // Clearing makes each call return only new broadcasts, and calls whose result is ignored
        // serve just to drop the earlier ones.
        broadcasts.clear();
        return actions;
    }

    /**
     * Sends one manager action with the file name and maximum age in milliseconds, always with the
     * same four resource arrays and with saving after expanding turned on, and returns only after
     * the service has run.
     */
    private static void manager(String action, String file, long maxAge) throws Exception {
        Intent intent = new Intent(MANAGER + "action." + action, null, Host.app(), Podcast38852_PlaylistManager.class)
                .putExtra(EXTRA + "FILENAME", file).putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Podcast38852_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Podcast38852_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Podcast38852_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Podcast38852_track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        Host.app().startService(intent);
        // startService only queues the intent under Robolectric, so the service has to be run here
        // before the broadcasts can be read.
        Host.runStartedServices();
    }

    private static Playlist podcastPlaylist() {
        return podcastPlaylist("podcast");
    }

    /**
     * The id parameter lets the first test give the audio service a playlist whose id matches the
     * manager's current playlist.
     */
    private static Playlist podcastPlaylist(String id) {
        return new Playlist.PlaylistExpander(id, "Podcast").setResources(
                Host.app().getResources().getStringArray(R.array.Podcast38852_track_files),
                Host.app().getResources().getStringArray(R.array.Podcast38852_track_titles),
                Host.app().getResources().getStringArray(R.array.Podcast38852_track_descriptions),
                Host.app().getResources().getStringArray(R.array.Podcast38852_track_types)).build();
    }

    @Test
    public void managerLoadsExpandsAndSavesAPlaylistThatLoadsBackEqual() throws Exception {
        manager("LOAD", "saved.json", 0);
        // Nothing has been saved under this name yet, so the load reports NOT_FOUND.
        assertEquals(List.of("PLAYLIST_NOT_LOADED NOT_FOUND"), received());

        // A playlist built from the app context with only its name set becomes the manager's
        // current one, and the service then plays a playlist with the same id; the assertSame
        // below checks that expanding replaced the service's playlist with the manager's result.
        Playlist.PlaylistExpander stub = new Playlist.PlaylistExpander(Host.app());
        stub.name = "Podcast38852/podcast_playlist_12";
        Podcast38852_PlaylistManager.setCurrentPlaylist(stub.build());
        AudioService service = playing(podcastPlaylist(Podcast38852_PlaylistManager.getCurrentPlaylist().id), "PLAY", 1);
        // Drops the track and state broadcasts that starting playback produced.
        received();
        manager("EXPAND", "saved.json", 0);
        // Because SAVE_AFTER_EXPANDING is true, the expand is followed by a save, and the two
        // broadcasts come in that order.
        assertEquals(List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), received());
        Playlist expanded = Podcast38852_PlaylistManager.getCurrentPlaylist();
        assertEquals(3, expanded.size());
        assertEquals("Episode 2: The market", expanded.getItem(1).title);
        assertSame(expanded, service.getPlaylist());

        Podcast38852_PlaylistManager.setCurrentPlaylist(null);
        // With no current playlist, a load with a maximum age of 86400000 ms (one day) accepts the
        // file just written and restores a playlist equal to the expanded one.
        manager("LOAD", "saved.json", 86400000L);
        assertEquals(List.of("PLAYLIST_LOADED"), received());
        assertEquals(expanded, Podcast38852_PlaylistManager.getCurrentPlaylist());

        // After a 20 ms sleep the saved file is older than the 10 ms maximum age, so the load
        // reports STALE instead of loading it.
        Thread.sleep(20);
        manager("LOAD", "saved.json", 10);
        assertEquals(List.of("PLAYLIST_NOT_LOADED STALE"), received());
        manager("SAVE", "", 0);
        // An empty file name makes the save fail, which is reported through the manager's ERROR
        // broadcast with status ERROR_SAVING.
        assertEquals(List.of("ERROR ERROR_SAVING"), received());
    }

    /**
     * Sets the playlist on the service, then sends it the action with a track index; the tests
     * pass -1 with every action except PLAY.
     */
    private static AudioService playing(Playlist playlist, String action, int track) throws Exception {
        AudioService service = Host.service(AudioService.class);
        service.setPlaylist(playlist);
        Host.app().startService(new Intent(AUDIO + "audio.action." + action, null, Host.app(), AudioService.class)
                .putExtra(AUDIO + "extra.TRACK_INDEX", track));
        Host.runStartedServices();
        // 200 ms of looper time lets the posted preparation and state changes finish before the
        // caller asserts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        return service;
    }

    @Test
    public void playPauseStopNextAndPrevious() throws Exception {
        Playlist playlist = podcastPlaylist();
        AudioService service = playing(playlist, "PLAY", 1);
        // Starting track 1 broadcasts the track change first, then Preparing, then Playing.
        assertEquals(List.of("TRACK_CHANGED", "STATE_CHANGED Preparing", "STATE_CHANGED Playing"), received());
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals("Episode 2: The market", service.getNowPlayingTitle());
        assertTrue(service.isStreaming());

        playing(playlist, "PAUSE", -1);
        assertEquals(AudioService.PlaybackState.Paused, service.getState());
        playing(playlist, "PLAY", 1);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());

        // NEXT from track 1 goes to 2, two PREVs come back to 0, and the playlist's current index
        // follows the service's index.
        playing(playlist, "NEXT", -1);
        assertEquals(2, service.trackIndex);
        playing(playlist, "PREV", -1);
        playing(playlist, "PREV", -1);
        assertEquals(0, service.trackIndex);
        assertEquals(0, playlist.getCurrentIndex());

        received();
        playing(playlist, "STOP", -1);
        // Stopping broadcasts only Stopped, and afterwards the position reads -1.
        assertEquals(List.of("STATE_CHANGED Stopped"), received());
        assertEquals(-1, service.getCurrentPosition());
    }

    @Test
    public void atATracksEndTheRepeatModeDecidesWhatPlays() throws Exception {
        Playlist playlist = podcastPlaylist();
        AudioService service = playing(playlist, "PLAY", 1);
        // Three seconds of looper time run past the end of track 1, and playback moves on to track
        // 2 before any repeat mode is set.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(2, service.trackIndex);
        assertTrue(service.isPlaying());

        // ONE_TRACK replays track 2 when it ends, so the index stays at 2 and playback continues.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals(2, service.trackIndex);
        assertTrue(service.isPlaying());

        // With OFF, the end of the last track stops playback and leaves the index at 2.
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals(2, service.trackIndex);
        assertTrue(service.isStopped());

        // With ALL_TRACKS, the end of track 2, the last one, wraps around to track 0.
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        playing(playlist, "PLAY", 2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals(0, service.trackIndex);
    }

    @Test
    public void aTrackThatCannotBePlayedGivesTheErrorBroadcast() throws Exception {
        Playlist.PlaylistExpander missing = new Playlist.PlaylistExpander("missing", "Missing").setResources(
                new String[] { "http://localhost:8089/audio/missing.wav" }, new String[] { "Missing" }, new String[] { "" }, new String[] { "EPISODE" });
        AudioService service = playing(missing.build(), "PLAY", 0);

        // A track that fails still broadcasts TRACK_CHANGED, followed by Stopped and the audio
        // ERROR, with no Preparing or Playing in between.
        assertEquals(List.of("TRACK_CHANGED", "STATE_CHANGED Stopped", "ERROR"), received());
        assertTrue(service.isStopped());
    }
}
