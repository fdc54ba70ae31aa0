package fr.quamedex.patv_mobile.Custom_Views;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.toolbox.NetworkImageView;

import fr.quamedex.patv_mobile.Models.App;
import fr.quamedex.patv_mobile.R;
import fr.quamedex.patv_mobile.activities.PhotosListActivity;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The photos of each media module of "photoList", one section per module, shown as grid
 * thumbnails with their annotation. A tap opens the photo, a long press its menu; both hand the
 * module's "mediaModule_id" and the photo to the activity.
 */
public class PhotosListAdapter extends SectionedRecyclerViewAdapter {

    private PhotosListActivity context;

    /**
     * The list stays empty until updateData: the activity starts with an empty JSON and the grid
     * layout of recyclerView is the activity's.
     */
    public PhotosListAdapter(PhotosListActivity activity, JSONObject json, RecyclerView recyclerView) {
        super();
        this.context = activity;
    }

    /**
     * Replaces every section with the modules of json. Modules without photos get no section, and
     * with no photo at all the activity shows its empty-state holder.
     */
    public void updateData(JSONObject json) {
        removeAllSections();
        JSONArray photoList = json.optJSONArray("photoList");
        if (photoList != null) {
            for (int i = 0; i < photoList.length(); i++) {
                JSONObject module = photoList.optJSONObject(i);
                if (module != null) {
                    JSONArray photos = module.optJSONArray("photos");
                    if (photos != null && photos.length() > 0) {
                        addSection(String.valueOf(i), new MediaModuleSection(module.optString("mediaModule_id"), photos));
                    }
                }
            }
        }

        context.showHolderView(getItemCount() == 0);

        notifyDataSetChanged();
    }

    class ItemViewHolder extends RecyclerView.ViewHolder {

        NetworkImageView photoImageView;
        TextView annotationTextView;

        ItemViewHolder(View view) {
            super(view);
            photoImageView = view.findViewById(R.id.photoImageView);
            annotationTextView = view.findViewById(R.id.annotationTextView);
            photoImageView.setDefaultImageResId(R.drawable.photo_holder);
            photoImageView.setErrorImageResId(R.drawable.photo_holder);
        }
    }

    class MediaModuleSection extends Section {

        String mediaModuleId;
        JSONArray photos;

        MediaModuleSection(String mediaModuleId, JSONArray photos) {
            super(R.layout.photo_listitem);
            this.mediaModuleId = mediaModuleId;
            this.photos = photos;
        }

        @Override
        public int getContentItemsTotal() {
            return photos.length();
        }

        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view, int viewType) {
            return new ItemViewHolder(view);
        }

        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position) {
            ItemViewHolder itemViewHolder = (ItemViewHolder) holder;
            // Entries that are not objects show the placeholder and open nothing.
            final JSONObject photo = photos.optJSONObject(position);
            if (photo == null) {
                itemViewHolder.photoImageView.setImageUrl(null, App.getInstance().getImageLoader());
                itemViewHolder.annotationTextView.setVisibility(View.GONE);
                itemViewHolder.itemView.setOnClickListener(null);
                itemViewHolder.itemView.setOnLongClickListener(null);
                return;
            }

            // An empty uri shows the placeholder.
            String uri = photo.optString("uri");
            itemViewHolder.photoImageView.setImageUrl(uri.isEmpty() ? null : uri, App.getInstance().getImageLoader());

            // A JSON null or an empty annotation hides the caption.
            String annotation = photo.isNull("annotation") ? "" : photo.optString("annotation");
            itemViewHolder.annotationTextView.setText(annotation);
            itemViewHolder.annotationTextView.setVisibility(annotation.isEmpty() ? View.GONE : View.VISIBLE);

            itemViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    context.onItemClick(v, mediaModuleId, photo);
                }
            });
            itemViewHolder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    context.onItemLongClick(v, mediaModuleId, photo);
                    // Consumed, so the release does not also open the viewer.
                    return true;
                }
            });
        }
    }
}
