/*
 * Takes memo photos from the camera or the gallery, has them cropped, asks for a price and a note,
 * and records each photo in gallery.json grouped by day. The camera button makes the target file
 * and starts request 1001, a gallery pick returns as 1002, and both then start a crop request 1003
 * whose result opens the price and note dialog that calls addToGallery. mPhotoFile and mPhotoUri
 * are the state shared by these steps and are kept across recreation through the saved instance
 * bundle. The other buttons open the gallery, project and tutorial screens.
 */
package com.syvonix;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.InputType;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;
import com.syvonix.utils.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;

public class SnapMemoActivity extends CoreActivity implements View.OnClickListener
{
	// Member
	private Uri mPhotoUri;
	/**
	 * Path recorded by addToGallery; set only by the camera button or from saved state, and in
	 * both places mPhotoUri is built from it.
	 */
	private File mPhotoFile;
	
    @Override
	protected void onCreate(Bundle savedInstanceState) 
    {
    	super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_snap_memo);
        
        findViewById(R.id.snap_memo_btn_camera).setOnClickListener(this);
        findViewById(R.id.snap_memo_btn_gallery).setOnClickListener(this);
        findViewById(R.id.snap_memo_btn_project).setOnClickListener(this);
        findViewById(R.id.snap_memo_btn_info).setOnClickListener(this);
        
        // Makes sure both JSON stores exist before addToGallery or the project screen reads them.
        this.initConfigFile();
        // A screen recreated while the camera ran gets back the file the camera writes into.
        if(savedInstanceState != null && savedInstanceState.getString("photo_file") != null)
        {
        	mPhotoFile = new File(savedInstanceState.getString("photo_file"));
        	mPhotoUri = Uri.fromFile(mPhotoFile);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
    	super.onSaveInstanceState(outState);
    	// Nothing is saved before the camera has been used, so onCreate finds no key and both
    	// fields stay null.
    	if(mPhotoFile != null)
    	{
    		outState.putString("photo_file", mPhotoFile.getAbsolutePath());
    	}
    }
    
    @Override
    protected void onStart() 
    {
    	super.onStart();
    	// Each time the screen becomes visible, one app-view hit is sent to Google Analytics under
    	// this fixed screen name.
    	Tracker t = GoogleAnalytics.getInstance(this).getTracker(getString(R.string.ga_trackingId));
		t.set("&cd", "SNAP_MEMO_SCREEN");
    	t.send(MapBuilder.createAppView().build());
    }
    
    private void initConfigFile()
    {
    	// An existing file is left as it is; a missing one gets an empty JSON array so later
    	// JSONArray parsing succeeds. FileWriter does not create the memo folder, so if it is
    	// missing the exception is only printed.
    	File file = new File(Utils.SYVONIX_MAIN_PATH + "/memo/gallery.json");
		if(!file.exists())
		{
			JSONArray jsArrGallery = new JSONArray();
			
			try 
			{
				FileWriter s_file = new FileWriter(Utils.SYVONIX_MAIN_PATH + "/memo/gallery.json");
				s_file.write(jsArrGallery.toString());
				s_file.flush();
				s_file.close();
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
			}
		}
		
		// Same for the project store read by SnapMemoCreateProjectActivity.
		file = new File(Utils.SYVONIX_MAIN_PATH + "/memo/project.json");
		if(!file.exists())
		{
			JSONArray jsArrGallery = new JSONArray();
			
			try 
			{
				FileWriter s_file = new FileWriter(Utils.SYVONIX_MAIN_PATH + "/memo/project.json");
				s_file.write(jsArrGallery.toString());
				s_file.flush();
				s_file.close();
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
			}
		}
    }
    
