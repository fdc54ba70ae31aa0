/*
 * Turns a list of connected objects into list rows, reusing row views through a Holder kept in
 * each view's tag. Each bind sets the label, then the picture, then the status text, colour and
 * picto. The picture is either a drawable the object holds or one fetched by the app's shared
 * Volley image loader.
 */
package fr.quamedex.patv_mobile.Custom_Views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;

import fr.quamedex.patv_mobile.Models.App;
import fr.quamedex.patv_mobile.Models.ConnectedObject;
import fr.quamedex.patv_mobile.R;

import java.util.ArrayList;

/**
 * The cared person's connected objects, one row each: the object's picture, its label and its
 * technical status (text in the status colour, with the status picto).
 */
public class DeviceListAdapter extends ArrayAdapter<ConnectedObject> {

    private Context mContext;

    public DeviceListAdapter(Context context, ArrayList<ConnectedObject> connectedObjects) {
        // Resource id 0 is passed because getView inflates every row itself.
        super(context, 0, connectedObjects);
        mContext = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Holder holder;
        // A new row is inflated and its views are looked up once. A recycled row takes them back
        // from its tag.
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.custom_listitem, parent, false);
            holder = new Holder();
            holder.ivProduct = convertView.findViewById(R.id.productImageView);
            holder.tvTitle = convertView.findViewById(R.id.titleTextView);
            holder.ivStatus = convertView.findViewById(R.id.alertImageView);
            holder.tvStatus = convertView.findViewById(R.id.infoTextView);
            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }

        ConnectedObject connectedObject = getItem(position);
        holder.tvTitle.setText(connectedObject.getLabel());

        // A recycled row drops the picture request of the object it showed before.
        if (holder.imageRequest != null) {
            holder.imageRequest.cancelRequest();
            // Reset so that the check above only sees a request made for the object this row
            // currently shows.
            holder.imageRequest = null;
        }
        // Objects with a bundled picture show it; the others load theirs from the server.
        Drawable image = connectedObject.getImage();
        if (image != null) {
            holder.ivProduct.setImageDrawable(image);
        } else {
            // With resource ids 0 there is no default or error image, so until the answer arrives
            // the view keeps whatever it showed before.
            holder.imageRequest = App.getInstance().getImageLoader().get(connectedObject.getImageUrl(),
                    ImageLoader.getImageListener(holder.ivProduct, 0, 0));
        }

        ConnectedObject.TechnicalStatus status = connectedObject.getTechnicalStatus();
        holder.tvStatus.setText(status.getTextRepresentation());
        holder.tvStatus.setTextColor(status.getColor());
        Drawable picto = status.getPicto();
        holder.ivStatus.setImageDrawable(picto);
        // A status with no picto hides the icon, so it takes no space in the row.
        holder.ivStatus.setVisibility(picto != null ? View.VISIBLE : View.GONE);

        return convertView;
    }

    static class Holder {
        ImageView ivProduct;
        TextView tvTitle;
        ImageView ivStatus;
        TextView tvStatus;
        ImageLoader.ImageContainer imageRequest;
    }
}
