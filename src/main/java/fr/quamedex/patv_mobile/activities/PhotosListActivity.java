/*
 * Shows the photos of the person held in CaredDashboardActivity.mAide as a grid, and lets the user
 * view, annotate, delete and add photos. Each resume fetches the list from the server into
 * photosJson and passes it to PhotosListAdapter. The public onItemClick and onItemLongClick take
 * the tapped photo's JSON. A tap opens a full-screen viewer across all photos, and a long press
 * offers annotation and deletion. Deletion and annotation each send their own request and refetch
 * the list when they succeed. The bottom button launches an image picker, writes the picked bitmap
 * to a private file and starts PhotoActivity with idAide.
 */
package fr.quamedex.patv_mobile.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.InputFilter;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.stfalcon.frescoimageviewer.ImageViewer;

import fr.quamedex.patv_mobile.Custom_Views.PhotosListAdapter;
import fr.quamedex.patv_mobile.Models.App;
import fr.quamedex.patv_mobile.Models.ImagePicker;
import fr.quamedex.patv_mobile.R;
import fr.quamedex.patv_mobile.http_requests.WebConstants;
import fr.quamedex.patv_mobile.http_requests.WebRequest;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PhotosListActivity extends BaseActivity {

    private PhotosListAdapter mListAdapter;

    private RecyclerView mListView;

    private LinearLayout holder;
    private TextView holderTextView;
    private ImageView holderPicto;

    /**
     * Item ids that onMenuItemClick uses to tell the long-press popup entries apart.
     */
    static final int CONTEXT_MENU_REMOVE_ITEM= 101;
    static final int CONTEXT_MENU_CANCEL= 102;
    static final int CONTEXT_MENU_ANNOTATION= 103;

    /**
     * Holds the latest list response. onItemClick reads its photoList array of groups, each with a
     * photos array. It starts as an empty object so the adapter has data before the first response
     * arrives.
     */
    private JSONObject photosJson;

    /**
     * These fields are static, so they keep their earlier values when CaredDashboardActivity.mAide
     * is null. idAide is sent as cared_id in every request made here.
     */
    public static String idAide;
    public static String labelAide;
    public static JSONObject mAide;

    public static Context mContext;

    private static RelativeLayout mButtonLayout;

    private static final int PICK_IMAGE_ID = 234; // the number doesn't matter

    private Bitmap mBitmap = null;

    /**
     * The photo chosen by the last long press, with mediaModule_id added; the popup menu listener
     * reads it.
     */
    private JSONObject contextPhotoJson;

    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_photos_list);
        mContext = this;

        photosJson = new JSONObject();

        holder = findViewById(R.id.holder);
        holderPicto = findViewById(R.id.holder_imageView);
        holderTextView = findViewById(R.id.holder_textView);

        mListView = findViewById(R.id.list);
        mListView.setLayoutManager(new GridLayoutManager(this, calculateNoOfColumns(PhotosListActivity.this)));
        // The adapter starts with the empty photosJson; real data reaches it through updateData in
        // getCaredUserPhotoList.
        mListAdapter = new PhotosListAdapter(PhotosListActivity.this, photosJson, mListView);
        mListView.setAdapter(mListAdapter);

        mAide = CaredDashboardActivity.mAide;
        if (mAide != null){
            // The dashboard object may carry either id or caredId; caredId is tried only when
            // reading id throws.
            try {
                idAide = mAide.getString("id");
            } catch (JSONException e) {
                e.printStackTrace();
                try {
                    idAide = mAide.getString("caredId");
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
            }
            try {
                // The label is the first and last name joined by a space, and falls back to
                // caredLabel if either name can't be read.
                labelAide = mAide.getString("first_name") + " " + mAide.getString("last_name");
            } catch (JSONException e) {
                e.printStackTrace();
                try {
                    labelAide = mAide.getString("caredLabel");
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
            }
        }

        mButtonLayout = findViewById(R.id.bottomButtonLayout);
        mButtonLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The picker's result comes back in onActivityResult under PICK_IMAGE_ID.
                Intent chooseImageIntent = ImagePicker.getPickImageIntent(mContext);
                startActivityForResult(chooseImageIntent, PICK_IMAGE_ID);
                overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
            }
        });

    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch(requestCode) {
            case PICK_IMAGE_ID:
                mBitmap = ImagePicker.getImageFromResult(this, resultCode, data);
                // A null bitmap leaves the user on this list and starts nothing.
                if(mBitmap != null) {
                    // The bitmap is written to the private file temp before PhotoActivity starts;
                    // the intent itself carries only idAide.
                    saveBitmap(mBitmap);
                    Intent intent = new Intent(this, PhotoActivity.class);
                    intent.putExtra("idAide", idAide);
                    startActivity(intent);
                    overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                }
                break;

            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    private void saveBitmap(Bitmap bitmap) {
        try {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            // At quality 100 the whole JPEG is buffered in memory and then written in one call.
            // Any exception is caught here, so onActivityResult still starts PhotoActivity.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
            // MODE_PRIVATE overwrites any earlier temp file rather than appending, so the file
            // holds only the last picked image.
            FileOutputStream f = openFileOutput("temp", Context.MODE_PRIVATE);
            f.write(stream.toByteArray());
            f.close();
        } catch (Exception e) {
        }
    }

    protected void onResume() {

        super.onResume();

        // Refetching on every resume also refreshes the grid after the user returns from
        // PhotoActivity.
        getCaredUserPhotoList();
    }

    public void showHolderView(Boolean show) {
        // Only true shows the placeholder with the no-photo text; false hides it.
        if (show == true) {
            holder.setVisibility(View.VISIBLE);
            holderTextView.setText(R.string.noPhotoToDisplay);
        } else {
            holder.setVisibility(View.GONE);
        }
    }

    public void onItemClick(View v, String mediaModuleId, JSONObject photoJson) {
        int index = 0;
        // Flattens every group of photoList into one list in server order, so the viewer can swipe
        // across groups.
        JSONArray photosJsonArray = photosJson.optJSONArray("photoList");
        List<JSONObject> photoList = new ArrayList<JSONObject>();

        if (photosJsonArray != null) {
            index = 0;
            int position = 0;
            for (int i = 0; i < photosJsonArray.length(); i++) {
                JSONObject object = photosJsonArray.optJSONObject(i);
                if (object != null) {
                    JSONArray array = object.optJSONArray("photos");
                    if (array != null) {
                        for (int j = 0; j < array.length(); j++) {
                            JSONObject subObject = array.optJSONObject(j);
                            if (subObject != null) {

                                // index ends at the position of the last photo whose uri equals
                                // the tapped one, and stays 0 if none matches. Example: with
                                // groups of 2 and 3 photos, tapping the second photo of the second
                                // group gives position 3.
                                if (subObject.optString("uri", "").equals(photoJson.optString("uri", ""))){
                                    index = position;
                                }
                                // position counts only non-null entries, so it stays aligned with
                                // the indexes of photoList.
                                photoList.add(subObject);
                                position++;
                            }
                        }
                    }
                }
            }
        }

        // The overlay is drawn over the viewer and holds only the close button.
        RelativeLayout overlayView = new RelativeLayout(mThisActivity);
        overlayView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //This prevents dismissing the dialog
            }
        });
        ImageView closeButton = new ImageView(mThisActivity);

        Drawable closeIcon = ContextCompat.getDrawable(mThisActivity, R.drawable.cross);
        // mutate gives this drawable its own state, so the white tint doesn't change other uses of
        // the cross drawable.
        closeIcon.mutate().setColorFilter(ContextCompat.getColor(mThisActivity, android.R.color.white), PorterDuff.Mode.SRC_ATOP);

        // Example: at densityDpi 480, 24 dp becomes 72 px and 16 dp becomes 48 px.
        int imageSize = convertDpToPixel(24, mThisActivity);
        int imageMargin = convertDpToPixel(16, mThisActivity);

        LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(imageSize, imageSize);
        imageParams.setMargins(imageMargin, imageMargin, imageMargin, imageMargin);
        closeButton.setLayoutParams(imageParams);

        closeButton.setImageDrawable(closeIcon);
        overlayView.addView(closeButton);

        // The formatter turns each photo object into the uri string the viewer loads; a photo
        // without uri yields an empty string.
        final ImageViewer imageViewer = new ImageViewer.Builder<>(mThisActivity, photoList)
                .setFormatter(new ImageViewer.Formatter<JSONObject>() {
                    @Override
                    public String format(JSONObject customImage) {
                        return customImage.optString("uri", "");
                    }
                }).setStartPosition(index).setOverlayView(overlayView).show();

        // The listener is set after show because it needs the imageViewer that show returns.
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                imageViewer.onDismiss();
            }
        });
    }

    /**
     * Scales dp by densityDpi over the 160 dpi baseline and rounds to the nearest pixel; for
     * example, 10 dp at 240 dpi gives 15 px.
     */
    public static int convertDpToPixel(float dp, Context context){
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        float px = dp * (metrics.densityDpi / 160f);
        return Math.round(px);
    }

    public void onItemLongClick(View v, String mediaModuleId, JSONObject photoJson) {

        // mediaModule_id is put into the tapped object itself, so the later delete and annotate
        // requests read it from that same object.
        contextPhotoJson = photoJson;
        try {
            contextPhotoJson.put("mediaModule_id", mediaModuleId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        PopupMenu popup = new PopupMenu(mThisActivity, v, Gravity.RIGHT);
        Menu menu = popup.getMenu();

        // Photos whose name contains image-intermediation get no annotation entry, only Delete.
        if (!contextPhotoJson.optString("name", "").contains("image-intermediation")) {
            // The label depends on whether a non-empty annotation exists: edit when one does, add
            // otherwise.
            if (!contextPhotoJson.isNull("annotation") && !contextPhotoJson.optString("annotation", "").isEmpty()) {
                menu.add(Menu.NONE, CONTEXT_MENU_ANNOTATION, Menu.NONE, R.string.editTheAnnotation);
            } else {
                menu.add(Menu.NONE, CONTEXT_MENU_ANNOTATION, Menu.NONE, R.string.addAnAnnotation);
            }
        }
        menu.add(Menu.NONE, CONTEXT_MENU_REMOVE_ITEM, Menu.NONE, R.string.delete);

        //registering popup with OnMenuItemClickListener
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {

                // Both actions open a dialog first; no request is sent until that dialog's
                // positive button is pressed.
                if (item.getItemId()==CONTEXT_MENU_ANNOTATION) {
                    showPhotoAnnotationPopup(contextPhotoJson);
                    return true;
                } else if (item.getItemId()==CONTEXT_MENU_REMOVE_ITEM) {
                    showPhotoDeletionPopup(contextPhotoJson);
                    return true;
                }
                return false;
            }
        });

        popup.show();
    }

    /**
     * Asks for confirmation; only the positive button calls deleteCaredUserPhoto, and Cancel just
     * closes the dialog.
     */
    private void showPhotoDeletionPopup(final JSONObject photoJson) {

        AlertDialog.Builder builder = new AlertDialog.Builder(mThisActivity);
        builder.setTitle(getString(R.string.deleteThePhoto));
        builder.setMessage(getString(R.string.areYouSureYouWantToDeleteThePhoto));
        builder.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                deleteCaredUserPhoto(photoJson);
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        AlertDialog alertDialog = builder.show();

        // getButton is called after show because the dialog's buttons exist only once the dialog
        // is created.
        Button positiveButton = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
        positiveButton.setTextColor(ContextCompat.getColor(mThisActivity,R.color.primary_red));

        Button negativeButton = alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        negativeButton.setTextColor(ContextCompat.getColor(mThisActivity,R.color.primary));
    }

    private void showPhotoAnnotationPopup(final JSONObject photoJson) {

        AlertDialog.Builder alert = new AlertDialog.Builder(mThisActivity);

        //********************** Alert EditText

        LayoutInflater editTextInflater = LayoutInflater.from(mThisActivity);
        LinearLayout parentEditTextLayout = new LinearLayout(App.getInstance());
        View popupView = editTextInflater.inflate(R.layout.name_popup, parentEditTextLayout, false);

        TextView messageTextView = popupView.findViewById(R.id.messageTextView);
        final EditText annotationEditText = popupView.findViewById(R.id.editText);

        int okText;

        // A null or empty annotation gives the add title and button. Otherwise the field is
        // prefilled with the current text and the button reads edit.
        if (photoJson.isNull("annotation") || photoJson.optString("annotation", "").isEmpty()) {
            alert.setTitle(getString(R.string.addAnAnnotation));
            okText = R.string.add;
        } else {
            alert.setTitle(getString(R.string.editTheAnnotation));
            annotationEditText.setText(photoJson.optString("annotation", ""));
            okText = R.string.edit;
        }

        // Annotations are capped at 50 characters, whether typed or pasted.
        annotationEditText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(50)});

        alert.setView(popupView);

        alert.setPositiveButton(okText, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // The keyboard is hidden by hand in both buttons because the dialog window below
                // forces it to stay visible.
                InputMethodManager imm = (InputMethodManager) getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(annotationEditText.getWindowToken(), 0);
                addPhotoAnnotation(photoJson, annotationEditText.getText().toString());
            }
        });
        alert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                InputMethodManager imm = (InputMethodManager) getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(annotationEditText.getWindowToken(), 0);
            }
        });

        final AlertDialog dialog = alert.show();
        if (dialog.getWindow() != null) {
            // Opens the keyboard together with the dialog, so the user can type at once.
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }

        Button positiveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        positiveButton.setTextColor(ContextCompat.getColor(mThisActivity,R.color.primary));

        Button negativeButton = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        negativeButton.setTextColor(ContextCompat.getColor(mThisActivity,R.color.primary));
        //********************** End Alert EditText
    }

    private void showPhotoPopup(JSONObject photoJson) {
        AlertDialog.Builder alert = new AlertDialog.Builder(mThisActivity);

        ImageView photoImageView = new ImageView(mThisActivity);

        String imageUrl = photoJson != null ? photoJson.optString("uri") : "";
        if ((imageUrl != null) && (!imageUrl.isEmpty())) {
            App.getInstance().getImageLoader().get(imageUrl, ImageLoader.getImageListener(photoImageView, R.drawable.photo_holder, R.drawable.photo_holder));
        } else {
            photoImageView.setImageDrawable(ContextCompat.getDrawable(mThisActivity, R.drawable.photo_holder));
        }

        alert.setView(photoImageView);
        alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });

        final AlertDialog dialog = alert.show();

        Button positivebutton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        positivebutton.setTextColor(ContextCompat.getColor(mThisActivity,R.color.primary));

    }

    /**
     * Sends the cared id, the photo's name as fileName and its mediaModule_id, and reloads the
     * list on success. On success the progress shown here stays up until the reload's response
     * hides it.
     */
    private void deleteCaredUserPhoto(final JSONObject photoJson) {
        App.getInstance().mInfoManager.showProgress(mThisActivity, getString(R.string.connecting));

        WebRequest request = WebConstants.createWebRequest(this, 18, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

                getCaredUserPhotoList();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                App.getInstance().getInfoManager().showPopupCross(mThisActivity, getString(R.string.errorInternetNotAvailable));
            }
        });

        HashMap<String, String> headers = new HashMap<>();
        // The token read from shared preferences goes into Authorization as-is; if none is stored,
        // the header is an empty string.
        headers.put("Authorization", getSharedPreferences("PATV_Mobile_prefs", Context.MODE_PRIVATE).getString("fr.quamedex.patv_mobile.token", ""));
        request.addHeaders(headers);

        JSONObject params = new JSONObject();

        try {
            params.put("cared_id", idAide);
            params.put("fileName", photoJson.optString("name"));
            params.put("mediaModule_id", photoJson.optString("mediaModule_id"));
        } catch (JSONException e) {
        }
        request.addParams(params);
        App.getInstance().addToRequestQueue(request);

    }

    /**
     * Sends the annotation for the photo and reloads the list on success, in the same way as
     * deletion.
     */
    private void addPhotoAnnotation(final JSONObject photoJson, final String annotation) {
        App.getInstance().mInfoManager.showProgress(mThisActivity, getString(R.string.connecting));

        WebRequest request = WebConstants.createWebRequest(this, 21, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

                getCaredUserPhotoList();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                App.getInstance().getInfoManager().showPopupCross(mThisActivity, getString(R.string.errorInternetNotAvailable));
            }
        });

        HashMap<String, String> headers = new HashMap<>();
        headers.put("Authorization", getSharedPreferences("PATV_Mobile_prefs", Context.MODE_PRIVATE).getString("fr.quamedex.patv_mobile.token", ""));
        request.addHeaders(headers);

        JSONObject params = new JSONObject();

        try {
            params.put("cared_id", idAide);
            params.put("fileName", photoJson.optString("name"));
            // Here the media module id goes under the key cleftvusbId, while deletion sends it as
            // mediaModule_id.
            params.put("cleftvusbId", photoJson.optString("mediaModule_id"));
            // An empty field is sent as JSON null rather than as an empty string.
            params.put("annotation", annotation.isEmpty() ? JSONObject.NULL : annotation);
        } catch (JSONException e) {
        }
        request.addParams(params);
        App.getInstance().addToRequestQueue(request);

    }

    /**
     * Fetches the photo list for idAide and shows progress until the response arrives; the error
     * path shows a connection popup instead.
     */
    private void getCaredUserPhotoList() {
        App.getInstance().mInfoManager.showProgress(mThisActivity, getString(R.string.connecting));

        WebRequest request = WebConstants.createWebRequest(this, 17, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // The whole response replaces photosJson, which keeps onItemClick in step with
                // what the grid shows.
                photosJson = response;
                mListAdapter.updateData(photosJson);
                App.getInstance().mInfoManager.hide();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                App.getInstance().getInfoManager().showPopupCross(mThisActivity, getString(R.string.errorInternetNotAvailable));
            }
        });

        HashMap<String, String> headers = new HashMap<>();
        headers.put("Authorization", getSharedPreferences("PATV_Mobile_prefs", Context.MODE_PRIVATE).getString("fr.quamedex.patv_mobile.token", ""));
        request.addHeaders(headers);

        JSONObject params = new JSONObject();

        try {
            params.put("cared_id", idAide);
        } catch (JSONException e) {
        }
        request.addParams(params);
        App.getInstance().addToRequestQueue(request);

    }

}
