/*
 * Static helpers for the app's folders on external storage, photo crop requests, barcode bitmaps,
 * one shared progress dialog, and downloading a zip and then unpacking it. downloadFile moves a
 * progress bar while the file comes in, tells the listener once it is in, then unzips and reports
 * each entry and the end. mProgressDialog is the only shared state, so these helpers keep at most
 * one progress dialog.
 */
package com.syvonix.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class Utils {
	/**
	 * Built once, when the class loads, from the storage directory at that moment.
	 */
	public static final String SYVONIX_MAIN_PATH = Environment.getExternalStorageDirectory() + "/SyvoNix";

	private static ProgressDialog mProgressDialog;

	public static void initMainFolder(Context context) {
		// mkdirs also creates any missing parents and leaves folders that already exist as they
		// are.
		new File(SYVONIX_MAIN_PATH + "/memo").mkdirs();
		new File(SYVONIX_MAIN_PATH + "/promotion/file").mkdirs();
		new File(SYVONIX_MAIN_PATH + "/promotion/zip").mkdirs();
		new File(SYVONIX_MAIN_PATH + "/promotion/cover").mkdirs();
	}

	public static File createImageFile(Context context) throws IOException {
		File dir = new File(SYVONIX_MAIN_PATH);
		dir.mkdirs();
		// createTempFile adds random characters between the prefix and the suffix and creates the
		// empty file, so two calls in the same millisecond still get different names.
		return File.createTempFile("IMG_" + System.currentTimeMillis() + "_", ".jpg", dir);
	}

	public static void doCrop(final Activity activity, final int requestCode, int outputX, int outputY, Uri source, Uri output) {
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(source, "image/*");
		PackageManager pm = activity.getPackageManager();
		// The crop extras are not needed to find the apps, so the lookup runs first, and an empty
		// result ends with a toast.
		List<ResolveInfo> list = pm.queryIntentActivities(intent, 0);
		if (list.size() == 0) {
			Toast.makeText(activity, "Can not find image crop app", Toast.LENGTH_SHORT).show();
			return;
		}
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", outputX);
		intent.putExtra("outputY", outputY);
		intent.putExtra("scale", true);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, output);

		final List<CropOption> cropOptions = new ArrayList<CropOption>();
		for (ResolveInfo res : list) {
			CropOption co = new CropOption();
			co.title = pm.getApplicationLabel(res.activityInfo.applicationInfo);
			co.icon = pm.getApplicationIcon(res.activityInfo.applicationInfo);
			// Each option copies the full intent with its extras and makes it explicit for that
			// one app.
			co.appIntent = new Intent(intent);
			co.appIntent.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
			cropOptions.add(co);
		}
		if (cropOptions.size() == 1) {
			activity.startActivityForResult(cropOptions.get(0).appIntent, requestCode);
			return;
		}
		ArrayAdapter<CropOption> adapter = new ArrayAdapter<CropOption>(activity, android.R.layout.select_dialog_item, cropOptions) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// The cast relies on the platform's select_dialog_item layout being a single
				// TextView; text and icon come from the option instead of its toString.
				TextView view = (TextView) super.getView(position, convertView, parent);
				view.setText(getItem(position).title);
				view.setCompoundDrawablesWithIntrinsicBounds(getItem(position).icon, null, null, null);
				return view;
			}
		};
		new AlertDialog.Builder(activity).setTitle("Choose Crop App").setAdapter(adapter, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				activity.startActivityForResult(cropOptions.get(item).appIntent, requestCode);
			}
		}).show();
	}

	public static Bitmap encode(String contents, BarcodeFormat format, int width, int height, int color) throws WriterException {
		BitMatrix matrix = new MultiFormatWriter().encode(contents, format, width, height);
		// The bitmap takes its size from the matrix.
		int w = matrix.getWidth();
		int h = matrix.getHeight();
		int[] pixels = new int[w * h];
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				// Row-major index: with w at 200, pixel (3, 2) goes to 2 * 200 + 3 = 403; set
				// modules take color, the others opaque white.
				pixels[y * w + x] = matrix.get(x, y) ? color : Color.WHITE;
			}
		}
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
		return bitmap;
	}

	public static void showProgressDialog(Context context, String title, String message) {
		// Closes any earlier dialog first, so only the newest is held and none is left on screen.
		dismissProgressDialog();
		mProgressDialog = ProgressDialog.show(context, title, message, true);
	}

	public static void dismissProgressDialog() {
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}
		mProgressDialog = null;
	}

	public static void downloadFile(Context context, final ProgressBar progressBar, String url, final String zipFolder, final String zipName,
			final String unzipFolder, final DownloadFile.OnDownloadListener listener) {
		new File(zipFolder).mkdirs();
		new DownloadFile(new DownloadFile.DownloadListener() {
			public void onDownloading(int downloadedSize, int totalSize) {
				// Percent of the total: 512 of 2048 bytes gives 0.25 * 100 = 25.
				progressBar.setProgress((int) (((double) downloadedSize / (double) totalSize) * 100));
			}

			public void onDownloadComplete(String zipFileName) {
				File zipFile = new File(zipFolder, zipFileName);
				// The listener hears of the finished download, with the file's path and size,
				// before unzipping starts.
				listener.onDownloadComplete(true, zipFile.getAbsolutePath(), zipFile.length(), zipFileName);
				unzip(zipFile, unzipFolder, listener);
			}

			public void onDownloadError(String msg) {
				// On failure the path is the one asked for, the size is 0, and the message takes
				// the place of the file name.
				listener.onDownloadComplete(false, zipFolder + "/" + zipName, 0, msg);
			}
		}).execute(url, zipName, zipFolder);
	}

	private static void unzip(File zipFile, String unzipFolder, DownloadFile.OnDownloadListener listener) {
		try {
			ZipFile zip = new ZipFile(zipFile);
			// total counts every entry, folders included, matching the count reported after each
			// entry.
			int total = zip.size();
			int count = 0;
			Enumeration<? extends ZipEntry> entries = zip.entries();
			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();
				// Writes only into the folder the caller made: once it is deleted (a cancelled
				// download), the next entry fails and the unzip ends in onUnzipError.
				File file = new File(unzipFolder, entry.getName());
				if (entry.isDirectory()) {
					file.mkdir();
				} else {
					copy(zip.getInputStream(entry), new FileOutputStream(file));
				}
				listener.onUnziping(++count, total);
			}
			zip.close();
			listener.onUnzipComplete(unzipFolder);
		} catch (IOException e) {
			// Any IOException stops the unpacking at that entry; the listener gets its text and no
			// completion.
			listener.onUnzipError(e.toString());
		}
	}

	public static void deleteDirectory(File dir) {
		// listFiles gives null for a plain file, which is then deleted directly; a folder's
		// contents go first because a folder must be empty to be deleted.
		File[] files = dir.listFiles();
		if (files != null) {
			for (File file : files) {
				deleteDirectory(file);
			}
		}
		dir.delete();
	}

	public static void deleteFolder(String parent, String name) {
		deleteDirectory(new File(parent, name));
	}

	public static void deleteFile(String folder, String name) {
		new File(folder, name).delete();
	}

	public static boolean checkFolderExists(String path) {
		return new File(path).isDirectory();
	}

	public static void copy(File from, File to) throws IOException {
		copy(new FileInputStream(from), new FileOutputStream(to));
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[8192];
		int len;
		while ((len = in.read(buffer)) > 0) {
			out.write(buffer, 0, len);
		}
		in.close();
		out.close();
	}

	public static void combineImages(Bitmap photo, Bitmap drawing, File out) throws IOException {
		// Drawing needs a mutable bitmap, so a copy is made and the photo stays as it is.
		Bitmap result = photo.copy(Bitmap.Config.ARGB_8888, true);
		// The whole drawing is stretched to the photo's size, so a drawing of another size still
		// lines up.
		new Canvas(result).drawBitmap(drawing, null, new Rect(0, 0, result.getWidth(), result.getHeight()), null);
		FileOutputStream os = new FileOutputStream(out);
		result.compress(Bitmap.CompressFormat.JPEG, 100, os);
		os.close();
	}
}
