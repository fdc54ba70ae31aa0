/*
 * Gives the app's screens a shared base activity. It keeps a self-reference set in onCreate and
 * routes the toolbar home button through the back path, which plays a reverse slide. On pause it
 * hides the info popup and cancels requests tagged "default". It also maps a device type code, and
 * for "TW" a device code prefix, to a display label and to an image URL on the server domain, and
 * computes grid columns from screen width. getUrlFromDeviceType and recreate read mThisActivity,
 * so they rely on onCreate having run first.
 */
package fr.quamedex.patv_mobile;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import fr.quamedex.patv_mobile.Models.App;
import android.util.DisplayMetrics;
import android.view.MenuItem;

import fr.quamedex.patv_mobile.http_requests.WebConstants;

/**
 * The superclass is written fully qualified because it has the same simple name as this class.
 */
public class BaseActivity extends fr.quamedex.patv_mobile.activities.BaseActivity {
    public BaseActivity mThisActivity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.mThisActivity = this;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the toolbar up arrow does anything here; it goes through onBackPressed so it gets
        // the same reverse animation as the hardware back key.
        if (item.getItemId() == android.R.id.home)
            onBackPressed();

        // True is returned for every item, including ones this method ignores, so each menu event
        // counts as handled either way.
        return true;
    }


    // OVERRIDE BACK ANIMATION
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Called after super.onBackPressed so the transition applies to the finish that call
        // starts.
        overridePendingTransition(R.anim.reverse_out, R.anim.reverse_in);
    }

    // BASE FOR APP
    @Override
    protected void onPause() {
        // Runs before super.onPause, so the popup and the requests queued under the "default" tag
        // are dropped while this activity is still the one in front.
        App.getInstance().getInfoManager().hide();
        App.getInstance().cancelPendingRequests("default");
        super.onPause();
    }

    protected App getApp() {
        return App.getInstance();
    }

    @Override
    public void recreate() {
        // Instead of the framework recreate, a new instance of the same concrete class is started
        // from a bare Intent with no extras, so the current intent's extras and saved instance
        // state do not carry over; then this instance finishes.
        Intent intent = new Intent(mThisActivity, mThisActivity.getClass());
        startActivity(intent);
        // A fade replaces the usual transition, so the swap reads as a refresh in place.
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        finish();
    }

    /**
     * Unknown type codes keep the labelGear default. deviceType must be non-null because equals is
     * called on it; deviceCode is only read for "TW".
     */
    protected String getLabelFromDeviceType(String deviceType, String deviceCode) {

        String labelRes = getString(R.string.labelGear);
        if (deviceType.equals("TW")) {
            // A "TW" with no code gets the generic transmitter label; with a code, the prefix
            // tests below run in order and the first match wins, and a code matching none also
            // falls back to labelTransmitter.
            if (deviceCode != null) {
                // Example: code "95" fails isLuna4, which needs an "05" prefix, but parses as hex
                // 0x95 = 149, inside 0x90..0x99, so isLuna4US matches and the LUNA4 label is used.
                if (isLuna4(deviceCode) || isLuna4US(deviceCode)) {
                    labelRes = getString(R.string.labelLUNA4);
                } else if (isLuna3G(deviceCode) || isLuna3GUS(deviceCode)) {
                    labelRes = getString(R.string.labelLUNA3G);
                } else if (isLuna3GSL(deviceCode) || isLuna3GSLUS(deviceCode)) {
                    labelRes = getString(R.string.labelLUNA3GSL);
                } else if (isLunaIP(deviceCode)) {
                    labelRes = getString(R.string.labelLUNAIP);
                } else {
                    labelRes = getString(R.string.labelTransmitter);
                }
            } else {
                labelRes = getString(R.string.labelTransmitter);
            }
        } else if (deviceType.equals("CTV")) {
            labelRes = getString(R.string.labelCTV);
        } else if (deviceType.equals("CMO")) {
            labelRes = getString(R.string.labelCMO);
        } else if (deviceType.equals("CFU")) {
            labelRes = getString(R.string.labelCFU);
        } else if (deviceType.equals("PIL")) {
            labelRes = getString(R.string.labelPIL);
        } else if (deviceType.equals("BAD")) {
            labelRes = getString(R.string.labelBAD);
        } else if (deviceType.equals("ADP")) {
            labelRes = getString(R.string.labelADP);
        } else if (deviceType.equals("MED")) {
            labelRes = getString(R.string.labelMED);
        } else if (deviceType.equals("PLU")) {
            labelRes = getString(R.string.labelPLU);
        } else if (deviceType.equals("TIR")) {
            labelRes = getString(R.string.labelTIR);
        } else if (deviceType.equals("UNI")) {
            labelRes = getString(R.string.labelUNI);
        } else if (deviceType.equals("UNO")) {
            labelRes = getString(R.string.labelUNO);
        } else if (deviceType.equals("WAT")) {
            labelRes = getString(R.string.labelWAT);
        } else if (deviceType.equals("CHU")) {
            labelRes = getString(R.string.labelCHU);
        } else if (deviceType.equals("CCO")) {
            labelRes = getString(R.string.labelCCO);
        } else if (deviceType.equals("LIG")) {
            labelRes = getString(R.string.labelLIG);
        } else if (deviceType.equals("CLI")) {
            labelRes = getString(R.string.labelCLI);
        } else if (deviceType.equals("CHI")) {
            labelRes = getString(R.string.labelCHI);
        } else if (deviceType.equals("PRE")) {
            labelRes = getString(R.string.labelPRE);
        } else if (deviceType.equals("PRF")) {
            labelRes = getString(R.string.labelPRF);
        } else if (deviceType.equals("DOR")) {
            labelRes = getString(R.string.labelDOR);
        } else if (deviceType.equals("DRF")) {
            labelRes = getString(R.string.labelDRF);
        }
        return labelRes;
    }

    protected boolean isLuna4(String deviceCode) {
        return deviceCode.startsWith("05");
    }

    protected boolean isLuna4US(String deviceCode) {
        // Codes shorter than two characters never match. The first two characters are read as hex,
        // so a non-hex pair makes parseInt throw NumberFormatException out of this method and out
        // of getLabelFromDeviceType; "7Z" throws here before isLuna3G is tried, because this check
        // runs first.
        if (deviceCode.length() >= 2) {
            int code = Integer.parseInt(deviceCode.substring(0, 2), 16);
            return code >= 0x90 && code <= 0x99;
        }
        return false;
    }

    protected boolean isLuna3G(String deviceCode) {
        // A one-character prefix test, so it also matches codes of length one, which the hex range
        // checks reject.
        return deviceCode.startsWith("7");
    }

    protected boolean isLuna3GUS(String deviceCode) {
        if (deviceCode.length() >= 2) {
            int code = Integer.parseInt(deviceCode.substring(0, 2), 16);
            // Example: "A3" is 163, inside 160..169 (0xA0..0xA9).
            return code >= 0xA0 && code <= 0xA9;
        }
        return false;
    }

    protected boolean isLuna3GSL(String deviceCode) {
        return deviceCode.startsWith("8");
    }

    protected boolean isLuna3GSLUS(String deviceCode) {
        if (deviceCode.length() >= 2) {
            int code = Integer.parseInt(deviceCode.substring(0, 2), 16);
            // Example: "B9" is 185, the top of the 176..185 range; "BA" (186) is outside.
            return code >= 0xB0 && code <= 0xB9;
        }
        return false;
    }

    protected boolean isLunaIP(String deviceCode) {
        if (deviceCode.length() >= 2) {
            int code = Integer.parseInt(deviceCode.substring(0, 2), 16);
            // The upper bound is exclusive here, unlike the other ranges, so 40 through 49 match.
            return code >= 0x28 && code < 0x32;
        }
        return false;
    }

    protected String getUrlFromDeviceType(String deviceType) {

        // Unknown types and "TW" both get the st4 image; "UNO" has a label above but no branch
        // here, so it gets this default too.
        String imageURL = "/images/default/st4.png";
        if (deviceType.equals("TW")) {
            imageURL = "/images/default/st4.png";
        } else if (deviceType.equals("CTV")) {
            imageURL = "/images/default/luna-media-reel.png";
        } else if (deviceType.equals("CMO")) {
            imageURL = "/images/default/capteur-mouvement-reel.png";
        } else if (deviceType.equals("CFU")) {
            imageURL = "/images/default/capteur-fumee-reel.png";
        } else if (deviceType.equals("PIL")) {
            imageURL = "/images/default/pilulier-carousel-reel.png";
        } else if (deviceType.equals("BAD")) {
            imageURL = "/images/default/badge-reel.png";
        } else if (deviceType.equals("ADP")) {
            imageURL = "/images/default/audio-deporte.png";
        } else if (deviceType.equals("MED")) {
            imageURL = "/images/default/medaillon-reel.png";
        } else if (deviceType.equals("PLU")) {
            imageURL = "/images/default/prise-reel.png";
        } else if (deviceType.equals("TIR")) {
            imageURL = "/images/default/tirette-reel.png";
        } else if (deviceType.equals("UNI")) {
            imageURL = "/images/default/capteur-universel-reel.png";
        } else if (deviceType.equals("WAT")) {
            imageURL = "/images/default/luna-mobile-reel.png";
        } else if (deviceType.equals("CHU")) {
            imageURL = "/images/default/detecteur-chute-reel.png";
        } else if (deviceType.equals("CCO")) {
            imageURL = "/images/default/capteur-co-reel.png";
        } else if (deviceType.equals("LIG")) {
            imageURL = "/images/default/ampoule-reel.png";
        } else if (deviceType.equals("CLI")) {
            imageURL = "/images/default/capteur-temperature-humidite-reel.png";
        } else if (deviceType.equals("CHI")) {
            imageURL = "/images/default/luna-chip-reel.png";
        } else if (deviceType.equals("PRE")) {
            imageURL = "/images/default/luna-presence-reel.png";
        } else if (deviceType.equals("PRF")) {
            imageURL = "/images/default/luna-presence-rf-reel.png";
        } else if (deviceType.equals("DOR")) {
            imageURL = "/images/default/luna-door-reel.png";
        } else if (deviceType.equals("DRF")) {
            imageURL = "/images/default/luna-door-rf-reel.png";
        }

        // Each relative path carries its own leading slash and is appended directly to the domain
        // WebConstants returns for this activity.
        return WebConstants.getDomain(mThisActivity)+imageURL;
    }

    /**
     * Example: a 1080 px wide screen at density 2.625 is about 411 dp, and 411 / 180 gives 2
     * columns. Screens narrower than 180 dp yield 0.
     */
    public static int calculateNoOfColumns(Context context) { // columns of 180 dp
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        float screenWidthDp = displayMetrics.widthPixels / displayMetrics.density;
        float columnWidthDp = 180;
        // The cast truncates, so a partial column is dropped rather than rounded up.
        return (int)(screenWidthDp / columnWidthDp);

    }
}
