/*
 * Derives key bytes from a subclass-supplied secret and uses them for CryptoUtil encryption and
 * decryption. getKey chooses the primary or fallback secret from the device store's limit value.
 * buildKey prefixes an optional caller key and hashes the text once, or ten times in the extended
 * mode. Every non-zero CryptoUtil result code is turned into a FlowException. The shared instance
 * must be assigned before getInstance is called.
 */
package unnamed;

public abstract class KeyManager
{
    protected static KeyManager instance;

    public static KeyManager getInstance() {
        if (instance == null) {
            throw new IllegalStateException("AbstractKeyManager not initialized");
        }
        return instance;
    }

    public final String getKey() throws FlowException {
        return getKeyByType(StorageManager.getInstance().getDeviceStore().getLimit());
    }

    public final String getKeyByType(int index) throws FlowException {
        try {
            // Limits below 3, including negatives, use the primary secret; 3 and above use the
            // fallback. Any exception from either getter becomes an InternalError FlowException
            // carrying the configured text.
            return index < 3 ? getPrimaryKey() : getFallbackKey();
        }
        catch (Exception e) {
            final String AV_INTERNALERRORCODE = FlowManager.getActiveFlow().getDevice().getError("InternalError").getText();
            throw new FlowException("InternalError", AV_INTERNALERRORCODE, e);
        }
    }

    public final byte[] encryptData(byte[] input, String key, byte scheme) throws FlowException
    {
        CipherOutput result = CryptoUtil.encryptWithMode((byte) 3, (byte) 3, buildKey(key, false), null, input);
        if (result.getCode() != 0) {
            throw new FlowException(ActivationHelper.toErrorCodeResult(result.getCode()));
        }
        return result.getOutput();
    }

    public final byte[] decryptData(byte[] input, String key, byte scheme) throws FlowException {
        return transformData(input, key, (byte) 3, false);
    }

    public final byte[] transformData(byte[] input, String key, byte scheme, boolean mode) throws FlowException {
        // mode selects the ten-round key derivation, and scheme is passed to CryptoUtil as given.
        CipherOutput result = CryptoUtil.decryptWithMode((byte) 3, scheme, buildKey(key, mode), null, input);
        if (result.getCode() != 0) {
            throw new FlowException(ActivationHelper.toErrorCodeResult(result.getCode()));
        }
        return result.getOutput();
    }


    private byte[] buildKey(String key, boolean mode) throws FlowException
    {
        String keyData = getKey();
        if (key != null) {
            keyData = key + keyData;
        }
        // the key is derived once, or ten times in the extended mode
        int loopLimit = mode ? 10 : 1;
        for (int i = 0; i < loopLimit; i++) {
            // Each round hashes the current text and replaces it with the digest's hex string, so
            // round two hashes round one's hex. For example, with caller key "ab" and stored
            // secret "cd", round one hashes "abcd".
            CipherOutput ret = CryptoUtil.digest((byte) 3, keyData.getBytes());
            int foo = -1;
            // Digest failure codes are mapped to this class's own codes before throwing. Any code
            // other than 0 and the two listed becomes -4999.
            switch (ret.getCode()) {
            case -4205:
                foo = -4055;
                break;
            case -4201:
                foo = -4051;
                break;
            case 0:
                foo = 0;
                break;
            default:
                foo = -4999;
                break;
            }

            if (foo != 0) {
                throw new FlowException(ActivationHelper.toErrorCodeResult(foo));
            }
            keyData = ActivationHelper.toHexString(ret.getOutput());
        }

        return ActivationHelper.hexToBytes(keyData);
    }

    protected abstract String getPrimaryKey();
    protected abstract String getFallbackKey();

}
