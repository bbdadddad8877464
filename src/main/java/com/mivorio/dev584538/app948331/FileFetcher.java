package com.mivorio.dev584538.app948331;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;
import java.util.Locale;

/**
 * Fetches one URL into a file over HttpURLConnection, reporting progress as it goes.
 */
public final class FileFetcher {
    /** Told the size first, then the byte count every {@link #getUpdateThreshold()} bytes and at the end. */
    public interface ProgressCallback {
        int getUpdateThreshold();

        /** Returns true to stop the download. */
        boolean onProgress(long bytesSoFar);

        /** The announced length, 0 when the server gives none. */
        void setTotalBytes(long totalBytes);
    }

    private static final int CONNECT_TIMEOUT_MILLIS = 15000;
    private static final int READ_TIMEOUT_MILLIS = 30000;

    private FileFetcher() {
    }

    /**
     * Downloads uri into toFile through a ".part" file beside it that is renamed when complete.
     * Returns true when toFile is complete, false when the callback asked to stop (the partial
     * file is deleted then).
     *
     * @param acceptHeader sent as Accept when not empty
     * @param unacceptableMimeTypes content types (without parameters) refused with an IOException
     * @throws IOException on a non-2xx answer, an unacceptable content type, a body shorter than
     *     announced or any I/O failure; nothing is left at toFile's place then
     */
    public static boolean download(String uri, File toFile, String acceptHeader, Collection<String> unacceptableMimeTypes, ProgressCallback callback) throws IOException {
        URLConnection urlConnection = new URL(uri).openConnection();
        if (!(urlConnection instanceof HttpURLConnection)) {
            throw new IOException("Not an HTTP URL: " + uri);
        }
        HttpURLConnection connection = (HttpURLConnection) urlConnection;
        try {
            connection.setConnectTimeout(CONNECT_TIMEOUT_MILLIS);
            connection.setReadTimeout(READ_TIMEOUT_MILLIS);
            connection.setInstanceFollowRedirects(true);
            if ((acceptHeader != null) && (acceptHeader.length() > 0)) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            int code = connection.getResponseCode();
            if ((code < 200) || (code > 299)) {
                String message = connection.getResponseMessage();
                throw new IOException("HTTP " + code + ((message != null) ? " " + message : "") + " for " + uri);
            }
            String mimeType = mimeTypeOf(connection.getContentType());
            if ((mimeType != null) && (unacceptableMimeTypes != null)) {
                for (String unacceptable : unacceptableMimeTypes) {
                    if ((unacceptable != null) && mimeType.equalsIgnoreCase(unacceptable.trim())) {
                        throw new IOException("Unacceptable content type " + mimeType + " for " + uri);
                    }
                }
            }
            long totalBytes = contentLength(connection);
            if (callback != null) {
                callback.setTotalBytes(Math.max(totalBytes, 0));
            }

            File partFile = new File(toFile.getPath() + ".part");
            File parent = partFile.getAbsoluteFile().getParentFile();
            if (parent != null) {
                parent.mkdirs();
            }
            boolean kept = false;
            try {
                boolean complete;
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(partFile)) {
                    complete = copy(in, out, callback);
                }
                if (!complete) {
                    return false;
                }
                if (partFile.length() < totalBytes) {
                    throw new IOException("Connection closed after " + partFile.length() + " of " + totalBytes + " bytes for " + uri);
                }
                toFile.delete();
                if (!partFile.renameTo(toFile)) {
                    throw new IOException("Unable to write " + toFile);
                }
                kept = true;
                return true;
            } finally {
                if (!kept) {
                    partFile.delete();
                }
            }
        } finally {
            connection.disconnect();
        }
    }

    /** Copies in to out; false when the callback asked to stop. */
    private static boolean copy(InputStream in, OutputStream out, ProgressCallback callback) throws IOException {
        byte[] buffer = new byte[16 * 1024];
        long bytes = 0;
        long reported = -1;
        long nextReport = (callback != null) ? Math.max(1, callback.getUpdateThreshold()) : Long.MAX_VALUE;
        int count;
        // Reads stop at each threshold, so reports fall exactly on its multiples.
        while ((count = in.read(buffer, 0, (int) Math.min(buffer.length, nextReport - bytes))) != -1) {
            out.write(buffer, 0, count);
            bytes += count;
            if (bytes == nextReport) {
                reported = bytes;
                if (callback.onProgress(bytes)) {
                    return false;
                }
                nextReport = bytes + Math.max(1, callback.getUpdateThreshold());
            }
        }
        return (callback == null) || (reported == bytes) || !callback.onProgress(bytes);
    }

    /** "audio/mpeg" for "Audio/MPEG; charset=x"; null for none. */
    private static String mimeTypeOf(String contentType) {
        if (contentType == null) {
            return null;
        }
        int semicolon = contentType.indexOf(';');
        String mimeType = ((semicolon >= 0) ? contentType.substring(0, semicolon) : contentType).trim();
        return (mimeType.length() > 0) ? mimeType.toLowerCase(Locale.ROOT) : null;
    }

    /** The Content-Length header, -1 when absent or unreadable. */
    private static long contentLength(HttpURLConnection connection) {
        String header = connection.getHeaderField("Content-Length");
        if (header != null) {
            try {
                return Long.parseLong(header.trim());
            } catch (NumberFormatException ignored) {
            }
        }
        return -1;
    }
}
