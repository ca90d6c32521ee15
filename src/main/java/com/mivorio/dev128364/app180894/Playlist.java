/*
 * Holds an ordered track list, the current index (-1 for none) and the repeat and shuffle
 * settings. previous and next move the index by list position under the repeat rules.
 * PlaylistExpander builds a Playlist from four parallel resource arrays and checks a volatile
 * status, so another thread can cancel it. PlaylistLoader turns a Playlist into a JSON object,
 * which save writes with a "saved" time. To restore a playlist, load reads the file and the
 * Playlist(PlaylistLoader, Context) constructor rebuilds it, so load must come first.
 */
package com.mivorio.dev128364.app180894;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The tracks of a podcast with the one that is current, and how playback moves through them.
 * PlaylistExpander builds one from the track arrays of the resources; PlaylistLoader saves and
 * loads one as JSON in the app's files.
 */
public class Playlist {

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum SortOrder { MANUAL }

    /** Why playback moves on: the listener asked, or the track ended. */
    public enum AdvanceReason { MANUAL, TRACK_ENDED }

    /**
     * Falls back to name when null. equals, hashCode and isSameAs all rely on it.
     */
    public String id;
    public String name;
    public SortOrder sortOrder = SortOrder.MANUAL;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /** The screen that shows one track, and its class name without the package. */
    public String detailActivityClass;
    /**
     * Derived once from detailActivityClass: "a.b.DetailActivity" gives "DetailActivity". A name
     * without a dot is kept whole, because lastIndexOf gives -1.
     */
    public String classNamePart;
    public String folder;
    public String sourceFile;
    public String trackFolder;
    public String rootFolder;
    /** When the tracks were built. */
    public long timestamp;
    /**
     * Never null after construction, because a null list becomes an empty one.
     */
    public List<AudioItem> items;
    /** The order of a shuffled playlist; null when it plays in sequence. */
    public List<Integer> playOrder;
    public AudioService.PlaybackState state = AudioService.PlaybackState.Stopped;
    /**
     * -1 means no current track. setCurrentIndex keeps the value in range, while previous and next
     * change it directly.
     */
    private int currentIndex = -1;

    /**
     * The list passed in is kept, not copied, so later changes to it show in the playlist.
     */
    private Playlist(String id, String name, String detailActivityClass, List<AudioItem> items) {
        this.id = id != null ? id : name;
        this.name = name;
        this.detailActivityClass = detailActivityClass;
        classNamePart = detailActivityClass == null ? null : detailActivityClass.substring(detailActivityClass.lastIndexOf('.') + 1);
        this.items = items != null ? items : new ArrayList<AudioItem>();
    }

    /** The playlist that the loader read. */
    public Playlist(PlaylistLoader loader, Context context) {
        // json is null until load succeeds, so load must run before this constructor. readItems
        // runs inside this() so that the items exist before setCurrentIndex checks the saved index
        // against them. Keys left out when saving read back as null, because JSONObject.put
        // removes a key whose value is null.
        this(loader.json.optString("id", null), loader.json.optString("name", null), loader.json.optString("detailActivityClass", null), loader.readItems());
        JSONObject json = loader.json;
        folder = json.optString("folder", null);
        sourceFile = json.optString("sourceFile", null);
        trackFolder = json.optString("trackFolder", null);
        rootFolder = json.optString("rootFolder", null);
        // valueOf throws IllegalArgumentException for a stored name that is not a constant. A
        // missing key falls back to the default.
        sortOrder = SortOrder.valueOf(json.optString("sortOrder", SortOrder.MANUAL.name()));
        shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
        repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
        timestamp = json.optLong("timestamp");
        // A saved index beyond the loaded items becomes -1.
        setCurrentIndex(json.optInt("currentIndex", -1));
    }

    /** Nothing to prepare: a playlist is ready once built. */
    public static void prepare() {
    }

    /** Whether the podcast's playlist is kept by the playlist manager (loaded, expanded and saved) rather than built at once. */
    public static boolean isExpandable(Context context) {
        // Read from a boolean resource, so the answer is fixed by the build's resources.
        return context.getResources().getBoolean(R.bool.Podcast38852_playlist_expandable);
    }

    public int size() {
        return items.size();
    }

