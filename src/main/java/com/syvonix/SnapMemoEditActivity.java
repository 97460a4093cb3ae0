/*
 * Lets the user edit one saved photo memo: its price, its note text and a freehand drawing over
 * the photo. onCreate reads the memo as a JSON string from the intent extras, fills the two text
 * fields and loads the photo file. Once the photo loads, the DrawView overlay is sized to the
 * bitmap. onClick keeps the three tabs, eight colour swatches and four stroke sizes mutually
 * exclusive through each view's selected flag, and pushes colour and stroke to the DrawView. Save
 * and delete both read gallery.json or project.json, change the matching "gallery" entry in
 * memory, write the whole array back, then return RESULT_OK and finish.
 */
package com.syvonix;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;
import com.syvonix.utils.Enum;
import com.syvonix.utils.Utils;
import com.syvonix.view.DrawView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Every clickable control is routed to the single onClick below, which branches on the view id, so
 * a new button needs both a setOnClickListener call here and a case there.
 */
public class SnapMemoEditActivity extends CoreActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // requestWindowFeature has to run before setContentView; Android rejects window features
        // requested after the content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_snap_memo_edit);

        // The price tab starts selected, with a white label, so that the simulated edit click at
        // the end of onCreate opens the price panel.
        findViewById(R.id.snap_edit_btn_price).setSelected(true);
        ((TextView) findViewById(R.id.snap_edit_txt_price)).setTextColor(0xFFFFFFFF);
        // The tab buttons, info, edit, swatches, stroke sizes, delete, undo and save all share
        // this activity as their listener.
        findViewById(R.id.snap_edit_btn_info).setOnClickListener(this);
        findViewById(R.id.snap_edit_btn_edit).setOnClickListener(this);
        findViewById(R.id.snap_edit_btn_price).setOnClickListener(this);
        findViewById(R.id.snap_edit_btn_paint).setOnClickListener(this);
        findViewById(R.id.snap_edit_btn_memo).setOnClickListener(this);

        // Green is only marked as highlighted here; no setColor call is made, so the DrawView
        // keeps its own starting colour until a swatch is tapped.
        findViewById(R.id.snap_edit_green).setOnClickListener(this);
        findViewById(R.id.snap_edit_green).setSelected(true);
        findViewById(R.id.snap_edit_orange).setOnClickListener(this);
        findViewById(R.id.snap_edit_yellow).setOnClickListener(this);
        findViewById(R.id.snap_edit_purple).setOnClickListener(this);
        findViewById(R.id.snap_edit_pink).setOnClickListener(this);
        findViewById(R.id.snap_edit_blue).setOnClickListener(this);
        findViewById(R.id.snap_edit_black).setOnClickListener(this);
        findViewById(R.id.snap_edit_white).setOnClickListener(this);

        findViewById(R.id.snap_edit_btn_delete).setOnClickListener(this);

        // Like the colour swatch, the first stroke size is only highlighted here; no setStroke
        // call is made until a size button is tapped.
        findViewById(R.id.snap_edit_stroke1).setOnClickListener(this);
        findViewById(R.id.snap_edit_stroke1).setSelected(true);
        findViewById(R.id.snap_edit_stroke2).setOnClickListener(this);
        findViewById(R.id.snap_edit_stroke3).setOnClickListener(this);
        findViewById(R.id.snap_edit_stroke4).setOnClickListener(this);
        findViewById(R.id.snap_edit_btn_undo).setOnClickListener(this);
        findViewById(R.id.snap_edit_btn_save).setOnClickListener(this);

        // With no extras at all, the fields and image are left empty, and the screen still opens
        // in edit mode.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            try {
                // The extra must be a JSON object with string keys "price", "note" and "path". A
                // missing key throws at that getString, and every later step in this block is
                // skipped. That includes the image load and disabling the DrawView.
                JSONObject jsContent = new JSONObject(bundle.getString(Enum.BUNDLE_KEY.KEY_MEMO_GALLERY_SELECT.getValue()));

                ((EditText) findViewById(R.id.snap_edit_edt_price)).setText(jsContent.getString("price"));
                ((EditText) findViewById(R.id.snap_edit_edt_memo)).setText(jsContent.getString("note"));

                // AQuery is bound to the ImageView that shows the photo, and loads the file named
                // by "path" asynchronously.
                AQuery aQuery = new AQuery(findViewById(R.id.snap_edit_img));
                // The anonymous callback runs after the bitmap is decoded, which is the first
                // point where the photo's pixel size is known.
                aQuery.image(new File(jsContent.getString("path")), false, 0, new BitmapAjaxCallback() {
                    @Override
                    protected void callback(String url, ImageView iv, Bitmap bm, AjaxStatus status) {
                        // The drawing layer gets the photo's width and height, so strokes line up
                        // with the image. If the load failed, bm is null and the DrawView is left
                        // unsized.
                        if (bm != null)
                            ((DrawView) findViewById(R.id.snap_edit_drawview)).setWHGenDraw(bm.getWidth(), bm.getHeight());
                        // super.callback is called even when bm is null, so the base AQuery
                        // callback still handles the ImageView for both success and failure.
                        super.callback(url, iv, bm, status);
                    }
                });
                ((DrawView) findViewById(R.id.snap_edit_drawview)).setEnabled(false);
            } catch (Exception e) {
                // Parse and load errors are only printed; the activity stays open with whatever
                // fields were filled before the failure.
                e.printStackTrace();
            }
        }

        // The edit button starts unselected, so this click flips it to selected. That shows the
        // menu panel plus the price panel, because price was selected above.
        findViewById(R.id.snap_edit_btn_edit).performClick();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.snap_edit_btn_info:
                Intent intentInfo = new Intent(this, TutorialSubActivity.class);
                // The tutorial screen receives a drawable resource id as an int extra.
                intentInfo.putExtra(Enum.BUNDLE_KEY.KEY_TUTORIAL_SUB_ID.getValue(), R.drawable.snap4);
                startActivity(intentInfo);
                break;

            case R.id.snap_edit_btn_edit:
                // The edit button works as a toggle. Turning it on shows the menu and only the
                // panel of the tab that is currently selected. Turning it off hides all four
                // panels but leaves tab selection untouched, so the same tab reopens next time.
                v.setSelected(!v.isSelected());
                if (v.isSelected()) {
                    findViewById(R.id.snap_edit_panel_menu).setVisibility(View.VISIBLE);
                    if (findViewById(R.id.snap_edit_btn_price).isSelected()) {
                        findViewById(R.id.snap_edit_panel_price).setVisibility(View.VISIBLE);
                    }
                    else if (findViewById(R.id.snap_edit_btn_paint).isSelected()) {
                        findViewById(R.id.snap_edit_panel_paint).setVisibility(View.VISIBLE);
                    }
                    else if (findViewById(R.id.snap_edit_btn_memo).isSelected()) {
                        findViewById(R.id.snap_edit_panel_memo).setVisibility(View.VISIBLE);
                    }
                }
                else {
                    findViewById(R.id.snap_edit_panel_menu).setVisibility(View.GONE);
                    findViewById(R.id.snap_edit_panel_price).setVisibility(View.GONE);
                    findViewById(R.id.snap_edit_panel_paint).setVisibility(View.GONE);
                    findViewById(R.id.snap_edit_panel_memo).setVisibility(View.GONE);
                }
                break;
            // Each tab case selects its own button and whitens its label, deselects the other two
            // with black labels, and shows only its own panel. Only the paint tab enables the
            // DrawView, so strokes can be added only while painting.
            case R.id.snap_edit_btn_price:
                findViewById(R.id.snap_edit_btn_price).setSelected(true);
                ((TextView) findViewById(R.id.snap_edit_txt_price)).setTextColor(0xFFFFFFFF);
                findViewById(R.id.snap_edit_btn_paint).setSelected(false);
                ((TextView) findViewById(R.id.snap_edit_txt_paint)).setTextColor(0xFF000000);
                findViewById(R.id.snap_edit_btn_memo).setSelected(false);
                ((TextView) findViewById(R.id.snap_edit_txt_memo)).setTextColor(0xFF000000);

                // These panel changes run whether or not edit mode is on; only the edit toggle
                // controls the menu panel.
                findViewById(R.id.snap_edit_panel_price).setVisibility(View.VISIBLE);
                findViewById(R.id.snap_edit_panel_paint).setVisibility(View.GONE);
                findViewById(R.id.snap_edit_panel_memo).setVisibility(View.GONE);
                ((DrawView) findViewById(R.id.snap_edit_drawview)).setEnabled(false);
                break;
            case R.id.snap_edit_btn_paint:
                findViewById(R.id.snap_edit_btn_paint).setSelected(true);
                ((TextView) findViewById(R.id.snap_edit_txt_paint)).setTextColor(0xFFFFFFFF);
                findViewById(R.id.snap_edit_btn_price).setSelected(false);
                ((TextView) findViewById(R.id.snap_edit_txt_price)).setTextColor(0xFF000000);
                findViewById(R.id.snap_edit_btn_memo).setSelected(false);
                ((TextView) findViewById(R.id.snap_edit_txt_memo)).setTextColor(0xFF000000);

                // This is the only tab that shows the paint panel and switches the DrawView on to
                // take touches.
                findViewById(R.id.snap_edit_panel_price).setVisibility(View.GONE);
                findViewById(R.id.snap_edit_panel_paint).setVisibility(View.VISIBLE);
                findViewById(R.id.snap_edit_panel_memo).setVisibility(View.GONE);
                ((DrawView) findViewById(R.id.snap_edit_drawview)).setEnabled(true);
                break;
            case R.id.snap_edit_btn_memo:
                findViewById(R.id.snap_edit_btn_memo).setSelected(true);
                ((TextView) findViewById(R.id.snap_edit_txt_memo)).setTextColor(0xFFFFFFFF);
                findViewById(R.id.snap_edit_btn_paint).setSelected(false);
                ((TextView) findViewById(R.id.snap_edit_txt_paint)).setTextColor(0xFF000000);
                findViewById(R.id.snap_edit_btn_price).setSelected(false);
                ((TextView) findViewById(R.id.snap_edit_txt_price)).setTextColor(0xFF000000);

                // The memo tab, like price, disables drawing so touches on the image do not add
                // strokes while typing.
                findViewById(R.id.snap_edit_panel_price).setVisibility(View.GONE);
                findViewById(R.id.snap_edit_panel_paint).setVisibility(View.GONE);
                findViewById(R.id.snap_edit_panel_memo).setVisibility(View.VISIBLE);
                ((DrawView) findViewById(R.id.snap_edit_drawview)).setEnabled(false);
                break;
            // Each swatch case sets an opaque ARGB colour on the DrawView (alpha 0xFF), then
            // selects itself and clears the other seven. A new colour has to add a
            // setSelected(false) line for itself to every other case as well.
            case R.id.snap_edit_green:
                ((DrawView) findViewById(R.id.snap_edit_drawview)).setColor(0xFF00FF00);
                findViewById(R.id.snap_edit_green).setSelected(true);
                findViewById(R.id.snap_edit_orange).setSelected(false);
                findViewById(R.id.snap_edit_yellow).setSelected(false);
                findViewById(R.id.snap_edit_purple).setSelected(false);
                findViewById(R.id.snap_edit_pink).setSelected(false);
                findViewById(R.id.snap_edit_blue).setSelected(false);
                findViewById(R.id.snap_edit_black).setSelected(false);
                findViewById(R.id.snap_edit_white).setSelected(false);
                break;
            case R.id.snap_edit_orange:
                ((DrawView) findViewById(R.id.snap_edit_drawview)).setColor(0xFFFF8040);
                findViewById(R.id.snap_edit_green).setSelected(false);
                findViewById(R.id.snap_edit_orange).setSelected(true);
                findViewById(R.id.snap_edit_yellow).setSelected(false);
                findViewById(R.id.snap_edit_purple).setSelected(false);
                findViewById(R.id.snap_edit_pink).setSelected(false);
                findViewById(R.id.snap_edit_blue).setSelected(false);
                findViewById(R.id.snap_edit_black).setSelected(false);
                findViewById(R.id.snap_edit_white).setSelected(false);
                break;
            case R.id.snap_edit_yellow:
                ((DrawView) findViewById(R.id.snap_edit_drawview)).setColor(0xFFFFFF00);
                findViewById(R.id.snap_edit_green).setSelected(false);
                findViewById(R.id.snap_edit_orange).setSelected(false);
                findViewById(R.id.snap_edit_yellow).setSelected(true);
                findViewById(R.id.snap_edit_purple).setSelected(false);
                findViewById(R.id.snap_edit_pink).setSelected(false);
                findViewById(R.id.snap_edit_blue).setSelected(false);
                findViewById(R.id.snap_edit_black).setSelected(false);
                findViewById(R.id.snap_edit_white).setSelected(false);
                break;
            case R.id.snap_edit_purple:
                ((DrawView) findViewById(R.id.snap_edit_drawview)).setColor(0xFF6A287E);
                findViewById(R.id.snap_edit_green).setSelected(false);
                findViewById(R.id.snap_edit_orange).setSelected(false);
                findViewById(R.id.snap_edit_yellow).setSelected(false);
                findViewById(R.id.snap_edit_purple).setSelected(true);
                findViewById(R.id.snap_edit_pink).setSelected(false);
                findViewById(R.id.snap_edit_blue).setSelected(false);
                findViewById(R.id.snap_edit_black).setSelected(false);
                findViewById(R.id.snap_edit_white).setSelected(false);
                break;
            case R.id.snap_edit_pink:
                ((DrawView) findViewById(R.id.snap_edit_drawview)).setColor(0xFFF52887);
                findViewById(R.id.snap_edit_green).setSelected(false);
                findViewById(R.id.snap_edit_orange).setSelected(false);
                findViewById(R.id.snap_edit_yellow).setSelected(false);
                findViewById(R.id.snap_edit_purple).setSelected(false);
                findViewById(R.id.snap_edit_pink).setSelected(true);
                findViewById(R.id.snap_edit_blue).setSelected(false);
                findViewById(R.id.snap_edit_black).setSelected(false);
                findViewById(R.id.snap_edit_white).setSelected(false);
                break;
            case R.id.snap_edit_blue:
                ((DrawView) findViewById(R.id.snap_edit_drawview)).setColor(0xFF0000FF);
                findViewById(R.id.snap_edit_green).setSelected(false);
                findViewById(R.id.snap_edit_orange).setSelected(false);
                findViewById(R.id.snap_edit_yellow).setSelected(false);
                findViewById(R.id.snap_edit_purple).setSelected(false);
                findViewById(R.id.snap_edit_pink).setSelected(false);
                findViewById(R.id.snap_edit_blue).setSelected(true);
                findViewById(R.id.snap_edit_black).setSelected(false);
                findViewById(R.id.snap_edit_white).setSelected(false);
                break;
            case R.id.snap_edit_black:
                ((DrawView) findViewById(R.id.snap_edit_drawview)).setColor(0xFF000000);
                findViewById(R.id.snap_edit_green).setSelected(false);
                findViewById(R.id.snap_edit_orange).setSelected(false);
                findViewById(R.id.snap_edit_yellow).setSelected(false);
                findViewById(R.id.snap_edit_purple).setSelected(false);
                findViewById(R.id.snap_edit_pink).setSelected(false);
                findViewById(R.id.snap_edit_blue).setSelected(false);
                findViewById(R.id.snap_edit_black).setSelected(true);
                findViewById(R.id.snap_edit_white).setSelected(false);
                break;
            case R.id.snap_edit_white:
                ((DrawView) findViewById(R.id.snap_edit_drawview)).setColor(0xFFFFFFFF);
                findViewById(R.id.snap_edit_green).setSelected(false);
                findViewById(R.id.snap_edit_orange).setSelected(false);
                findViewById(R.id.snap_edit_yellow).setSelected(false);
                findViewById(R.id.snap_edit_purple).setSelected(false);
                findViewById(R.id.snap_edit_pink).setSelected(false);
                findViewById(R.id.snap_edit_blue).setSelected(false);
                findViewById(R.id.snap_edit_black).setSelected(false);
                findViewById(R.id.snap_edit_white).setSelected(true);
                break;
            // The four stroke buttons set widths 6, 12, 18 and 24, a step of 6. Each case selects
            // its own button and clears the other three.
            case R.id.snap_edit_stroke1:
                ((DrawView) findViewById(R.id.snap_edit_drawview)).setStroke(6);
                findViewById(R.id.snap_edit_stroke1).setSelected(true);
                findViewById(R.id.snap_edit_stroke2).setSelected(false);
                findViewById(R.id.snap_edit_stroke3).setSelected(false);
                findViewById(R.id.snap_edit_stroke4).setSelected(false);
                break;
            case R.id.snap_edit_stroke2:
                ((DrawView) findViewById(R.id.snap_edit_drawview)).setStroke(12);
                findViewById(R.id.snap_edit_stroke1).setSelected(false);
                findViewById(R.id.snap_edit_stroke2).setSelected(true);
                findViewById(R.id.snap_edit_stroke3).setSelected(false);
                findViewById(R.id.snap_edit_stroke4).setSelected(false);
                break;
            case R.id.snap_edit_stroke3:
                ((DrawView) findViewById(R.id.snap_edit_drawview)).setStroke(18);
                findViewById(R.id.snap_edit_stroke1).setSelected(false);
                findViewById(R.id.snap_edit_stroke2).setSelected(false);
                findViewById(R.id.snap_edit_stroke3).setSelected(true);
                findViewById(R.id.snap_edit_stroke4).setSelected(false);
                break;
            case R.id.snap_edit_stroke4:
                ((DrawView) findViewById(R.id.snap_edit_drawview)).setStroke(24);
                findViewById(R.id.snap_edit_stroke1).setSelected(false);
                findViewById(R.id.snap_edit_stroke2).setSelected(false);
                findViewById(R.id.snap_edit_stroke3).setSelected(false);
                findViewById(R.id.snap_edit_stroke4).setSelected(true);
                break;
            // Undo is left entirely to the DrawView; this activity keeps no stroke history of its
            // own.
            case R.id.snap_edit_btn_undo:
                ((DrawView) findViewById(R.id.snap_edit_drawview)).undo();
                break;
            // Deleting asks for confirmation first. Only the positive button calls deleteContent,
            // and AlertDialog dismisses itself after either button.
            case R.id.snap_edit_btn_delete:
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

                alertDialogBuilder.setTitle(getString(R.string.alert_delete_photo));

                alertDialogBuilder.setMessage(getString(R.string.alert_ask_delete_photo))
                        .setPositiveButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                try {
                                    // deleteContent finishes the activity on success, so nothing
                                    // may run after this call that expects the activity to stay
                                    // open.
                                    deleteContent();
                                }
                                catch (Exception e){
                                    e.printStackTrace();
                                }
                            }
                        })
                        .setNegativeButton(getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // if this button is clicked, just close
                                // the dialog box and do nothing
                            }
                        });

                AlertDialog alertDialog = alertDialogBuilder.create();

                alertDialog.show();
                break;

            // saveContent writes the price, note and drawing back and finishes the activity on
            // success; on failure the user stays on this screen.
            case R.id.snap_edit_btn_save:
                try {
                    saveContent();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
        }
    }

    /**
     * Removes the memo at KEY_MEMO_GALLERY_INDEX from the "gallery" array of the first entry whose
     * key matches KEY_MEMO_PROJECT_NAME. The array is rebuilt from every element except that
     * position, so index 1 of [a, b, c] gives [a, c]. An index outside the array removes nothing,
     * yet the file is still rewritten and the activity finishes. All exceptions are caught and
     * printed inside, so a failure leaves the activity open.
     */
    private void deleteContent() throws Exception {
        try {
            // If the intent had no extras, bundle is null. The next line then throws, and the
            // catch at the end of this method absorbs it.
            Bundle bundle = getIntent().getExtras();
            // The boolean extra picks the store: true means gallery.json, and the default false
            // means project.json.
            boolean isEditGallery = bundle.getBoolean(Enum.BUNDLE_KEY.KEY_MEMO_IS_EDIT_GALLERY.getValue(), false);
            if (isEditGallery) {
                File galleryFile = new File(Utils.SYVONIX_MAIN_PATH + "/memo/gallery.json");
                FileInputStream is = new FileInputStream(galleryFile);
                // The buffer is sized from available() and filled by one read call. The bytes are
                // then decoded with the platform default charset.
                int size = is.available();
                byte[] buffer = new byte[size];
                is.read(buffer);
                is.close();
                String strRawJson = new String(buffer);
                JSONArray jsArrGallery = new JSONArray(strRawJson);

                // In the gallery file this value is compared with each entry's "date", not its
                // "name".
                String name = bundle.getString(Enum.BUNDLE_KEY.KEY_MEMO_PROJECT_NAME.getValue());
                // Bundle.getInt returns 0 when the key is absent, so a missing index targets the
                // first memo.
                int index = bundle.getInt(Enum.BUNDLE_KEY.KEY_MEMO_GALLERY_INDEX.getValue());

                for (int i = 0; i < jsArrGallery.length(); i++) {
                    JSONObject jsGallery = jsArrGallery.getJSONObject(i);
                    // Only the first entry with an equal "date" is changed, because of the break
                    // below.
                    if (jsGallery.getString("date").equals(name)) {
                        JSONArray jsArrNewContent = new JSONArray();
                        JSONArray jsArrContent = jsGallery.getJSONArray("gallery");
                        for (int j = 0; j < jsArrContent.length(); j++) {
                            if (index != j) {
                                jsArrNewContent.put(jsArrContent.getJSONObject(j));
                            }
                        }
                        // put replaces the old "gallery" array inside the matched entry, so the
                        // parent array written below already carries the change.
                        jsGallery.put("gallery", jsArrNewContent);
                        break;
                    }
                }

                // FileWriter truncates and rewrites the whole file with the entire in-memory
                // array, including the untouched entries.
                FileWriter file = new FileWriter(Utils.SYVONIX_MAIN_PATH + "/memo/gallery.json");
                file.write(jsArrGallery.toString());
                file.flush();
                file.close();

                // The caller gets back its own launching intent, so the extras it sent are
                // available in its result handler.
                setResult(RESULT_OK, getIntent());
                finish();
            }
            else {
                // This branch mirrors the gallery branch but matches each entry's "name" field
                // against the same extra.
                File projectFile = new File(Utils.SYVONIX_MAIN_PATH + "/memo/project.json");
                FileInputStream is = new FileInputStream(projectFile);
                int size = is.available();
                byte[] buffer = new byte[size];
                is.read(buffer);
                is.close();
                String strRawJson = new String(buffer);
                JSONArray jsArrProject = new JSONArray(strRawJson);

                String name = bundle.getString(Enum.BUNDLE_KEY.KEY_MEMO_PROJECT_NAME.getValue());
                int index = bundle.getInt(Enum.BUNDLE_KEY.KEY_MEMO_GALLERY_INDEX.getValue());

                for (int i = 0; i < jsArrProject.length(); i++) {
                    JSONObject jsProject = jsArrProject.getJSONObject(i);
                    if (jsProject.getString("name").equals(name)) {
                        JSONArray jsArrNewContent = new JSONArray();
                        JSONArray jsArrContent = jsProject.getJSONArray("gallery");
                        for (int j = 0; j < jsArrContent.length(); j++) {
                            if (index != j) {
                                jsArrNewContent.put(jsArrContent.getJSONObject(j));
                            }
                        }
                        jsProject.put("gallery", jsArrNewContent);
                        break;
                    }
                }

                // The project store is rewritten in full even when no entry matched.
                FileWriter file = new FileWriter(Utils.SYVONIX_MAIN_PATH + "/memo/project.json");
                file.write(jsArrProject.toString());
                file.flush();
                file.close();

                setResult(RESULT_OK, getIntent());
                finish();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Updates the memo at KEY_MEMO_GALLERY_INDEX inside the first entry whose key matches
     * KEY_MEMO_PROJECT_NAME. Price and note come from the edit fields, and the drawing layer is
     * passed to Utils.combineImages with the memo's image. The JSON file is rewritten and the
     * activity finishes with RESULT_OK. If nothing matches, the file is still rewritten unchanged.
     * Exceptions are printed here and the screen stays open.
     */
    private void saveContent() throws Exception {
        try {
            Bundle bundle = getIntent().getExtras();
            // With no such extra the default false selects project.json; only an explicit true
            // selects gallery.json.
            boolean isEditGallery = bundle.getBoolean(Enum.BUNDLE_KEY.KEY_MEMO_IS_EDIT_GALLERY.getValue(), false);
            if (isEditGallery) {
                File galleryFile = new File(Utils.SYVONIX_MAIN_PATH + "/memo/gallery.json");
                FileInputStream is = new FileInputStream(galleryFile);
                // The whole file is read into memory before parsing; the array is edited in place
                // and serialised again below.
                int size = is.available();
                byte[] buffer = new byte[size];
                is.read(buffer);
                is.close();
                String strRawJson = new String(buffer);
                JSONArray jsArrGallery = new JSONArray(strRawJson);

                String name = bundle.getString(Enum.BUNDLE_KEY.KEY_MEMO_PROJECT_NAME.getValue());
                int index = bundle.getInt(Enum.BUNDLE_KEY.KEY_MEMO_GALLERY_INDEX.getValue());

                // The gallery file keys its groups by "date"; the matched value comes from the
                // same extra the project file uses for "name".
                for (int i = 0; i < jsArrGallery.length(); i++) {
                    JSONObject jsGallery = jsArrGallery.getJSONObject(i);
                    if (jsGallery.getString("date").equals(name)) {
                        JSONArray jsArrContent = jsGallery.getJSONArray("gallery");
                        for (int j = 0; j < jsArrContent.length(); j++) {
                            // Only the element at the requested position is changed; the loop
                            // visits the others but leaves them as they are.
                            if (index == j) {
                                JSONObject jsContent = jsArrContent.getJSONObject(j);

                                EditText edtPrice = (EditText) findViewById(R.id.snap_edit_edt_price);
                                // An empty price is stored as the number 0, and anything else as
                                // the typed string. "" becomes 0 and "12.5" becomes "12.5", so
                                // readers of "price" must accept both types.
                                if (edtPrice.getText() == null || edtPrice.getText().toString().equals("")) {
                                    jsContent.put("price", 0);
                                } else {
                                    jsContent.put("price", edtPrice.getText().toString());
                                }
                                // The note is stored exactly as typed, including an empty string,
                                // unlike the price.
                                jsContent.put("note", ((EditText) findViewById(R.id.snap_edit_edt_memo)).getText().toString());
                                // The same "path" is used for the decoded source image and for the
                                // output File. BitmapFactory.decodeFile returns null when the file
                                // cannot be decoded, and that null is passed on as is.
                                Utils.combineImages(BitmapFactory.decodeFile(jsContent.getString("path")), ((DrawView) findViewById(R.id.snap_edit_drawview)).getDrawBitmap(), new File(jsContent.getString("path")));
                            }
                        }
                        // The search stops at the first matching group, so later groups with the
                        // same "date" are never updated.
                        break;
                    }
                }

                // The JSON is written after combineImages runs, so a failure inside that call
                // skips the write and leaves the old text entry on disk.
                FileWriter file = new FileWriter(Utils.SYVONIX_MAIN_PATH + "/memo/gallery.json");
                file.write(jsArrGallery.toString());
                file.flush();
                file.close();

                // Returning the launching intent lets the caller read back the name and index it
                // sent.
                setResult(RESULT_OK, getIntent());
                finish();
            }
            else {
                // The project branch repeats the gallery steps against project.json, matching each
                // entry's "name" field.
                File projectFile = new File(Utils.SYVONIX_MAIN_PATH + "/memo/project.json");
                FileInputStream is = new FileInputStream(projectFile);
                int size = is.available();
                byte[] buffer = new byte[size];
                is.read(buffer);
                is.close();
                String strRawJson = new String(buffer);
                JSONArray jsArrProject = new JSONArray(strRawJson);

                String name = bundle.getString(Enum.BUNDLE_KEY.KEY_MEMO_PROJECT_NAME.getValue());
                int index = bundle.getInt(Enum.BUNDLE_KEY.KEY_MEMO_GALLERY_INDEX.getValue());

                for (int i = 0; i < jsArrProject.length(); i++) {
                    JSONObject jsProject = jsArrProject.getJSONObject(i);
                    // Only the first project whose "name" equals the extra is updated; the break
                    // below ends the search.
                    if (jsProject.getString("name").equals(name)) {
                        JSONArray jsArrContent = jsProject.getJSONArray("gallery");
                        for (int j = 0; j < jsArrContent.length(); j++) {
                            if (index == j) {
                                JSONObject jsContent = jsArrContent.getJSONObject(j);

                                EditText edtPrice = (EditText) findViewById(R.id.snap_edit_edt_price);
                                // The price is stored the same way as in the gallery branch: 0
                                // when empty, otherwise the typed text as a string.
                                if (edtPrice.getText() == null || edtPrice.getText().toString().equals("")) {
                                    jsContent.put("price", 0);
                                } else {
                                    jsContent.put("price", edtPrice.getText().toString());
                                }
                                jsContent.put("note", ((EditText) findViewById(R.id.snap_edit_edt_memo)).getText().toString());
                                // As in the gallery branch, the memo's own image path is both the
                                // decoded input and the target File.
                                Utils.combineImages(BitmapFactory.decodeFile(jsContent.getString("path")), ((DrawView) findViewById(R.id.snap_edit_drawview)).getDrawBitmap(), new File(jsContent.getString("path")));
                            }
                        }
                        break;
                    }
                }

                // The project file is truncated and rewritten with the full array, so all other
                // projects are written back unchanged.
                FileWriter file = new FileWriter(Utils.SYVONIX_MAIN_PATH + "/memo/project.json");
                file.write(jsArrProject.toString());
                file.flush();
                file.close();

                setResult(RESULT_OK, getIntent());
                // Finishing here returns the user to the caller only after the file has been
                // written successfully.
                finish();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
