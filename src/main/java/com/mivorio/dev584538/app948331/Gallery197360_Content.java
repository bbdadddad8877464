/*
 * Pages through photos bundled as assets under one fixed folder, taking file names, titles and
 * captions from three parallel string arrays indexed by page position. The pager adapter builds a
 * PhotoViewerFragment per page and keeps weak references to them, so the caption toggle and
 * page-change callbacks can push the shared captionsVisible flag into live fragments. Setting a
 * wallpaper first checks storage write permission, then copies the asset into a public Pictures
 * folder, registers it with MediaStore and offers an ATTACH_DATA chooser, falling back to
 * streaming the asset into WallpaperManager. A receiver registered in onCreate and unregistered in
 * onDestroy confirms those direct wallpaper changes, and sharing sends a content URI for the
 * asset.
 */
package com.mivorio.dev584538.app948331;

import android.Manifest;
import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

/**
 * Shows the photos of this gallery in a swipeable pager, with options to set a
 * photo as wallpaper, share it and toggle its caption.
 */
public class Gallery197360_Content extends MivorioActivity implements ViewPager.OnPageChangeListener {
  // Constants.
  private static final String CAPTION_STATE_KEY = "CaptionState";
  // Request code of the storage permission asked for before setting a wallpaper.
  private static final int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 2;

  // Decides whether the parent screen can be reached from here.
  private static MivorioActivity.NavigationHelper navigationHelper = new MivorioActivity.NavigationHelper();

  // The pager and its adapter provide the UI elements to cycle through the images.
  PhotoViewPager pager;
  /**
   * Created in onCreate; refreshPageFragment and the options handlers read it, so they depend on
   * onCreate having run first.
   */
  PhotoPagerAdapter pagerAdapter;

  // Request code of the pending storage permission request.
  private int permissionRequestCode;

  // Index position handling.
  int pendingIndex = -1;
  /**
   * Always true in this code; it gates reading the index_position extra in onCreate.
   */
  private boolean restoreIndexEnabled = true;

  // Wallpaper setting.
  private boolean wallpaperEnabled = !DeviceUtil.isWallpaperRestricted();
  private final BroadcastReceiver wallpaperReceiver = new WallpaperReceiver();
  /**
   * Set to true only just before a direct WallpaperManager.setStream call and reset to false on
   * failure, so WallpaperReceiver shows its toast only for changes started that way, not for the
   * chooser path.
   */
  private boolean wallpaperPending = false;

  // Share feature.
  private boolean shareEnabled = true;

  // Captions: whether they're available and visible.
  private boolean captionsEnabled = true;
  /**
   * Starts from captionsEnabled, but onCreate and onRestoreInstanceState overwrite it from the
   * saved bundle, defaulting to true when the key is absent.
   */
  private boolean captionsVisible = captionsEnabled;

  // Image loader passed to each photo fragment.
  private ImageLoader imageLoader = null;

