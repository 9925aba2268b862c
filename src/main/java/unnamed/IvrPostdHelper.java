/*
 * Keeps IVR postd settings in the device store and applies them to outgoing requests.
 * saveIvrSettings scans the active flow's applications once to learn whether any of their requests
 * contains ";postd=", and only then stores IVRPOSTD, IVRPAUSE and IVRENABLED as one NUL-separated
 * string. applyPostd reads that string back, or falls back to platform defaults. It then either
 * substitutes the postd and pause values into a request or cuts the request's URL and body at
 * ";postd=".
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

public final class IvrPostdHelper {

    /**
     * Set on the first saveIvrSettings call; later calls reuse the result without scanning again.
     */
    private static boolean scanned = false;
    private static boolean postdPresent = false;

    public static void saveIvrSettings(Hashtable settings) {
        if (!scanned) {
            Vector addresses = new Vector();
            Vector states = FlowManager.getActiveFlow().getApplications().getApplications();
            for (int i = 0; i < states.size(); i++) {
                Object state = states.elementAt(i);
                // Action modes count only when their data model is verified, and transaction
                // signing screens only when they do not validate internally.
                if (state instanceof ActionMode) {
                    ServerSettings settings2 = ((ActionMode) state).getDataModel();
                    if (settings2.isVerified()) {
                        addresses.addElement(settings2.getRequest());
                    }
                } else if (state instanceof TransactionSigningScreen) {
                    TransactionSigningScreen screen3 = (TransactionSigningScreen) state;
                    if (!screen3.getSettings().isInternalValidation()) {
                        addresses.addElement(screen3.getSettings().getRequest());
                    }
                }
            }
            for (int j = 0; j < addresses.size(); j++) {
                if (ActivationHelper.hasParam((HttpRequest) addresses.elementAt(j), ";postd=")) {
                    postdPresent = true;
                    break;
                }
            }
            scanned = true;
        }
        if (postdPresent) {
            String ivrPostd = (String) settings.get("IVRPOSTD");
            String ivrPause = (String) settings.get("IVRPAUSE");
            String ivrEnabled = (String) settings.get("IVRENABLED");
            // Nothing is stored when IVRENABLED is empty and either of the other two values is
            // missing. With IVRENABLED set, a null postd or pause is appended by StringBuffer as
            // the text "null".
            if (ActivationHelper.isNullOrEmpty(ivrEnabled) && (ActivationHelper.isNullOrEmpty(ivrPostd) || ActivationHelper.isNullOrEmpty(ivrPause))) {
                return;
            }
            // Stored as postd, pause and enabled flag joined by NUL characters, which no value holds
            String postdState = new StringBuffer().append(ivrPostd).append('\0').append(ivrPause).append('\0').append(ivrEnabled).toString();
            StorageManager.getInstance().getDeviceStore().setSource(postdState);
            StorageManager.getInstance().save();
        }
    }

    public static void applyPostd(HttpRequest request) {
        if (!ActivationHelper.hasParam(request, ";postd=")) {
            return;
        }
        boolean postdEnabled = true;
        String postd;
        String extra;
        String storedState = StorageManager.getInstance().getDeviceStore().getSource();
        // Without a stored state holding a NUL, the platform's defaults are used and postd
        // stays enabled.
        if (ActivationHelper.isNullOrEmpty(storedState) || storedState.indexOf('\0') == -1) {
            postd = FlowManager.getInstance().getDefaultPostd();
            extra = FlowManager.getInstance().getDefaultPause();
        } else {
            int firstZero = storedState.indexOf('\0');
            int secondZero = storedState.indexOf('\0', firstZero + 1);
            postd = storedState.substring(0, firstZero);
            extra = storedState.substring(firstZero + 1, secondZero);
            // Example: "10", NUL, "0", NUL, "true" gives postd "10", extra "0" and enabled true; any
            // text after the second NUL other than "true" disables postd.
            postdEnabled = "true".equals(storedState.substring(secondZero + 1));
        }
        if (postdEnabled) {
            // Each substitution is skipped when the value equals its placeholder text.
            if (!";postd=".equals(postd)) {
                ActivationHelper.setRequestParam(request, ";postd=", postd);
            }
            if (!"p".equals(extra)) {
                ActivationHelper.setRequestParam(request, "p", extra);
            }
            return;
        }
        String url = request.getUrl();
        // When disabled, URL and body are cut just before ";postd=", dropping it and everything
        // after; one without the marker stays as it is.
        if (url.indexOf(";postd=") != -1) {
            request.setUrl(url.substring(0, url.indexOf(";postd=")));
        }
        String body = request.getBody();
        if (body != null && body.indexOf(";postd=") != -1) {
            request.setBody(body.substring(0, body.indexOf(";postd=")));
        }
    }

}
