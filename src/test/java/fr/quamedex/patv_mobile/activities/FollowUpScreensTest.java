package fr.quamedex.patv_mobile.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import fr.quamedex.patv_mobile.Models.InfoManager;
import fr.quamedex.patv_mobile.R;
import fr.quamedex.patv_mobile.fragments.FollowUpCaregiverListFragment;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The follow-up feed and the new notifications posted to it.
 */
public class FollowUpScreensTest extends ScreensTestBase {

    private static void idlePopup() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(InfoManager.POPUP_DURATION));
    }

    @Test
    public void followUpFeedLoadsAndFilters() throws Exception {
        signIn("claire.martin@exemple.fr", "aidant1");
        CaredDashboardActivity.mAide = new JSONObject().put("id", "111").put("first_name", "Jeanne").put("last_name", "Dupont");
        FollowUpActivity followUp = Robolectric.buildActivity(FollowUpActivity.class).setup().get();

        waitFor(() -> FollowUpCaregiverListFragment.notifications.size() == 6);
        followUp.findViewById(R.id.followUpButton).performClick();
        // Only the caregivers' own notes stay: CAVA, MORBAD, SOMBON and the follow-up book entry
        waitFor(() -> FollowUpCaregiverListFragment.notifications.size() == 4);
        assertEquals(4, FollowUpCaregiverListFragment.mAdapter.getItemCount());
    }

    @Test
    public void goodNewsIsPostedAndClosesWithOk() throws Exception {
        signIn("claire.martin@exemple.fr", "aidant1");
        FollowUpActivity.idAide = "111";
        NotificationActivity notification = Robolectric.buildActivity(NotificationActivity.class,
                new Intent(Intent.ACTION_MAIN).putExtra("id", R.id.itemGood)).setup().get();

        ListView list = notification.findViewById(R.id.list);
        assertEquals(6, list.getAdapter().getCount());
        list.performItemClick(null, 1, 1);
        waitFor(() -> {
            idlePopup();
            return notification.isFinishing();
        });

        assertEquals(Activity.RESULT_OK, shadowOf(notification).getResultCode());
        assertEquals("SOMBON", feed("111").getString("type"));
    }

    @Test
    public void followUpBookMessageNeedsTextThenIsPosted() throws Exception {
        signIn("claire.martin@exemple.fr", "aidant1");
        FollowUpActivity.idAide = "111";
        NotificationActivity notification = Robolectric.buildActivity(NotificationActivity.class,
                new Intent(Intent.ACTION_MAIN).putExtra("id", R.id.itemFollowUpBook)
                        .putExtra("addresseeId", "102").putExtra("addresseeName", "Paul Bernard")).setup().get();

        EditText message = notification.findViewById(R.id.editTextMessage);
        notification.findViewById(R.id.buttonEnvoyer).performClick();
        assertEquals(notification.getString(R.string.fieldRequiredError), message.getError().toString());

        message.setText("Rendez-vous chez le dentiste lundi");
        notification.findViewById(R.id.buttonEnvoyer).performClick();
        waitFor(() -> {
            idlePopup();
            return notification.isFinishing();
        });

        JSONObject posted = feed("111");
        assertEquals("CBO", posted.getString("type"));
        assertEquals("Rendez-vous chez le dentiste lundi", posted.getString("message"));
    }

    @Test
    public void newNotificationClosesWhenTheDetailWasSent() {
        NewNotificationActivity chooser = Robolectric.buildActivity(NewNotificationActivity.class).setup().get();
        ListView list = chooser.findViewById(R.id.list);
        list.performItemClick(null, 2, 2);

        Intent detail = shadowOf(chooser).getNextStartedActivity();
        assertEquals(NotificationActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(R.id.itemAbs, detail.getIntExtra("id", 0));

        shadowOf(chooser).receiveResult(detail, Activity.RESULT_OK, null);
        assertTrue(chooser.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(chooser).getResultCode());
    }
}
