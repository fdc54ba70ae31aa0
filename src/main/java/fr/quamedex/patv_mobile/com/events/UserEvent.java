package fr.quamedex.patv_mobile.com.events;

/**
 * Posted on EventBus for the session as a whole: "session_expired" or "deprecated_application".
 */
public class UserEvent {

    public String type;

    public UserEvent(String type) {
        this.type = type;
    }
}
