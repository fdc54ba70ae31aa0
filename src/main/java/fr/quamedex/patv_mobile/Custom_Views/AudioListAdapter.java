/*
 * Shows audio messages as a sectioned list with one section per transmitter, each row playing its
 * message from a URI with its own MediaPlayer. The constructor only stores the JSON; sections
 * appear when updateData parses "audioMessageList", which also tells the activity whether to show
 * its empty placeholder. Each row holder keeps a "STOP", "PLAY" or "PAUSE" string that its click
 * handlers read to start, pause or resume. The adapter field playingItem records the last row
 * started, so starting another row first stops it. Long presses hand the message JSON back to the
 * activity.
 */
package fr.quamedex.patv_mobile.Custom_Views;

import android.animation.ObjectAnimator;
import android.media.MediaPlayer;
import android.net.Uri;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import fr.quamedex.patv_mobile.Models.App;
import fr.quamedex.patv_mobile.R;
import fr.quamedex.patv_mobile.activities.AudioListActivity;

import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public class AudioListAdapter extends SectionedRecyclerViewAdapter {

    private RecyclerView mRecyclerView = null;
    private JSONObject json;
    private AudioListActivity context;
    /**
     * Assigned only in startPlaying and never cleared, so it can still point at a row that has
     * since stopped.
     */
    private ItemViewHolder playingItem;

    public AudioListAdapter(AudioListActivity activity, JSONObject json, RecyclerView recyclerView) {
        super();
        this.context = activity;
        this.json = json;
        this.mRecyclerView = recyclerView;
    }

    /**
     * Lets the activity or any row halt playback without knowing which row plays; before any row
     * has started it does nothing.
     */
    public void stopPlaying() {
        if (playingItem != null) {
            playingItem.stopPlaying();
        }
    }

    /**
     * Rebuilds every section from scratch. Entries that are not objects, lack a transmitterId, or
     * have a missing or empty "audioMessages" array are skipped, so no empty section appears.
     * Example: one entry with transmitterId "A" and one message, plus one with an empty
     * transmitterId, yields a single section "A" with one row.
     */
    public void updateData(JSONObject json) {
        this.json = json;
        JSONArray audioMessageList = this.json.optJSONArray("audioMessageList");
        removeAllSections();
        if (audioMessageList != null) {
            for (int i = 0; i < audioMessageList.length(); i++) {
                JSONObject sectionJson = audioMessageList.optJSONObject(i);
                if (sectionJson != null) {
                    String transmitterId = sectionJson.optString("transmitterId");
                    JSONArray messages = sectionJson.optJSONArray("audioMessages");
                    if (!transmitterId.isEmpty() && messages != null) {
                        if (messages.length() > 0) {
                            TransmitterSection section = new TransmitterSection(transmitterId, messages);
                            this.addSection(transmitterId, section);
                        }
                    }
                }
            }
        }

        // The count comes from the sections just added, so input with no usable entries shows the
        // placeholder instead of a blank list.
        if (getItemCount() == 0) {
            context.showHolderView(true);
        } else {
            context.showHolderView(false);
        }

        // A full refresh is needed because the whole section set was replaced.
        this.notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return super.getItemCount();
    }

    /**
     * Uses the device's default locale and time zone with a medium date and short time, so an
     * upload time parsed as UTC is shown in local time.
     */
    public static String getRepresentation(Date date) {
        int dateFormat = DateFormat.MEDIUM;
        int timeFormat = DateFormat.SHORT;
        DateFormat formatter = DateFormat.getDateTimeInstance(dateFormat, timeFormat, Locale.getDefault());
        formatter.setTimeZone(TimeZone.getDefault());

        return formatter.format(date);
    }

    class ItemViewHolder extends RecyclerView.ViewHolder {

        ImageView buttonBackground;
        ImageView buttonLogo;
        TextView nameTextView;
        TextView dateTextView;
        MediaPlayer mPlayer = null;
        ProgressBar mProgress;
        ObjectAnimator progressAnimation;
        LinearLayout container;
        /**
         * Holds "STOP", "PLAY" or "PAUSE"; onBindItemViewHolder sets it to "STOP" before any click
         * handler can read it.
         */
        String state;

        public ItemViewHolder(View view) {
            super(view);

            buttonBackground = view.findViewById(R.id.floatingActionButtonBackground);
            buttonLogo = view.findViewById(R.id.floatingActionButtonLogo);
            mProgress = view.findViewById(R.id.progress);
            container = view.findViewById(R.id.container);
            nameTextView = view.findViewById(R.id.nameTextView);
            dateTextView = view.findViewById(R.id.dateTextView);
        }

        /**
         * The holder passed in becomes playingItem, and the click handlers pass the holder itself.
         * prepare() is the synchronous call, so the duration is known before the progress bar is
         * sized and playback starts.
         */
        private void startPlaying(ItemViewHolder holder, String path) {

           playingItem = holder;
           state = "PLAY";

            mPlayer = new MediaPlayer();
            try {
                mPlayer.setDataSource(context, Uri.parse(path), null);
                mPlayer.prepare();
                // The bar counts milliseconds of audio: for a 12000 ms message its max is 12000,
                // and the animator below moves it from 0 to 12000 over 12 seconds. It follows
                // elapsed time, not the player's position, so pause and resume act on the animator
                // as well as the player.
                mProgress.setMax(mPlayer.getDuration());
                mProgress.setProgress(0);
                mProgress.setVisibility(View.VISIBLE);
                mPlayer.start();
                progressAnimation = ObjectAnimator.ofInt(mProgress, "progress", 0, mPlayer.getDuration());
                progressAnimation.setDuration(mPlayer.getDuration());
                progressAnimation.setInterpolator(new LinearInterpolator());
                progressAnimation.start();

                buttonLogo.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.pause_record));

                // When playback ends, the row returns to the stopped look and its player is
                // released, so the next tap builds a fresh player.
                mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        stopPlaying();
                    }
                });
            } catch (IOException e) {
                // If the source cannot be set or prepared, the row is reset as stopped and the
                // user is told the internet is unavailable.
                Log.e("error player", "prepare() failed");
                stopPlaying();
                App.getInstance().getInfoManager().showPopupCross(context, context.getString(R.string.errorInternetNotAvailable));
            }
        }

        /**
         * Also reached for rows whose player or animator was never created, hence the null checks.
         * The released player is not reused, because startPlaying always creates a new one.
         */
        private void stopPlaying() {

            state = "STOP";
            mProgress.setVisibility(View.INVISIBLE);
            if (progressAnimation != null) {
                progressAnimation.end();
            }
            if (mPlayer != null) {
                mPlayer.release();
            }

            buttonLogo.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.play_record));
        }

        /**
         * The click handlers call this only from state "PLAY", which startPlaying or resumePlaying
         * set.
         */
        private void pausePlaying() {

            state = "PAUSE";
            if (progressAnimation != null) {
                progressAnimation.pause();
            }
            if (mPlayer != null) {
                mPlayer.pause();
            }
            buttonLogo.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.play_record));
        }

        /**
         * Continues from the paused position for both the sound and the bar, whereas a tap in
         * "STOP" starts again from the beginning.
         */
        private void resumePlaying() {

            state = "PLAY";
            if (progressAnimation != null) {
                progressAnimation.resume();
            }
            if (mPlayer != null) {
                mPlayer.start();
            }
            buttonLogo.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.pause_record));
        }
    }

    class HeaderViewHolder extends RecyclerView.ViewHolder {

        TextView tvTitle;

        public HeaderViewHolder(View view) {
            super(view);
            tvTitle = view.findViewById(R.id.tvTitle);
        }
    }

    class TransmitterSection extends Section {

        String title;
        JSONArray audioMessages;

        public TransmitterSection(String title, JSONArray audioMessages) {
            super(R.layout.custom_audio_listitem);

            this.title = title;
            this.audioMessages = audioMessages;
        }

        @Override
        public int getContentItemsTotal() {
            return audioMessages.length();
        }

        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view, int viewType) {
            return new ItemViewHolder(view);
        }

        @Override
        public RecyclerView.ViewHolder getHeaderViewHolder(View view) {
            return new HeaderViewHolder(view);
        }

        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder holder, final int position) {

            final ItemViewHolder itemViewHolder = (ItemViewHolder) holder;
            // optJSONObject gives null for a non-object entry, and the URI then stays empty.
            final JSONObject audioJson = audioMessages.optJSONObject(position);
            String uri = "";
            if (audioJson != null) {
                uri = audioJson.optString("uri");
            }
            final String audioUri = uri;

            // A holder rebound while it plays stops first, so no sound goes on behind a stopped row.
            if (itemViewHolder == playingItem) {
                itemViewHolder.stopPlaying();
            }
            itemViewHolder.state = "STOP";
            itemViewHolder.buttonLogo.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.play_record));

            // Upload times are read as text with millisecond precision and a literal trailing Z,
            // interpreted in UTC.
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
            formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
            String uploadedAt = audioJson.optString("uploadedAt");
            // An empty or unparseable upload time gives the plain message label instead of
            // "messageFrom" followed by the local date.
            if (!uploadedAt.isEmpty()) {
                try {
                    Date date = formatter.parse(uploadedAt);
                    itemViewHolder.nameTextView.setText(context.getString(R.string.messageFrom) + " " + getRepresentation(date));
                } catch (ParseException e) {
                    itemViewHolder.nameTextView.setText(context.getString(R.string.message));
                }
            } else {
                itemViewHolder.nameTextView.setText(context.getString(R.string.message));
            }
            // The date line is hidden because the upload time already appears in the name line.
            itemViewHolder.dateTextView.setVisibility(View.GONE);
            itemViewHolder.buttonBackground.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // From "STOP", the adapter-level stopPlaying first halts the row that last
                    // started. Example: with row A playing, a tap on row B stops A and then starts
                    // B.
                    if (itemViewHolder.state.equals("STOP")) {
                        stopPlaying();
                        itemViewHolder.startPlaying(itemViewHolder, audioUri);
                    } else if (itemViewHolder.state.equals("PLAY")) {
                        itemViewHolder.pausePlaying();
                    } else if (itemViewHolder.state.equals("PAUSE")) {
                        itemViewHolder.resumePlaying();
                    }
                }
            });

            // The whole row body uses the same three-state toggle as the button.
            itemViewHolder.container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (itemViewHolder.state.equals("STOP")) {
                        stopPlaying();
                        itemViewHolder.startPlaying(itemViewHolder, audioUri);
                    } else if (itemViewHolder.state.equals("PLAY")) {
                        itemViewHolder.pausePlaying();
                    } else if (itemViewHolder.state.equals("PAUSE")) {
                        itemViewHolder.resumePlaying();
                    }
                }
            });

            // A long press on either the button or the row body passes this message's JSON to the
            // activity.
            itemViewHolder.buttonBackground.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {

                    context.onItemLongClick(audioJson);
                    // Consumed, so the click does not toggle playback as well.
                    return true;
                }
            });

            itemViewHolder.container.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {

                    context.onItemLongClick(audioJson);
                    return true;
                }
            });
        }

        @Override
        public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder) {
        }
    }

}
