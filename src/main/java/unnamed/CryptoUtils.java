package unnamed;

	/**
	 * Cryptographic helpers.
	 */
	public final class CryptoUtils {

		/**
		 * PRNG for encryption
		 */
		private static RandomSource random = new RandomSource();

		/**
		 * Returns random bytes.
		 */
		public static byte[] randomBytes(int amount) {
			byte[] bytes = new byte[amount];
			random.nextBytes(bytes);
			return bytes;
		}

		/**
		 * Creates key pair. 
		 */
		public static AsymmetricKeyPair generateKeyPair() {
			// Each call creates a new P-256 key pair using the shared random source.
			DomainParameters dp = NamedCurves.getByName("prime256v1");
			CurveBase base = dp.getCurve();
			CurveDomain domain = new CurveDomain(base, dp.getG(), dp.getN(), dp.getH());
			// Create key pair generator
			KeyGenParams params = new KeyGenParams(domain, random);
			KeyPairBuilder generator = new KeyPairBuilder();
			generator.init(params);
			// Generate key pair
			return generator.generate();
		}

		/**
		 * Derives user cipher seed.
		 */
		public static byte[] deriveSeed(String input, boolean mixMode) {
			// Null or empty input returns a fixed 16-byte constant chosen by mixMode.
			if (ActivationHelper.isNullOrEmpty(input)) {
				return ActivationHelper.hexToBytes((mixMode) ? "49E777FC4AF6F4EB71F1A2FF4A1A381B" : "F22BB4C32DD0B3B3C4E166BEBC6804F5");
			}
			byte[] key = null;
			if (mixMode) {
				// input.getBytes() uses the platform default charset, so non-ASCII input can
				// derive different keys on different platforms.
				CipherOutput block = ActivationHelper.encryptBlock((byte) 0x03, input.getBytes(), "0".getBytes(), 1024, 16);
				key = block.getOutput();
			} else {
				key = ActivationHelper.deriveKeyLong(input.getBytes(), "0".getBytes());
			}
			return key;
		}

		/**
		 * Computes shared secret.
		 */
		public static byte[] deriveSharedSecret(ClientPrivateKey provider, ServerPublicKey upload) {
			DomainParameters dp = NamedCurves.getByName("prime256v1");
			NamedCurve base = (NamedCurve) dp.getCurve();
			BigNumber curveA = base.getA();
			// Create public point
			PublicPoint point = upload.getPoint();
			BigNumber x = point.getX().getValue(), y = point.getY().getValue();
			FieldElement xFlow = new FieldElement(curveA, x), yFlow = new FieldElement(curveA, y);
			Point raw = new Point(base, xFlow, yFlow);
			// Calculate raw secret
			raw = (Point) raw.multiply(provider.getKeyBytes());
			// Only the first 16 bytes of the processed point hash are kept as the shared secret.
			CipherOutput block = ActivationHelper.decryptBlock((byte) 0x03, ActivationHelper.hashKeyPair(raw));
			byte[] shared = new byte[16];
			System.arraycopy(block.getOutput(), 0, shared, 0, 16);
			return shared;
		}

		/**
		 * Calls encryption modes.
		 */
		public static byte[] aesCipher(boolean enc, byte[] key, byte[] src, byte[] mix) {
			CipherOutput tree = (enc) ? ActivationHelper.encryptWithMode((byte) 0x03, (byte) 0x03, key, mix, src) : ActivationHelper.decryptWithMode((byte) 0x03, (byte) 0x03, key, mix, src);
			return tree.getOutput();
		}

		/**
		 * Encrypts or decrypts data with a padded block cipher.
		 */
		public static byte[] processCipher(boolean enc, byte[] seed, byte[] src, byte[] mix) throws ProtocolException {
			try {
				CipherEngine aes = new CipherEngine();
				CipherKey key = new CipherKey(seed);
				// An IV is used only when mix is non-null; otherwise the bare key is passed to the
				// cipher.
				Codec tools = (mix != null) ? (Codec) new CipherKeyWithIv(key, mix) : key;
				CipherMode mode = new CipherMode(aes);
				BufferedCipher cipher = new PaddedCipher(mode);
				cipher.init(enc, tools);
				// The buffer is sized for the worst case; the output is trimmed to the bytes
				// actually produced. Any failure becomes ProtocolException -4501.
				byte[] buffer = new byte[cipher.getOutputSize(src.length)];
				int p = 0, m = 0;
				for (; p < src.length; p++) {
					m += cipher.processByte(src[p], buffer, m);
				}
				m += cipher.doFinal(buffer, m);
				byte[] output = new byte[m];
				System.arraycopy(buffer, 0, output, 0, m);
				// Return output
				return output;
			} catch (Exception e) {
				throw new ProtocolException(-4501, e);
			}

		}

	}
