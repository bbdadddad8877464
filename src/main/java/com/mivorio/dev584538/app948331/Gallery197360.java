/*
 * Shows a grid of bundled photo assets and lets the user open one, set it as wallpaper or share
 * it. onCreate sizes square thumbnails from the display, builds PhotoAdapter over a string-array
 * resource and registers a receiver for wallpaper-changed broadcasts, which onDestroy unregisters.
 * A tap goes through onPhotoClick to a detail activity. A long press builds a context menu whose
 * item id is the adapter position and whose group id picks the action in onContextItemSelected.
 * Setting a wallpaper needs external-storage write permission, so the position waits in
 * selectedItemId until setWallpaper can run.
 */
package com.mivorio.dev584538.app948331;

import android.Manifest;
import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Gallery197360 extends MivorioActivity implements PhotoClickListener {
	/**
	 * These static flags are read by PhotoViewHolder both to decide whether to attach the
	 * context-menu listener and to decide which menu entries appear. wallpaperEnabled is fixed
	 * once, when the class loads.
	 */
	private static boolean shareEnabled = true;
	private static boolean wallpaperEnabled = !DeviceUtil.isWallpaperRestricted();
	private static MivorioActivity.NavigationHelper parentHelper = new MivorioActivity.NavigationHelper();
	protected RecyclerView.LayoutManager layoutManager;
	/**
	 * onContextItemSelected sets this to 2, the same value onRequestPermissionsResult matches to
	 * resume the wallpaper action.
	 */
	int requestCode;

	int appId = -1;
	/**
	 * Holds the position of the photo chosen for wallpaper while the permission request is
	 * pending.
	 */
	private int selectedItemId;

	private int savedIndex = -1;
	PhotoAdapter adapter;
	protected RecyclerView recyclerView;
	/**
	 * Set true just before WallpaperManager.setStream and cleared by WallpaperReceiver or on
	 * failure, so wallpaper changes made elsewhere raise no toast.
	 */
	private boolean wallpaperPending = false;
	private final BroadcastReceiver wallpaperReceiver = new WallpaperReceiver();
	private int thumbnailSize = 0;
	private int spanCount = 0;
	/**
	 * 1 selects a grid with spacing decoration; 0 or any other value selects a vertical list.
	 */
	private int layoutType = 1;

	/**
	 * Each position maps to one file name from R.array.Gallery197360_photo_index_files, which is
	 * loaded once in the constructor and resolved under a fixed asset folder.
	 */
	public static final class PhotoAdapter extends RecyclerView.Adapter {
		String[] photoFiles;
		Resources resources;
		int photoFilesRes = R.array.Gallery197360_photo_index_files;
		private final LayoutInflater inflater;
		private ImageLoader imageLoader = null;
		private PhotoClickListener clickListener;
		private int thumbSize;

		public static final class PhotoViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
				View.OnCreateContextMenuListener {
			ImageView thumbnail = null;
			private PhotoClickListener clickListener;

			/**
			 * size is the square thumbnail edge in pixels computed in onCreate. With both
			 * wallpaper and sharing disabled, no context-menu listener is attached and long
			 * presses show no menu.
			 */
			public PhotoViewHolder(View itemView, int size, PhotoClickListener clickListener) {
				super(itemView);
				this.clickListener = clickListener;
				itemView.setOnClickListener(this);

				if (Gallery197360.wallpaperEnabled || Gallery197360.shareEnabled)
				    itemView.setOnCreateContextMenuListener(this);

				thumbnail = itemView.findViewById(R.id.thumbnail);

				if (thumbnail != null)
					thumbnail.setLayoutParams(new LinearLayout.LayoutParams(size, size));
			}

			@Override
			public final void onClick(View v) {
				if (clickListener != null) {
					// The position is read at click time rather than bind time. It can be -1 (no
					// position) during layout changes, and that value is passed on unchanged.
					int pos = getAdapterPosition();

					this.clickListener.onPhotoClick(pos);
				}
			}

			@Override
			public final void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
				// The position becomes the menu item id and the group id encodes the action (1
				// wallpaper, 3 share); onContextItemSelected decodes both and defers to super for
				// id -1.
				int pos = getAdapterPosition();

				menu.setHeaderTitle(R.string.photo_context_menu_title);

				if (wallpaperEnabled)
					menu.add(1, pos, 0, R.string.photo_context_menu_wallpaper);

				if (shareEnabled)
					menu.add(3, pos, 0, R.string.photo_context_menu_share);
			}
		}

		public PhotoAdapter(Context ctx, int thumbSize, PhotoClickListener clickListener) {
			this.inflater = LayoutInflater.from(ctx);
			this.imageLoader = ImageLoader.getInstance(ctx);
			this.resources = ctx.getResources();
			this.photoFiles = resources.getStringArray(photoFilesRes);
			this.thumbSize = thumbSize;
			this.clickListener = clickListener;
		}

		@Override
		public final int getItemCount() {
			return photoFiles.length;
		}

		@Override
		public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			PhotoAdapter.PhotoViewHolder vh = (PhotoAdapter.PhotoViewHolder) holder;

			if ((vh != null) && (vh.thumbnail != null)) {
				// This uses the same asset folder prefix as assetPath, so grid thumbnails and
				// exported or shared files come from one folder.
				String fileUri = "Gallery197360/gallery_948331_584538_197360/" + this.photoFiles[position];
				ImageLoadTask loadTask = new ImageLoadTask(vh.thumbnail, fileUri);

				// The tag is set before loadDrawable and cleared only when a drawable comes back
				// at once. Otherwise the view keeps the file path as its tag while loadTask
				// handles the image.
				vh.thumbnail.setTag(fileUri);

				BitmapDrawable bd = imageLoader.loadDrawable(fileUri, loadTask);

				if (bd != null) {
					vh.thumbnail.setImageDrawable(bd);
					vh.thumbnail.setTag(null);
				}
			}
		}

		@Override
		public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.index_grid_entry, parent, false);

			return new PhotoAdapter.PhotoViewHolder(v, this.thumbSize, this.clickListener);
		}
	}

	private Uri exportPhoto(int position, boolean isWallpaper) {
		String asset = assetPath(position);
		File destFile = null;

		if (asset != "") {
			Uri sourceUri = Uri.parse(asset);

			if (sourceUri != null) {
				Uri mediaUri = null;
				String baseFileName = sourceUri.getLastPathSegment();
				String ext = baseFileName.substring(baseFileName.lastIndexOf("."));
				String fileExt = null;
				String fileName = null;
				String storagePath = null;

				if (isWallpaper) {
					if ((baseFileName != null) && (!"".equals(baseFileName))) {
						fileExt = baseFileName.substring(baseFileName.lastIndexOf("."));
						fileName = "wallpaper"; // Wallpapers are always saved under the same base name.
					} else {
						fileExt = ".jpg";
						fileName = "wallpaper";
					}
				} else {
					if ((baseFileName != null) && (!"".equals(baseFileName))) {
						fileName = baseFileName;
						fileExt = ext;
					} else {
						fileExt = ".jpg";
						fileName = "image";
					}
				}

				// API 8 and later use the public Pictures directory; older versions build a
				// Pictures path under the external storage root. Both append the same subfolder
				// name.
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.FROYO)
					storagePath = android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_PICTURES) + File.separator + "kenari";
				else
					storagePath = android.os.Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "kenari";

				File dirFile = new File(storagePath);

				if (dirFile != null) {
					if (!dirFile.exists())
						dirFile.mkdirs();

					String dirPath = dirFile.getAbsolutePath();
					
					if (dirPath != null) {				
						// Choosing a name that does not exist yet keeps earlier exports from being
						// overwritten.
						String mediaUrlString = uniqueFileUri(dirPath, fileName, fileExt);

						if (mediaUrlString != null)
							mediaUri = Uri.parse(mediaUrlString);

						if (mediaUri != null)
							destFile = new File(mediaUri.getPath());
					}

					if (destFile != null) {
						try {
							AssetFileDescriptor assetFD = getResources().getAssets().openFd(asset);
							copyAsset(assetFD, destFile);

							// The scan broadcast asks the system to index the new file so that
							// setWallpaper's MediaStore query can find it by path.
							Intent mediaIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, mediaUri);

							sendBroadcast(mediaIntent);

							return mediaUri;
						} catch (IOException e) {
							e.printStackTrace();
							// On a failed copy the partial file is deleted and the URI is still
							// returned, so callers check imageFile.exists() before inserting.
							destFile.delete();
							return mediaUri;
						}
					} else {
						// When no destination file could be formed, the Uri (possibly null) is
						// returned without copying anything.
						return mediaUri;
					}
				}
			}
		}

		return null;
	}

	private static String uniqueFileUri(String dirPath, String baseFileName, String fileExt) {
		String fileName = baseFileName + fileExt;
		File f = new File(dirPath, fileName);
		int n = 0;

		while (f.exists()) {
			n++;

			fileName = baseFileName + n + fileExt;
			f = new File(dirPath, fileName);
		}

		return "file://" + dirPath + File.separator + fileName;
	}

	/**
	 * Streams the asset into destFile in 8 KiB chunks and closes both streams in finally. An
	 * IOException from copying or closing is logged and rethrown, so exportPhoto can delete the
	 * partial file.
	 */
	private static void copyAsset(AssetFileDescriptor assetFD, File destFile) throws IOException {
		InputStream in = null;
		OutputStream out = null;
		byte buffer[] = new byte[8 * 1024];
		int count = -1;

		try {
			in = new BufferedInputStream(assetFD.createInputStream());
			out = new BufferedOutputStream(new FileOutputStream(destFile));

			// read returns -1 at end of stream; writing exactly count bytes keeps a short final
			// read from copying stale buffer bytes.
			while ((count = in.read(buffer)) != -1) {
				out.write(buffer, 0, count);
			}
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		} finally {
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
		} // try
	} // copyAsset()

	/**
	 * Registered in onCreate for ACTION_WALLPAPER_CHANGED. It clears the flag after toasting, so
	 * one change reports success once.
	 */
	private final class WallpaperReceiver extends BroadcastReceiver {
		@Override
		public final void onReceive(Context context, Intent i) {
			if (wallpaperPending) {
				Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
				wallpaperPending = false;
			}
		}
	}
	
	/**
	 * Maps a grid position to an asset path using R.array.Gallery197360_photo_files. This is a
	 * different array from the adapter's index array, and grid positions index it, so it needs at
	 * least as many entries in the same order.
	 */
	private String assetPath(int position) {
		String[] photoFiles = getResources().getStringArray(R.array.Gallery197360_photo_files);
		String path = "";
		
		if (photoFiles[position] != "")
			path = "Gallery197360/gallery_948331_584538_197360/" + photoFiles[position];
		
		return path;		
	}
	
	/**
	 * Takes one of two routes. Before Gingerbread, without chooser support, it streams the asset
	 * straight into WallpaperManager. Otherwise it exports the file, finds or creates its
	 * MediaStore row and offers an ACTION_ATTACH_DATA chooser. If no app handles the intent, it
	 * falls back to CompatUtil's handler or a direct set.
	 */
	private void setWallpaper(int position) {
		if (wallpaperEnabled) {
			if ((Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.GINGERBREAD) && (!CompatUtil.hasChooserSupport())) {
				String asset = assetPath(position);

				if (asset != "") {
					try {
						// The flag is raised before setStream so the wallpaper-changed broadcast
						// that follows shows the success toast. It is lowered again if opening or
						// setting fails.
						wallpaperPending = true;
						InputStream in = getResources().getAssets().open(asset);
						WallpaperManager manager = WallpaperManager.getInstance(this);
						try {
							manager.setStream(in);
						} finally {
							in.close();
						}
						getActivityTitleForAnalytics();
					} catch (IOException e) {
						wallpaperPending = false;
						Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
					}
				}

				return;
			}

			Uri uri = null;
			Uri mediaUri = null;
			String asset = null;
			
			asset = assetPath(position);
			
			if (asset != "") {
				uri = exportPhoto(position, wallpaperEnabled);
				mediaUri = null;
				
				if (uri != null) {
					File imageFile = new File(uri.getPath());
					String path = imageFile.getAbsolutePath();
					ContentResolver contentResolver = getContentResolver();
					
					// Looks up an existing MediaStore row by the file path in the DATA column, so
					// a file the scanner has already indexed is reused instead of inserted twice.
					Cursor cursor = contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
							new String[] { MediaStore.Images.Media._ID }, MediaStore.Images.Media.DATA + "=? ",
							new String[] { path }, null);

					if (cursor != null && cursor.moveToFirst()) {
						int id = cursor.getInt(cursor
								.getColumnIndex(MediaStore.MediaColumns._ID));
						mediaUri = Uri.withAppendedPath(
								MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
					} else if (imageFile.exists()) {
						ContentValues values = new ContentValues();
						values.put(MediaStore.Images.Media.DATA, path);
						mediaUri = contentResolver
								.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
					}
					if (cursor != null)
						cursor.close();
				}
				
				if (mediaUri != null) {
					Intent setAsIntent = new Intent(Intent.ACTION_ATTACH_DATA);
					Intent chooserIntent = null;
					
					setAsIntent.setDataAndType(mediaUri, "image/*");
					setAsIntent.putExtra("mimeType", "image/*");
					setAsIntent.addFlags(
							Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
					
					chooserIntent = Intent.createChooser(setAsIntent, getString(R.string.set_as_chooser_title));
					// NEW_TASK lets the chooser's target start in its own task.
					chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					
		    		getActivityTitleForAnalytics();
		    		
					try {
						startActivity(chooserIntent);
					} catch (ActivityNotFoundException e) {	
						// Reached when no installed activity accepts ACTION_ATTACH_DATA. Without a
						// CompatUtil fallback, the asset is written directly with the same
						// pending-flag handling as the pre-Gingerbread route.
						if (CompatUtil.hasFallbackHandler())
							CompatUtil.handleFallback(Gallery197360.this);
						else {
							try {
								if (asset != "") {															
									try {										
										wallpaperPending = true;									
										InputStream in = getResources().getAssets().open(asset);
										WallpaperManager manager = WallpaperManager.getInstance(this);
										try {
											manager.setStream(in);
										} finally {
											in.close();
										}
										
							    		getActivityTitleForAnalytics();
									} catch (IOException e2) {
										wallpaperPending = false;
										Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
									}	
								}
							} catch (NullPointerException e3) {
								// Ignored; nothing more to try.
							}
						}
					}
					
					return;
				}			
			}
		}
	}

	@Override
	public final void onPhotoClick(int position) {
		try {
			// The target activity is looked up by name at run time; if the class is absent, the
			// tap does nothing. CLEAR_TOP reuses an existing instance of it, and the position
			// travels as "index_position".
			final Class<?> photoContentClass = Class.forName("com.mivorio.dev584538.app948331.Gallery197360_Content");
			Intent i = new Intent(this, photoContentClass);

			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			i.putExtra("index_position", position);

			Navigator.startActivity(this, i);
		} catch (ClassNotFoundException e) {
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() { return getString(R.string.Gallery197360_activity_title); }
	
	@Override
	protected String getActivityTypeForAnalytics() { return "Photo Index"; }

	@Override
	protected boolean getHandleCustomWindowColor() { return false; }

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() { return false; }

	@Override
	protected boolean isParentReachable() {
		return parentHelper.isParentReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onBackPressed() {		
		super.onBackPressed();
	}

    @Override
    public boolean onContextItemSelected(MenuItem item) {
    	// The item id is the adapter position set by PhotoViewHolder.onCreateContextMenu; -1 is
    	// left to super.
    	int menuItemPosition = item.getItemId();

		if (menuItemPosition != -1) {
			switch (item.getGroupId()) {
			case 1:
				if (wallpaperEnabled) {
					requestCode = 2;
					selectedItemId = menuItemPosition;
					
					int hasWritePermission = ContextCompat.checkSelfPermission(this,
						        Manifest.permission.WRITE_EXTERNAL_STORAGE);

						// If do not have permissions then request it now
						if (hasWritePermission != PackageManager.PERMISSION_GRANTED) {
			                // In the rationale dialog only OK requests the permission. Cancel
			                // dismisses it silently because the listener acts only on
			                // BUTTON_POSITIVE.
			                if (ActivityCompat.shouldShowRequestPermissionRationale(this,
			                        Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
			                    String message = getString(R.string.file_save_permission_request);

			                    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			                        @Override
			                        public void onClick(DialogInterface dialogInterface, int i) {
			                            switch (i) {
			                                case DialogInterface.BUTTON_POSITIVE:
			                                    ActivityCompat.requestPermissions(Gallery197360.this,
			                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
			                                            requestCode);
			                                    break;
			                            }
			                        }
			                    };

			                    AlertDialog dialog = new AlertDialog.Builder(this)
			                            .setMessage(message)
			                            .setPositiveButton(android.R.string.ok, listener)
			                            .setNegativeButton(android.R.string.cancel, listener)
			                            .create();

			                    dialog.show();
			                } else {
			                    // No rationale needed; request directly
			                    ActivityCompat.requestPermissions(Gallery197360.this,
			                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
			                            requestCode);
			                }

			                // Returns at once. The wallpaper is set later in
			                // onRequestPermissionsResult, and only if the permission is granted.
			                return true;
						} else { // has write permission
							setWallpaper(selectedItemId);
						}
				}
				break;
			// PhotoViewHolder never creates group 2; such an item is consumed with true and no
			// action.
			case 2: 
				break;
			case 3:
				Intent sendIntent = null;
				
				if (shareEnabled) {
			    	sendIntent = new Intent(Intent.ACTION_SEND);
			    	sendIntent.setType("image/jpeg");
			    	
					String path = assetPath(menuItemPosition);
					
				    if (path != "") {
				    	// The stream Uri names a content provider plus the asset path, so sharing
				    	// serves the asset without exporting it and needs no storage permission.
				    	// The type is always image/jpeg, whatever the file extension.
				    	sendIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("content://com.mivorio.dev584538.app948331.provider.FileAssetProvider/" + path));
				    	sendIntent = Intent.createChooser(sendIntent, getString(R.string.share_using));
				    } else {
				    	sendIntent = null;
				    }
				}

				if (sendIntent != null) {
					startActivity(sendIntent);
					return true;
				}

				break;
			default:
				return super.onContextItemSelected(item);
			}
			
			// Wallpaper items and a share that produced no intent still return true, consuming the
			// selection.
			return true;
		} else {
			return super.onContextItemSelected(item);
		}		
    }  
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Registered here and unregistered in onDestroy; keeping them paired prevents a leaked
		// receiver.
		registerReceiver(wallpaperReceiver, new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED));		
		
		if (appId == -1)
			appId = AppIdProvider.getAppId(this);

		setToolbarTitle(R.string.Gallery197360_activity_title);
		
		recyclerView = this.findViewById(R.id.recycler);
		
		if (recyclerView != null) {
			WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);

			@SuppressWarnings("deprecation")
			Display disp = wm.getDefaultDisplay();

			// Worked example at 1000x1800: min(333, 600) gives 333, and 1000/333.0 is about 3.003
			// while integer division gives 3. Because 3 < 3.003, spanCount becomes 4 and the edge
			// becomes 1000/4 = 250, so columns fill the width. At 1080x1920 it stays 3 columns of
			// 360.
			thumbnailSize = Math.min(disp.getWidth() / 3, disp.getHeight() / 3);
			
			double spanCountBoundary = disp.getWidth() / (double) thumbnailSize;
			spanCount = disp.getWidth() / thumbnailSize;

			if (spanCount < spanCountBoundary)
				spanCount++;

			thumbnailSize = disp.getWidth() / spanCount;
			recyclerView.setHasFixedSize(true);

			switch (layoutType) {
			case 0:
				layoutManager = new LinearLayoutManager(this);
				break;
			case 1:
				layoutManager = new GridLayoutManager(this, spanCount);
				break;
			default:
				layoutManager = new LinearLayoutManager(this);
				break;
			}

			recyclerView.setLayoutManager(layoutManager);
			adapter = new PhotoAdapter(this, thumbnailSize, this);

			// Spacing decoration is added only in grid mode.
			if (layoutType == 1)
				recyclerView.addItemDecoration(new SpacingItemDecoration(this, 4.0F));

			recyclerView.setAdapter(adapter);
		}	
		
		LinearLayout contentAdLayout = findViewById(R.id.contentAdLayout);

		// The ad is loaded here and again in onDelayedAdLoad.
		AdManager.loadAd(this, contentAdLayout);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDelayedAdLoad() {	
		super.onDelayedAdLoad();
		
		LinearLayout contentAdLayout = findViewById(R.id.contentAdLayout);

		AdManager.loadAd(this, contentAdLayout);
	}

	@Override
	public void onDestroy() { 
		super.onDestroy();
		unregisterReceiver(wallpaperReceiver); 
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
    switch (requestCode) {
        case 2: {
            // The stored position is used only for request 2 when the permission is granted. A
            // denial, or an empty result from a cancelled request, does nothing.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
           		setWallpaper(selectedItemId);
            }
            break;
        }

        default: {        	
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
    }
}	

	@Override
	protected void onResume() {
		super.onResume();	
	}

	@Override
	protected void onStart() {
		super.onStart();		
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void setContentView() {
		// Supplies the layout that contains R.id.recycler and R.id.contentAdLayout, both looked up
		// in onCreate.
		setContentView(R.layout.photo_index_main);
	}
}
