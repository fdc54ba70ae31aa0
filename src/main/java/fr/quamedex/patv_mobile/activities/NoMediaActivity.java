package fr.quamedex.patv_mobile.activities;

import android.os.Bundle;
import android.widget.TextView;

import fr.quamedex.patv_mobile.R;

/**
 * Tells that the cared person has no media device, so photos ("error" = "photo") or text messages
 * ("error" = "text") cannot be sent. "label" is the person's first name.
 */
public class NoMediaActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_no_media);

        String error = "";
        String label = "";
        if (getIntent() != null && getIntent().getExtras() != null) {
            error = getIntent().getExtras().getString("error", "");
            label = getIntent().getExtras().getString("label", "");
        }

        TextView textView = findViewById(R.id.noMediaTextView);
        if (error.equals("photo")) {
            setTitle(R.string.pictures);
            textView.setText(getString(R.string.noMediaForPictures, label));
        } else {
            setTitle(R.string.sendATextMessage);
            textView.setText(getString(R.string.noMediaForTextMessages, label));
        }
    }
}
