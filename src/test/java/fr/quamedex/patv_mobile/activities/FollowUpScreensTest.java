/*
 * Runs the follow-up feed of the cared person "111" under Robolectric, along with the screens that
 * post new notifications to it, against the platform server the base class provides. Before each
 * test, openJeanne signs in and sets the static person fields that the feed, addressee and message
 * screens read. Each test then builds activities, drives clicks, scrolls and results, and checks
 * either the static notification map of FollowUpCaregiverListFragment or the newest entry read
 * back with feed("111"). Helpers add records straight into the server's private list and idle the
 * main looper long enough for delayed closing work to run. The counts asserted rest on the seeded
 * data: six entries for Jeanne, two caregivers, and a first page of 25 rows.
 */
package fr.quamedex.patv_mobile.activities;

import static fr.quamedex.patv_mobile.activities.StartScreensTest.hasAvatar;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.textfield.TextInputLayout;

import fr.quamedex.patv_mobile.Models.App;
import fr.quamedex.patv_mobile.Models.InfoManager;
import fr.quamedex.patv_mobile.ProfileActivity;
import fr.quamedex.patv_mobile.ProfileListAidantFragment;
import fr.quamedex.patv_mobile.R;
import fr.quamedex.patv_mobile.fragments.FollowUpCaregiverListFragment;
import fr.quamedex.patv_mobile.fragments.MessageFragment;
import fr.quamedex.patv_mobile.http_requests.WebRequest;
import fr.quamedex.patv_mobile.server.PlatformServer;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * The follow-up feed and the new notifications posted to it.
 */
public class FollowUpScreensTest extends ScreensTestBase {

    /**
     * Signs in as a caregiver and sets both static person fields (the JSON object and the id
     * "111"), which the screens built below read instead of an intent extra.
     */
    @Before
    public void openJeanne() throws Exception {
        signIn("claire.martin@exemple.fr", "aidant1");
        CaredDashboardActivity.mAide = new JSONObject().put("id", "111").put("first_name", "Jeanne").put("last_name", "Dupont");
        FollowUpActivity.idAide = "111";
    }

