/*
 * Gathers the string codes that identify kinds of notification as public constants, so other code
 * compares against one shared value rather than repeating literals. Most codes come in pairs of
 * opposite states for one aspect, such as mood, appetite, sleep or sociability.
 */
package fr.quamedex.patv_mobile.http_requests;

public class NotificationTypes {

    /**
     * The only value here written in lowercase with an underscore.
     */
    public static final String notifAvecRequete = "service_request";
    public static final String EmergencyCall = "URG";

    public static final String NotHere = "PASLA";
    public static final String BackHome = "RELA";

    public static final String Announcement = "INTERMED";

    /**
     * This pair and the four that follow give each of the two states its own code, not one code
     * plus a flag.
     */
    public static final String Good = "CAVA";
    public static final String Bad = "CAVAPAS";

    public static final String GoodMood = "MORBON";
    public static final String BadMood = "MORBAD";

    public static final String GoodAppetite = "APPBON";
    public static final String BadAppetite = "APPBAD";

    public static final String GoodSleep = "SOMBON";
    public static final String BadSleep = "SOMBAD";

    public static final String GoodSociability = "SOCBON";
    public static final String BadSociability = "SOCBAD";

    public static final String Coordination = "CONSANI";

    public static final String NoMovement1 = "NOMOVE1";

    public static final String PictureAdded = "ADDPHOTO";

    public static final String LaPosteServiceRequest = "LPSRVREQ";

    public static final String ServiceRequired = "CART";

    public static final String Prevention = "PREV";
    public static final String FollowUpBook = "CBO";
    public static final String Other = "AUT";
}
