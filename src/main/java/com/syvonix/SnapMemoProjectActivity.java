/*
 * Lists the memo projects saved in project.json under the app's main path, newest first, and lets
 * the user create a project, delete several at once or open one. The file keeps projects oldest
 * first, while each ProjectAdapter holds a reversed copy. Each row is tagged "name;fileIndex",
 * with the index worked back from its reversed position. Multiple-select mode is simply the
 * selected state of the multiple button: getView and row clicks read it, and vProjectSelected
 * collects row tags while it is on. addProject and deleteProject each reread the file, rewrite it
 * and pass the whole array, in file order, to setProject, which reverses it again for display.
 */
package com.syvonix;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;
import com.google.analytics.tracking.android.Fields;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;
import com.syvonix.utils.Enum;
import com.syvonix.utils.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.util.Hashtable;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This class handles the snap memo project page activity. Allowing users to
 * choose their memo. Users can add memo here, selecting to show pictures under
 * the selected memo.
 *
 */
public class SnapMemoProjectActivity extends CoreActivity implements
        View.OnClickListener {

    /**
     * Thumbnails filled by the image-load callback in getView; a row whose gallery path is already
     * a key here gets its bitmap set directly instead of reading the file again.
     */
    private Hashtable<String, Bitmap> hGallery;
    /**
     * Tags of the rows picked in multiple-select mode, each as "name;index", where index is the
     * project's index in project.json. Cleared whenever multiple-select mode is switched off.
     */
    private Vector<String> vProjectSelected;

    /**
     * Loads the saved memo projects, newest first, and sets up the buttons.
     * 
     * @param savedInstanceState
     *            a bundle containing the activity's previous state.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, so this call has to stay above
        // it.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_snap_memo_project);

        hGallery = new Hashtable<String, Bitmap>();
        vProjectSelected = new Vector<String>();

        try {
            File projectFile = new File(Utils.SYVONIX_MAIN_PATH
                    + "/memo/project.json");

            FileInputStream is = new FileInputStream(projectFile);

            // The byte count from available() sizes the buffer and a single read fills it, so the
            // whole file is decoded as one JSON array string; deleteProject and addProject read it
            // the same way.
            int size = is.available();

            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();

            // Decoded with the platform default charset.
            String strRawJson = new String(buffer);

            JSONArray jsArrProject = new JSONArray(strRawJson);

            JSONArray jsArrProjectReverse = new JSONArray();

            // Copies the array back to front, so a file holding [A, B, C] is shown as C, B, A,
            // with the most recently added project on top.
            for (int i = jsArrProject.length() - 1; i >= 0; i--) {
                jsArrProjectReverse.put(jsArrProject.get(i));
            }

            ((ListView) findViewById(R.id.snap_project_lv))
                    .setAdapter(new ProjectAdapter(jsArrProjectReverse));

        } catch (Exception e) {
            // If the file is missing or is not a JSON array, the list gets no adapter; the
            // multiple-button handler checks for that null adapter.
            e.printStackTrace();
        }

        // set the ClickListener to the button
        findViewById(R.id.snap_project_btn_multiple).setOnClickListener(this);
        findViewById(R.id.snap_project_btn_delete).setOnClickListener(this);
        findViewById(R.id.snap_project_btn_new_project).setOnClickListener(
                this);
        findViewById(R.id.snap_project_btn_info).setOnClickListener(this);
        // In Thai, only the select button's image changes; its behaviour stays the same.
        if (Enum.lang.equals(Enum.LANG.TH.getValue())) {
            ((ImageButton) findViewById(R.id.snap_project_btn_multiple))
                    .setImageResource(R.drawable.button_select_th);
        }

    }

    /**
     * Handles on click process of the page. Referencing the button click based
     * on view that has been clicked. @see android.view.View.OnClickListener.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
        case R.id.snap_project_btn_multiple:
            // Each press flips the mode; getView and the row click listener read this selected
            // state to decide between checking a row and opening it.
            view.setSelected(!view.isSelected());
            if (!view.isSelected()) {
                // Leaving the mode drops every pending selection, so nothing checked earlier
                // survives into the next round.
                vProjectSelected.removeAllElements();
            }
            BaseAdapter adapter = (BaseAdapter) ((ListView) findViewById(R.id.snap_project_lv))
                    .getAdapter();
            // Redrawing the rows shows or hides their check frames to match the new mode.
            if (adapter != null)
                adapter.notifyDataSetChanged();
            break;
        case R.id.snap_project_btn_info:
            Intent intentInfo = new Intent(this, TutorialSubActivity.class);
            // The tutorial screen receives the drawable resource id it should display.
            intentInfo
                    .putExtra(Enum.BUNDLE_KEY.KEY_TUTORIAL_SUB_ID.getValue(), R.drawable.snap5);
            startActivity(intentInfo);
            break;
        case R.id.snap_project_btn_delete:
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
                    this);

            alertDialogBuilder.setTitle(getString(R.string.alert_delete_photo));
            alertDialogBuilder
                    .setMessage(getString(R.string.alert_ask_delete_project))
                    .setPositiveButton(getString(R.string.btn_ok),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                        int id) {
                                    try {
                                        // The confirmation dialog appears even when nothing is
                                        // selected; in that case OK only shows a toast.
                                        if (vProjectSelected.size() > 0) {
                                            deleteProject();
                                        } else {
                                            Toast.makeText(
                                                    SnapMemoProjectActivity.this,
                                                    getString(R.string.alert_no_project_selected),
                                                    Toast.LENGTH_SHORT).show();
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            })
                    .setNegativeButton(getString(R.string.btn_cancel),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                        int id) {
                                }
                            });

            // create alert dialog
            AlertDialog alertDialog = alertDialogBuilder.create();

            // show it
            alertDialog.show();
            break;
        case R.id.snap_project_btn_new_project:
            // A fresh EditText is made on each press and serves as the whole body of the dialog.
            final EditText edtTitle = new EditText(this);

            edtTitle.setHint(getString(R.string.your_title));

            AlertDialog.Builder newProjectDialogBuilder = new AlertDialog.Builder(
                    this);

            newProjectDialogBuilder
                    .setTitle(getString(R.string.create_project_title));
            newProjectDialogBuilder
                    .setView(edtTitle)
                    .setPositiveButton(getString(R.string.btn_continue),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                        int id) {
                                    try {

                                        // A null or empty title closes the dialog without creating
                                        // anything.
                                        if (!(edtTitle.getText() == null || edtTitle
                                                .getText().toString()
                                                .equals(""))) {
                                            addProject(edtTitle.getText()
                                                    .toString());
                                        }

                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            })
                    .setNegativeButton(getString(R.string.btn_cancel),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                        int id) {
                                }
                            });

            // create alert dialog
            AlertDialog newProjectDialog = newProjectDialogBuilder.create();

            // show it
            newProjectDialog.show();
            break;
        default:
            break;

        }
    }

    /**
     * Removes every selected project from project.json, deletes the image files listed in its
     * gallery, redraws the list and leaves multiple-select mode.
     */
    private void deleteProject() throws Exception {
        File projectFile = new File(Utils.SYVONIX_MAIN_PATH
                + "/memo/project.json");

        FileInputStream is = new FileInputStream(projectFile);

        int size = is.available();

        byte[] buffer = new byte[size];
        is.read(buffer);
        is.close();

        String strRawJson = new String(buffer);

        JSONArray jsArrProject = new JSONArray(strRawJson);

        JSONArray jsArrNewProject = new JSONArray();

        // i walks the file order, oldest first, and row tags hold that same file index, so a
        // project added meanwhile does not shift them.
        for (int i = 0; i < jsArrProject.length(); i++) {
            JSONObject jsProject = jsArrProject.getJSONObject(i);

            // Matches on the row tag. Example: with [A, B, C] in the file, the row showing B sits
            // at position 1 and carries the tag "B;1" (3 - 1 - 1), so B is dropped when i is 1.
            if (!vProjectSelected.contains(jsProject.getString("name") + ";"
                    + i)) {
                jsArrNewProject.put(jsProject);
            } else {
                JSONArray jsArrContent = jsProject.getJSONArray("gallery");

                for (int j = 0; j < jsArrContent.length(); j++) {
                    // The result of delete() is not checked; a file that cannot be removed stays
                    // on disk even though its entry is gone.
                    new File(jsArrContent.getJSONObject(j).getString("path"))
                            .delete();
                }
            }
        }

        ProjectAdapter adapter = (ProjectAdapter) ((ListView) findViewById(R.id.snap_project_lv))
                .getAdapter();

        // setProject expects file order and reverses it for display itself.
        adapter.setProject(jsArrNewProject);
        adapter.notifyDataSetChanged();

        // A non-empty selection can only exist while the mode is on, because leaving the mode
        // clears it. This click therefore always switches the mode off, which clears
        // vProjectSelected and redraws the rows without check frames.
        findViewById(R.id.snap_project_btn_multiple).performClick();

        FileWriter file = new FileWriter(Utils.SYVONIX_MAIN_PATH
                + "/memo/project.json");
        file.write(jsArrNewProject.toString());
        file.flush();
        file.close();
    }

    /**
     * Appends a project with an empty gallery unless one with exactly the same name already
     * exists. The comparison is case-sensitive, so "Trip" and "trip" are both kept.
     */
    private void addProject(String name) throws Exception {
        File projectFile = new File(Utils.SYVONIX_MAIN_PATH
                + "/memo/project.json");

        FileInputStream is = new FileInputStream(projectFile);

        int size = is.available();

        byte[] buffer = new byte[size];
        is.read(buffer);
        is.close();

        String strRawJson = new String(buffer);

        JSONArray jsArrProject = new JSONArray(strRawJson);

        boolean isNew = true;

        for (int i = 0; i < jsArrProject.length(); i++) {
            JSONObject jsProject = jsArrProject.getJSONObject(i);
            if (jsProject.getString("name").equals(name)) {
                isNew = false;
                break;
            }
        }

        if (isNew) {
            JSONArray jsArrContent = new JSONArray();

            JSONObject jsProject = new JSONObject();
            jsProject.put("gallery", jsArrContent);
            jsProject.put("name", name);

            // Appending puts the new project last in the file, so it appears at the top of the
            // reversed list.
            jsArrProject.put(jsProject);

            ProjectAdapter adapter = (ProjectAdapter) ((ListView) findViewById(R.id.snap_project_lv))
                    .getAdapter();

            adapter.setProject(jsArrProject);
            adapter.notifyDataSetChanged();

            FileWriter file = new FileWriter(Utils.SYVONIX_MAIN_PATH
                    + "/memo/project.json");
            file.write(jsArrProject.toString());
            file.flush();
            file.close();
        }

        // Google Analytics - START
        Tracker tracker = GoogleAnalytics.getInstance(this).getTracker(
                getString(R.string.ga_trackingId));
        // The analytics fields are set on the tracker and sent with an app-view hit. This happens
        // whether or not the name was new.
        tracker.set(Fields.EVENT_CATEGORY, "SNAP_MEMO");
        tracker.set(Fields.EVENT_ACTION, "NEW_PROJECT");
        tracker.set(Fields.EVENT_LABEL, "NEW_PROJECT_" + name);
        tracker.send(MapBuilder.createAppView().build());
        // Google Analytics - END
    }

    /**
     * Holds the projects in display order, newest first. The constructor takes an array that is
     * already reversed, while setProject takes file order.
     */
    class ProjectAdapter extends BaseAdapter {
        private LayoutInflater m_inflater;
        private JSONArray jsArrProject;

        public ProjectAdapter(JSONArray jsArrProject) {
            this.jsArrProject = jsArrProject;
            m_inflater = getLayoutInflater();
        }

        /**
         * If reading an element throws partway through, the rows copied up to that point become
         * the whole list.
         */
        public void setProject(JSONArray jsArrProject) {
            JSONArray jsArrProjectReverse = new JSONArray();
            try {
                for (int i = jsArrProject.length() - 1; i >= 0; i--) {
                    jsArrProjectReverse.put(jsArrProject.get(i));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            this.jsArrProject = jsArrProjectReverse;
        }

        @Override
        public int getCount() {
            return jsArrProject.length();
        }

        @Override
        public Object getItem(int location) {
            // Rows are identified by their view tags, not by item or id, so both of these stay
            // constant.
            return null;
        }

        @Override
        public long getItemId(int position) {

            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Views are recycled, so every branch below resets the image, the check frame, the
            // check mark and the tag, so that no state from an earlier row remains.
            if (convertView == null)
                convertView = m_inflater.inflate(
                        R.layout.item_memo_project, null);

            try {
                JSONObject jsProject = jsArrProject.getJSONObject(position);

                ((TextView) convertView
                        .findViewById(R.id.item_memo_project_title))
                        .setText(jsProject.getString("name"));

                JSONArray jsArrContent = jsProject.getJSONArray("gallery");

                if (jsArrContent.length() > 0) {
                    // The thumbnail is the last entry in the project's gallery array.
                    JSONObject jsContent = jsArrContent
                            .getJSONObject(jsArrContent.length() - 1);

                    if (hGallery.containsKey(jsContent.getString("path"))) {
                        new AQuery(convertView
                                .findViewById(R.id.item_memo_project_img))
                                .image(hGallery.get(jsContent.getString("path")));
                    } else {
                        // The arguments false and 0 turn off the loader's own memory cache and
                        // leave the image at full size, so hGallery is the only cache of these
                        // bitmaps.
                        new AQuery(convertView
                                .findViewById(R.id.item_memo_project_img))
                                .image(new File(jsContent.getString("path")),
                                        false, 0, new BitmapAjaxCallback() {
                                            @Override
                                            protected void callback(
                                                    String url,
                                                    ImageView iv,
                                                    Bitmap bm,
                                                    AjaxStatus status) {
                                                // Only bitmaps that loaded are cached, so a failed
                                                // load is tried again the next time the row is
                                                // drawn; super.callback places the bitmap in the
                                                // view.
                                                if (bm != null) {
                                                    hGallery.put(url, bm);
                                                }
                                                super.callback(url, iv, bm,
                                                        status);
                                            }
                                        });
                    }

                } else {
                    ((ImageView) convertView
                            .findViewById(R.id.item_memo_project_img))
                            .setImageDrawable(null);
                }

                // Check frames show only while multiple-select mode is on.
                if (findViewById(R.id.snap_project_btn_multiple).isSelected()) {
                    convertView
                            .findViewById(R.id.item_memo_project_frame_check)
                            .setVisibility(View.VISIBLE);
                } else {
                    convertView
                            .findViewById(R.id.item_memo_project_frame_check)
                            .setVisibility(View.GONE);
                }

                // The tag is "name;file index" (the list is reversed). deleteProject matches on it,
                // and the open-detail path takes the name before the last ';'. The check mark
                // shows whether the row is in the selection.
                convertView.setTag(jsProject.getString("name") + ";"
                        + (jsArrProject.length() - 1 - position));
                // The check mark is rebuilt from the selection each time the row is drawn, so
                // scrolling never shows a stale check on a recycled view.
                convertView.findViewById(R.id.item_memo_project_check).setVisibility(
                        vProjectSelected.contains(convertView.getTag().toString()) ? View.VISIBLE : View.INVISIBLE);
                convertView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        if (findViewById(R.id.snap_project_btn_multiple)
                                .isSelected()) {
                            // The visible check mark is treated as the row's current state;
                            // tapping it toggles both the mark and the tag's membership in the
                            // selection.
                            if (view.findViewById(R.id.item_memo_project_check).getVisibility() == View.VISIBLE) {
                                view.findViewById(R.id.item_memo_project_check).setVisibility(
                                        View.INVISIBLE);
                                vProjectSelected.remove(view.getTag()
                                        .toString());
                            } else {
                                view.findViewById(R.id.item_memo_project_check).setVisibility(
                                        View.VISIBLE);
                                // This guard keeps a tag from being added to the selection twice.
                                if (!vProjectSelected.contains(view.getTag()
                                        .toString())) {
                                    vProjectSelected.add(view.getTag()
                                            .toString());
                                }
                            }
                        } else {

                            Intent intent = new Intent(
                                    SnapMemoProjectActivity.this,
                                    SnapMemoProjectDetailActivity.class);
                            // lastIndexOf cuts only the index suffix, so a name containing ';' is
                            // kept whole. Example: the tag "a;b;2" opens the project "a;b".
                            String tag = view.getTag().toString();
                            intent.putExtra(Enum.BUNDLE_KEY.KEY_MEMO_PROJECT_NAME.getValue(),
                                    tag.substring(0, tag.lastIndexOf(';')));
                            startActivity(intent);
                        }
                    }
                });

            } catch (Exception e) {
                e.printStackTrace();
            }

            return convertView;
        }
    }
}
