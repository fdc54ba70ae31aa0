/*
 * Routes lifecycle events to AppLifecycleListener: ON_START goes to onMoveToForeground, ON_STOP
 * goes to onMoveToBackground, and every other event is ignored. The any-event pass returns at once
 * because the listener has no handler for it. When a MethodCallsLogger is supplied, a handler runs
 * only if the logger approves it, which keeps one handler from running twice for the same event.
 */
package fr.quamedex.patv_mobile.Models;

import androidx.lifecycle.GeneratedAdapter;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MethodCallsLogger;

public class App_AppLifecycleListener_LifecycleAdapter implements GeneratedAdapter {

    final App.AppLifecycleListener mReceiver;

    App_AppLifecycleListener_LifecycleAdapter(App.AppLifecycleListener receiver) {
        this.mReceiver = receiver;
    }

    @Override
    public void callMethods(LifecycleOwner owner, Lifecycle.Event event, boolean onAny,
            MethodCallsLogger logger) {
        boolean hasLogger = logger != null;
        if (onAny) {
            return;
        }
        if (event == Lifecycle.Event.ON_START) {
            if (!hasLogger || logger.approveCall("onMoveToForeground", 1)) {
                this.mReceiver.onMoveToForeground();
            }
            return;
        }
        if (event == Lifecycle.Event.ON_STOP) {
            if (!hasLogger || logger.approveCall("onMoveToBackground", 1)) {
                this.mReceiver.onMoveToBackground();
            }
        }
    }
}
