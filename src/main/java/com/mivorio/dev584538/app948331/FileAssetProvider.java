/*
 * Exposes files bundled in the app's assets through a content provider, treating the URI path
 * without its leading slash as the asset path. onCreate stores the AssetManager that the open and
 * query calls read later. The open calls return the asset's file descriptor and turn any lookup
 * failure into a FileNotFoundException. query returns one row with a name, an optional size, a
 * fixed JPEG MIME type and a data value. The write operations change nothing.
 */
package com.mivorio.dev584538.app948331;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * A {@link ContentProvider} that provides {@link AssetFileDescriptor assets} using the URI path
 * as the asset path.
 */
public class FileAssetProvider extends ContentProvider {
    /**
     * Set in onCreate; the open and query methods read it, so they depend on onCreate having run
     * first.
     */
    private AssetManager assetManager;

    /**
     * Builds the FileNotFoundException message from the application-wide context's string
     * resource, formatting the URI into it.
     */
    private static String buildOpenError(Uri uri) {
        Context context = MivorioApplication.getAppContext();
        return context.getString(R.string.unable_to_open_file, uri);
    }

    @Override
    public boolean onCreate() {
        assetManager = getContext().getAssets();
        return true;
    }

    @Override
    public AssetFileDescriptor openAssetFile(Uri uri, String mode) throws FileNotFoundException {
        // For example, the path "/images/a.jpg" becomes the asset path "images/a.jpg".
        String assetPath = uri.getPath().substring(1); // Drop leading slash
        if (assetPath == null) {
            throw new FileNotFoundException(buildOpenError(uri));
        }

        try {
            return assetManager.openFd(assetPath);
        } catch (IOException e) {
            // An IOException from openFd, such as for a missing asset, is rethrown as
            // FileNotFoundException, the checked exception this signature declares.
            throw new FileNotFoundException(buildOpenError(uri));
        }
    }

    @Override
    public AssetFileDescriptor openTypedAssetFile(Uri uri, String mimeTypeFilter, Bundle opts) throws FileNotFoundException {
        // Ignores mimeTypeFilter and opts and resolves the asset the same way as openAssetFile.
        String assetPath = uri.getPath().substring(1); // Drop leading slash
        if (assetPath == null) {
            throw new FileNotFoundException(buildOpenError(uri));
        }

        try {
            return assetManager.openFd(assetPath);
        } catch (IOException e) {
            throw new FileNotFoundException(buildOpenError(uri));
        }
    }

    @Override
    public String getType(Uri uri) {
        // Every URI is reported as JPEG, which matches the MIME value that query puts in its row.
        return "image/jpeg";
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) {
        return null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String assetPath = uri.getPath().substring(1); // Drop leading slash
        // Stays 0 when the asset cannot be opened, so a missing asset and an empty one both
        // produce the row without a size column.
        long fileLength = 0;
        if (assetPath != null) {
            try {
                AssetFileDescriptor fd = assetManager.openFd(assetPath);
                if (fd != null) {
                    fileLength = fd.getLength();
                    try {
                        // The descriptor is opened only to read its length, so it is closed right
                        // away, and a failure to close is ignored.
                        fd.close();
                    } catch (IOException ignored) {
                    }
                }
            } catch (IOException ignored) {
            }
        }

        // The size column is only reported when the length is known
        String[] col;
        if (fileLength == 0) {
            col = new String[]{
                OpenableColumns.DISPLAY_NAME,
                MediaStore.Files.FileColumns.MIME_TYPE,
                MediaStore.Files.FileColumns.DATA
            };
        } else {
            col = new String[]{
                OpenableColumns.DISPLAY_NAME,
                OpenableColumns.SIZE,
                MediaStore.Files.FileColumns.MIME_TYPE,
                MediaStore.Files.FileColumns.DATA
            };
        }

        MatrixCursor cursor = new MatrixCursor(col);
        // For "/images/a.jpg" with 2048 bytes, the row is ["a.jpg", 2048, "image/jpeg", "a.jpg"].
        // The last path segment is used as both the display name and the data value.
        cursor.addRow(
        fileLength == 0 ? new Object[] {
                uri.getLastPathSegment(),
                "image/jpeg",
                uri.getLastPathSegment()
        } : new Object[]{
                uri.getLastPathSegment(),
                fileLength,
                "image/jpeg",
                uri.getLastPathSegment()
        });
        return cursor;
    }

    /**
     * Inserts return null, and delete and update report zero rows.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
