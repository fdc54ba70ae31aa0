/*
 * Checks InfoManager's timed check popup on Robolectric's main looper. The popup must lay out its
 * whole message, close after POPUP_DURATION and then run its action exactly once. A second popup,
 * closed early by hide(), must not run its action, so the counter stays at 1. Native graphics mode
 * gives the text view a real laid-out height to compare against its text.
 */
package fr.quamedex.patv_mobile.Models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class InfoManagerTest {

    @Test
    public void checkPopupRunsItsActionWhenItGoesButNotWhenHidden() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        InfoManager infoManager = new InfoManager();
        AtomicInteger runs = new AtomicInteger();

        // A progress indicator is already up when the popup is asked for. The popup is still the
        // latest dialog, which is the one taken below.
        infoManager.showProgress(activity, "Envoi");
        infoManager.showPopupCheck(activity, "Adresse e-mail ou mot de passe incorrect.", runs::incrementAndGet);
        Dialog popup = ShadowDialog.getLatestDialog();
        // Idling lets the layout pass run, so the heights read below are measured values.
        shadowOf(Looper.getMainLooper()).idle();
        // The whole message is laid out within the popup's text, not only its first word.
        LinearLayout content = (LinearLayout) ((ViewGroup) popup.findViewById(android.R.id.content)).getChildAt(0);
        TextView message = (TextView) content.getChildAt(1);
        // The text view's inner height, its height less top and bottom padding, must hold the text
        // layout's full height, so no line is cut off.
        assertTrue(message.getHeight() - message.getTotalPaddingTop() - message.getTotalPaddingBottom()
                >= message.getLayout().getHeight());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(InfoManager.POPUP_DURATION));
        assertFalse(popup.isShowing());
        assertEquals(1, runs.get());

        // Even with an empty message, hide() before the duration runs out must stop the action
        // from running.
        infoManager.showPopupCheck(activity, "", runs::incrementAndGet);
        infoManager.hide();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(InfoManager.POPUP_DURATION));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(1, runs.get());
    }
}
