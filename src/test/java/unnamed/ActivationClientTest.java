package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

/**
 * Multi-device activation: the licence message gives the device code, the instance message made
 * for that device code activates the instance; one made for another device does not.
 */
public class ActivationClientTest {

    private static ActivationMessage message(String serial, String keyId, String text) {
        ActivationMessage message = new ActivationMessage();
        message.license = serial;
        message.keyId = keyId;
        message.text = text;
        return message;
    }

    @Test public void theInstanceMessageForThisDeviceActivatesTheLicencedInstance() throws Exception {
        LicenseResult licence = ActivationClient.activate(message("TKN1234567", null, null), CryptoUtil.toHexString(TokenTest.configSv()), "dev", (byte) 2, 0);
        assertEquals(0, licence.getStatus());
        assertEquals("TKN1234567", ActivationMessage.load(licence.getData()).header.serialNumber);
        String deviceId = licence.getLicenseString().substring(0, 16);
        assertEquals("2", licence.getLicenseString().substring(16));
        String code = CryptoUtil.toHexString(TokenTest.activationCode(licence.getData(), "1234567", TokenTest.KEY).getBytes());

        EncryptedResult other = ActivationClient.open(licence.getData(), null, message("TKN1234567", "0000000000000000", code), "pass1234", null, false, "dev");
        assertEquals(ActivationClient.DEVICE_ID_INCORRECT, other.getStatus());
        EncryptedResult instance = ActivationClient.open(licence.getData(), null, message("TKN1234567", deviceId, code), "pass1234", null, false, "dev");
        assertEquals(0, instance.getStatus());
        assertNotNull(instance.getData());
    }
}