    @Override
	protected void onActivityResult(int requestCode, int resultCode, final Intent data) 
    {
    	switch(requestCode)
		{
			case 1001: // Picture taken by camera.
				
				// The camera wrote into mPhotoFile through EXTRA_OUTPUT, so mPhotoUri is passed
				// for both URIs of the crop request; a cancelled capture ends the flow here.
				if(resultCode == Activity.RESULT_OK)
				{
					Utils.doCrop(this, 1003, 640, 640, mPhotoUri, mPhotoUri);
				}
				
				break;
			case 1002: // Picture picked from gallery.
				if(resultCode == Activity.RESULT_OK)
				{
					// The picked image's URI fills the first position while the second stays
					// mPhotoUri, and the crop reports back under the same code 1003.
					Utils.doCrop(this, 1003, 640, 640, data.getData(), mPhotoUri);
				}
				
				break;
			case 1003: // Cropped picture.
				if(resultCode == Activity.RESULT_OK)
				{
					try
			        {
			            // The dialog appears only when the crop result carries extras; without
			            // them the photo is never recorded.
			            Bundle extras = data.getExtras();
			            if(extras != null)
			            {
			        		// Add dialog to add note and price.
			        		final EditText edtPrice = new EditText(this);
			        		edtPrice.setHint(this.getString(R.string.price));
			        		edtPrice.setInputType(InputType.TYPE_CLASS_NUMBER);
			        		final EditText edtNote = new EditText(this);
			        		edtNote.setHint(this.getString(R.string.note));
			        		
			        		LinearLayout notePanel = new LinearLayout(this);
			        		notePanel.setOrientation(LinearLayout.VERTICAL);
			        		
			        		notePanel.addView(edtPrice);
			        		notePanel.addView(edtNote);

			        		// Show dialog.
			        		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
			        		alertDialogBuilder.setView(notePanel)
			        		.setPositiveButton(this.getString(R.string.btn_save), new DialogInterface.OnClickListener() 
			        		{
			        			public void onClick(DialogInterface dialog, int id) 
			        			{
			        				try
			        				{
			        					int price = 0;
			        					// An empty price field means 0. A number too large for an
			        					// int makes parseInt throw, and the catch below then drops
			        					// the whole entry, note included.
			        					if(edtPrice.getText() != null && !edtPrice.getText().toString().equals(""))
			        					{
			        						price = Integer.parseInt(edtPrice.getText().toString());
			        					}
			        					
			        					SnapMemoActivity.this.addToGallery(price, edtNote.getText().toString());
			        				}
			        				catch(Exception ex)
			        				{
			        					ex.printStackTrace();
			        				}
			        				
							    }
							 });
			        			
							 AlertDialog alertDialog = alertDialogBuilder.create();
							 // Cancelling the dialog still records the photo, with price 0 and an
							 // empty note.
							 alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
							{
								
								@Override
								public void onCancel(DialogInterface dialog) 
								{
									try
		        					{
										SnapMemoActivity.this.addToGallery(0, "");
		        					}
		        					catch(Exception ex)
		        					{
		        						ex.printStackTrace();
		        					}
								}
							});
							 alertDialog.show();
			            }
			        } 
			        catch (Exception e) 
			        {
			            e.printStackTrace();
			        }
					
				}
				break;
		}
	}

	@Override
	public void onClick(View v) 
	{
		switch(v.getId())
		{
			case R.id.snap_memo_btn_camera:
				try 
				{
					// Each capture gets a new file that replaces the previous one in both fields;
					// if creating it throws, the camera is not opened.
					mPhotoFile = Utils.createImageFile(SnapMemoActivity.this);
					mPhotoUri = Uri.fromFile(mPhotoFile);
	
					// EXTRA_OUTPUT makes the camera write the full picture into that file rather
					// than return a thumbnail in the result.
					Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					intent.putExtra(MediaStore.EXTRA_OUTPUT, mPhotoUri);
					startActivityForResult(intent, 1001);
				}
				catch(Exception ex)
				{
					ex.printStackTrace();
				}
				break;
			case R.id.snap_memo_btn_gallery:
				Intent intent = new Intent(SnapMemoActivity.this, SnapMemoGalleryActivity.class);
				startActivity(intent);
				break;
			case R.id.snap_memo_btn_project:
				Intent projectIntent = new Intent(SnapMemoActivity.this, SnapMemoProjectActivity.class);
				startActivity(projectIntent);
				break;
			case R.id.snap_memo_btn_info:
				Intent tutorialIntent = new Intent(SnapMemoActivity.this, TutorialSubActivity.class);
				tutorialIntent.putExtra(com.syvonix.utils.Enum.BUNDLE_KEY.KEY_TUTORIAL_SUB_ID.getValue(), R.drawable.snap1);
				startActivity(tutorialIntent);
				break;
		}
	}
	
	/**
	 * Appends one {path, price, note} entry for mPhotoFile to today's group, creating the group if
	 * needed, then rewrites the whole file. Exceptions go to the caller, whose catch only prints
	 * them.
	 */
	private void addToGallery(int price, String note) throws Exception
	{
		File file = new File(Utils.SYVONIX_MAIN_PATH + "/memo/gallery.json");
		FileInputStream is = new FileInputStream(file);
		
		int size = is.available();
		byte[] buffer = new byte[size];
		is.read(buffer);
		is.close();

	    Calendar now = Calendar.getInstance();
	    // No zero padding, and Calendar.MONTH starts at 0, so the ninth day of the third month
	    // gives "9:2:" followed by the year. SnapMemoCreateProjectActivity builds its selection
	    // keys from this exact string.
	    String today = now.get(Calendar.DAY_OF_MONTH) + ":" + now.get(Calendar.MONTH) + ":" + now.get(Calendar.YEAR);
		
		String strRawJson = new String(buffer);
		JSONArray jsArrGallery = new JSONArray(strRawJson);
		boolean isSameDate = false;
		
		// Only the first group with today's key gets the entry.
		for(int i = 0; i < jsArrGallery.length(); i++)
		{
			JSONObject jsGallery = jsArrGallery.getJSONObject(i);
			if(jsGallery.getString("date").equals(today))
			{
				JSONArray jsArrContent = jsGallery.getJSONArray("gallery");
				JSONObject jsContent = new JSONObject();
				jsContent.put("path", mPhotoFile.getAbsolutePath());
				jsContent.put("price", price);
				jsContent.put("note", note);
				jsArrContent.put(jsContent);
				isSameDate = true;
				break;
			}
		}
		
		// A new day's group goes to the end, so groups stay in the order their first photo was
		// saved.
		if(!isSameDate)
		{
			JSONObject jsContent = new JSONObject();
			jsContent.put("path", mPhotoFile.getAbsolutePath());
			jsContent.put("price", price);
			jsContent.put("note", note);

			JSONArray jsArrContent = new JSONArray();
			jsArrContent.put(jsContent);
			
			JSONObject jsGallery = new JSONObject();
			jsGallery.put("date", today);
			jsGallery.put("gallery", jsArrContent);
			
			jsArrGallery.put(jsGallery);
		}

		// Overwrites the file with the full updated array; a failure before this point leaves the
		// previous contents.
		FileWriter s_file = new FileWriter(Utils.SYVONIX_MAIN_PATH + "/memo/gallery.json");
		s_file.write(jsArrGallery.toString());
		s_file.flush();
		s_file.close();
	}
}
