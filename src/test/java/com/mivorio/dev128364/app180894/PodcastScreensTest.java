/*
 * Drives the podcast list screen Podcast38852 and the episode screen Podcast38852_Episode through
 * their views, option menus, long-press menus and a settings screen. It checks the AudioService
 * and AudioCacheService that these screens control. Every action is followed by running the
 * started services and, for clicks and menu choices, 200 ms of main-looper time, because the
 * screens only start services and the playback and download changes arrive later. row() and
 * status() wait until the RecyclerView has bound the requested position before reading it. The
 * tests reach services through Host and open screens through Screens. They read service state such
 * as trackIndex directly and compare it with what the views show.
 */
package com.mivorio.dev128364.app180894;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.preference.ListPreference;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.io.File;
import java.time.Duration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class PodcastScreensTest {

    /**
     * The first episode's audio URL, which the tests use to ask AudioCacheService whether that
     * episode is cached.
     */
    private static final String EPISODE_1 = "http://localhost:8089/audio/episode1.wav";

    @Rule
    public StubData stubs = new StubData();

    private static RecyclerView list(Podcast38852 screen) {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    private static View row(Podcast38852 screen, int position) {
        // Rows are bound only after layout, so this waits for the view holder; the assert fails
        // the test if the row never appears.
        assertTrue(Host.waitFor(() -> list(screen).findViewHolderForAdapterPosition(position) != null));
        return list(screen).findViewHolderForAdapterPosition(position).itemView;
    }

    private static String status(Podcast38852 screen, int position) {
        return ((TextView) row(screen, position).findViewById(R.id.status_text)).getText().toString();
    }

    /** The episode list, opened from the home screen, once the playlist manager has given it the playlist. */
    private static Podcast38852 openList() throws Exception {
        Podcast38852 screen = Screens.openFromHome(Podcast38852.class).get();
        Host.runStartedServices();
        // The adapter may still be missing while the playlist is delivered, so the wait checks
        // both that it exists and that it holds all three episodes.
        assertTrue(Host.waitFor(() -> list(screen).getAdapter() != null && list(screen).getAdapter().getItemCount() == 3));
        return screen;
    }

    private static Podcast38852_Episode openEpisode(Podcast38852 screen, int position) throws Exception {
        row(screen, position).performClick();
        // A tap only records the intent of the next activity; Screens.open builds the episode
        // screen from that intent, and running the services then carries out whatever the new
        // screen started.
        Podcast38852_Episode episode = Screens.open(Podcast38852_Episode.class, shadowOf(screen).getNextStartedActivity()).get();
        Host.runStartedServices();
        return episode;
    }

    /** The item of the group in the episode's long-press menu, or null when the menu does not offer it. */
    private static MenuItem longPress(Podcast38852 screen, int position, int group) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        View row = row(screen, position);
        ((View.OnCreateContextMenuListener) list(screen).getChildViewHolder(row)).onCreateContextMenu(menu, row, null);
        // Returns the first item whose group matches, so a menu without that group gives null.
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    private static void choose(Podcast38852 screen, int position, int group) throws Exception {
        // onContextItemSelected has to report the choice as handled; the services and looper then
        // run, as they do after a click.
        assertTrue(screen.onContextItemSelected(longPress(screen, position, group)));
        Host.runStartedServices();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    private static String statusText(Podcast38852_Episode episode) {
        return ((TextView) episode.findViewById(R.id.status_text)).getText().toString();
    }

    private static void click(Activity screen, int id) throws Exception {
        screen.findViewById(id).performClick();
        Host.runStartedServices();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    @Test
    public void theListShowsTheEpisodesAndATapOpensOne() throws Exception {
        Podcast38852 screen = openList();
        assertEquals("Episode 1: The harbour", ((TextView) row(screen, 0).findViewById(R.id.title_text)).getText().toString());
        assertEquals("Episode 3: The garden", ((TextView) row(screen, 2).findViewById(R.id.title_text)).getText().toString());

        Podcast38852_Episode episode = openEpisode(screen, 1);
        assertEquals("Episode 2: The market", ((TextView) episode.findViewById(R.id.title_text)).getText().toString());
        assertEquals("2 of 3", ((TextView) episode.findViewById(R.id.track_text)).getText().toString());
        assertEquals("Early morning at the fish market.", ((TextView) episode.findViewById(R.id.description_text)).getText().toString());
        assertEquals("Podcast 38852", episode.getTitle().toString());
    }

    @Test
    public void playPauseAndStopFromTheEpisodeScreenAndTheListWithTheSeekBar() throws Exception {
        Podcast38852 screen = openList();
        Podcast38852_Episode episode = openEpisode(screen, 0);
        AudioService player = Host.service(AudioService.class);

        click(episode, R.id.play);
        assertTrue(player.isPlaying());
        assertEquals(View.VISIBLE, episode.findViewById(R.id.pause).getVisibility());
        assertEquals("Playing", statusText(episode));
        SeekBar seekBar = (SeekBar) episode.findViewById(R.id.seekbar);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        // After a second of looper time, the seek bar has followed playback to at least 1000.
        assertTrue(seekBar.getProgress() >= 1000);

        // Acts as a user drag to 500 (fromUser is true), which should seek the player back below
        // 1000.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 500, true);
        Host.idle();
        assertTrue(player.getCurrentPosition() < 1000);

        click(episode, R.id.pause);
        assertTrue(player.isPaused());
        assertEquals(View.VISIBLE, episode.findViewById(R.id.play).getVisibility());
        assertEquals("Paused", statusText(episode));

        // Stop is an item of the episode screen's options menu rather than a button, so it is
        // clicked through the shadow.
        shadowOf(episode).clickMenuItem(R.id.stop);
        Host.runStartedServices();
        assertTrue(player.isStopped());

        episode.finish();
        // Groups 14, 16 and 17 of the row's long-press menu are checked only by the player state
        // that follows each one: playing track 1, then paused, then stopped.
        choose(screen, 1, 14);
        assertTrue(player.isPlaying());
        assertEquals(1, player.trackIndex);
        choose(screen, 1, 16);
        assertTrue(player.isPaused());
        choose(screen, 1, 17);
        assertTrue(player.isStopped());
    }

    @Test
    public void theListsPlayerButtonsPlayPauseMoveAndStop() throws Exception {
        Podcast38852 screen = openList();
        AudioService player = Host.service(AudioService.class);
        // Before anything has played, the current time shows 0:00.
        assertEquals("0:00", ((TextView) screen.findViewById(R.id.time_current)).getText().toString());
        click(screen, R.id.play);
        assertTrue(player.isPlaying());
        assertEquals(0, player.trackIndex);
        click(screen, R.id.pause);
        assertTrue(player.isPaused());
        click(screen, R.id.play);
        assertTrue(player.isPlaying());

        click(screen, R.id.next);
        assertEquals(1, player.trackIndex);
        click(screen, R.id.prev);
        assertEquals(0, player.trackIndex);
        click(screen, R.id.stop);
        assertTrue(player.isStopped());
        // NEXT also works after a stop and moves from track 0 to track 1.
        click(screen, R.id.next);
        assertEquals(1, player.trackIndex);

        String[] repeatToasts = { "Repeating the current episode", "Repeating all episodes", "Repeat is off" };
        Playlist.RepeatMode[] repeatModes = { Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF };
        // Each tap on the repeat indicator moves to the next mode in the order ONE_TRACK,
        // ALL_TRACKS, OFF and shows the matching toast; the mode is read from the player's
        // playlist.
        for (int tap = 0; tap < 3; tap++) {
            click(screen, R.id.indicator_repeat);
            assertEquals(repeatToasts[tap], ShadowToast.getTextOfLatestToast());
            assertEquals(repeatModes[tap], player.getPlaylist().repeatMode);
        }
    }

    @Test
    public void downloadCancelAndDeleteFromTheMenusShowTheCacheState() throws Exception {
        Podcast38852 screen = openList();
        AudioCacheService cache = Host.service(AudioCacheService.class);

        // After group 12 on row 0, the first episode is cached, its row reads Downloaded, and its
        // long-press menu no longer offers group 12.
        choose(screen, 0, 12);
        assertTrue(cache.isCached(EPISODE_1));
        assertTrue(Host.waitFor(() -> status(screen, 0).equals("Downloaded")));
        assertNull(longPress(screen, 0, 12));

        // Deleting through group 19 confirms with a toast and removes the episode from the cache.
        choose(screen, 0, 19);
        assertTrue(Host.waitFor(() -> "The downloaded file was deleted".equals(ShadowToast.getTextOfLatestToast())));
        assertFalse(cache.isCached(EPISODE_1));

        // Group 11 on row 2 plays track 2 from local storage rather than by streaming.
        choose(screen, 2, 11);
        AudioService player = Host.service(AudioService.class);
        assertEquals(2, player.trackIndex);
        assertTrue(player.isLocalPlayback());

        Podcast38852_Episode episode = openEpisode(screen, 1);
        // stubs.throttle stays set from here until it is cleared below, so it covers the download
        // that is cancelled while in the DOWNLOADING state.
        System.setProperty("stubs.throttle", "8000");
        shadowOf(episode).clickMenuItem(R.id.download);
        Host.deliverStartedServices();
        Host.deliverStartedServices();
        String episode2 = "http://localhost:8089/audio/episode2.wav";
        assertTrue(Host.waitFor(() -> cache.getItemState(episode2) == CacheItem.CacheState.DOWNLOADING));
        assertEquals("Downloading", statusText(episode));
        shadowOf(episode).clickMenuItem(R.id.cancel_download);
        Host.runStartedServices();
        assertEquals("Download cancelled", statusText(episode));
        assertFalse(cache.isCached(episode2));
        // Cancelling also clears the cache entry, and the file at the cache path is gone after the
        // wait.
        assertTrue(Host.waitFor(() -> !new File(cache.getFilePath(episode2)).exists()));

        System.clearProperty("stubs.throttle");
        // Group 16 pauses the track-2 playback, which has been running since group 11, so its
        // position is above 0.
        choose(screen, 2, 16);
        assertTrue(player.getCurrentPosition() > 0);
        shadowOf(episode).clickMenuItem(R.id.download);
        Host.runStartedServices();
        assertEquals("Downloaded", statusText(episode));
        // The finished download is at position 0 in the cache.
        assertEquals(0, cache.getItemPosition(episode2));
        assertTrue(shadowOf(episode).getOptionsMenu().findItem(R.id.delete).isVisible());
        // Delete is shown in the options menu once the download has finished; using it sets the
        // status to Deleted and removes the file.
        shadowOf(episode).clickMenuItem(R.id.delete);
        Host.runStartedServices();
        assertTrue(Host.waitFor(() -> "Deleted".equals(statusText(episode))));
        assertFalse(new File(cache.getFilePath(episode2)).exists());
    }

    @Test
    public void shareGoToTheCurrentTrackAndRewind() throws Exception {
        Podcast38852 screen = openList();
        // Group 4 on row 2 starts a share intent whose text is "Listening to", the third episode's
        // title and its audio URL.
        choose(screen, 2, 4);
        assertEquals("Listening to Episode 3: The garden http://localhost:8089/audio/episode3.wav",
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        // Once group 14 is playing track 1, the list's go-to-current-track item starts the episode
        // screen with TRACK_INDEX 1.
        choose(screen, 1, 14);
        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        Intent current = shadowOf(screen).getNextStartedActivity();
        assertEquals(1, current.getIntExtra("TRACK_INDEX", -1));

        // An episode screen opened on track 0 jumps to the playing track 1, so its title changes
        // to episode 2, and share then sends that episode.
        Podcast38852_Episode episode = Screens.open(Podcast38852_Episode.class, new Intent(Host.app(), Podcast38852_Episode.class).putExtra("TRACK_INDEX", 0)).get();
        Host.runStartedServices();
        shadowOf(episode).clickMenuItem(R.id.goto_current_track);
        assertEquals("Episode 2: The market", ((TextView) episode.findViewById(R.id.title_text)).getText().toString());
        shadowOf(episode).clickMenuItem(R.id.share);
        assertEquals("Listening to Episode 2: The market http://localhost:8089/audio/episode2.wav",
                shadowOf(episode).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        AudioService player = Host.service(AudioService.class);
        // 1.5 seconds of playback move the position past 1000; rewind brings it back below 1000
        // and resets the seek bar to 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertTrue(player.getCurrentPosition() >= 1000);
        shadowOf(episode).clickMenuItem(R.id.rewind);
        Host.idle();
        assertTrue(player.getCurrentPosition() < 1000);
        assertEquals(0, ((SeekBar) episode.findViewById(R.id.seekbar)).getProgress());
    }

    @Test
    public void choosingDownloadFirstInTheSettingsMakesPlayDownload() throws Exception {
        Podcast38852 screen = openList();
        shadowOf(screen).clickMenuItem(R.id.preferences);
        PodcastPreferences settings = Screens.open(PodcastPreferences.class, shadowOf(screen).getNextStartedActivity()).get();
        PodcastPreferencesFragment fragment = (PodcastPreferencesFragment) settings.getSupportFragmentManager().findFragmentById(R.id.podcast_pref_content);
        // The play-mode preference is found by its key, and its summary shows the chosen entry.
        ListPreference playMode = (ListPreference) fragment.findPreference("DEFAULT_PLAY_MODE");
        assertEquals("Stream", playMode.getSummary().toString());

        playMode.setValue("DOWNLOAD");
        assertEquals("Download first", playMode.getSummary().toString());
        // getDefaultPlayMode reads back the value that was just set, as PlayerType.DOWNLOAD.
        assertEquals(PlayerType.DOWNLOAD, PodcastPreferences.getDefaultPlayMode(settings));

        Podcast38852_Episode episode = openEpisode(screen, 0);
        // With Download first as the default, pressing play caches the episode before playing it
        // locally.
        click(episode, R.id.play);
        assertTrue(Host.service(AudioCacheService.class).isCached(EPISODE_1));
        assertTrue(Host.service(AudioService.class).isPlaying());
        assertTrue(Host.service(AudioService.class).isLocalPlayback());
    }
}
