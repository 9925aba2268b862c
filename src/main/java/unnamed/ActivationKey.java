/*
 * Wraps one licence record (LicenseState) loaded by Credential.loadInfo from raw bytes, from an
 * Upload's data and dynamic vector, or from a hex string. Every constructor goes through
 * parseRecord, so an instance only ever holds a record whose status is 0. The accessors forward to
 * record getters that often carry other names, e.g. isValid returns isActive and isPermanent
 * returns isExpired, so check the target before relying on a name. decodeBlob and extractText
 * check and slice the hex form.
 */
package unnamed;

public final class ActivationKey {

    private LicenseState data;

    public ActivationKey(byte[] key) {
        this.data = parseRecord(key, null);
    }

    public ActivationKey(Upload upl) {
        this.data = parseRecord(upl.getData(), upl.getDynamicVector());
    }

    public ActivationKey(String key) throws ErrorCodeException {
        this.data = parseRecord(decodeBlob(key), null);
    }

    /**
     * Returns flag.
     */
    public final boolean isValid() {
        return data.isActive();
    }

    /**
     * Returns flag.
     */
    public final boolean isEnabled() {
        return data.isLocked();
    }

    /**
     * Returns flag.
     */
    public final boolean isExtended() {
        return data.isDebug();
    }

    /**
     * Returns flag.
     */
    public final boolean hasFlag() {
       return data.isOffline();
    }

    /**
     * Returns flag.
     */
    public final boolean isModeTwo() {
        return (data.getTokenStatus() == 2);
    }

    /**
     * Returns flag.
     */
    public final boolean isModeFour() {
        return (data.getTokenStatus() == 4);
    }

    /**
     * Returns flag.
     */
    public final boolean isModeZero() {
        return (data.getTokenStatus() == 0);
    }

    /**
     * Returns flag.
     */
    public final boolean isRenewable() {
        return data.isValid();
    }

    /**
     * Returns flag.
     */
    public final boolean isTrial() {
        return data.isTrusted();
    }

    /**
     * Returns flag.
     */
    public final boolean isPermanent() {
        return data.isExpired();
    }

    /**
     * Returns flag.
     */
    public final boolean isModeOneOrThree() {
        byte status = data.getTokenStatus();
        return ((status == 1) || (status == 3));
    }

    /**
     * Returns flag.
     */
    public final boolean hasLowLevel() {
        return (data.getMode() <= 7);
    }

    /**
     * Returns value.
     */
    public final byte getLevel() {
        return data.getToken();
    }
    
    /**
     * Returns the matching feature
     */
    public final LicenseFeature findEntry(int code) {
    	// Returns the first feature whose getAppIndex equals code, or null when none does.
    	LicenseFeature[] list = data.getFeatures();
    	for (int i = 0, c = list.length; i < c; i++) {
    		if (list[i].getAppIndex() == code) {
    			return list[i];
    		}
    	}
    	return null;
    }

    /**
     * Returns data.
     */
    public final byte[] getPayload() {
        return data.getKey();
    }

    /**
     * Returns data.
     */
    public final byte getFlags() {
        return data.getLevel();
    }

    /**
     * Returns data.
     */
    public final int getSize() {
        return data.getLimit();
    }

    /**
     * Returns data.
     */
    public final int getOffset() {
        return data.getVersion();
    }

    /**
     * Returns data.
     */
    public final String getText() {
        return data.getMessage();
    }

    /**
     * Returns data.
     */
    public final byte getKind() {
        return data.getType();
    }
    
    /**
     * Validates a hex key and returns the bytes of its leading record, ignoring trailing
     * characters; null, non-hex and too-short input each throw their own code.
     */
    public static byte[] decodeBlob(String src) throws ErrorCodeException {
        if (src == null) {
            throw new ErrorCodeException(-4017);
        }
        if (!ActivationHelper.isHexString(src)) {
            throw new ErrorCodeException(-4019);
        }
        int len = src.length();
        if (len <= 4) {
            throw new ErrorCodeException(-4018);
        }
        // The fourth char picks the form: a digit 0 to 7 allows exactly 142, 146, 158 or 166
        // chars, and any other hex char allows 205 to 1738.
        if ((byte) (src.charAt(3) - '0') <= 7) {
            if ((len != 146) && (len != 142) && (len != 166) && (len != 158)) {
                throw new ErrorCodeException(-4018);
            }
        } else {
            if ((len < 205) || (len > 1738)) {
                throw new ErrorCodeException(-4018);
            }
        }
        // The short form keeps its first 56 bytes (112 chars). The long form reads bytes 2 and 3
        // as a big-endian length and adds 4, e.g. 00 64 gives 104 bytes, so 208 chars must be
        // present and are decoded.
        int ext = 56;
        if ((byte) (src.charAt(3) - '0') >= 8) {
            byte[] arr = ActivationHelper.hexToBytes(src.substring(0, 8));
            ext = (((arr[2] & 0xff) << 8) + (arr[3] & 0xff)) + 4;
        }
        if (src.length() < ext << 1) {
            throw new ErrorCodeException(-4018);
        }
        return ActivationHelper.hexToBytes(src.substring(0, ext << 1));
    }
    
    /**
     * Reads seven characters that follow the record part of the string. When byte 1 is at most 7
     * as a signed byte, so 0x80 and up count too, 14 chars are taken and every second one is kept,
     * starting at the second. Otherwise 7 are taken as they are. E.g. a 56-byte record starts this
     * at index 112 and returns the chars at 113, 115 up to 125.
     */
    public static String extractText(String src) throws ErrorCodeException {
        final byte[] arr = ActivationKey.decodeBlob(src);
        int m0 = 1;
        int m1 = 1;
        if (arr[1] <= 7) {
            m0 = 2;
        }
        if (arr[1] > 7) {
            m1 = 0;
        }
        final int start = arr.length << 1;
        final String txt = src.substring(start, start + 7 * m0);
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < 7 * m0; i += m0) {
            buf.append(txt.charAt(i + m1));
        }
        return buf.toString();
    }
    
    /**
     * A nonzero load status becomes a FlowException; that and any other throwable leave the
     * constructor unchanged through rethrow.
     */
    private static LicenseState parseRecord(byte[] key, byte[] tag) {
        try {
            LicenseState file = Credential.loadInfo(key, tag, null);
            if (file.getStatus() != 0) {
                throw new FlowException(ActivationHelper.toErrorCodeResult(file.getStatus()));
            }
            return file;
        } catch (Throwable thr) {
            throw rethrow(thr);
        }
    }
    
    /**
     * Throws thr as it is: T is inferred as an unchecked type at the call site and the cast is
     * erased, so checked exceptions pass undeclared. It never returns; the RuntimeException return
     * type only lets callers write throw.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thr) throws T {
        throw (T) thr;
    }

}
