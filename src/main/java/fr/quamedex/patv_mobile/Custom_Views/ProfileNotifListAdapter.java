/*
 * Displays a keyed set of notification JSON objects as RecyclerView rows inflated from
 * profile_listitem. Rows follow the map's insertion order: onBindViewHolder turns the values into
 * a list and picks the entry at the row position, then fills in an icon, a date line, an optional
 * addressee line and the message text. The mode passed to the constructor picks which date key is
 * read and whether the accept and refuse buttons are wired to the shared click listener.
 * getRepresentation shows the parsed UTC timestamp in the device's locale and time zone.
 */
package fr.quamedex.patv_mobile.Custom_Views;

import android.content.Context;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import fr.quamedex.patv_mobile.Models.NotificationType;
import fr.quamedex.patv_mobile.R;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class ProfileNotifListAdapter extends RecyclerView.Adapter<ProfileNotifListAdapter.Holder> {

    /**
     * The map reference is kept as given, so later binds see whatever the caller has since put in
     * it or removed.
     */
    private LinkedHashMap<String, JSONObject> mNotifications;
    private Context mContext;
    /**
     * Mode flag: 1 reads the createdAt key and sets up the accept and refuse buttons; any other
     * value reads created_at and puts the issuer label before the date.
     */
    private int mType = 0;


    /**
     * One listener instance is shared by every accept and refuse button, and each button's tag
     * carries its row position.
     */
    private View.OnClickListener mClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

        }
    };

    public ProfileNotifListAdapter(Context context, LinkedHashMap<String, JSONObject> notifications, int type) {
        super();
        mNotifications = notifications;
        mContext = context;
        mType = type;
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflates with the parent but attachToRoot false, so the row gets the RecyclerView's
        // layout params while the RecyclerView itself attaches it.
        LayoutInflater layoutInflater = LayoutInflater.from(mContext);
        View view = layoutInflater.inflate(R.layout.profile_listitem, parent, false);
        Holder holder = new Holder(view);
        return holder;
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        // Copies the values in insertion order so the position can be indexed; for example,
        // position 2 gets the third value put into the map. The copy is made on every bind.
        JSONObject jsonObject = new ArrayList<>(mNotifications.values()).get(position);
        if(jsonObject != null){
            // Stays empty if the type key is missing, so the icon lookup still receives a non-null
            // string.
            String notifType = "";
            try {
                notifType = jsonObject.getString("type");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            holder.ivNotif.setImageDrawable(NotificationType.Companion.from(notifType).getDisplayIcon());

            if(mType == 1) {

                // The pattern needs milliseconds and a literal Z, and parsing in UTC treats that Z
                // as zero offset; a timestamp without the millisecond part throws ParseException.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
                sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                try {
                    Date date = sdf.parse(jsonObject.getString("createdAt"));
                    holder.tvDate.setText(mContext.getResources().getString(R.string.the)+" "+getRepresentation(date));


                    // Reached only when the date parsed, so a missing or bad createdAt leaves the
                    // buttons untouched. Enabled state and color filter are reset because holders
                    // are reused across rows.
                    holder.llButtons.setVisibility(View.VISIBLE);
                    // The tag holds the adapter position so the click handler can tell which row
                    // was tapped.
                    holder.bAccept.setTag(position);
                    holder.bAccept.setOnClickListener(mClickListener);
                    holder.bAccept.setEnabled(true);
                    holder.bAccept.getBackground().setColorFilter(null);
                    holder.bRefuse.setTag(position);
                    holder.bRefuse.setOnClickListener(mClickListener);
                    holder.bRefuse.setEnabled(true);
                    holder.bRefuse.getBackground().setColorFilter(null);
                } catch (ParseException e) {
                    e.printStackTrace();
                } catch (JSONException e) {

                }
            }
            else{
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
                sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                try {
                    Date date = sdf.parse(jsonObject.getString("created_at"));
                    // Reads as the issuer label, a comma, the localised word for "the", then the
                    // date. A missing issuer_label or created_at skips the whole line.
                    holder.tvDate.setText(jsonObject.getString("issuer_label") + ", "+mContext.getResources().getString(R.string.the)+" "+getRepresentation(date));
                } catch (ParseException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            try {
                // A missing addressee_label hides the line instead of showing it with no value.
                holder.tvAddressee.setText(mContext.getString(R.string.addressee) + " : " + jsonObject.getString("addressee_label"));
                holder.tvAddressee.setVisibility(View.VISIBLE);
            } catch (JSONException e) {
                holder.tvAddressee.setVisibility(View.GONE);
            }



            try {
                holder.tvTitle.setText(jsonObject.getString("message"));
            } catch (JSONException e) {
                e.printStackTrace();
            }



        }
    }

    public static String getRepresentation(Date date) {
        // Uses a medium date and a short time in the default locale. Setting the default time zone
        // turns the UTC instant into local wall-clock time.
        DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT, Locale.getDefault());
        dateFormat.setTimeZone(TimeZone.getDefault());
        String dateString = dateFormat.format(date);
        return dateString;
    }

    @Override
    public int getItemCount() {
        // Matches the size of the list built in onBindViewHolder, since both come from the same
        // map.
        return mNotifications.size();
    }

    /**
     * Looks up the row's views once, so each bind reuses them instead of calling findViewById
     * again.
     */
    static class Holder extends RecyclerView.ViewHolder {
        ImageView ivNotif;
        TextView tvDate;
        TextView tvAddressee;
        TextView tvTitle;
        LinearLayout llButtons;
        Button bAccept;
        Button bRefuse;

        public Holder(View itemView) {
            super(itemView);
            ivNotif = itemView.findViewById(R.id.notifImageView);
            tvDate = itemView.findViewById(R.id.notifDateTextView);
            tvAddressee = itemView.findViewById(R.id.addresseeTextView);
            tvTitle = itemView.findViewById(R.id.notifTextView);
            llButtons = itemView.findViewById(R.id.layoutbuttons);
            bAccept = itemView.findViewById(R.id.buttonAccept);
            bRefuse = itemView.findViewById(R.id.buttonRefuse);
        }
    }

    /**
     * Matches codes case-insensitively in order, and the first hit wins. Several codes share one
     * drawable, and anything unmatched falls back to R.drawable.autre. A null type throws
     * NullPointerException.
     */
    private static int imageForNotificationType(String type) {
        if(type.equalsIgnoreCase("CART")){
           return R.drawable.notification_service_needed;
        }
        if(type.equalsIgnoreCase("SOCBAD")){
            return R.drawable.notification_social;
        }
        if(type.equalsIgnoreCase("SOCBON")){
            return R.drawable.notification_social;
        }

        if(type.equalsIgnoreCase("SOMBON")){
            return R.drawable.sommeil;
        }

        if(type.equalsIgnoreCase("SOMBAD")){
            return R.drawable.sommeil;
        }

        if(type.equalsIgnoreCase("CONSANI")){
            return R.drawable.recommandation;
        }

        if(type.equalsIgnoreCase("CAVA")){
            return R.drawable.smiley1;
        }

        if(type.equalsIgnoreCase("CAVAPAS")){
            return R.drawable.smiley2;
        }

        if(type.equalsIgnoreCase("APPBON")){
            return R.drawable.appetit;
        }

        if(type.equalsIgnoreCase("APPBAD")){
            return R.drawable.appetit;
        }

        if(type.equalsIgnoreCase("ADDPHOTO")){
            return R.drawable.photo_upload;
        }

        if(type.equalsIgnoreCase("NOMOVE1")){
            return R.drawable.no_movement_notification;
        }

        if(type.equalsIgnoreCase("URG")){
            return R.drawable.emergency_call_notification;
        }

        if(type.equalsIgnoreCase("PASLA")){
            return R.drawable.pasla;
        }

        if(type.equalsIgnoreCase("RELA")){
            return R.drawable.rela;
        }

        if(type.equalsIgnoreCase("MORBON")){
            return R.drawable.moral;
        }

        if(type.equalsIgnoreCase("MORBAD")){
            return R.drawable.moral;
        }

        if(type.equalsIgnoreCase("AUT")){
            return R.drawable.autre;
        }

        if(type.equalsIgnoreCase("INTERMED")){
            return R.drawable.annonce;
        }

        if(type.equalsIgnoreCase("PREV")){
            return R.drawable.prevention;
        }

        if(type.equalsIgnoreCase("CBO")){
            return R.drawable.follow_up_book;
        }

        return R.drawable.autre;
    }
}