  // Use the pinned toolbar styles for this detail screen.
  @Override
  protected int getDetailOverridesResId() {
    // Maps each unpinned style to its pinned counterpart, e.g. DetailOverrides_UnpinnedNoImage
    // becomes DetailOverrides_PinnedNoImage; any other style id is returned unchanged.
    int overridesResId = super.getDetailOverridesResId();
    if (overridesResId == R.style.DetailOverrides_UnpinnedWithBackgroundImage) {
      overridesResId = R.style.DetailOverrides_PinnedWithBackgroundImage;
    } else if (overridesResId == R.style.DetailOverrides_UnpinnedNoImage) {
      overridesResId = R.style.DetailOverrides_PinnedNoImage;
    }
    return overridesResId;
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  // The title reported for this screen in analytics.
  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Gallery197360_activity_title);
  }

  // The screen type reported in analytics.
  @Override
  protected String getActivityTypeForAnalytics() {
    return "Photo";
  }

  // Parent hierarchy information for this activity.
  @Override
  public String[] getParentClassNamesArray() {
    // The parent chain is read from the activity_000_classes string array rather than being
    // hard-coded here.
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  protected boolean isDetailActivity() {
    return true;
  }

  @Override
  protected boolean isParentReachable() {
    // Delegates to the shared static helper, passing the fixed key "material".
    return navigationHelper.isParentReachable(this, "material");
  }

 /**
  * Inner class, so it reads the activity's resources, captionsVisible and imageLoader at the
  * moment each fragment is created, not when the adapter is built.
  */
 public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {
    // Weak references to the fragments created for each position.
    Map<Integer, WeakReference<Fragment>> fragmentReferences = new HashMap<Integer, WeakReference<Fragment>>();

    /**
     * Default constructor.
     * @param fm The FragmentManager this adapter uses
     */
    public PhotoPagerAdapter(FragmentManager fm) {
      super(fm);
    }

    // PagerAdapter Overrides

    @Override
    public final int getCount() {
      // The page count is the length of the files array; getItem indexes titles and captions by
      // the same position, so those arrays must be at least this long.
      return getResources().getStringArray(R.array.Gallery197360_photo_files).length;
    }

    @Override
    public final Fragment getItem(int position) {
      Fragment result = null;

      Resources resources = getResources();
      if (resources != null) {
        String[] files = resources.getStringArray(R.array.Gallery197360_photo_files);
        String[] titles = resources.getStringArray(R.array.Gallery197360_photo_titles);
        String[] captions = resources.getStringArray(R.array.Gallery197360_photo_captions);
        if (files != null && titles != null && captions != null) {
          // Paths are relative to the asset root, e.g. files[position] = "a.jpg" gives
          // "Gallery197360/gallery_948331_584538_197360/a.jpg", the same form getPhotoPath builds.
          String baseDirectory = "Gallery197360" + "/" + "gallery_948331_584538_197360" + "/";
          // A new fragment gets the caption state current at creation; later toggles reach it only
          // through setCaptionsVisible via fragmentReferences or refreshPageFragment.
          result = PhotoViewerFragment.newInstance(baseDirectory + files[position],
                                         titles[position],
                                         captions[position],
                                         Gallery197360_Content.this.captionsVisible,
                                         Gallery197360_Content.this.imageLoader);
        }
      }

      return result;
    }

    @Override
    public final Object instantiateItem(ViewGroup container, int position) {
      // FragmentStatePagerAdapter returns the fragment it already holds for this position, or
      // calls getItem to make one; refreshPageFragment relies on this to reach the live fragment.
      Object result = super.instantiateItem(container, position);
      if (result != null) {
        PhotoViewerFragment fragment = (PhotoViewerFragment) result;

        // Replace any earlier reference for this position with the current fragment.
        WeakReference<Fragment> reference = fragmentReferences.get(position);
        // Clearing the old reference first means a stale entry for this position can never point
        // to a fragment the pager has replaced.
        if (reference != null) {
          reference.clear();
        }
        fragmentReferences.put(position, new WeakReference<Fragment>(fragment));
      }
      return result;
    }

    @Override
    public final void destroyItem(ViewGroup container, int position, Object object) {
      super.destroyItem(container, position, object);

      // Only the referent is cleared; the map entry stays, so the caption loop in
      // onOptionsItemSelected sees null for destroyed pages and skips them.
      WeakReference<Fragment> reference = fragmentReferences.get(position);
      if (reference != null) {
        reference.clear();
      }
    }
  }

  /** Confirms a requested wallpaper change once the system reports it. */
  private final class WallpaperReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
      // The broadcast arrives for any wallpaper change; the pending flag keeps the success toast
      // to changes this activity started directly.
      if (wallpaperPending) {
        Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
        wallpaperPending = false;
      }
    }
  }

  // Copies the photo at the given index to the public pictures folder and returns its file URI.
  private Uri prepareImageUri(int index, boolean isForWallpaper) {
    String initialPhotoPath = getPhotoPath(index);
    // A path of "" from getPhotoPath means the index was out of range or the file name was empty.
    if (initialPhotoPath == "") return null;

    Uri photoUri = Uri.parse(initialPhotoPath);
    if (photoUri == null) return null;

    // Get filename components.
    String imageName = photoUri.getLastPathSegment();
    String imageFilename = imageName;
    // The suffix runs from the last dot, e.g. "beach.jpg" gives ".jpg".
    String imageSuffix = imageName.substring(imageName.lastIndexOf("."));
    // For wallpaper the copy is named "wallpaper" plus the original suffix, e.g. "wallpaper.jpg";
    // for sharing the original name is kept, and an empty name becomes "image.jpg".
    if (isForWallpaper) {
      imageFilename = "wallpaper";
      if (imageName != null && !"".equals(imageName)) {
        imageSuffix = imageName.substring(imageName.lastIndexOf("."));
      } else {
        imageSuffix = ".jpg";
      }
    } else {
      if (imageName == null || "".equals(imageName)) {
        imageFilename = "image";
        imageSuffix = ".jpg";
      }
    }

    // Find or create the destination directory.
    File appDirectory = null;
    File imageFile = null;
    // From API 8 the public Pictures directory is asked for; older builds build the same
    // Pictures/kenari path under external storage by string concatenation.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
      final String pictureDirectory = Environment.DIRECTORY_PICTURES;
      final File genericDirectory = Environment.getExternalStoragePublicDirectory(pictureDirectory);
      appDirectory = new File(genericDirectory, File.separator + "kenari");
    } else {
      appDirectory = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator +  "kenari");
    }
    if (!appDirectory.exists()) {
      // Creates kenari and any missing parent folders on first use.
      appDirectory.mkdirs();
    }
    String directoryPath = appDirectory.getAbsolutePath();
    String photoFilePath = null;
    if (directoryPath != null) {
      photoFilePath = uniqueFilePath(directoryPath, imageFilename, imageSuffix);
    }
    Uri destUri = null;
    if (photoFilePath != null) {
      destUri = Uri.parse(photoFilePath);
      if (destUri != null) {
        imageFile = new File(destUri.getPath());
      }
    }
    if (imageFile != null) {
      try {
        Resources r = getResources();
        AssetManager am = r.getAssets();
        // AssetManager.openFd opens the asset by its relative path; an IOException here or in the
        // copy is caught below, the incomplete file is deleted and the destination URI is still
        // returned, so the file behind it may be missing.
        AssetFileDescriptor fd = am.openFd(initialPhotoPath);
        copyAssetToFile(fd, imageFile);
        if (destUri != null) {
          // Asks the media scanner to index the new file so it shows up in MediaStore and gallery
          // apps.
          sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, destUri));
        }
      } catch (IOException e) {
        e.printStackTrace();
        imageFile.delete();
        return destUri;
      }
    }
    return destUri;
  }

  // Builds a file URI for a name not yet taken in the directory.
  private static String uniqueFilePath(String directoryPath, String baseFilename, String suffix)
  {
    // Appends a rising counter until the name is free, e.g. with wallpaper.jpg and wallpaper1.jpg
    // present it returns ".../wallpaper2.jpg".
    int counter = 0;
    String newName = baseFilename + suffix;
    File file = new File(directoryPath, newName);
    while (file.exists()) {
      counter++;
      newName = baseFilename + counter + suffix;
      file = new File(directoryPath, newName);
    }
    return "file://" + directoryPath + File.separator + newName;
  }

  // Sets the current photo as wallpaper once write access to external storage is granted.
  private void requestPermissionAndSetWallpaper() {
    permissionRequestCode = MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE;
    // Check if we have write permission.
    int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
      // The rationale dialog is shown when the system reports a rationale should be shown; only
      // its positive button triggers the request, because the switch ignores every other button.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        // Ask the user to authorize writing to the external storage.
        String permissionRationale = getString(R.string.file_save_permission_request);
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
          @Override
          public final void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE: {
                ActivityCompat.requestPermissions(Gallery197360_Content.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                break;
              }
            }
          }
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(permissionRationale)
            .setPositiveButton(android.R.string.ok, dialogClickListener)
            .setNegativeButton(android.R.string.cancel, dialogClickListener)
            .create()
            .show();
      } else {
        // No explanation needed; request the permission.
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);
      }
    } else {
      // Permission has already been granted.
      setAsWallpaper(pager.getCurrentItem());
    }
  }

  // Callback from permission request.
  @Override
  public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
    switch (requestCode) {
      // Matches the request code set in requestPermissionAndSetWallpaper; on grant the current
      // page, not the one shown when asked, becomes the wallpaper.
      case MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE: {
        // If request is cancelled, the result arrays are empty.
        if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
          // Permission is granted.
          setAsWallpaper(this.pager.getCurrentItem());
        }
        break;
      }
      default: {
        // Not our request; let the base class handle it.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
      }
    }
  }

  // Page scrolled: refresh the visible pages.
  @Override
  public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    // During a swipe the page at position and the next one can both be visible, so both get the
    // current caption state; a position + 1 past the last page is dropped by the bounds check in
    // refreshPageFragment.
    refreshPageFragment(position, captionsVisible, false);
    refreshPageFragment(position + 1, captionsVisible, false);
  }

  // Page selected.
  @Override
  public final void onPageSelected(int position) {
    // Resets the pager's activePage field before the newly selected page gets the caption state.
    this.pager.activePage = null;
    refreshPageFragment(position, captionsVisible, false);
  }

  // Unused.
  @Override
  public final void onPageScrollStateChanged(int state) {
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  // Get the local device path for the photo at the specified index.
  private String getPhotoPath(int index) {
    String basePath = "";
    String baseFilename = "";
    Resources r = getResources();
    String[] filenames = r.getStringArray(R.array.Gallery197360_photo_files);
    // Any index outside the array, or an empty entry, yields "" so callers can skip the page.
    if (index >= 0 && index < filenames.length && filenames[index] != "") {
      baseFilename = filenames[index];
      basePath = "Gallery197360" + "/" + "gallery_948331_584538_197360" + "/" + baseFilename;
      return basePath;
    }
    return "";
  }

  // Apply the photo at the specified index as the current wallpaper. Via ATTACH_DATA if available; else legacy.
  private void setAsWallpaper(int index) {
    // Below API 9 and without chooser support, the asset is streamed straight into
    // WallpaperManager; otherwise the photo is copied to storage and handed to another app through
    // an ATTACH_DATA chooser.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD && !CompatUtil.hasChooserSupport())
    {
      if (wallpaperEnabled) {
        String path = getPhotoPath(index);
        if (path != "") {
          try {
            // Set before setStream so the WALLPAPER_CHANGED broadcast finds it true; the catch
            // resets it so a failed attempt leaves no stale confirmation pending.
            wallpaperPending = true;
            InputStream in = getResources().getAssets().open(path);
            try {
              WallpaperManager.getInstance(this).setStream(in);
            } finally {
              in.close();
            }
            getActivityTitleForAnalytics();
          } catch (IOException e) {
            wallpaperPending = false;
            Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
          }
        }
      }
    } else {
      if (wallpaperEnabled) {
        String path = getPhotoPath(index);
        if (path != "") {
          // wallpaperEnabled is true on this branch, so the copy is always named wallpaper plus a
          // counter and suffix.
          Uri wallpaperUri = prepareImageUri(index, wallpaperEnabled);
          File f = new File(wallpaperUri.getPath());
          Uri photoUri = null;
          String filePath = f.getAbsolutePath();
          String[] columns = {MediaStore.Images.Media._ID};
          // Get the photo ID if present.
          Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, columns, MediaStore.Images.Media.DATA + "=? ",
              new String[] { filePath }, null);
          // If there is one, generate a URI from the file.
          if (cursor != null && cursor.moveToFirst()) {
            int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
            photoUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
          } else if (f.exists()) {
            // If a file exists, but it is not in the MediaStore database, make a point to save it.
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.DATA, filePath);
            photoUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
          }
          if (cursor != null) {
            cursor.close();
          }
          if (photoUri != null) {
            Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
            intent.setDataAndType(photoUri, "image/*");
            intent.putExtra("mimeType", "image/*");
            // The read and write grants let the app chosen in the chooser open the MediaStore URI.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            Intent chooser = Intent.createChooser(intent, getString(R.string.set_as_chooser_title));
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getActivityTitleForAnalytics();
            try {
              startActivity(chooser);
            } catch (ActivityNotFoundException e) {
              // When no app can take ATTACH_DATA, the compatibility handler is used if present;
              // otherwise the asset is streamed directly into WallpaperManager as on the old-API
              // branch.
              if (CompatUtil.hasFallbackHandler()) {
                CompatUtil.handleFallback(this);
              } else {
                try {
                  if (path != "") {
                    try {
                      wallpaperPending = true;
                      InputStream in = getResources().getAssets().open(path);
                      try {
                        WallpaperManager.getInstance(this).setStream(in);
                      } finally {
                        in.close();
                      }
                      getActivityTitleForAnalytics();
                    } catch (IOException e2) {
                      wallpaperPending = false;
                      Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                    }
                  }
                } catch (NullPointerException npe) {
                }
              }
            }
          }
        }
      }
    }
  }

  // Get the intent to share the image at the specified index via the chooser mechanism.
  private Intent createShareIntent(int index) {
    Intent shareIntent = null;
    // Returns null when sharing is off or the index has no path; otherwise a chooser wrapping an
    // ACTION_SEND intent.
    if (shareEnabled) {
      shareIntent = new Intent(Intent.ACTION_SEND);
      shareIntent.setType("image/jpeg");
      String path = getPhotoPath(index);
      if (path != "") {
        // The stream is a content URI of the FileAssetProvider authority plus the asset path,
        // e.g. ".../FileAssetProvider/Gallery197360/gallery_948331_584538_197360/a.jpg"; the
        // type is image/jpeg whatever the file suffix.
        shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("content://com.mivorio.dev584538.app948331.provider.FileAssetProvider" + "/" + path));
      } else {
        shareIntent = null;
      }
      if (shareIntent != null) {
        shareIntent = Intent.createChooser(shareIntent, getString(R.string.share_using));
      }
    }
    return shareIntent;
  }

  private static void copyAssetToFile(AssetFileDescriptor fd, File destination)
      throws IOException {
    InputStream in = null;
    OutputStream out = null;
    try {
      // Copies in 8 KB chunks until read returns -1 at end of stream.
      byte[] buf = new byte[8192];
      in = new BufferedInputStream(fd.createInputStream());
      out = new BufferedOutputStream(new FileOutputStream(destination));
      int len;
      while ((len = in.read(buf)) != -1) {
        out.write(buf, 0, len);
      }
    } catch (IOException e) {
      e.printStackTrace();
      throw e;
    } finally {
      // Both streams are closed in finally, whether or not the copy succeeded; a close failure is
      // rethrown to the caller.
      try {
        if (in != null) {
          in.close();
        }
        if (out != null) {
          out.close();
        }
      } catch (IOException e) {
        e.printStackTrace();
        throw e;
      }
    }
  }

  /**
   * Positions outside 0 to count - 1 are ignored. instantiateItem returns the held fragment or
   * creates one; forceRefresh is passed to the fragment unchanged.
   */
  private void refreshPageFragment(int position, boolean captionsVisible, boolean forceRefresh) {
    // Updates the caption state of the fragment at the given position, if the position is in range.
    if (position >= 0 && position < pagerAdapter.getCount()) {
      PhotoViewerFragment indexedFragment = (PhotoViewerFragment) pagerAdapter.instantiateItem(this.pager, position);
      if (indexedFragment != null) {
        indexedFragment.setCaptionsVisible(captionsVisible, forceRefresh);
      }
    }
  }

  // Lifecycle methods.

  /** Called when the activity is first created. */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Current state parse.
    super.onCreate(savedInstanceState);
    setToolbarTitle(R.string.Gallery197360_activity_title);
    // A restored activity keeps the caption state it saved, defaulting to true; a fresh start uses
    // captionsEnabled.
    captionsVisible = savedInstanceState != null ? savedInstanceState.getBoolean(CAPTION_STATE_KEY, true) : captionsEnabled;

    imageLoader = ImageLoader.getInstance(this);

    // Listen for wallpaper changes to confirm a requested update.
    final IntentFilter wallpaperFilter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
    // Must stay paired with unregisterReceiver in onDestroy, or the receiver outlives the
    // activity.
    registerReceiver(wallpaperReceiver, wallpaperFilter);

    // Create the pager and associated objects.
    pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());
    this.pager = findViewById(R.id.pager);

    // 16 dp converted to pixels for the gap between pages, e.g. 32 px at a display density of 2.0.
    final int pageMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics());
    this.pager.setPageMargin(pageMargin);
    this.pager.setAdapter(pagerAdapter);
    // Registers this activity for page-change callbacks, which keep the visible fragments' caption
    // state current.
    this.pager.setOnPageChangeListener(this);

    // Jump to the index passed in the intent, if any.
    if (restoreIndexEnabled) {
      Bundle extras = getIntent().getExtras();
      int index = -1;
      if (extras != null) {
        // index_position selects the starting page; -1 or a missing extra leaves the pager on its
        // default page.
        index = extras.getInt("index_position", -1);
      }
      if (index != -1) {
        this.pager.showPage(index, false);
      }
    }

    // The same content-placement ad load is repeated in onDelayedAdLoad.
    AdManager.loadAd(this, this.findViewById(R.id.contentAdLayout), AdConfig.Placement.CONTENT);
  }

  @Override
  protected void onStart() {
    super.onStart();
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  @Override
  protected void onPause() {
    super.onPause();
  }

  @Override
  protected void onStop() {
    super.onStop();
  }

  @Override
  public void onDestroy() {
    super.onDestroy();

    // Balances the registerReceiver call in onCreate.
    unregisterReceiver(wallpaperReceiver);
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    if (outState != null) {
      // Read back by onCreate and onRestoreInstanceState under the same key.
      outState.putBoolean(CAPTION_STATE_KEY, captionsVisible);
    }
  }

  // Ads support methods.
  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    AdManager.loadAd(this, this.findViewById(R.id.contentAdLayout), AdConfig.Placement.CONTENT);
  }

  // Context menu methods.

  @Override
  public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
    super.onCreateContextMenu(menu, view, menuInfo);

    // Wallpaper setting.
    menu.setHeaderTitle(R.string.photo_context_menu_title);
    if (wallpaperEnabled) {
      // Group id 1 is matched in onContextItemSelected; the item ids themselves are all 0 and are
      // not used.
      menu.add(1, 0, 0, R.string.photo_context_menu_wallpaper);
    }

    // Share support.
    if (shareEnabled) {
      // Group id 3 is matched in onContextItemSelected for sharing.
      menu.add(3, 0, 0, R.string.photo_context_menu_share);
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    boolean result = true;
    int groupId = item.getGroupId();
    int index = this.pager.getCurrentItem();
    // getCurrentItem is checked against -1 so context actions run only with a page to act on;
    // otherwise the base class handles the item.
    if (index != -1) {
      switch(groupId) {
        case 1: {
          if (wallpaperEnabled) {
            requestPermissionAndSetWallpaper();
          }
          break;
        }
        case 2: break;
        case 3: {
          if (shareEnabled) {
            Intent shareIntent = createShareIntent(index);
            if (shareIntent != null) {
              startActivity(shareIntent);
            }
          }
          break;
        }
        default: {
          result = super.onContextItemSelected(item);
          break;
        }
      }
    } else {
      result = super.onContextItemSelected(item);
    }
    return result;
  }

  // Menu support methods.

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Base menu construction.
    final MenuInflater inflater = getMenuInflater();
    // The inflated menu is trimmed afterwards, so disabled features never show.
    inflater.inflate(R.menu.photo_viewer_options_menu, menu);

    // Removal of menu items as need be based on configuration.
    if (menu != null) {
      if (!captionsEnabled) {
        menu.removeItem(R.id.captions);
      }
      if (!wallpaperEnabled) {
        menu.removeItem(R.id.set_as_wallpaper);
      }
    }

    // Share support.
    if (shareEnabled) {
      // The share item is added in code with id R.id.share, the id onOptionsItemSelected switches
      // on.
      MenuItem item = menu.add(0, R.id.share, 0, R.string.options_menu_share);
      if (item != null) {
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        item.setIcon(R.drawable.ic_share_black_24dp);
      }
    }

    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean result = true;
    int itemId = item.getItemId();
    switch(itemId) {
      case R.id.share: {
        final int index = this.pager.getCurrentItem();
        Intent shareIntent = createShareIntent(index);
        startActivity(shareIntent);
        break;
      }
      case R.id.set_as_wallpaper: {
        requestPermissionAndSetWallpaper();
        break;
      }
      case R.id.captions: {
        // Update the visibility state.
        captionsVisible = !captionsVisible;

        // Refresh the photos to reflect this.
        int photoIndex = this.pager.getCurrentItem();
        refreshPageFragment(photoIndex, captionsVisible, true);
        for (int i = 0; i < pagerAdapter.getCount(); i++) {
          PhotoViewerFragment fragment = null;
          // Entries cleared by destroyItem or replaced in instantiateItem return null and are
          // skipped.
          WeakReference<Fragment> reference = pagerAdapter.fragmentReferences.get(i);
          if (reference != null) {
            fragment = (PhotoViewerFragment) reference.get();
          }
          if (i != photoIndex) {
            if (fragment != null) {
              fragment.setCaptionsVisible(captionsVisible, false);
            }
          }
        }
        break;
      }
      default: {
        result = super.onOptionsItemSelected(item);
        break;
      }
    }
    return result;
  }

  // Instance state methods.

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    // Current state parse.
    if (savedInstanceState != null) {
      // Restored before super so the fragments restored by the base class can read this value when
      // they are rebuilt.
      captionsVisible = savedInstanceState.getBoolean(CAPTION_STATE_KEY, true);
    }
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  protected void setContentView() {
    // Basic layout parse.
    setContentView(R.layout.photo_main);
  }
}
