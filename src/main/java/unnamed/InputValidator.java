package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

public final class InputValidator {

	/**
	 * PRNG for validator
	 */
	private static java.security.SecureRandom random = new java.security.SecureRandom();
	
	/**
	 * Returns random bytes.
	 */
	public static byte[] generateRandomBytes(int amount) {
		byte[] bytes = new byte[amount];
		random.nextBytes(bytes);
		return bytes;
	}
	
	/**
	 * Keys must be the Integers 1..n with no gaps and no zero, n must not exceed ft.getFieldCount(), and
	 * each string length must fall within minLengths[i-1]..maxLengths[i-1]. An empty table raises msg1.
	 */
	public static void validateParams(Hashtable src, String msg1, String txt1, String msg2, String txt2, int num) throws FlowException {
		if (src.isEmpty()) {
			throw new FlowException(msg1, txt1);
		}
		LicenseFeature ft = StorageManager.getCurrentDevice().findEntry(num);
		byte[] metas = null, texts = null;
		Enumeration rec = src.keys();
		while (rec.hasMoreElements()) {
			int idx = ((Integer) rec.nextElement()).intValue();
			if (idx == 0) {
				throw new FlowException(msg2, txt2);
			}
		}
		for (int i = 1; i <= src.size(); i++) {
			if (!src.containsKey(new Integer(i))) {
				throw new FlowException(msg2, txt2);
			}
		}
		if (src.size() > ft.getFieldCount()) {
			throw new FlowException(msg1, txt1);
		}
		metas = ft.getMaxLengths();
		texts = ft.getMinLengths();
		for (int i = 1; i <= src.size(); i++) {
			String text = (String) src.get(Integer.valueOf(i));
			if ((text.length() > metas[i - 1]) || (text.length() < texts[i - 1])) {
				throw new FlowException(msg2, txt2);
			}
		}
	}
	
	/**
	 * Requires at least four entries, the first four with value 16 and every later one with label
	 * 0.
	 */
	public static boolean isValidLayout(LicenseFeature ft) {
		byte count = 0;
		if ((ft == null) || ((count = ft.getFieldCount()) < 4)) {
			return false;
		}
		final byte[] arr1 = ft.getMaxLengths() , arr2 = ft.getMinLengths();
		for (int i = 0; i < count; i++) {
			if (((i <= 3) ? (arr1[i] != 16) : (arr2[i] != 0))) {
				return false;
			}
		}
		return true;
	}
	
}
