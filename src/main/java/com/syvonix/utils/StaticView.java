/*
 * Builds the photo source picker: the caller shows the returned builder, and each choice starts a
 * screen for a result under its own request code, so the activity's onActivityResult can tell the
 * three apart.
 */
package com.syvonix.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.ArrayAdapter;

import com.syvonix.R;
import com.syvonix.SnapMemoGalleryActivity;

public class StaticView {

	/**
	 * Camera into photoUri (1001), an image from the device's gallery (1002) or a photo from the
	 * app's own album (1004).
	 */
	public static AlertDialog.Builder initPhotoDialogSnapMemo(final Activity activity, final Uri photoUri, String[] items) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(activity.getString(R.string.title_select_image));
		builder.setAdapter(new ArrayAdapter<String>(activity, R.layout.select_dialog_item, items), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				// Choices go by position in items: positions 0 and 1 are fixed, and any later
				// position opens the album.
				if (item == 0) {
					Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					// The camera writes the picture to photoUri, so the caller reads it from
					// there.
					intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
					activity.startActivityForResult(intent, 1001);
				} else if (item == 1) {
					Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
					intent.setType("image/*");
					// The chooser lists every app that can hand back an image.
					activity.startActivityForResult(Intent.createChooser(intent, "Complete action using"), 1002);
				} else {
					Intent intent = new Intent(activity, SnapMemoGalleryActivity.class);
					intent.putExtra(Enum.BUNDLE_KEY.KEY_MEMO_SELECT_FROM_GALLERY.getValue(), true);
					activity.startActivityForResult(intent, 1004);
				}
			}
		});
		return builder;
	}
}