    /**
     * Advances the main looper's clock by InfoManager.POPUP_DURATION, running every task posted
     * within that span, so work delayed by the popup's duration gets its turn.
     */
    private static void idlePopup() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(InfoManager.POPUP_DURATION));
    }

    /**
     * The idle happens inside the condition, so each check gives the looper another popup
     * duration; a single idle before waiting would miss work that is posted only once a late
     * server reply arrives.
     */
    private static void waitUntilClosed(Activity activity) throws InterruptedException {
        waitFor(() -> {
            idlePopup();
            return activity.isFinishing();
        });
    }

    /** The platform's notifications, to add some as its other clients would. */
    @SuppressWarnings("unchecked")
    private List<JSONObject> platformNotifications() throws Exception {
        // field.get returns the list object the server holds, so records added through it go into
        // the server's own state and show up in its later answers.
        Field field = PlatformServer.class.getDeclaredField("notifications");
        field.setAccessible(true);
        return (List<JSONObject>) field.get(server);
    }

    /** That many caregivers' notes for Jeanne, older than the seeded ones. */
    private void addNotes(int count) throws Exception {
        // Note i gets id "9"+i and minute i of a fixed hour; for example, i = 7 gives id "97" at
        // minute 07. The "%02d" minutes stay valid only while count is at most 60. All notes are
        // issued by "101" for cared person "111".
        for (int i = 0; i < count; i++) {
            platformNotifications().add(new JSONObject().put("id", "9" + i).put("cared_id", "111").put("type", "CAVA")
                    .put("created_at", String.format("2020-01-01T10:%02d:00.000Z", i))
                    .put("issuer_id", "101").put("issuer_label", "Claire Martin").put("message", "Note " + i));
        }
    }

    /**
     * Casts whatever view the id finds in the row to TextView; an id missing from the row fails
     * with a NullPointerException.
     */
    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Reads the size of a static map that every fragment instance shares, so it reflects whichever
     * fragment filled it last.
     */
    private static int feedSize() {
        return FollowUpCaregiverListFragment.notifications.size();
    }

    @Test
    public void followUpFeedLoadsAndFilters() throws Exception {
        // setup() drives the activity through create, start and resume, but the feed arrives
        // asynchronously. The wait therefore needs both the six entries and at least two laid-out
        // rows, because rows 0 and 1 are read below.
        FollowUpActivity followUp = Robolectric.buildActivity(FollowUpActivity.class).setup().get();
        RecyclerView list = followUp.findViewById(android.R.id.list);
        waitFor(() -> feedSize() == 6 && list.getChildCount() > 1);

        // newest first: Claire's note of 30 minutes ago, then Paul's follow-up book entry for Claire
        View first = list.getChildAt(0);
        assertEquals("Tout va bien ce matin", text(first, R.id.notifTextView));
        assertTrue(text(first, R.id.notifDateTextView).startsWith("Claire Martin, Le "));
        // The first row has no addressee, so its addressee line is hidden. The second row, the
        // follow-up book entry, shows one.
        assertEquals(View.GONE, first.findViewById(R.id.addresseeTextView).getVisibility());
        // getCreatedFromResId on the drawable's shadow tells which resource the row's icon was
        // built from.
        assertEquals(R.drawable.smiley1, shadowOf(((ImageView) first.findViewById(R.id.notifImageView)).getDrawable()).getCreatedFromResId());
        View second = list.getChildAt(1);
        assertEquals(View.VISIBLE, second.findViewById(R.id.addresseeTextView).getVisibility());
        assertEquals("Destinataire : Claire Martin", text(second, R.id.addresseeTextView));

        // Each filter button replaces the feed with one category. Follow-up keeps 4 of the 6
        // seeded entries and alerts keeps the other 2, so location has none of them.
        followUp.findViewById(R.id.followUpButton).performClick();
        // Only the caregivers' own notes stay: CAVA, MORBAD, SOMBON and the follow-up book entry
        waitFor(() -> feedSize() == 4);
        // Checks that the adapter agrees with the map, so the list is known to be refreshed and
        // not only the data.
        assertEquals(4, FollowUpCaregiverListFragment.mAdapter.getItemCount());
        followUp.findViewById(R.id.alertsButton).performClick();
        // the transmitter's low battery and emergency call
        waitFor(() -> feedSize() == 2);
        SwipeRefreshLayout spinner = followUp.findViewById(R.id.pullToRefreshContainer);
        // An expected size of 0 can't tell a finished reload from one that hasn't started. The
        // test therefore waits for the refresh spinner to stop and only then asserts the empty
        // feed.
        followUp.findViewById(R.id.locationButton).performClick();
        waitFor(() -> !spinner.isRefreshing());
        assertEquals(0, feedSize());
    }

    @Test
    public void scrollingNearTheEndLoadsTheNextPageAndPullingReloads() throws Exception {
        // The 30 notes plus the six seeded entries make 36 for Jeanne. The first page holds 25 and
        // the second the remaining 11, so a size of 36 means exactly two pages were loaded.
        addNotes(30);
        List<JSONObject> stored = platformNotifications();
        FollowUpActivity followUp = Robolectric.buildActivity(FollowUpActivity.class).setup().get();
        RecyclerView list = followUp.findViewById(android.R.id.list);
        waitFor(() -> feedSize() == 25 && list.getChildCount() > 0);

        // Scrolls 30 px at a time and idles after each step so the list lays out new rows and its
        // scroll listener runs. It stops as soon as the size leaves 25, or after 100 steps (3000
        // px).
        for (int i = 0; i < 100 && feedSize() == 25; i++) {
            list.scrollBy(0, 30);
            shadowOf(Looper.getMainLooper()).idle();
        }
        waitFor(() -> feedSize() == 36);

        // Copies the first stored record through its JSON text, so the original stays untouched,
        // then gives the copy a new id and a far later created_at so it sorts as the newest.
        stored.add(new JSONObject(stored.get(0).toString()).put("id", "999").put("created_at", "2099-01-01T00:00:00.000Z"));
        // The private mListener is fetched by reflection and onRefresh is called on it directly,
        // as the pull gesture would call it.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(followUp.findViewById(R.id.pullToRefreshContainer))).onRefresh();
        // The reload counts as done once the map's first key is "999", which relies on the map
        // iterating newest first.
        waitFor(() -> FollowUpCaregiverListFragment.notifications.keySet().iterator().next().equals("999"));
        // A reload keeps only the first page: 25 of the now 37 entries.
        assertEquals(25, feedSize());
    }

    @Test
    public void aFlingToTheLastRowLoadsTheNextPage() throws Exception {
        addNotes(30);
        FollowUpActivity followUp = Robolectric.buildActivity(FollowUpActivity.class).setup().get();
        RecyclerView list = followUp.findViewById(android.R.id.list);
        waitFor(() -> feedSize() == 25 && list.getChildCount() > 0);

        // one fling lands on the last row, past the row that asks for the next page
        list.scrollBy(0, 100000);
        waitFor(() -> feedSize() == 36);
    }

    @Test
    public void aLateReplyForTheFilterLeftIsDropped() throws Exception {
        FollowUpActivity followUp = Robolectric.buildActivity(FollowUpActivity.class).setup().get();
        waitFor(() -> feedSize() == 6);
        // a note the platform is slow to send holds back the follow-up filter's reply
        CountDownLatch slow = new CountDownLatch(1);
        // The message is an object whose toString blocks on the latch for up to 10 s. Serialising
        // this record delays whichever reply includes it, which is the follow-up filter's reply,
        // since the record's type is CAVA.
        platformNotifications().add(new JSONObject().put("id", "990").put("cared_id", "111").put("type", "CAVA")
                .put("created_at", "2020-01-01T10:00:00.000Z").put("message", new Object() {
                    @Override
                    public String toString() {
                        try {
                            slow.await(10, TimeUnit.SECONDS);
                        } catch (InterruptedException e) { }
                        return "Note";
                    }
                }));
        // A one-element array lets the lambda count. The listener is added after the first load
        // has finished, so only the two filter requests are counted.
        int[] answered = {0};
        App.getInstance().getRequestQueue().addRequestFinishedListener(request -> answered[0] += WebRequest.class.isInstance(request) ? 1 : 0);

        // Follow-up is asked first and alerts right after. The alerts reply lands first with 2
        // rows; the latch is then released, and once both requests have finished, a size still at
        // 2 shows the follow-up reply was dropped.
        followUp.findViewById(R.id.followUpButton).performClick();
        followUp.findViewById(R.id.alertsButton).performClick();
        waitFor(() -> feedSize() == 2);
        slow.countDown();
        waitFor(() -> answered[0] == 2);
        assertEquals(2, feedSize());
    }

    @Test
    public void aFeedRestoredAfterTheAppWasKilledLoadsAgain() throws Exception {
        // The state is saved through pause and saveInstanceState, and the static map is then
        // nulled as a new process would have it. The activity rebuilt with setup(state) must
        // therefore fetch the feed again.
        ActivityController<FollowUpActivity> before = Robolectric.buildActivity(FollowUpActivity.class).setup();
        waitFor(() -> feedSize() == 6);
        Bundle state = new Bundle();
        before.pause().saveInstanceState(state).stop();
        // a new process: the static list is gone
        FollowUpCaregiverListFragment.notifications = null;

        RecyclerView list = Robolectric.buildActivity(FollowUpActivity.class).setup(state).get().findViewById(android.R.id.list);
        waitFor(() -> feedSize() == 6 && list.getChildCount() > 1);
    }

    @Test
    public void theOldFollowUpListAsksEachPageOnce() throws Exception {
        addNotes(30);
        // Uses ProfileActivity's list with ProfileListAidantFragment's own static map, in place of
        // the FollowUpActivity feed.
        RecyclerView list = Robolectric.buildActivity(ProfileActivity.class).setup().get().findViewById(android.R.id.list);
        waitFor(() -> ProfileListAidantFragment.notifications.size() == 25 && list.getChildCount() > 0);

        // slowly past the row that asks for the next page, before it came
        for (int i = 0; i < 100; i++) {
            // No idle between steps, so the trigger row is passed again and again before the first
            // page request is answered.
            list.scrollBy(0, 30);
        }
        waitFor(() -> ProfileListAidantFragment.notifications.size() >= 36);
        // The sleep lets late background replies arrive and the idle applies them. An exact 36
        // then shows that no page was appended twice.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(36, ProfileListAidantFragment.notifications.size());
    }

    @Test
    public void goodNewsIsPostedAndClosesWithOk() throws Exception {
        // The "id" extra picks which list the message screen shows; R.id.itemGood gives 6 choices.
        NotificationActivity notification = Robolectric.buildActivity(NotificationActivity.class,
                new Intent(Intent.ACTION_MAIN).putExtra("id", R.id.itemGood)).setup().get();

        ListView list = notification.findViewById(R.id.list);
        assertEquals(6, list.getAdapter().getCount());
        // performItemClick(view, position, id) with a null view; position 1 is the second choice,
        // and picking it posts at once.
        list.performItemClick(null, 1, 1);
        waitUntilClosed(notification);

        assertEquals(Activity.RESULT_OK, shadowOf(notification).getResultCode());
        assertEquals("SOMBON", feed("111").getString("type"));
    }

    @Test
    public void freeMessageFromTheFeedShowsInTheFeed() throws Exception {
        ActivityController<FollowUpActivity> feedScreen = Robolectric.buildActivity(FollowUpActivity.class).setup();
        waitFor(() -> feedSize() == 6);
        // The bottom button only starts the chooser. The test doesn't drive the chooser and opens
        // the message screen with R.id.itemAbs, as the chooser itself does (see
        // newNotificationClosesWhenTheDetailWasSent).
        feedScreen.get().findViewById(R.id.bottomButtonLayout).performClick();
        Intent chooser = shadowOf(feedScreen.get()).getNextStartedActivity();
        assertEquals(NewNotificationActivity.class.getName(), chooser.getComponent().getClassName());

        // "absent", then its last row: a message of one's own
        NotificationActivity notification = Robolectric.buildActivity(NotificationActivity.class,
                new Intent(Intent.ACTION_MAIN).putExtra("id", R.id.itemAbs)).setup().get();
        ((ListView) notification.findViewById(R.id.list)).performItemClick(null, 1, 1);
        // Idling lets the screen show the message form chosen from the list before its views are
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, notification.findViewById(R.id.addresseeLayout).getVisibility());
        ((EditText) notification.findViewById(R.id.editTextMessage)).setText("Partie chez sa fille ce week-end");
        notification.findViewById(R.id.buttonEnvoyer).performClick();
        waitUntilClosed(notification);

        // Pausing and resuming the feed screen makes it load again; 7 = 6 seeded + the one just
        // sent, with the new entry first.
        feedScreen.pause().resume();
        waitFor(() -> feedSize() == 7);
        JSONObject newest = FollowUpCaregiverListFragment.notifications.values().iterator().next();
        assertEquals("AUT", newest.getString("type"));
        assertEquals("Partie chez sa fille ce week-end", newest.getString("message"));
    }

    @Test
    public void followUpBookGoesToACaregiverChosenFromThePersonsOnes() throws Exception {
        // Position 3 of the chooser leads to the addressee choice, not straight to the message
        // form as position 2 does.
        NewNotificationActivity chooser = Robolectric.buildActivity(NewNotificationActivity.class).setup().get();
        ((ListView) chooser.findViewById(R.id.list)).performItemClick(null, 3, 3);
        Intent toAddressee = shadowOf(chooser).getNextStartedActivity();
        assertEquals(AddresseeActivity.class.getName(), toAddressee.getComponent().getClassName());

        AddresseeActivity addressee = Robolectric.buildActivity(AddresseeActivity.class, toAddressee).setup().get();
        ListView caregivers = addressee.findViewById(R.id.listView);
        // Claire and Paul, then "other"
        waitFor(() -> caregivers.getAdapter().getCount() == 3);
        // Position 1 is the second caregiver, Paul; his name travels to the form in the
        // "addresseeName" extra.
        caregivers.performItemClick(null, 1, 1);
        Intent toMessage = shadowOf(addressee).getNextStartedActivity();
        assertEquals("Paul Bernard", toMessage.getStringExtra("addresseeName"));

        NotificationActivity notification = Robolectric.buildActivity(NotificationActivity.class, toMessage).setup().get();
        assertEquals("Paul Bernard", ((TextView) notification.findViewById(R.id.addresseeNameTextView)).getText().toString());
        EditText message = notification.findViewById(R.id.editTextMessage);
        // Sending an empty message only sets the required-field error on the text box; the screen
        // stays open until text is entered.
        notification.findViewById(R.id.buttonEnvoyer).performClick();
        assertEquals(notification.getString(R.string.fieldRequiredError), message.getError().toString());
        message.setText("Rendez-vous chez le dentiste lundi");
        notification.findViewById(R.id.buttonEnvoyer).performClick();
        waitUntilClosed(notification);

        // the result closes the addressee choice and the chooser too
        shadowOf(addressee).receiveResult(toMessage, Activity.RESULT_OK, null);
        shadowOf(chooser).receiveResult(toAddressee, shadowOf(addressee).getResultCode(), null);
        assertTrue(chooser.isFinishing());
        JSONObject posted = feed("111");
        assertEquals("CBO", posted.getString("type"));
        assertEquals("Rendez-vous chez le dentiste lundi", posted.getString("message"));
        // The posted entry carries the chosen caregiver's id "102" and label.
        assertEquals("102", posted.getString("addressee_id"));
        assertEquals("Paul Bernard", posted.getString("addressee_label"));
    }

    @Test
    public void aReusedCaregiverRowShowsNoAvatarThatCameLate() throws Exception {
        AddresseeActivity addressee = Robolectric.buildActivity(AddresseeActivity.class).setup().get();
        ListView caregivers = addressee.findViewById(R.id.listView);
        waitFor(() -> caregivers.getAdapter().getCount() == 3);

        // Paul's row is reused for "other" before his avatar came
        View row = caregivers.getAdapter().getView(1, null, caregivers);
        View paul = caregivers.getAdapter().getView(1, null, caregivers);
        caregivers.getAdapter().getView(2, row, caregivers);
        // Paul's second row getting its avatar shows the load has answered; the reused row must
        // still have none.
        waitFor(() -> hasAvatar(paul));
        assertFalse(hasAvatar(row));
    }

    @Test
    public void aClosedMessageFormKeepsNoViewOfIt() throws Exception {
        Robolectric.buildActivity(NotificationActivity.class, new Intent(Intent.ACTION_MAIN)
                .putExtra("id", R.id.itemFollowUpBook)).setup().pause().stop().destroy();
        for (Field field : MessageFragment.class.getDeclaredFields()) {
            field.setAccessible(true);
            // Checks every declared field: it must not be both static and holding a View after
            // destroy. The && skips instance fields, on which get(null) would throw.
            assertFalse(field.getName(), Modifier.isStatic(field.getModifiers()) && field.get(null) instanceof View);
        }
    }

    @Test
    public void anotherAddresseeIsTypedAndSentWithoutId() throws Exception {
        AddresseeActivity addressee = Robolectric.buildActivity(AddresseeActivity.class).setup().get();
        ListView caregivers = addressee.findViewById(R.id.listView);
        waitFor(() -> caregivers.getAdapter().getCount() == 3);
        // Position 2 is "other" and opens a dialog for a typed name. android.R.id.button1 is its
        // positive button.
        caregivers.performItemClick(null, 2, 2);
        shadowOf(Looper.getMainLooper()).idle();
        Dialog popup = ShadowDialog.getLatestDialog();
        // With an empty name, the click only sets the error on the wrapper, and the dialog is used
        // again below.
        popup.findViewById(android.R.id.button1).performClick();
        assertEquals(addressee.getString(R.string.fieldRequiredError),
                ((TextInputLayout) popup.findViewById(R.id.wrapper)).getError().toString());
        ((EditText) popup.findViewById(R.id.editText)).setText("Docteur Morel");
        popup.findViewById(android.R.id.button1).performClick();

        Intent toMessage = shadowOf(addressee).getNextStartedActivity();
        // A typed addressee has no id, so the intent lacks "addresseeId" and the posted entry
        // lacks "addressee_id" but keeps the label.
        assertNull(toMessage.getStringExtra("addresseeId"));
        NotificationActivity notification = Robolectric.buildActivity(NotificationActivity.class, toMessage).setup().get();
        ((EditText) notification.findViewById(R.id.editTextMessage)).setText("Merci pour la visite");
        notification.findViewById(R.id.buttonEnvoyer).performClick();
        waitUntilClosed(notification);

        JSONObject posted = feed("111");
        assertEquals("Docteur Morel", posted.getString("addressee_label"));
        assertFalse(posted.has("addressee_id"));
    }

    @Test
    public void addresseesRestoredWithoutThePersonOfferOnlyAnother() {
        // Without the person object, the caregivers can't be asked for, and only the "other" row
        // is offered.
        CaredDashboardActivity.mAide = null;
        AddresseeActivity addressee = Robolectric.buildActivity(AddresseeActivity.class).setup().get();
        assertEquals(1, ((ListView) addressee.findViewById(R.id.listView)).getAdapter().getCount());
    }

    @Test
    public void aQuickNoteSentAfterTheScreenTurnedStillClosesIt() throws Exception {
        ActivityController<NotificationActivity> screen = Robolectric.buildActivity(NotificationActivity.class,
                new Intent(Intent.ACTION_MAIN).putExtra("id", R.id.itemBad)).setup();
        // the list fragment is retained: it must answer to the new screen, not the destroyed one
        screen.recreate();
        ((ListView) screen.get().findViewById(R.id.list)).performItemClick(null, 0, 0);
        // recreate() replaced the activity, so screen.get() is the new instance; it is the one
        // that must close with RESULT_OK.
        waitUntilClosed(screen.get());
        assertEquals(Activity.RESULT_OK, shadowOf(screen.get()).getResultCode());
    }

    @Test
    public void newNotificationClosesWhenTheDetailWasSent() {
        NewNotificationActivity chooser = Robolectric.buildActivity(NewNotificationActivity.class).setup().get();
        ListView list = chooser.findViewById(R.id.list);
        // Position 2 starts the message form with R.id.itemAbs. The form's OK result must close
        // the chooser and be passed on as its own result.
        list.performItemClick(null, 2, 2);

        Intent detail = shadowOf(chooser).getNextStartedActivity();
        assertEquals(NotificationActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(R.id.itemAbs, detail.getIntExtra("id", 0));

        shadowOf(chooser).receiveResult(detail, Activity.RESULT_OK, null);
        assertTrue(chooser.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(chooser).getResultCode());
    }
}
