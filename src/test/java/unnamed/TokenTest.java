package unnamed;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import org.junit.Test;

/**
 * A token made here from a chosen master key, serial and DES key is activated with its activation
 * code, then computes its codes.
 */
public class TokenTest {

    static final byte[] MASTER = CryptoUtil.hexToBytes("2B7E151628AED2A6ABF7158809CF4F3C");
    static final byte[] KEY = CryptoUtil.hexToBytes("0123456789ABCDEF"); // odd DES parity

    /** Suite code bits (SuiteFlags). */
    static final int COUNTED = 1 << 10, SIGNED = 1 << 4, FIRST_HALF = 1 << 16, SECOND_HALF = 1 << 17;

    /**
     * Each value is cut to its low byte. The length is written as one byte, so a value must stay
     * under 256 bytes.
     */
    static byte[] rec(int tag, int... values) {
        byte[] value = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            value[i] = (byte) values[i];
        }
        return rec(tag, value);
    }

    static byte[] rec(int tag, byte[] value) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(tag);
        out.write(value.length);
        out.write(value, 0, value.length);
        return out.toByteArray();
    }

    static byte[] cat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] p : parts) {
            out.write(p, 0, p.length);
        }
        return out.toByteArray();
    }

    static byte[] suite(int bits) {
        return BinaryUtil.unsignedIntToBytes(bits);
    }

    /** SV of the given format holding the records (formats 0-7 are padded to 56 bytes). */
    static byte[] sv(int format, byte[]... records) {
        byte[] body = cat(records);
        // A format of 7 or less always gives 56 bytes, so its records may take at most 52 bytes or
        // arraycopy throws. Bytes 2 and 3 hold the length without the 4 header bytes, high byte
        // first; for example, 56 bytes gives 0 and 52.
        byte[] sv = new byte[format <= 7 ? 56 : body.length + 4];
        sv[1] = (byte) format;
        sv[2] = (byte) ((sv.length - 4) >> 8);
        sv[3] = (byte) (sv.length - 4);
        System.arraycopy(body, 0, sv, 4, body.length);
        return sv;
    }

    /**
     * The SV of the shipped config: serial prefix TKN, decimal codes with check digit, 5 password
     * tries; app 1 event OTP (6 digits), app 2 challenge response (challenge of 4-8 hex digits, 8
     * digits), app 3 signature of up to 4 data fields (each 0-16 characters, 8 digits, final
     * triple-DES step). Records 3, 4, 11 and app 1's 24 (after an empty 35) are the ones the
     * built-in instance's template activation rewrites (RegistrationService).
     */
    static byte[] configSv() {
        // rec(35) is a record of length 0; rec(3, 0) holds the single byte 0.
        return sv(8, rec(1, "TKN0000000".getBytes()), rec(2, MASTER), rec(3, 0), rec(4, 0), rec(7, 1), rec(8, 5), rec(11, 0), rec(15, 1),
                rec(17, cat(rec(35), rec(24, 0), rec(20, 1), rec(43, 1), rec(25, "RESPONSE ONLY".getBytes()), rec(27, 6), rec(34, suite(COUNTED)))),
                rec(17, cat(rec(20, 2), rec(43, 1), rec(25, "CHALLENGE".getBytes()), rec(27, 8), rec(29, 1), rec(30, 4), rec(31, 8),
                        rec(34, suite(FIRST_HALF | SECOND_HALF | 15 << 21)))),
                rec(17, cat(rec(20, 3), rec(43, 1), rec(25, "SIGNATURE".getBytes()), rec(27, 8), rec(29, 4), rec(30, 0, 0, 0, 0),
                        rec(31, 16, 16, 16, 16), rec(33, 1), rec(34, suite(SIGNED | FIRST_HALF | SECOND_HALF | 2)))));
    }

    /**
     * Activation code for DES key k of the token with this SV and serial suffix: k encrypted under
     * the master key (Credential.encryptEntry), as two 10-digit numbers (or 16 hex digits), then
     * the check digit when the SV asks for one.
     */
    static String activationCode(byte[] sv, String suffix, byte[] k) throws Exception {
        Credential c = ActivationMessage.load(sv);
        // Only the first three characters of the SV's serial are kept; the suffix should have 7
        // characters, making 10.
        byte[] s = (c.header.serialNumber.substring(0, 3) + suffix).getBytes();
        byte[] iv = {s[0], s[1], s[2], (byte) (s[3] + s[4]), (byte) (s[5] + s[6]), (byte) (s[7] + s[8]), s[8], s[9]};
        byte[] block = CryptoUtil.encryptWithMode((byte) 2, (byte) 2, c.header.masterKey, iv, k).getOutput();
        String code = CryptoUtil.toHexString(block);
        if (!c.header.hexCodes) {
            code = String.format("%010d%010d", BinaryUtil.bytesToUnsignedInt(BinaryUtil.copyRange(block, 0, 4)),
                    BinaryUtil.bytesToUnsignedInt(BinaryUtil.copyRange(block, 4, 4)));
        }
        if (c.header.checkDigit) {
            // The check digit covers the suffix as well as the code.
            String body = suffix + code;
            // true selects the decimal check digit, which is the ISO 7064 MOD 11,10 form (see
            // checkDigitIsIso7064).
            code += (char) Credential.computeCheckDigit(body.getBytes(), body.length(), !c.header.hexCodes);
        }
        return code;
    }

    static byte[] des(byte[] key, byte[] block, int mode) throws Exception {
        Cipher cipher = Cipher.getInstance("DES/ECB/NoPadding");
        cipher.init(mode, new SecretKeySpec(key, "DES"));
        return cipher.doFinal(block);
    }

    /** The decimal digits LicenseEngine makes of an 8-byte block. */
    static String digits(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            int v = x & 255;
            // Each byte gives two decimal digits: 0xA0 is taken off bytes at or above it, then 10
            // off a low nibble of 10 or more. For example, 0x9F gives 0x95, so "95", and 0xFF
            // gives 0x5F then 0x55, so "55".
            v = v >= 0xA0 ? v - 0xA0 : v;
            v = (v & 15) >= 10 ? v - 10 : v;
            sb.append(v >> 4).append(v & 15);
        }
        return sb.toString();
    }

    /**
     * Fields are passed as null with the flag false when none are given. The device string "dev"
     * has to match the one used at activation.
     */
    static LicenseKeyResult compute(byte[] sv, byte[] dv, int app, String pwd, String... fields) {
        return LicenseEngine.computeLicense(sv, dv, 0, app, pwd, null, false, null, false,
                fields.length == 0 ? null : fields, fields.length != 0, "dev", null, false);
    }

    @Test
    public void activatedTokenComputesItsCodes() throws Exception {
        byte[] sv = configSv();
        String svHex = CryptoUtil.toHexString(sv);
        String ac = activationCode(sv, "1234567", KEY);
        assertEquals(21, ac.length());

        // The last digit plus one, modulo 10, is always a different digit ('9' becomes '0'), so
        // only the check digit is wrong.
        String wrongDigit = ac.substring(0, 20) + (char) ('0' + (ac.charAt(20) - '0' + 1) % 10);
        assertEquals(-4023, Credential.activate(svHex, "1234567", wrongDigit, null, null, "pass1234", null, false, false, "dev", null).getStatus());

        // Offline activation takes the same data as one string: SV hex, then serial suffix, then
        // activation code.
        EncryptedResult act = Credential.activateOffline(svHex + "1234567" + ac, null, null, null, "pass1234", null, false, false, "dev", null);
        assertEquals(0, act.getStatus());
        assertEquals(svHex, CryptoUtil.toHexString(act.getStaticVector()));
        byte[] dv = act.getData();
        LicenseState info = Credential.loadInfo(sv, dv, null);
        assertEquals("TKN1234567", info.getMessage());
        assertEquals(1, info.getTokenStatus());
        assertEquals(3, info.getFeatures()[2].getAppIndex());
        assertEquals(4, info.getFeatures()[2].getFieldCount());

        // response only, event based: the counter (block bytes 0-3) moves on with every code
        LicenseKeyResult first = compute(sv, dv, 1, "pass1234");
        assertEquals(0, first.getStatus());
        String d1 = digits(des(KEY, CryptoUtil.hexToBytes("0000000100000000"), Cipher.ENCRYPT_MODE));
        // The expected six digits are the first six of the block's digits, with the second
        // replaced by the counter: 1 here, 2 for the next code.
        assertEquals(d1.charAt(0) + "1" + d1.substring(2, 6), first.getResponse());
        // The dynamic vector returned by each computation must be passed to the next; an old one
        // would repeat the counter.
        LicenseKeyResult second = compute(sv, first.getData(), 1, "pass1234");
        String d2 = digits(des(KEY, CryptoUtil.hexToBytes("0000000200000000"), Cipher.ENCRYPT_MODE));
        assertEquals(d2.charAt(0) + "2" + d2.substring(2, 6), second.getResponse());

        // challenge response: hex nibbles padded with the fill nibble F
        LicenseKeyResult cr = compute(sv, second.getData(), 2, "pass1234", "12345678");
        // The challenge fills four of the 8 bytes, and the rest are F nibbles. Only 8 digits are
        // expected because app 2's record 27 is 8.
        assertEquals(digits(des(KEY, CryptoUtil.hexToBytes("12345678FFFFFFFF"), Cipher.ENCRYPT_MODE)).substring(0, 8), cr.getResponse());

        // data signature: retail MAC over one block per field (6-bit characters padded with 0x30)
        byte[] k2 = BinaryUtil.copyRange(CryptoUtil.encryptWithMode((byte) 2, (byte) 2, MASTER,
                new byte[]{'T', 'K', 'N', '1' + '2', '3' + '4', '5' + '6', '6', '7'},
                CryptoUtil.hexToBytes(CryptoUtil.toHexString(BinaryUtil.unsignedIntToBytes(Long.parseLong(ac.substring(0, 10))))
                        + CryptoUtil.toHexString(BinaryUtil.unsignedIntToBytes(Long.parseLong(ac.substring(10, 20)))))).getOutput(), 0, 8);
        // Retail MAC: the second field's block is XORed with the DES of the first. The last block
        // then goes through encrypt KEY, decrypt k2, encrypt KEY (app 3's final triple-DES step).
        byte[] mac = des(KEY, CryptoUtil.hexToBytes("0102313230303030"), Cipher.ENCRYPT_MODE);
        byte[] block2 = CryptoUtil.hexToBytes("1A39303030303030");
        for (int i = 0; i < 8; i++) {
            block2[i] ^= mac[i];
        }
        mac = des(KEY, des(k2, des(KEY, block2, Cipher.ENCRYPT_MODE), Cipher.DECRYPT_MODE), Cipher.ENCRYPT_MODE);
        // App 3 takes up to 4 fields; only two are given here.
        LicenseKeyResult sig = compute(sv, cr.getData(), 3, "pass1234", "ab12", "Z9");
        assertEquals(digits(mac).substring(0, 8), sig.getResponse());
    }

    @Test
    public void wrongPasswordsAreRefusedUntilTheTokenLocks() throws Exception {
        byte[] sv = configSv();
        byte[] dv = Credential.activate(CryptoUtil.toHexString(sv), "7654321", activationCode(sv, "7654321", KEY), null, null,
                "pass1234", null, false, false, "dev", null).getData();
        // With 5 tries, each wrong password reports the tries left, 4 down to 1. Each returned
        // vector must be kept.
        for (int left = 4; left > 0; left--) {
            LicenseKeyResult r = compute(sv, dv, 1, "wrong");
            assertEquals(-4025, r.getStatus());
            assertEquals(left, r.getIndex());
            dv = r.getData();
        }
        // This result's vector is not kept, so dv still has one try left. The next wrong password
        // therefore locks the token, and after that even the right one is refused.
        assertEquals(0, compute(sv, dv, 1, "pass1234").getStatus());
        LicenseKeyResult last = compute(sv, dv, 1, "wrong");
        assertEquals(-4026, last.getStatus());
        assertEquals(-4031, compute(sv, last.getData(), 1, "pass1234").getStatus());
    }

    @Test
    public void wrongActivationCodesSpendTheTriesOfAnOldFormatToken() throws Exception {
        // An SV of format 7 with 2 tries in record 8.
        byte[] sv = sv(7, rec(1, "OLD0000000".getBytes()), rec(2, MASTER), rec(8, 2),
                rec(17, cat(rec(20, 1), rec(43, 1), rec(27, 6), rec(34, suite(COUNTED)))));
        String svHex = CryptoUtil.toHexString(sv);
        // a key without DES parity decrypts from this code, so the code is wrong
        String wrong = activationCode(sv, "1111111", CryptoUtil.hexToBytes("0000000000000000"));
        EncryptedResult fresh = Credential.activate(svHex, "1111111", wrong, null, null, "pass1234", null, false, false, "dev", null);
        // Without a dynamic vector, a wrong code is only refused; no tries are counted here.
        assertEquals(-4023, fresh.getStatus());

        byte[] dv = Credential.activate(svHex, "1111111", activationCode(sv, "1111111", KEY), null, null, "pass1234", null, false, false, "dev", null).getData();
        // With the activated vector, each wrong code spends a try (1 left, then 0). The third
        // gives another status, and the token then refuses even the right password.
        EncryptedResult r = Credential.activate(svHex, "1111111", wrong, null, null, "pass1234", null, false, false, "dev", dv);
        assertEquals(-4023, r.getStatus());
        assertEquals(1, r.getRetries());
        r = Credential.activate(svHex, "1111111", wrong, null, null, "pass1234", null, false, false, "dev", r.getData());
        assertEquals(-4023, r.getStatus());
        assertEquals(0, r.getRetries());
        r = Credential.activate(svHex, "1111111", wrong, null, null, "pass1234", null, false, false, "dev", r.getData());
        assertEquals(-4024, r.getStatus());
        assertEquals(-4031, compute(sv, r.getData(), 1, "pass1234").getStatus());
    }

    /** ISO/IEC 7064 hybrid system MOD m+1,m. */
    static char iso7064(String s, int m) {
        int p = m;
        for (char ch : s.toCharArray()) {
            // Character.digit with radix 16 lets hex letters count 10 to 15 for m = 16. A sum of 0
            // is taken as m before doubling modulo m + 1.
            int sum = (p + Character.digit(ch, 16)) % m;
            p = (sum == 0 ? m : sum) * 2 % (m + 1);
        }
        int c = (m + 1 - p) % m;
        return Character.toUpperCase(Character.forDigit(c, 16));
    }

    @Test
    public void checkDigitIsIso7064() {
        // true asks for the decimal check digit (MOD 11,10); false asks for the hex one (MOD
        // 17,16).
        assertEquals('5', (char) Credential.computeCheckDigit("0794".getBytes(), 4, true));
        for (String s : new String[]{"1234567", "12345670123456789", "99999999999999999999"}) {
            assertEquals(iso7064(s, 10), (char) Credential.computeCheckDigit(s.getBytes(), s.length(), true));
        }
        for (String s : new String[]{"ABC0123", "1234567FEDCBA9876", "FFFFFFFFFFFFFFFF"}) {
            assertEquals(iso7064(s, 16), (char) Credential.computeCheckDigit(s.getBytes(), s.length(), false));
        }
    }
}
