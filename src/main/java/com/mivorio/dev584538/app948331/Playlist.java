package com.mivorio.dev584538.app948331;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A playlist: its identity, the texts shown for it and its tracks in order. Playlists are read
 * from and written to the app's files dir through {@link PlaylistFile} and built from resource
 * arrays through {@link PlaylistExpander}.
 */
final class Playlist {
    final String id, source;
    String title, subtitle, description, image;
    final List<AudioItem> tracks;

    /**
     * The playlist read by {@code file}; the file holds everything, so the context is not needed.
     */
    Playlist(final PlaylistFile file, final Context context) {
        this(file.id, file.source, file.title, file.subtitle, file.description, file.image, file.tracks);
    }

    private Playlist(final String id, final String source, final String title, final String subtitle,
            final String description, final String image, final List<AudioItem> tracks) {
        this.id = id;
        this.source = source;
        this.title = title;
        this.subtitle = subtitle;
        this.description = description;
        this.image = image;
        this.tracks = Collections.unmodifiableList(new ArrayList<>(tracks));
    }

    /**
     * A playlist's saved form. Format (java.io.DataOutput, big-endian): int MAGIC, int VERSION,
     * long save time (ms since the epoch), the strings id, source, title, subtitle, description,
     * image, int track count, then per track the strings id (URL), type, title, description.
     * A string is an int byte length (-1 for null) followed by that many UTF-8 bytes.
     */
    static final class PlaylistFile {
        enum PlaylistFileState { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        private static final int MAGIC = 0x504c5354; // "PLST"
        private static final int VERSION = 1;
        /** Longest string accepted on reading, so a damaged file fails instead of exhausting memory. */
        private static final int MAX_STRING_BYTES = 1 << 20;

        /** Set by the reader/writer and by whoever cancels (from another thread). */
        volatile PlaylistFileState state = PlaylistFileState.PENDING;
        /** When the playlist was saved (ms since the epoch). */
        long timestamp;
        private String id, source, title, subtitle, description, image;
        private final List<AudioItem> tracks = new ArrayList<>();

        /** An empty file, to be filled by {@link #load}. */
        PlaylistFile() {
        }

        /** The saved form of {@code playlist}, to be written by {@link #write}. */
        PlaylistFile(final Playlist playlist) {
            id = playlist.id;
            source = playlist.source;
            title = playlist.title;
            subtitle = playlist.subtitle;
            description = playlist.description;
            image = playlist.image;
            tracks.addAll(playlist.tracks);
        }

        boolean isCancelled() {
            return state == PlaylistFileState.CANCELLED;
        }

        /**
         * Reads the file {@code name} from the app's files dir. Stops, leaving the state CANCELLED,
         * when cancelled between tracks.
         *
         * @throws java.io.FileNotFoundException when there is no such file
         * @throws IOException when it cannot be read or is not a playlist file (state FAILED)
         */
        void load(final Context context, final String name) throws IOException {
            if (isCancelled()) {
                return;
            }
            state = PlaylistFileState.RUNNING;
            try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(name)))) {
                if (in.readInt() != MAGIC || in.readInt() != VERSION) {
                    throw new IOException("not a playlist file: " + name);
                }
                timestamp = in.readLong();
                id = readString(in);
                source = readString(in);
                title = readString(in);
                subtitle = readString(in);
                description = readString(in);
                image = readString(in);
                final int count = in.readInt();
                if (count < 0) {
                    throw new IOException("bad track count " + count);
                }
                tracks.clear();
                for (int i = 0; i < count; i++) {
                    if (isCancelled()) {
                        return;
                    }
                    tracks.add(new AudioItem(readString(in), readString(in), readString(in), readString(in)));
                }
            } catch (IOException ex) {
                if (!isCancelled()) {
                    state = PlaylistFileState.FAILED;
                }
                throw ex;
            }
            if (!isCancelled()) {
                state = PlaylistFileState.FINISHED;
            }
        }

        /** Writes the playlist with the current time as its save time. */
        void write(final DataOutputStream out) throws IOException {
            timestamp = System.currentTimeMillis();
            out.writeInt(MAGIC);
            out.writeInt(VERSION);
            out.writeLong(timestamp);
            writeString(out, id);
            writeString(out, source);
            writeString(out, title);
            writeString(out, subtitle);
            writeString(out, description);
            writeString(out, image);
            out.writeInt(tracks.size());
            for (final AudioItem track : tracks) {
                writeString(out, track.id);
                writeString(out, track.type);
                writeString(out, track.title);
                writeString(out, track.description);
            }
        }

        private static void writeString(final DataOutputStream out, final String s) throws IOException {
            if (s == null) {
                out.writeInt(-1);
            } else {
                final byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
                out.writeInt(bytes.length);
                out.write(bytes);
            }
        }

        private static String readString(final DataInputStream in) throws IOException {
            final int length = in.readInt();
            if (length == -1) {
                return null;
            }
            if (length < 0 || length > MAX_STRING_BYTES) {
                throw new IOException("bad string length " + length);
            }
            final byte[] bytes = new byte[length];
            in.readFully(bytes);
            return new String(bytes, StandardCharsets.UTF_8);
        }
    }

    /**
     * Builds a playlist from parallel arrays of track files (URLs), titles, descriptions and
     * types. Without {@link #withTracks} it builds an empty playlist.
     */
    static final class PlaylistExpander {
        enum PlaylistExpanderState { PENDING, RUNNING, FINISHED, CANCELLED }

        private final String id, source;
        String title, subtitle, description, image;
        /** Set by {@link #expand} and by {@link #cancel} (from another thread). */
        volatile PlaylistExpanderState state = PlaylistExpanderState.PENDING;
        private String[] files = new String[0], titles, descriptions, types;

        PlaylistExpander(final String id, final String source) {
            this.id = id;
            this.source = source;
        }

        /**
         * The tracks to build, one per entry of {@code files}; a missing entry of the other
         * arrays leaves that field null.
         */
        PlaylistExpander withTracks(final String[] files, final String[] titles, final String[] descriptions,
                final String[] types) {
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.types = types;
            return this;
        }

        /** The playlist with its tracks in order, or null when cancelled. */
        Playlist expand() {
            if (!moveTo(PlaylistExpanderState.RUNNING)) {
                return null;
            }
            final List<AudioItem> tracks = new ArrayList<>(files.length);
            for (int i = 0; i < files.length; i++) {
                if (isCancelled()) {
                    return null;
                }
                tracks.add(new AudioItem(files[i], at(types, i), at(titles, i), at(descriptions, i)));
            }
            if (!moveTo(PlaylistExpanderState.FINISHED)) {
                return null;
            }
            return new Playlist(id, source, title, subtitle, description, image, tracks);
        }

        /** Stops an expansion that has not finished; expand then returns null. */
        synchronized void cancel() {
            if (state != PlaylistExpanderState.FINISHED) {
                state = PlaylistExpanderState.CANCELLED;
            }
        }

        boolean isCancelled() {
            return state == PlaylistExpanderState.CANCELLED;
        }

        /** Moves to {@code next} unless cancelled; returns false when cancelled. */
        private synchronized boolean moveTo(final PlaylistExpanderState next) {
            if (isCancelled()) {
                return false;
            }
            state = next;
            return true;
        }

        private static String at(final String[] values, final int i) {
            return values != null && i < values.length ? values[i] : null;
        }
    }
}
