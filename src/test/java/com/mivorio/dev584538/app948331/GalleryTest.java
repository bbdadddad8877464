/*
 * Robolectric tests for a photo gallery: a grid activity (Gallery197360), a pager activity
 * (Gallery197360_Content) whose pages are PhotoViewerFragments, a content provider that serves
 * packaged assets, and the share and wallpaper flows. Tests drive the screens through clicks, menu
 * items and context menus built by contextItem(). They check what was started by reading the
 * application's queue of started activities; requested(), chosen() and getNextStartedActivity each
 * consume one entry, so the checks must follow the order in which the screens start activities.
 * Native graphics mode lets assertShows compare decoded pixels.
 */
package com.mivorio.dev584538.app948331;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.WallpaperManager;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowContentResolver.InsertStatement;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The photo gallery's jobs, run from the launcher's grid screen, then the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class GalleryTest {
    /**
     * Asset subdirectory that holds the photos; provider URIs and asset reads both append a file
     * name to it.
     */
    private static final String DIR = "Gallery197360/gallery_948331_584538_197360/";
    /**
     * Share streams are expected to be exactly this prefix followed by DIR and the file name.
     */
    private static final String PROVIDER = "content://com.mivorio.dev584538.app948331.provider.FileAssetProvider/";
    private static final String WRITE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    private final Host host = new Host();
    private final Application app = host.app;
    /**
     * Photo file names by position, so pager page i and grid cell i are expected to show files[i].
     */
    private final String[] files = app.getResources().getStringArray(R.array.Gallery197360_photo_files);

    // --- the jobs ---

    @Test
    public void gridShowsEveryIndexPhotoInColumnsThatFillTheWidth() throws Exception {
        Gallery197360 grid = grid();
        RecyclerView recycler = grid.findViewById(R.id.recycler);
        String[] index = app.getResources().getStringArray(R.array.Gallery197360_photo_index_files);
        // Every index entry has a laid-out child at the configured 360 by 640 dp screen, so cell()
        // finds a holder for each position.
        assertEquals(index.length, recycler.getChildCount());
        int span = ((GridLayoutManager) recycler.getLayoutManager()).getSpanCount();
        for (int i = 0; i < index.length; i++) {
            ImageView thumbnail = cell(grid, i).findViewById(R.id.thumbnail);
            host.runUntil(() -> thumbnail.getDrawable() != null);
            assertShows(thumbnail, index[i]);
            // Cells take the recycler width divided by the span count, rounded down; for example,
            // a width of 1000 with span 3 gives cells of 333, and the remainder of 1 is below 3.
            assertTrue(recycler.getWidth() - span * thumbnail.getLayoutParams().width < span);
        }
        ((ViewGroup) recycler.getParent()).removeView(recycler); // detached: the adapter goes
        // Detaching the recycler must leave it with no adapter.
        assertNull(recycler.getAdapter());
    }

    @Test
    public void tappingThumbnailOpensPagerThereSwipingShowsNextAndUpReturns() throws Exception {
        Gallery197360 grid = grid();
        cell(grid, 2).performClick();
        // The tap starts the pager activity rather than changing the grid; that intent is then
        // used to build the pager.
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(Gallery197360_Content.class.getName(), open.getComponent().getClassName());
        Gallery197360_Content pager = Robolectric.buildActivity(Gallery197360_Content.class, open).setup().get();
        // The tapped position becomes the pager's first page.
        assertEquals(2, pager.pager.getCurrentItem());
        assertPage(pager, 2, true);
        pager.pager.setCurrentItem(3); // where a swipe to the left lands
        host.settle();
        assertPage(pager, 3, true);
        shadowOf(pager).clickMenuItem(android.R.id.home);
        // Up starts the grid activity.
        assertEquals(Gallery197360.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void captionsItemHidesAndShowsLivePagesAndSurvivesRecreate() throws Exception {
        ActivityController<Gallery197360_Content> controller = pager(1);
        Toolbar toolbar = controller.get().findViewById(R.id.toolbar);
        assertNotNull(toolbar.getMenu().findItem(R.id.captions));
        assertNotNull(toolbar.getMenu().findItem(R.id.set_as_wallpaper));
        assertNotNull(toolbar.getMenu().findItem(R.id.share));
        shadowOf(controller.get()).clickMenuItem(R.id.captions);
        // The pager opened at 1 keeps pages 0 and 2 alive next to it, so hiding must reach pages
        // already created, not only the current one.
        for (int i = 0; i <= 2; i++) assertPage(controller.get(), i, false);
        // Captions stay hidden after the activity is recreated, so the setting is kept across
        // recreation.
        controller.recreate();
        host.settle();
        for (int i = 0; i <= 2; i++) assertPage(controller.get(), i, false);
        shadowOf(controller.get()).clickMenuItem(R.id.captions);
        for (int i = 0; i <= 2; i++) assertPage(controller.get(), i, true);
    }

    @Test
    public void shareFromPagerMenuPagerLongPressAndGridLongPress() throws Exception {
        Gallery197360_Content pager = pager(1).get();
        // Three routes to the same share intent: the pager's menu item, group 3 in the photo's
        // long-press menu, and group 3 in a grid cell's long-press menu.
        shadowOf(pager).clickMenuItem(R.id.share);
        assertShared(files[1]);
        pager.onContextItemSelected(contextItem(page(pager, 1).getView().findViewById(R.id.photo), 3));
        assertShared(files[1]);
        Gallery197360 grid = grid();
        grid.onContextItemSelected(contextItem(cell(grid, 4), 3));
        assertShared(files[4]);
    }

    @Test
    public void wallpaperFromGridAsksPermissionThenCopiesRegistersAndOffersSetAs() throws Exception {
        Gallery197360 grid = grid();
        // Group 1 of the long-press menu is the wallpaper action, which first needs write
        // permission to external storage.
        grid.onContextItemSelected(contextItem(cell(grid, 0), 1));
        PermissionsRequest request = requested(grid);
        assertEquals(2, request.requestCode);
        assertArrayEquals(new String[] {WRITE}, request.requestedPermissions);
        // requested() consumed the permission screen; nothing further may start until the
        // permission is granted.
        assertNull(shadowOf(app).getNextStartedActivity()); // nothing but the request yet
        shadowOf(app).grantPermissions(WRITE);
        grid.onRequestPermissionsResult(2, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        // After the grant, the first copy takes the plain name wallpaper.jpg in the kenari folder.
        assertSetAs(kenari("wallpaper.jpg"), files[0]);
    }

    @Test
    public void wallpaperFromPagerMenuShowsRationaleAndFromLongPressNeverOverwrites() throws Exception {
        // A wallpaper.jpg already exists, so the copies made here must take new names.
        File old = kenari("wallpaper.jpg");
        old.getParentFile().mkdirs();
        Files.write(old.toPath(), new byte[] {1, 2, 3});
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE, true);
        Gallery197360_Content pager = pager(3).get();
        shadowOf(pager).clickMenuItem(R.id.set_as_wallpaper);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // When a rationale is due, a dialog with the save-permission text comes before any
        // request.
        assertEquals(app.getString(R.string.file_save_permission_request),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // No permission has been requested while the dialog is open.
        assertNull(shadowOf(pager).getLastRequestedPermission());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.settle();
        PermissionsRequest request = requested(pager);
        assertEquals(2, request.requestCode);
        shadowOf(app).grantPermissions(WRITE);
        pager.onRequestPermissionsResult(2, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        // wallpaper.jpg is taken, so the copy gets suffix 1.
        assertSetAs(kenari("wallpaper1.jpg"), files[3]);
        // The permission is now held, so the long press copies at once, under suffix 2, without a
        // new request.
        pager.onContextItemSelected(contextItem(page(pager, 3).getView().findViewById(R.id.photo), 1));
        assertSetAs(kenari("wallpaper2.jpg"), files[3]);
        // The file that was already there keeps its three bytes.
        assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(old.toPath()));
    }

    @Test
    public void glideAppliesGlideConfigurationFromTheManifest() {
        // Glide's own default is PREFER_RGB_565; only the module's applyOptions sets ARGB_8888.
        assertEquals(DecodeFormat.PREFER_ARGB_8888, readField(Glide.get(app), "decodeFormat"));
    }

    // --- the rules the jobs rest on ---

    @Test
    public void providerFailsOnMissingAssetWithUnableToOpenFileText() throws Exception {
        // A file name that is not among the assets.
        Uri missing = Uri.parse(PROVIDER + DIR + "missing.jpg");
        try (InputStream in = app.getContentResolver().openInputStream(missing)) {
            fail("opened " + missing);
        } catch (FileNotFoundException e) {
            // The failure message is the unable-to-open-file string formatted with the URI.
            assertEquals(app.getString(R.string.unable_to_open_file, missing), e.getMessage());
        }
        // A query on the same URI still returns a row with the display name; it does not fail.
        try (Cursor cursor = app.getContentResolver().query(missing, null, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals("missing.jpg", cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            // The size column is left out, not filled with a placeholder.
            assertEquals(-1, cursor.getColumnIndex(OpenableColumns.SIZE)); // no length known
        }
    }

    @Test
    public void withoutSetAsAppDirectSetStreamIsConfirmedByTheWallpaperChangedBroadcast() throws Exception {
        // With the permission granted up front, the wallpaper actions below go straight to copying
        // without a request.
        shadowOf(app).grantPermissions(WRITE);
        shadowOf(app).checkActivities(true); // nothing resolves: startActivity throws ActivityNotFoundException
        Gallery197360_Content pager = pager(0).get();
        app.sendBroadcast(new Intent(Intent.ACTION_WALLPAPER_CHANGED)); // a change made elsewhere
        host.settle();
        // A wallpaper change the screen did not start must not produce the success toast.
        assertNull(ShadowToast.getLatestToast());
        shadowOf(pager).clickMenuItem(R.id.set_as_wallpaper);
        // With no Set-as activity to start, the photo is set directly through WallpaperManager.
        assertNotNull(shadowOf(WallpaperManager.getInstance(app)).getBitmap(WallpaperManager.FLAG_SYSTEM));
        app.sendBroadcast(new Intent(Intent.ACTION_WALLPAPER_CHANGED)); // as the system does after setStream
        host.settle();
        // Only the change broadcast that follows the screen's own setStream produces the success
        // toast.
        assertEquals(app.getString(R.string.wallpaper_set_successfully), ShadowToast.getTextOfLatestToast());
        // With a system wallpaper screen present, that screen is the fallback.
        ResolveInfo picker = new ResolveInfo();
        picker.activityInfo = new ActivityInfo();
        picker.activityInfo.packageName = "android";
        picker.activityInfo.name = "WallpaperPicker";
        // Once ACTION_SET_WALLPAPER resolves, the long press starts that activity instead of
        // setting the wallpaper directly.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SET_WALLPAPER), picker);
        Gallery197360 grid = grid();
        grid.onContextItemSelected(contextItem(cell(grid, 1), 1));
        assertEquals(Intent.ACTION_SET_WALLPAPER, shadowOf(app).getNextStartedActivity().getAction());
    }

    @Test
    public void wallpaperNotAllowedOnDeviceHidesTheWallpaperActions() throws Exception {
        // When the device does not allow setting a wallpaper, both wallpaper actions must be
        // hidden.
        shadowOf(WallpaperManager.getInstance(app)).setIsSetWallpaperAllowed(false);
        Gallery197360_Content pager = pager(0).get();
        Toolbar toolbar = pager.findViewById(R.id.toolbar);
        assertNull(toolbar.getMenu().findItem(R.id.set_as_wallpaper));
        ContextMenuBuilder menu = new ContextMenuBuilder(pager);
        page(pager, 0).getView().findViewById(R.id.photo).createContextMenu(menu);
        // Only the share item (group 3) remains in the photo's long-press menu.
        assertEquals(1, menu.size());
        assertEquals(3, menu.getItem(0).getGroupId());
    }

    // --- helpers ---

    @Before
    public void setUp() {
        // The device's MediaProvider takes _data from an app targeting API 28 (legacy storage);
        // Robolectric's FakeMediaProvider refuses it for every app. Without a provider for
        // "media", the ShadowContentResolver records the insert and answers with a new row URI.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, null);
    }

    /** The permission request the screen made, with the system's request screen it started. */
    private PermissionsRequest requested(Activity activity) {
        // The permission request must be the next started activity; this consumes it from the
        // queue.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(app).getNextStartedActivity().getAction());
        return shadowOf(activity).getLastRequestedPermission();
    }

    private Gallery197360 grid() throws Exception {
        // setup() takes the activity through creation to resumed and visible; settle then lets
        // queued work run.
        Gallery197360 grid = Robolectric.buildActivity(Gallery197360.class).setup().get();
        host.settle();
        return grid;
    }

    private ActivityController<Gallery197360_Content> pager(int index) throws Exception {
        // The pager reads its starting page from the "index_position" extra.
        Intent intent = new Intent(app, Gallery197360_Content.class).putExtra("index_position", index);
        ActivityController<Gallery197360_Content> controller =
                Robolectric.buildActivity(Gallery197360_Content.class, intent).setup();
        host.settle();
        return controller;
    }

    private static View cell(Gallery197360 grid, int position) {
        // The position must be laid out; otherwise the holder is null and this throws
        // NullPointerException.
        return grid.recyclerView.findViewHolderForAdapterPosition(position).itemView;
    }

    private static PhotoViewerFragment page(Gallery197360_Content pager, int position) {
        // Only pages the adapter has created are in fragmentReferences, so the position must be
        // the current page or next to it.
        return (PhotoViewerFragment) pager.pagerAdapter.fragmentReferences.get(position).get();
    }

    /** The item of the given group in the context menu a long press on view opens. */
    private static MenuItem contextItem(View view, int group) {
        // Fills a real context menu the way a long press would, then picks the first item of the
        // group.
        ContextMenuBuilder menu = new ContextMenuBuilder(view.getContext());
        view.createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) return menu.getItem(i);
        }
        // Fails the test if no item in the menu belongs to the group.
        throw new AssertionError("no context menu group " + group);
    }

    private void assertPage(Gallery197360_Content pager, int position, boolean captionShown) throws Exception {
        View view = page(pager, position).getView();
        // Title and caption come from the resource arrays at the same position as the photo file.
        assertEquals(app.getResources().getStringArray(R.array.Gallery197360_photo_titles)[position],
                ((TextView) view.findViewById(R.id.photo_title)).getText().toString());
        TextView caption = view.findViewById(R.id.photo_caption);
        assertEquals(app.getResources().getStringArray(R.array.Gallery197360_photo_captions)[position],
                caption.getText().toString());
        // A hidden caption must be GONE, not INVISIBLE.
        assertEquals(captionShown ? View.VISIBLE : View.GONE, caption.getVisibility());
        ImageView photo = view.findViewById(R.id.photo);
        // Images load asynchronously, so this waits until a drawable is set before comparing.
        host.runUntil(() -> photo.getDrawable() != null);
        assertShows(photo, files[position]);
    }

    private void assertShows(ImageView view, String file) throws Exception {
        try (InputStream in = app.getAssets().open(DIR + file)) {
            // Compares pixels with a fresh decode of the asset, which needs the class's native
            // graphics mode so both bitmaps hold decoded pixels.
            assertTrue(file, ((BitmapDrawable) view.getDrawable()).getBitmap().sameAs(BitmapFactory.decodeStream(in)));
        }
    }

    /** A share chooser for the asset was started, and its stream URI reads the asset. */
    private void assertShared(String file) throws Exception {
        // The share goes through a chooser; this checks the intent wrapped inside it.
        Intent send = chosen();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/jpeg", send.getType());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals(PROVIDER + DIR + file, stream.toString());
        byte[] bytes = asset(file);
        try (InputStream in = app.getContentResolver().openInputStream(stream)) {
            // The stream URI must read back exactly the asset's bytes through the content
            // resolver.
            assertArrayEquals(bytes, in.readAllBytes());
        }
        try (Cursor cursor = app.getContentResolver().query(stream, null, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals(file, cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            // A query on the stream URI gives the asset's name and its exact byte length.
            assertEquals(bytes.length, cursor.getLong(cursor.getColumnIndex(OpenableColumns.SIZE)));
        }
    }

    /** The asset was copied to copy, registered with MediaStore and offered to a Set-as chooser. */
    private void assertSetAs(File copy, String file) throws Exception {
        // The copy must hold the asset's exact bytes.
        assertArrayEquals(asset(file), Files.readAllBytes(copy.toPath()));
        Intent attach = chosen();
        assertEquals(Intent.ACTION_ATTACH_DATA, attach.getAction());
        assertEquals("image/*", attach.getType());
        java.util.List<InsertStatement> inserts = shadowOf(app.getContentResolver()).getInsertStatements();
        // The newest insert is the one this action made, since earlier inserts in the test stay in
        // the list.
        ContentValues values = inserts.get(inserts.size() - 1).getContentValues();
        // The copy is registered by its absolute path in the DATA column, which the registration
        // in setUp allows.
        assertEquals(copy.getAbsolutePath(), values.getAsString(MediaStore.Images.Media.DATA));
        // The Set-as intent points at the new MediaStore row returned by the insert, under the
        // external images URI.
        assertTrue(attach.getData().toString().startsWith(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString()));
    }

    private Intent chosen() {
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // Returns the intent the chooser wraps, after checking that the next started activity is a
        // chooser.
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    private static File kenari(String name) {
        // Copies land in a kenari folder under the shared Pictures directory.
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "kenari/" + name);
    }

    private byte[] asset(String file) throws Exception {
        try (InputStream in = app.getAssets().open(DIR + file)) {
            return in.readAllBytes();
        }
    }

    private static Object readField(Object target, String name) {
        try {
            // getDeclaredField looks only at the object's own class, not its superclasses, so the
            // field must be declared there.
            Field field = target.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(target);
        } catch (ReflectiveOperationException e) {
            // A missing or inaccessible field fails the test instead of throwing a checked
            // exception.
            throw new AssertionError(e);
        }
    }
}
