/*
 * Adds gallery photos chosen on another screen to a named project, either one picked from the list
 * of existing projects or one given a new title. The selection arrives in the intent as keys of
 * the form date;index pointing into gallery.json. addProject copies each matching photo into a
 * folder named after the project under memo, records the copies in project.json, refreshes the
 * list and opens the project detail screen. Both JSON stores are read fresh on each call, and the
 * project store is rewritten whole.
 */
package com.syvonix;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.syvonix.utils.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

public class SnapMemoCreateProjectActivity extends CoreActivity implements View.OnClickListener
{
	// Member
	private Vector<String> vGallerySelected;
	
    @Override
	protected void onCreate(Bundle savedInstanceState) 
    {
    	super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_snap_addproject);

        this.vGallerySelected = new Vector<String>();
        
        Bundle b = this.getIntent().getExtras();
        if(b != null)
        {
        	String[] strArrGallerySelected = b.getStringArray(com.syvonix.utils.Enum.BUNDLE_KEY.KEY_MEMO_GALLERY_SELECT.getValue());
        	for(int i = 0; i < strArrGallerySelected.length; i++)
        	{
        		this.vGallerySelected.add(strArrGallerySelected[i]);
        	}
        }
        
        try
		{
			// If project.json cannot be read or parsed, the list stays empty and the error is
			// printed; the add button below is still wired.
			File file = new File(Utils.SYVONIX_MAIN_PATH + "/memo/project.json");
			FileInputStream is = new FileInputStream(file);
			
			int size = is.available();
			byte[] buffer = new byte[size];
			is.read(buffer);
			is.close();
			
			String strRawJson = new String(buffer);
			JSONArray jsArrProject = new JSONArray(strRawJson);
			
			((ListView)this.findViewById(R.id.snap_create_project_lv)).setAdapter(new ProjectAdapter(jsArrProject));
			((ListView)this.findViewById(R.id.snap_create_project_lv)).setOnItemClickListener(new AdapterView.OnItemClickListener() 
			{
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
				{
					try
					{
						// Each row's tag holds its project name, set in getView, so a click adds
						// the selection to that existing project.
						SnapMemoCreateProjectActivity.this.addProject(view.getTag().toString());
					}
					catch(Exception ex)
					{
						ex.printStackTrace();
					}
				}
			});
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
        
        findViewById(R.id.snap_create_project_btn_add).setOnClickListener(this);
    }
    
	@Override
	public void onClick(View v) 
	{
		switch(v.getId())
		{
			case R.id.snap_create_project_btn_add:
				// Ask for the project title.
				final EditText edtTitle = new EditText(this);
				edtTitle.setHint(this.getString(R.string.your_title));

				// Show dialog.
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
				alertDialogBuilder.setTitle(this.getString(R.string.create_project_title));
				alertDialogBuilder.setView(edtTitle)
				.setPositiveButton(this.getString(R.string.btn_continue), new DialogInterface.OnClickListener() 
				{
					public void onClick(DialogInterface dialog, int id) 
					{
						// An empty title is ignored and the dialog simply closes. A title equal to
						// an existing project's name adds to that project rather than making a
						// second one.
						if(edtTitle.getText() != null && !edtTitle.getText().toString().equals(""))
						{
							try
							{
								SnapMemoCreateProjectActivity.this.addProject(edtTitle.getText().toString());
							}
							catch(Exception ex)
							{
								ex.printStackTrace();
							}
						}
					}
				})
				.setNegativeButton(this.getString(R.string.btn_cancel), new DialogInterface.OnClickListener() 
		        {
		            public void onClick(DialogInterface dialog, int id) 
		            {
		                // Do nothing
		            }
		         });
				 
				 AlertDialog alertDialog = alertDialogBuilder.create();
				 alertDialog.show();
				
				break;
		}
	}
	
	class ProjectAdapter extends BaseAdapter
	{
		private LayoutInflater m_inflater;
		/**
		 * Read only by getCount and getView; getItem and getItemId return fixed values, so a row
		 * carries its project name in its tag.
		 */
		private JSONArray jsArrProject;
		
		public ProjectAdapter(JSONArray jsArrProject)
		{
			this.jsArrProject = jsArrProject;
			m_inflater = getLayoutInflater();
		}
		
		@Override
		public int getCount() 
		{
			return this.jsArrProject.length();
		}

		@Override
		public Object getItem(int position) 
		{
			return null;
		}

		@Override
		public long getItemId(int position) 
		{
			return 0;
		}

		@Override
		public View getView(int position, View m_convertView, ViewGroup parent) 
		{
			View m_row_item = m_convertView;
			// A recycled row is reused as is; its tag and text are overwritten below for the new
			// position.
			if(m_convertView == null)
			{  
				m_row_item = m_inflater.inflate(R.layout.item_memo_add, null);
			}
				
			try
			{
				JSONObject jsProject = jsArrProject.getJSONObject(position);
				m_row_item.setTag(jsProject.getString("name"));
				((TextView)m_row_item.findViewById(R.id.item_memo_add_txt)).setText(jsProject.getString("name"));
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
			}
				
			return m_row_item;
		}
		
	}
	
