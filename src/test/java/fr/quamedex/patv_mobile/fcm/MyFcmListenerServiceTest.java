/*
 * Tests MyFcmListenerService's two entry points, message delivery and token refresh, under
 * Robolectric, using waitFor, signIn and the server field inherited from ScreensTestBase. Delivery
 * is checked two ways: end to end, from a broadcast through whichever service the app starts for
 * it, and by calling onMessageReceived directly. Token refresh is checked against two things: the
 * id the service stores, read through getInternalRegistrationId, and the PlatformServer's private
 * registration map, read by reflection.
 */
package fr.quamedex.patv_mobile.fcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.messaging.RemoteMessage;

import fr.quamedex.patv_mobile.Models.App;
import fr.quamedex.patv_mobile.R;
import fr.quamedex.patv_mobile.activities.SplashscreenActivity;
import fr.quamedex.patv_mobile.activities.ScreensTestBase;
import fr.quamedex.patv_mobile.server.PlatformServer;

import java.lang.reflect.Field;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * Push: a data message with "alert" shows a notification that opens the app; a new token replaces
 * the old one on the platform, and is kept only once the platform took it.
 */
public class MyFcmListenerServiceTest extends ScreensTestBase {

    /**
     * Robolectric's shadow of this manager records every posted notification, so tests can count
     * and read them without a device.
     */
    private NotificationManager notifications() {
        return (NotificationManager) App.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** The platform's push as the host hands it over: a broadcast to the manifest's receiver. */
    @Test
    public void pushedAlertShowsANotificationThatOpensTheSplash() throws Exception {
        App app = App.getInstance();
        // setPackage limits delivery to the app's own receivers. The alert extra carries JSON with
        // a title and a body, which the service splits into the notification's title and text.
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName())
                .addFlags(Intent.FLAG_RECEIVER_FOREGROUND).putExtra("from", "patv@fcm.googleapis.com")
                .putExtra("alert", "{\"title\":\"Jeanne Dupont\",\"body\":\"Chute détectée\"}"));
        // the receiver starts the messaging service it finds in the manifest; the host runs it
        waitFor(() -> shadowOf(app).peekNextStartedService() != null);
        // Robolectric only records service starts and does not run them. The test builds the class
        // named in the recorded intent, so it runs whatever service the receiver chose, then calls
        // startCommand with flags 0 and start id 1.
        Intent start = shadowOf(app).getNextStartedService();
        Robolectric.buildService(Class.forName(start.getComponent().getClassName()).asSubclass(Service.class), start)
                .create().startCommand(0, 1);

        // Polls until exactly one notification is posted; a duplicate posting would keep this
        // condition false.
        waitFor(() -> shadowOf(notifications()).size() == 1);
        Notification notification = shadowOf(notifications()).getAllNotifications().get(0);
        assertEquals("Jeanne Dupont", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Chute détectée", notification.extras.getString(Notification.EXTRA_TEXT));
        // Sending the content PendingIntent records an activity start on the shadow application,
        // which shows where a tap on the notification leads.
        notification.contentIntent.send();
        assertEquals(SplashscreenActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void plainTextAlertShowsUnderTheAppName() {
        // The alert here is plain text, not JSON, so the title falls back to the app_name string
        // and the whole alert becomes the text.
        Robolectric.setupService(MyFcmListenerService.class).onMessageReceived(new RemoteMessage.Builder("patv@fcm.googleapis.com")
                .addData("alert", "Henri est sorti").build());

        Notification notification = shadowOf(notifications()).getAllNotifications().get(0);
        assertEquals(App.getInstance().getString(R.string.app_name), notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Henri est sorti", notification.extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void messageWithoutAlertShowsNothing() {
        MyFcmListenerService service = Robolectric.setupService(MyFcmListenerService.class);
        // The data has no alert key, so no notification may be posted at all.
        service.onMessageReceived(new RemoteMessage.Builder("patv@fcm.googleapis.com")
                .addData("payload", "{\"cared_id\":\"111\"}").build());

        assertEquals(0, shadowOf(notifications()).size());
    }

    @Test
    public void newTokenIsRegisteredAndTheOldOneDropped() throws Exception {
        // The session makes the platform accept both the registration and the removal;
        // tokenRefusedByThePlatformIsNotStored covers the opposite case.
        signIn("claire.martin@exemple.fr", "aidant1");
        MyFcmListenerService service = Robolectric.setupService(MyFcmListenerService.class);
        service.onNewToken("token-1");
        // The stored id changes only after the platform answers, so the test polls instead of
        // checking at once.
        waitFor(() -> MyFcmListenerService.getInternalRegistrationId().equals("token-1"));

        service.onNewToken("token-2");
        waitFor(() -> MyFcmListenerService.getInternalRegistrationId().equals("token-2"));
        // Reflection returns the server's live map, not a copy, so the waitFor below sees changes
        // made after this line.
        Map<?, ?> registered = pushTokens();
        // No order is assumed between storing token-2 and removing token-1, so the test waits for
        // the removal.
        waitFor(() -> !registered.containsKey("token-1"));
        assertTrue(registered.containsKey("token-2"));
        assertFalse(registered.containsKey(""));
    }

    @Test
    public void tokenRefusedByThePlatformIsNotStored() throws Exception {
        // Seeds the stored id directly, without any request, so there is an old token to keep.
        MyFcmListenerService.storeRegistrationId("token-1");
        int[] answered = {0};
        // The listener runs once per finished request, whether it succeeded or failed, so refusals
        // are counted too.
        App.getInstance().getRequestQueue().addRequestFinishedListener(request -> answered[0]++);
        // no session: the platform refuses both the removal and the registration
        Robolectric.setupService(MyFcmListenerService.class).onNewToken("token-2");
        // Two answers: the removal of token-1 and the registration of token-2. Only after both can
        // the test check that the stored id did not move.
        waitFor(() -> answered[0] == 2);
        assertEquals("token-1", MyFcmListenerService.getInternalRegistrationId());
    }

    /** The stand-in's registrations, which it does not serve. */
    private Map<?, ?> pushTokens() throws Exception {
        // The map is private and has no getter, so the test reads it through reflection.
        Field field = PlatformServer.class.getDeclaredField("pushTokens");
        field.setAccessible(true);
        return (Map<?, ?>) field.get(server);
    }
}