    /** The same playlist (by id), whatever its state. */
    public boolean isSameAs(Playlist other) {
        // Compares ids only, so a reloaded copy with other tracks or settings still counts as the
        // same playlist.
        return other != null && StringUtils.equal(id, other.id);
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /** An index out of range makes no track current. */
    public void setCurrentIndex(int index) {
        // Example: with 5 tracks, both 5 and -2 give -1.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrentIndex(int index) {
        // The -1 check means "no track" never matches, even when nothing is current.
        return index != -1 && index == currentIndex;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /** Null for an index out of range. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** -1 when no track has the uri. */
    public int indexOf(String uri) {
        // A linear scan. When uris are duplicated, the first match wins.
        for (int i = 0; i < items.size(); i++) {
            if (StringUtils.equal(uri, items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    public String getTrackUri(int index) {
        AudioItem item = getItem(index);
        return item == null ? null : item.uri;
    }

    /** Back one track; from the first, to the last only when all tracks repeat. */
    public void previous() {
        // Example with 3 tracks: from 2 it goes to 1. From 0 it stays at 0 under OFF or ONE_TRACK
        // and goes to 2 under ALL_TRACKS. From -1 under ALL_TRACKS it also goes to the last track.
        if (currentIndex > 0) {
            currentIndex--;
        } else if (repeatMode == RepeatMode.ALL_TRACKS && !items.isEmpty()) {
            currentIndex = items.size() - 1;
        }
    }

    /**
     * On to the track that plays next: the same one when a track ended under ONE_TRACK, the first
     * after the last under ALL_TRACKS. False, with the current track kept, after the last one.
     */
    public boolean next(AdvanceReason reason) {
        // A manual skip under ONE_TRACK still moves on; only an ended track replays. With nothing
        // current (-1) this check fails, and the next step starts at index 0.
        if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1) {
            return true;
        }
        // Moves by list position only; shuffleMode and playOrder are not read here.
        if (currentIndex + 1 < items.size()) {
            currentIndex++;
            return true;
        }
        // Example with 3 tracks at index 2: OFF returns false and keeps 2, while ALL_TRACKS wraps
        // to 0. An empty list always gives false.
        if (repeatMode == RepeatMode.ALL_TRACKS && !items.isEmpty()) {
            currentIndex = 0;
            return true;
        }
        return false;
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof Playlist)) {
            return false;
        }
        Playlist playlist = (Playlist) other;
        // sourceFile, trackFolder, rootFolder, state and currentIndex are left out, so playlists
        // that differ only in those are equal.
        return StringUtils.equal(name, playlist.name) && StringUtils.equal(id, playlist.id) && sortOrder == playlist.sortOrder
                && StringUtils.equal(folder, playlist.folder) && shuffleMode == playlist.shuffleMode
                && StringUtils.equal(detailActivityClass, playlist.detailActivityClass) && repeatMode == playlist.repeatMode
                && timestamp == playlist.timestamp && StringUtils.equal(items, playlist.items) && StringUtils.equal(playOrder, playlist.playOrder);
    }

    @Override
    public int hashCode() {
        // The id alone is enough: equal playlists have equal ids, and so equal hashes.
        return id == null ? 0 : id.hashCode();
    }

    /** Builds a playlist from the track arrays of the resources. */
    public static class PlaylistExpander {

        public enum ExpandStatus { PENDING, RUNNING, CANCELLED, DONE }

        /**
         * Volatile so that a cancel() from another thread is seen by the build loop between
         * tracks.
         */
        public volatile ExpandStatus status = ExpandStatus.PENDING;
        public String id;
        public String name;
        public SortOrder sortOrder = SortOrder.MANUAL;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String detailActivityClass;
        public String folder;
        public String sourceFile;
        public String trackFolder;
        public String rootFolder;
        public List<AudioItem> items;
        public long timestamp;
        /**
         * Parallel arrays: index i of each array describes track i.
         */
        private String[] files;
        private String[] titles;
        private String[] descriptions;
        private String[] trackTypes;

        /**
         * The context is not used, and every field starts at its default.
         */
        public PlaylistExpander(Context context) {
        }

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /** The four arrays give a track each at the same index; the track types are TrackType names. */
        public PlaylistExpander setResources(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.trackTypes = trackTypes;
            return this;
        }

        /** With resources set, the tracks are built from them: none when the arrays differ in length. */
        public Playlist build() {
            // Without setResources, items is used as the caller set it, and a null list becomes an
            // empty playlist.
            if (files != null) {
                status = ExpandStatus.RUNNING;
                items = null;
                // Arrays of different lengths leave items null, so the playlist is empty, yet the
                // status still ends as DONE.
                if (files.length == titles.length && files.length == descriptions.length && files.length == trackTypes.length) {
                    items = new ArrayList<>(files.length);
                    // The cancel check runs before each track. A cancelled build keeps the tracks
                    // made so far and still returns a playlist.
                    for (int i = 0; i < files.length && status != ExpandStatus.CANCELLED; i++) {
                        AudioItem.Builder builder = new AudioItem.Builder();
                        builder.file = files[i];
                        builder.title = titles[i];
                        builder.description = descriptions[i];
                        // valueOf throws IllegalArgumentException for a type name that is not a
                        // TrackType constant.
                        builder.type = AudioItem.TrackType.valueOf(trackTypes[i]);
                        items.add(builder.build());
                    }
                }
                // Stamped even after a length mismatch or a cancel.
                timestamp = System.currentTimeMillis();
                if (status != ExpandStatus.CANCELLED) {
                    status = ExpandStatus.DONE;
                }
            }
            // The playlist receives the expander's items list itself, not a copy.
            Playlist playlist = new Playlist(id, name, detailActivityClass, items);
            playlist.sortOrder = sortOrder;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.folder = folder;
            playlist.sourceFile = sourceFile;
            playlist.trackFolder = trackFolder;
            playlist.rootFolder = rootFolder;
            playlist.timestamp = timestamp;
            return playlist;
        }

        public void cancel() {
            status = ExpandStatus.CANCELLED;
        }

        public boolean isCancelled() {
            return status == ExpandStatus.CANCELLED;
        }
    }

    /** Saves a playlist to a JSON file of the app, or loads one with the time it was saved. */
    public static class PlaylistLoader {

        public enum LoadStatus { PENDING, RUNNING, CANCELLED, ERROR, DONE }

        /**
         * Public and volatile so that another thread can set CANCELLED, which load checks after
         * every buffer it reads.
         */
        public volatile LoadStatus loadStatus = LoadStatus.PENDING;
        /** When the loaded file was saved. */
        public long timestamp;
        /**
         * Null until load succeeds or the playlist constructor fills it; save needs it set.
         */
        private JSONObject json;

        public PlaylistLoader() {
        }

        /**
         * Takes a snapshot, so later changes to the playlist are not saved unless a new loader is
         * made. playOrder and state are not written, and null fields drop their keys.
         */
        public PlaylistLoader(Playlist playlist) {
            try {
                JSONArray items = new JSONArray();
                for (AudioItem item : playlist.items) {
                    items.put(new JSONObject().put("uri", item.uri).put("title", item.title).put("description", item.description)
                            .put("date", item.date).put("artist", item.artist).put("album", item.album)
                            .put("duration", item.duration).put("type", item.type.name()));
                }
                json = new JSONObject().put("id", playlist.id).put("name", playlist.name).put("detailActivityClass", playlist.detailActivityClass)
                        .put("folder", playlist.folder).put("sourceFile", playlist.sourceFile).put("trackFolder", playlist.trackFolder)
                        .put("rootFolder", playlist.rootFolder).put("sortOrder", playlist.sortOrder.name())
                        .put("shuffleMode", playlist.shuffleMode.name()).put("repeatMode", playlist.repeatMode.name())
                        .put("timestamp", playlist.timestamp).put("currentIndex", playlist.currentIndex).put("items", items);
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }

        /** Throws FileNotFoundException when there is no such file. */
        public void load(Context context, String file) throws IOException {
            loadStatus = LoadStatus.RUNNING;
            // The whole file is gathered in memory through 8 KB reads before parsing.
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            try (InputStream in = context.openFileInput(file)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0 && !isCancelled(); ) {
                    text.write(buffer, 0, n);
                }
            }
            // A cancelled load leaves json and timestamp as they were and the status at CANCELLED,
            // without throwing.
            if (isCancelled()) {
                return;
            }
            try {
                json = new JSONObject(text.toString("UTF-8"));
                // getLong throws when "saved" is missing, so only files written by save will load.
                // That failure sets ERROR and surfaces as an IOException.
                timestamp = json.getLong("saved");
                loadStatus = LoadStatus.DONE;
            } catch (JSONException e) {
                loadStatus = LoadStatus.ERROR;
                throw new IOException("not a playlist: " + file, e);
            }
        }

        public void save(Context context, String file) throws IOException {
            try (OutputStream out = context.openFileOutput(file, Context.MODE_PRIVATE)) {
                // Adds "saved" to the held JSON object itself, so the time also stays in json
                // after saving. MODE_PRIVATE replaces any earlier file.
                json.put("saved", System.currentTimeMillis());
                out.write(json.toString().getBytes("UTF-8"));
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }

        public boolean isCancelled() {
            return loadStatus == LoadStatus.CANCELLED;
        }

        private List<AudioItem> readItems() {
            List<AudioItem> items = new ArrayList<>();
            // A file without an items array gives an empty list.
            JSONArray array = json.optJSONArray("items");
            for (int i = 0; array != null && i < array.length(); i++) {
                JSONObject item = array.optJSONObject(i);
                AudioItem audioItem = new AudioItem();
                audioItem.uri = item.optString("uri", null);
                audioItem.title = item.optString("title", null);
                audioItem.description = item.optString("description", null);
                audioItem.date = item.optString("date", null);
                audioItem.artist = item.optString("artist", null);
                audioItem.album = item.optString("album", null);
                // Absent values take defaults: duration becomes 0 and type becomes EPISODE.
                audioItem.duration = item.optInt("duration");
                audioItem.type = AudioItem.TrackType.valueOf(item.optString("type", AudioItem.TrackType.EPISODE.name()));
                items.add(audioItem);
            }
            return items;
        }
    }
}