	/**
	 * Copies each selected photo into the project's folder and lists the copies in project.json.
	 * An existing project gets the copies appended to its gallery array, a new one is built with a
	 * fresh array. Exceptions go to the caller, so a failure partway can leave copied files that
	 * no project entry lists.
	 */
	private void addProject(String name) throws Exception
	{
		// Read gallery configuration.
		File file = new File(Utils.SYVONIX_MAIN_PATH + "/memo/gallery.json");
		FileInputStream isGal = new FileInputStream(file);
		
		int sizeGal = isGal.available();
		byte[] bufferGal = new byte[sizeGal];
		isGal.read(bufferGal);
		isGal.close();
		
		String strRawJsonGal = new String(bufferGal);
		JSONArray jsArrGallery = new JSONArray(strRawJsonGal);
		
		// Read project configuration.
		file = new File(Utils.SYVONIX_MAIN_PATH + "/memo/project.json");
		FileInputStream is = new FileInputStream(file);
		
		int size = is.available();
		byte[] buffer = new byte[size];
		is.read(buffer);
		is.close();
		
		String strRawJson = new String(buffer);
		JSONArray jsArrProject = new JSONArray(strRawJson);
		boolean isNew = true;
		int index = 0;
		
		// Names match exactly and case-sensitively; the first match wins.
		for(int i = 0; i < jsArrProject.length(); i++)
		{
			JSONObject jsProject = jsArrProject.getJSONObject(i);
			if(jsProject.getString("name").equals(name))
			{
				index = i;
				isNew = false;
				break;
			}
		}
		
		if(isNew)
		{
			JSONArray jsArrContent = new JSONArray();
			
			for(int i = 0; i < jsArrGallery.length(); i++)
			{
				JSONObject jsGallery = jsArrGallery.getJSONObject(i);
				JSONArray jsArrGalleryContent = jsGallery.getJSONArray("gallery");
				
				for(int j = 0; j < jsArrGalleryContent.length(); j++)
				{
					// With the key "d;2", only the third photo of the group dated d is taken; keys
					// naming no existing group or index match nothing.
					if(vGallerySelected.contains(jsGallery.getString("date") + ";" + j))
					{
						JSONObject jsGalleryContent = jsArrGalleryContent.getJSONObject(j);
						// The project name is used directly as the folder name.
						File folderFile = new File(Utils.SYVONIX_MAIN_PATH + "/memo" + "/" + name);
						
						if(!folderFile.exists())
						{
							folderFile.mkdirs();
						}
						
						// Copies are named by the current millisecond plus a unique suffix, so copies
						// made within the same millisecond do not overwrite each other.
						File destFile = File.createTempFile(System.currentTimeMillis() + "_", ".jpg", folderFile);
						Utils.copy(new File(jsGalleryContent.getString("path")), destFile);
						
						// This also changes the in-memory gallery object, but gallery.json is not
						// written here, so the gallery keeps the original path.
						jsGalleryContent.put("path", destFile.getAbsolutePath());
						jsArrContent.put(jsGalleryContent);
					}
				}
			}
			
			JSONObject jsProject = new JSONObject();
			jsProject.put("gallery", jsArrContent);
			jsProject.put("name", name);
			
			jsArrProject.put(jsProject);
		}
		else
		{
			JSONObject jsProject = jsArrProject.getJSONObject(index);
			JSONArray jsArrContent = jsProject.getJSONArray("gallery");
			
			for(int i = 0; i < jsArrGallery.length(); i++)
			{
				JSONObject jsGallery = jsArrGallery.getJSONObject(i);
				JSONArray jsArrGalleryContent = jsGallery.getJSONArray("gallery");
				
				for(int j = 0; j < jsArrGalleryContent.length(); j++)
				{
					// Running the same selection again copies the photos again and appends
					// duplicate entries; nothing is deduplicated.
					if(vGallerySelected.contains(jsGallery.getString("date") + ";" + j))
					{
						JSONObject jsGalleryContent = jsArrGalleryContent.getJSONObject(j);
						File folderFile = new File(Utils.SYVONIX_MAIN_PATH + "/memo" + "/" + name);
						
						if(!folderFile.exists())
						{
							folderFile.mkdirs();
						}
						
						File destFile = File.createTempFile(System.currentTimeMillis() + "_", ".jpg", folderFile);
						Utils.copy(new File(jsGalleryContent.getString("path")), destFile);
						
						jsGalleryContent.put("path", destFile.getAbsolutePath());
						jsArrContent.put(jsGalleryContent);
					}
				}
			}
		}

		((ListView)this.findViewById(R.id.snap_create_project_lv)).setAdapter(new ProjectAdapter(jsArrProject));
		
		// The list was refreshed before this write, so it shows the new state even if the write
		// fails.
		FileWriter s_file = new FileWriter(Utils.SYVONIX_MAIN_PATH + "/memo/project.json");
		s_file.write(jsArrProject.toString());
		s_file.flush();
		s_file.close();
		
		// The detail screen is opened by project name, the same key used above to match projects.
		Intent intent = new Intent(this, SnapMemoProjectDetailActivity.class);
		intent.putExtra(com.syvonix.utils.Enum.BUNDLE_KEY.KEY_MEMO_PROJECT_NAME.getValue(), name);
		startActivity(intent);
	}
}
