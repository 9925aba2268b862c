/*
 * Sends a request through a subclass-provided connection and turns the reply into a Hashtable of
 * named fields. sendAndParse fills the request placeholders, rejects non-2xx statuses and reads
 * the whole body. It then parses the body as XML through ActivationHelper or as a semicolon list
 * through parseResponse. Afterwards it stores IVR settings and any server time offset, and turns a
 * non-zero RETCODE into a FlowException. While the flow is paused, errors are swallowed and null
 * is returned, so callers must handle a null result.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.util.Hashtable;

public abstract class NetworkManager
{
    protected static NetworkManager instance;

    public static NetworkManager getInstance() {
        if (instance == null) {
            throw new IllegalStateException("AbstractNetworkManager not initialized");
        }
        return instance;
    }

    /**
     * The screen supplies the HttpError, CouldNotInitializeServerTime and InternalValidationError
     * texts; reachability texts come from the device config.
     */
    public final Hashtable sendAndParse(HttpRequest request, Screen screen) throws FlowException
    {
        Hashtable result = null;
        ByteArrayOutputStream receivedBuffer = null;
        byte[] readBuffer;
        try {
            addCommonParams(request);
            HttpResponse conn = openConnection(request);

            int responseCode = conn.getStatusCode();
            // For example, 404 or 503 gives HttpError with "404" or "503" put in place of
            // "%_ErrorCode_%". 302 or 600 gives NetworkNotReachable instead.
            if (responseCode < 200 || responseCode >= 300) {
                if (responseCode >= 400 && responseCode <= 599) {
                    String message = screen.getError("HttpError").getText();
                    message = ActivationHelper.replaceFirstN(message, "%_ErrorCode_%", Integer.toString(responseCode));
                    throw new FlowException("HttpError", message);
                }
                throw new FlowException("NetworkNotReachable", FlowManager.getActiveFlow().getDevice().getError("NetworkNotReachable").getText());
            }

            // read the received HTTP content
            readBuffer = new byte[2048];
            receivedBuffer = new ByteArrayOutputStream();

            // Reads 2048-byte chunks until the stream reports -1. The bytes are then decoded with
            // the platform default charset.
            for (int bytesRead = conn.getStream().read(readBuffer); bytesRead != -1; bytesRead = conn.getStream().read(readBuffer)) {
                receivedBuffer.write(readBuffer, 0, bytesRead);
            }
            byte[] buffer = receivedBuffer.toByteArray();
            String receivedContent = new String(buffer);
            // The only test for XML is whether "<?xml" occurs anywhere in the body.
            if (receivedContent.indexOf("<?xml") == -1) {
                result = parseResponse(receivedContent);
            }
            else {
                result = ActivationHelper.parseResponse(receivedContent);
            }

        } catch (FlowException e1) {
            // While paused, the exception is dropped and result stays null.
            if (!FlowManager.getInstance().isPaused())
                throw e1;
        } catch (Exception e2) {
            // Any other exception, such as an IOException from the stream, becomes
            // NetworkNotReachable with the cause attached.
            if (!FlowManager.getInstance().isPaused())
                throw new FlowException("NetworkNotReachable", FlowManager.getActiveFlow().getDevice().getError("NetworkNotReachable").getText(), e2);
        } finally {
            // Closing always runs. A failure there throws NetworkNotReachable, which replaces any
            // exception the try block raised.
            try {
                closeConnection();
                if (receivedBuffer != null) {
                    receivedBuffer.close();
                }
            } catch (Exception e3) {
                throw new FlowException("NetworkNotReachable", FlowManager.getActiveFlow().getDevice().getError("NetworkNotReachable").getText(), e3);
            }
        }
        // The pause flag is read again here, so a request that finishes after a pause returns null
        // even if parsing succeeded.
        if (!FlowManager.getInstance().isPaused())
        {
            // Fill IVR parameters
            IvrPostdHelper.saveIvrSettings(result);

            String param = (String) result.get("SERVERTIME");
            // A digit-only value such as "90" becomes an offset that is stored and saved. A value
            // such as "12a" forces RETCODE to 999.
            if (!ActivationHelper.isNullOrEmpty(param)) {
                if (ActivationHelper.isDigits(param)) {
                    long serverSide = Long.parseLong(param);
                    long deltaTimestamp = ActivationHelper.secondsUntil(serverSide);
                    // Writing timestamp based on the server time
                    FlowManager.getInstance().setServerTime(deltaTimestamp);
                    StorageManager.getInstance().save();
                }
                else {
                    // an invalid server time is reported as return code 999
                    result.put("RETCODE", "999");
                }
            }

            String code = (String) result.get("RETCODE");
            String error = (String) result.get("MESSAGE");
            // An absent code or "0" means success. Code 999, whether set above or sent by the
            // server, maps to CouldNotInitializeServerTime. Other codes use the server's MESSAGE;
            // without one, InternalValidationError is used with the code inserted, so code 17 puts
            // "17" in place of "%_ErrorCode_%".
            if (!ActivationHelper.isNullOrEmpty(code) && !code.equals("0")) {
                final String errorKey;
                if ("999".equals(code)) {
                    errorKey = "CouldNotInitializeServerTime";
                    error = screen.getError(errorKey).getText();
                }
                else if (ActivationHelper.isNullOrEmpty(error)) {
                    errorKey = "InternalValidationError";
                    error = ActivationHelper.replaceFirstN(screen.getError(errorKey).getText(), "%_ErrorCode_%", code);
                }
                else {
                    errorKey = null;
                }

                // If server does not provide any error message for user, internal error is set.
                throw new FlowException(errorKey, error);
            }

        } else { // paused: the response is discarded
            return null;
        }
        return result;
    }

    private static Hashtable parseResponse(String response)
    {
        Hashtable tmp = new Hashtable();

        /* reformat arrived string to one level */
        String storedString = response.trim();
        storedString = ActivationHelper.replaceFirstN(storedString, "<html>", "");
        storedString = ActivationHelper.replaceFirstN(storedString, "</html>", "");
        storedString = ActivationHelper.replaceFirstN(storedString, "\r", "");
        storedString = ActivationHelper.replaceFirstN(storedString, "\n", "");
        // Splits into pairs on ";" and then on "="; a piece without exactly two parts, such as
        // "flag" or "a=b=c", is skipped.
        String [] pcs = ActivationHelper.splitText(storedString, ";");

        for (int i = 0; i < pcs.length; i++) {
            String section[] = ActivationHelper.splitText(pcs[i], "=");
            if (section == null || section.length != 2) {
                continue;
            }
            String code = section[0] == null ? "" : section[0].trim();
            String value = section[1] == null ? "" : section[1].trim();
            String paramName;

            // Names are compared exactly with the configured response field names. With a code
            // field "rc" and a message field "msg", "rc=0;msg=OK" gives RETCODE "0" and MESSAGE
            // "OK". Unmatched names all go under the "" key, each overwriting the last.
            if (code.equals(FlowManager.getActiveFlow().getActions().getResponseFields().getMessageField()))
                paramName = "MESSAGE";
            else if (code.equals(FlowManager.getActiveFlow().getActions().getResponseFields().getCodeField()))
                paramName = "RETCODE";
            else if (code.equals(FlowManager.getActiveFlow().getActions().getResponseFields().getName()))
                paramName = "SERVERTIME";
            else if (code.equals(FlowManager.getActiveFlow().getActions().getResponseFields().getTypeField()))
                paramName = "XFAD";
            else
                paramName = "";

            tmp.put(paramName, value);
        }
        return tmp;
    }


    /**
     * Fills the request placeholders with common parameters.
     */
    public static void addCommonParams(HttpRequest out) throws FlowException {
        FlowManager flow = FlowManager.getInstance();
        AbstractDeviceIdentifierManager devMgr = AbstractDeviceIdentifierManager.getInstance();
        ActivationHelper.setRequestParam(out, "%_Version_%", FlowManager.getVersion());

        // The user id is set only when an item is selected, and the serial number only when a
        // current device exists.
        Upload currentDevice = flow.getSelectedItem();
        if (currentDevice != null) {
            ActivationHelper.setRequestParam(out, "%_UserIdentifier_%", currentDevice.getUserId());
        }
        ActivationKey currentToken = StorageManager.getCurrentDevice();
        if (currentToken != null) {
            ActivationHelper.setRequestParam(out, "%_SerialNumber_%", currentToken.getText());
            // A mode-zero device gets no sequence number; otherwise its kind is sent as text.
            if (!currentToken.isModeZero()) {
                ActivationHelper.setRequestParam(out, "%_SequenceNumber_%", String.valueOf(currentToken.getKind()));
            }
        }
        ActivationHelper.setRequestParam(out, "%_DeviceIdentifier_%", devMgr.getIdentifier());
        // getRootStatus may run detection on first use, and only status 2 is reported as "true".
        boolean rooting = flow.getRootStatus() == 2;
        ActivationHelper.setRequestParam(out, "%_RootingStatus_%", rooting ? "true" : "false");
        ActivationHelper.setRequestParam(out, "%_PlatformName_%", flow.getPlatformName());
    }


    protected abstract void closeConnection() throws FlowException;

    protected abstract HttpResponse openConnection(HttpRequest out);

}
