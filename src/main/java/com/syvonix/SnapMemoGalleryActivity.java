/*
 * Shows the photos stored in gallery.json in the memo folder as a list of date groups, newest
 * group first, with each group laid out in rows of three thumbnails. Every photo is identified by
 * a key made of its group's date string, a semicolon and its index inside that group. The
 * selection vector holds these keys, a tap returns one when the screen was opened to pick a photo,
 * and deletion matches them against the file. The selected state of the multiple-select button
 * decides whether a tap toggles selection or opens the editor. Deleting rewrites the JSON file and
 * updates the adapter, and a successful edit reloads the file into a new adapter.
 */
package com.syvonix;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;
import com.syvonix.utils.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.text.DateFormatSymbols;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

public class SnapMemoGalleryActivity extends CoreActivity implements OnClickListener {
	/**
	 * Holds the keys ("date;index") of the photos currently checked in multiple mode, with no
	 * duplicates. It is cleared whenever the mode is toggled and after a delete.
	 */
	private Vector<String> vGallerySelected;
	/**
	 * True only when the launching intent asked for a single photo. In that case a tap returns the
	 * photo's key as the activity result instead of selecting or editing it.
	 */
	private boolean isSelectFromGallery;
	
	/**
	 * Request code for the editor, so onActivityResult reloads the gallery only for results coming
	 * back from that screen.
	 */
	private final int CODE_MEMO_EDIT = 1005;
	private Hashtable<String, Bitmap> hGallery; // key = full path, value = image bitmap
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_snap_memo_gallery);
		
		// Both collections are created before the file is read, so they exist even when reading or
		// parsing fails and the list is left without an adapter.
		hGallery = new Hashtable<String, Bitmap>();
		vGallerySelected = new Vector<String>();
		try{
			File galleryFile = new File(Utils.SYVONIX_MAIN_PATH + "/memo/gallery.json");
		    FileInputStream is = new FileInputStream(galleryFile);
		    // The whole file is read into one buffer sized from available() and decoded with the
		    // platform default charset.
		    int size = is.available();
		    byte[] buffer = new byte[size];
		    is.read(buffer);
		    is.close();
		    String strRawJson = new String(buffer);
		    
		    JSONArray jsArrGallery = new JSONArray(strRawJson);
		    
		    // The file keeps groups in the order they were appended, so reversing them puts the
		    // latest group at the top. For example, groups [A, B, C] are shown as C, B, A.
		    JSONArray jsArrGalleryReverse = new JSONArray();
			for(int i = jsArrGallery.length()-1; i >= 0; i--){
				jsArrGalleryReverse.put(jsArrGallery.get(i));
			}
			
		    ListView lvGallery = (ListView)findViewById(R.id.snap_gallery_lv);
		    lvGallery.setAdapter(new GalleryAdapter(jsArrGalleryReverse));
			
		}catch(Exception e){
			e.printStackTrace();
		}
		
		findViewById(R.id.snap_gallery_btn_multiple).setOnClickListener(this);
		findViewById(R.id.snap_gallery_btn_delete).setOnClickListener(this);
		findViewById(R.id.snap_gallery_btn_add_project).setOnClickListener(this);
		findViewById(R.id.snap_gallery_btn_info).setOnClickListener(this);
		
		Bundle bundle = getIntent().getExtras();
		if(bundle != null){
			// Defaults to false when the extra is absent, which gives the normal browse, select
			// and edit behaviour.
			isSelectFromGallery = bundle.getBoolean(com.syvonix.utils.Enum.BUNDLE_KEY.KEY_MEMO_SELECT_FROM_GALLERY.getValue(), false);
		}
		
		// For the Thai language setting, the multiple-select button gets its Thai artwork.
		if(com.syvonix.utils.Enum.lang.equals(com.syvonix.utils.Enum.LANG.TH.getValue())){
			ImageButton ibMultiple = (ImageButton)findViewById(R.id.snap_gallery_btn_multiple);
			ibMultiple.setImageResource(R.drawable.button_select_th);
		}
		
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.snap_gallery_btn_multiple:
			// The button's selected state doubles as the multiple-mode flag. getView and the tap
			// handler both read it back from the view.
			v.setSelected(!v.isSelected() ? true : false);
			// Switching mode in either direction drops the current selection, and the redraw below
			// hides or shows the check frames and clears the check marks.
			vGallerySelected.removeAllElements();
			
			ListView lvGallery = (ListView)findViewById(R.id.snap_gallery_lv);
		    BaseAdapter adapter = ((BaseAdapter)lvGallery.getAdapter());
		    if(adapter != null)
		    	adapter.notifyDataSetChanged();
			
			break;
		case R.id.snap_gallery_btn_info:
			Intent intentInfo = new Intent(SnapMemoGalleryActivity.this, TutorialSubActivity.class);
			intentInfo.putExtra(com.syvonix.utils.Enum.BUNDLE_KEY.KEY_TUTORIAL_SUB_ID.getValue(), R.drawable.snap3);
	 		startActivity(intentInfo);
	 		
			break;
		case R.id.snap_gallery_btn_delete:
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
			alertDialogBuilder.setTitle(getString(R.string.alert_delete_photo));
			alertDialogBuilder
				.setMessage(getString(R.string.alert_ask_delete_photo))
				.setPositiveButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// The empty-selection check runs only after the user confirms, so the
						// dialog always appears first.
						if(vGallerySelected.size() == 0){
							Toast.makeText(SnapMemoGalleryActivity.this, getString(R.string.alert_no_photo_selected), Toast.LENGTH_SHORT).show();
						}else{
							try {
								deleteGallery();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				})
				.setNegativeButton(getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
					}
				});

			AlertDialog alertDialog = alertDialogBuilder.create();
			alertDialog.show();
			
			break;
		case R.id.snap_gallery_btn_add_project:
			if(vGallerySelected.size() == 0){
				Toast.makeText(this, getString(R.string.alert_no_photo_selected), Toast.LENGTH_SHORT).show();
			}else{
				// The selection is passed as a plain String array of "date;index" keys, in the
				// order the photos were checked.
				String[] strArrGallerySelected = new String[vGallerySelected.size()];
				vGallerySelected.copyInto(strArrGallerySelected);
				
				Intent intent = new Intent(SnapMemoGalleryActivity.this, SnapMemoCreateProjectActivity.class);
				intent.putExtra(com.syvonix.utils.Enum.BUNDLE_KEY.KEY_MEMO_GALLERY_SELECT.getValue(), strArrGallerySelected);
				startActivity(intent);
	     	 	
			}
			break;
		}
		
	}

	/**
	 * Builds one list row per date group from the reversed JSON array. Rows are located only by
	 * position: getItem and getItemId expose no item data.
	 */
	class GalleryAdapter extends BaseAdapter{
		private LayoutInflater m_inflater;
		private JSONArray jsArrGallery;
		
		private Locale mLocale;
		
		public GalleryAdapter(JSONArray jsArrGallery){
			this.jsArrGallery = jsArrGallery;
			this.m_inflater = getLayoutInflater();
			
			mLocale = new Locale(com.syvonix.utils.Enum.lang);
		}
		
		/**
		 * Expects the array in file order and reverses it itself, matching the order the
		 * constructor is given in onCreate.
		 */
		public void setGallery(JSONArray jsArrGallery){
			JSONArray jsArrGalleryReverse = new JSONArray();
			
			try{
				for(int i = jsArrGallery.length()-1; i >= 0; i--){
					jsArrGalleryReverse.put(jsArrGallery.get(i));
				}
			}catch(Exception e){
				e.printStackTrace();
			}
			
		    this.jsArrGallery = jsArrGalleryReverse;
		}
		
		@Override
		public int getCount() {
			return jsArrGallery.length();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			if(convertView == null){
				convertView = m_inflater.inflate(R.layout.item_gallery, null);
			}
			
			try{
				JSONObject jsGallery = jsArrGallery.getJSONObject(position);
				
				// display date information
				String[] strArrDate = jsGallery.getString("date").split(":");
				if(com.syvonix.utils.Enum.lang.equals(com.syvonix.utils.Enum.LANG.TH.getValue())){
					// Thai display adds 543 to the year, so "2014" is shown as "2557".
					int year = Integer.parseInt(strArrDate[2]) + 543;
					strArrDate[2] = year+"";
				}
				
				((TextView)convertView.findViewById(R.id.item_gallery_date)).setText(strArrDate[0] + " " + DateFormatSymbols.getInstance(mLocale).getMonths()[Integer.parseInt(strArrDate[1])] + " " + strArrDate[2]);

				// create photo panel
				LinearLayout subGalleryPanel = new LinearLayout(SnapMemoGalleryActivity.this);
				subGalleryPanel.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
				
				LinearLayout galleryPanel = (LinearLayout)convertView.findViewById(R.id.item_gallery_panel);
				// The row view may be recycled from another group, so its old thumbnail rows are
				// removed before new ones are added.
				galleryPanel.removeAllViews();
				galleryPanel.addView(subGalleryPanel);
				
				final JSONArray jsArrContent = jsGallery.getJSONArray("gallery");
				for(int i = 0; i < jsArrContent.length(); i++){
					// A new horizontal row starts after every third photo. Seven photos give rows
					// of 3, 3 and 1.
					if(subGalleryPanel.getChildCount() == 3){
						subGalleryPanel = new LinearLayout(SnapMemoGalleryActivity.this);
					    subGalleryPanel.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
					    subGalleryPanel.setPadding(0, 5, 0, 0);
					    galleryPanel.addView(subGalleryPanel);
					}
					
					FrameLayout frameGallery = (FrameLayout)m_inflater.inflate(R.layout.item_subgallery, null);
					// Zero width with weight 1 splits each row into three equal columns. Columns 0
					// and 1 get a 5-pixel right gap and column 2 does not.
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1.0f);
					if(i % 3 < 2){
						params.rightMargin = 5;
					}
					frameGallery.setLayoutParams(params);
					// The tag is the photo's key. Since it includes the date, it stays valid
					// whatever order the groups are shown in.
					frameGallery.setTag(jsGallery.getString("date") + ";" + i);
					// The check mark shows whether this photo is in the selection.
					frameGallery.findViewById(R.id.item_subgallery_check).setVisibility(vGallerySelected.contains(frameGallery.getTag().toString()) ? View.VISIBLE : View.INVISIBLE);
					frameGallery.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							// if is selected from gallery
							if(isSelectFromGallery){
								Intent data = new Intent();
								data.putExtra(com.syvonix.utils.Enum.BUNDLE_KEY.KEY_MEMO_GALLERY_RESULT.getValue(), v.getTag().toString());
								setResult(RESULT_OK, data);
								finish();
							}else{
								// When the mode button is not selected, the tap opens the editor
								// instead of toggling the check mark.
								if(findViewById(R.id.snap_gallery_btn_multiple).isSelected()){
									// if it's in multiple mode
									if(v.findViewById(R.id.item_subgallery_check).getVisibility() == View.VISIBLE){
										v.findViewById(R.id.item_subgallery_check).setVisibility(View.INVISIBLE);
										vGallerySelected.remove(v.getTag().toString());
									}else{
										v.findViewById(R.id.item_subgallery_check).setVisibility(View.VISIBLE);
										if(!vGallerySelected.contains(v.getTag().toString())){
											vGallerySelected.add(v.getTag().toString());
										}
									}
								}else{
									// normal mode photo
									try{
										// The index half of the tag selects the photo inside this
										// group's array, and the date half is sent as the project
										// name.
										int index = Integer.parseInt(v.getTag().toString().split(";")[1]);
							     	 	Intent intent = new Intent(SnapMemoGalleryActivity.this, SnapMemoEditActivity.class);
										intent.putExtra(com.syvonix.utils.Enum.BUNDLE_KEY.KEY_MEMO_GALLERY_SELECT.getValue(), jsArrContent.getJSONObject(index).toString());
										intent.putExtra(com.syvonix.utils.Enum.BUNDLE_KEY.KEY_MEMO_GALLERY_INDEX.getValue(), index);
										intent.putExtra(com.syvonix.utils.Enum.BUNDLE_KEY.KEY_MEMO_PROJECT_NAME.getValue(), v.getTag().toString().split(";")[0]);
										intent.putExtra(com.syvonix.utils.Enum.BUNDLE_KEY.KEY_MEMO_IS_EDIT_GALLERY.getValue(), true);
										startActivityForResult(intent, CODE_MEMO_EDIT);
									}catch(Exception e){
										e.printStackTrace();
									}
								}
							}
						}
					});
					
					// The check-frame overlay is shown only in multiple mode. Otherwise it is
					// GONE, so it takes no space.
					if(findViewById(R.id.snap_gallery_btn_multiple).isSelected()){
						frameGallery.findViewById(R.id.item_subgallery_frame_check).setVisibility(View.VISIBLE);
					}else{
						frameGallery.findViewById(R.id.item_subgallery_frame_check).setVisibility(View.GONE);
					}
					subGalleryPanel.addView(frameGallery);
					
					JSONObject jsContent = jsArrContent.getJSONObject(i);
					// Bitmaps already decoded are reused from the cache. Otherwise the file is
					// loaded through AQuery and the callback stores it under the url it reports.
					// Later lookups here use the JSON path, so reuse depends on the two strings
					// matching.
					if(hGallery.containsKey(jsContent.getString("path"))){
						new AQuery(frameGallery.findViewById(R.id.item_subgallery_img)).image(hGallery.get(jsContent.getString("path")));
						
					}else{
						new AQuery(frameGallery.findViewById(R.id.item_subgallery_img)).image(
							new File(jsContent.getString("path")),
							false,
							0,
							new BitmapAjaxCallback(){

								@Override
								protected void callback(String url, ImageView iv, Bitmap bm, AjaxStatus status) {
									if(bm != null){
										hGallery.put(url, bm);
									}
									
									// The superclass callback is still called so AQuery sets the
									// bitmap on the ImageView.
									super.callback(url, iv, bm, status);
								}
							}
						);
					}
					
				}


				// Pads the last row with blank white cells so its photos keep a third of the
				// width. A group with one photo gets two fillers, and an empty group gets three.
				if(subGalleryPanel.getChildCount() < 3){
					int childCount = subGalleryPanel.getChildCount();
					for(int i = 0; i < (3-childCount); i++){
						FrameLayout frameGallery = (FrameLayout)m_inflater.inflate(R.layout.item_subgallery, null);
						frameGallery.setBackgroundColor(Color.WHITE);
						LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1.0f);
						if(i % 3 < 2){
							params.rightMargin = 5;
						}
						frameGallery.setLayoutParams(params);
						subGalleryPanel.addView(frameGallery);
					}
					
				}
				
			}catch(Exception e){
				e.printStackTrace();
			}
			
			return convertView;
		}
	    
	}
	
	/**
	 * Rebuilds gallery.json without the selected photos and deletes their image files. Groups left
	 * with no photos are dropped entirely. Keys are matched against the file's own order, which
	 * the key's date and index make independent of the reversed display.
	 */
	private void deleteGallery() throws Exception{
		try{
			File galleryFile = new File(Utils.SYVONIX_MAIN_PATH + "/memo/gallery.json");
		    FileInputStream is = new FileInputStream(galleryFile);
		    int size = is.available();
		    byte[] buffer = new byte[size];
		    is.read(buffer);
		    is.close();
		    String strRawJson = new String(buffer);
		    
		    JSONArray jsArrGallery = new JSONArray(strRawJson);
		    JSONArray jsArrNewGallery = new JSONArray();
		    for(int i = 0; i < jsArrGallery.length(); i++){
		    	JSONObject jsGallery = jsArrGallery.getJSONObject(i);
		    	JSONArray jsArrContent = jsGallery.getJSONArray("gallery");
		    	
		    	JSONArray jsArrNewContent = new JSONArray();
		    	for(int j = 0; j < jsArrContent.length(); j++){
		    		// The key is rebuilt the same way getView builds a tag, so a photo is removed
		    		// only if its exact "date;index" was selected.
		    		if(!vGallerySelected.contains(jsGallery.getString("date") + ";" + j)){
		    			jsArrNewContent.put(jsArrContent.getJSONObject(j));
		    		}else{
		    			// delete old image file here
		       	 		new File(jsArrContent.getJSONObject(j).getString("path")).delete();
		    		}
		    	}
		    	
		    	if(jsArrNewContent.length() > 0){
		    		JSONObject jsNewGallery = new JSONObject();
			    	jsNewGallery.put("date", jsGallery.getString("date"));
			    	jsNewGallery.put("gallery", jsArrNewContent);
			    	
			    	jsArrNewGallery.put(jsNewGallery);	    		
		    	}
		    }
		    
		    // Overwrites the file with the filtered array, still in file order, before the
		    // in-memory state is updated.
		    FileWriter file = new FileWriter(Utils.SYVONIX_MAIN_PATH + "/memo/gallery.json");
	        file.write(jsArrNewGallery.toString());
	        file.flush();
	        file.close();
	        
	        // The old keys must be cleared here because the remaining photos in a group are
	        // re-indexed. After deleting index 0, the photo that was at index 1 becomes the new
	        // "date;0".
	        vGallerySelected.removeAllElements();
	        
	        GalleryAdapter adapter = (GalleryAdapter)((ListView)findViewById(R.id.snap_gallery_lv)).getAdapter();
	        // setGallery reverses the array, so the list keeps showing the newest group first.
	        adapter.setGallery(jsArrNewGallery);
	        adapter.notifyDataSetChanged();
		    
		}catch(Exception e){
			e.printStackTrace();
		}
		
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch(requestCode){
			case CODE_MEMO_EDIT:
				if(resultCode == RESULT_OK){
					Bundle bundle = data.getExtras();
					
					if(bundle != null){
						try{
							File galleryFile = new File(Utils.SYVONIX_MAIN_PATH + "/memo/gallery.json");
						    FileInputStream is = new FileInputStream(galleryFile);
						    int size = is.available();
						    byte[] buffer = new byte[size];
						    is.read(buffer);
						    is.close();
						    String strRawJson = new String(buffer);
						    
						    JSONArray jsArrGallery = new JSONArray(strRawJson);
							
							JSONArray jsArrGalleryReverse = new JSONArray();
							for(int i = jsArrGallery.length()-1; i >= 0; i--){
								jsArrGalleryReverse.put(jsArrGallery.get(i));
							}
						    
						    // refresh gallery here
						    hGallery.clear();
						    ((ListView)findViewById(R.id.snap_gallery_lv)).setAdapter(new GalleryAdapter(jsArrGalleryReverse));
							
						}catch(Exception e){
							e.printStackTrace();
						}
					}
				
				}
				
				break;
			default:
				break;
		}
		
	}
	
}
