package fr.quamedex.patv_mobile.fcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.google.firebase.messaging.RemoteMessage;

import fr.quamedex.patv_mobile.Models.App;
import fr.quamedex.patv_mobile.activities.ScreensTestBase;
import fr.quamedex.patv_mobile.server.PlatformServer;

import java.lang.reflect.Field;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * Push: a data message with "alert" shows a notification; a new token replaces the old one on
 * the platform.
 */
public class MyFcmListenerServiceTest extends ScreensTestBase {

    private NotificationManager notifications() {
        return (NotificationManager) App.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void alertMessageShowsANotification() {
        MyFcmListenerService service = Robolectric.setupService(MyFcmListenerService.class);
        service.onMessageReceived(new RemoteMessage.Builder("patv@fcm.googleapis.com")
                .addData("alert", "{\"title\":\"Jeanne Dupont\",\"body\":\"Chute détectée\"}").build());

        assertEquals(1, shadowOf(notifications()).size());
        Notification notification = shadowOf(notifications()).getAllNotifications().get(0);
        assertEquals("Jeanne Dupont", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Chute détectée", notification.extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void messageWithoutAlertShowsNothing() {
        MyFcmListenerService service = Robolectric.setupService(MyFcmListenerService.class);
        service.onMessageReceived(new RemoteMessage.Builder("patv@fcm.googleapis.com")
                .addData("payload", "{\"cared_id\":\"111\"}").build());

        assertEquals(0, shadowOf(notifications()).size());
    }

    @Test
    public void newTokenIsRegisteredAndTheOldOneDropped() throws Exception {
        signIn("claire.martin@exemple.fr", "aidant1");
        MyFcmListenerService service = Robolectric.setupService(MyFcmListenerService.class);
        service.onNewToken("token-1");
        waitFor(() -> MyFcmListenerService.getInternalRegistrationId().equals("token-1"));

        service.onNewToken("token-2");
        waitFor(() -> MyFcmListenerService.getInternalRegistrationId().equals("token-2"));
        Map<?, ?> registered = pushTokens();
        waitFor(() -> !registered.containsKey("token-1"));
        assertTrue(registered.containsKey("token-2"));
        assertFalse(registered.containsKey(""));
    }

    /** The stand-in's registrations, which it does not serve. */
    private Map<?, ?> pushTokens() throws Exception {
        Field field = PlatformServer.class.getDeclaredField("pushTokens");
        field.setAccessible(true);
        return (Map<?, ?>) field.get(server);
    }
}
