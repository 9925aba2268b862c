package unnamed;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.asn1.x9.X962NamedCurves;
import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.params.DESParameters;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.math.ec.ECPoint;

/**
 * A stand-in for the provider's authentication server, for trying the app and for tests; it is not
 * part of the app. It listens on 127.0.0.1 (port 18080, the shipped config's URLs) and answers the
 * shipped config's requests (src/main/assets/conf/flows/en.xml) with replies computed by the
 * project's own token code: /time, /activation (online activation, or secure registration when the
 * request carries a public key), /postactivation, /transactions, /validation, /signature; /help and
 * /callback are only logged. A failed check answers a non-zero retCode and a message.
 *
 * Every token it issues has the config's static vector and a DES key made from its serial, so it
 * can rebuild its own copy of any of them (activated with the password and device string OWN) and
 * check their codes with LicenseEngine. It prints, for someone trying the app, the activation data
 * of new serials: a registration identifier and authorization code for online activation, the
 * serial suffix and activation code (and ERC where the config asks for one) for offline
 * activation, the QR-code text for QR activation, and the licence message of multi-device
 * activation (the instance message follows from the device code the app then shows).
 *
 * Usage: StandInServer [-port N] [-config FILE] [command]. Without a command it serves and reads
 * commands from its input: new | instance SERIAL DEVICECODE | qr FILE.png TEXT | transaction SERIAL
 * TEXT | encoded SERIAL TEXT | deactivation SERIAL [INSTANCE] | pending SERIAL TITLE FIELD...
 * A /signature is checked against the data fields of the data-field code (qr) or transaction
 * message it made whose first field is the challenge, else against the challenge alone.
 */
public final class StandInServer
{
	/** Password and device binding string of the server's copies of the tokens. */
	static final String OWN = "stand-in";

	/** How many codes an event-based app may be ahead of the server's copy. */
	static final int WINDOW = 100;

	private final byte[] sv;
	private final String svHex;
	private final Credential token;
	private final String prefix;
	private final boolean offlineErc;
	private final boolean qrErc;
	private final Random random = new Random();
	private int nextSerial = (int) (System.currentTimeMillis() / 1000 % 1000000) * 10;
	/** Registration identifier: {authorization code, serial}. */
	private final Map<String, String[]> registrations = new LinkedHashMap<>();
	/** Serial: dynamic vector of the server's copy. */
	private final Map<String, byte[]> copies = new HashMap<>();
	/** Serial: {shared secret, nonce} of its secure registration. */
	private final Map<String, byte[][]> sessions = new HashMap<>();
	/** Serial: pending transactions {title, data fields...}. */
	private final Map<String, List<String[]>> pending = new HashMap<>();
	/** First data field: the data fields of a code or message made here. */
	private final Map<String, String[]> signed = new HashMap<>();
	private HttpServer http;

	public StandInServer(String staticVector, boolean offlineErc, boolean qrErc) throws ErrorCodeException
	{
		svHex = staticVector;
		sv = CryptoUtil.hexToBytes(staticVector);
		token = ActivationMessage.load(sv);
		prefix = token.header.serialNumber.substring(0, 3);
		this.offlineErc = offlineErc;
		this.qrErc = qrErc;
	}

	public static void main(String[] args) throws Exception
	{
		int port = 18080;
		String config = "src/main/assets/conf/flows/en.xml";
		int i = 0;
		for (; i + 1 < args.length && args[i].startsWith("-"); i += 2)
		{
			if (args[i].equals("-port"))
			{
				port = Integer.parseInt(args[i + 1]);
			}
			else
			{
				config = args[i + 1];
			}
		}
		String xml = new String(Files.readAllBytes(Paths.get(config)), "UTF-8");
		Matcher staticVector = Pattern.compile("staticVector=\"([0-9A-Fa-f]+)\"").matcher(xml);
		staticVector.find();
		StandInServer server = new StandInServer(staticVector.group(1), Pattern.compile("<OfflineActivation[^>]*useERC=\"true\"").matcher(xml).find(),
				Pattern.compile("<QRCodeActivation[^>]*useERC=\"true\"").matcher(xml).find());
		if (i < args.length)
		{
			server.command(Arrays.copyOfRange(args, i, args.length));
			return;
		}
		server.start(port);
		System.out.println("Stand-in authentication server on http://127.0.0.1:" + port + "/ (static vector of " + config
				+ "). Commands: new | instance SERIAL DEVICECODE | qr FILE.png TEXT | transaction SERIAL TEXT | encoded SERIAL TEXT"
				+ " | deactivation SERIAL [INSTANCE] | pending SERIAL TITLE FIELD...");
		server.command("new");
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line; (line = in.readLine()) != null;)
		{
			try
			{
				server.command(line.trim().split("\\s+"));
			}
			catch (Exception e)
			{
				System.out.println(e);
			}
		}
	}

	/** Serves on 127.0.0.1 at that port (0: any free one) and gives the port. */
	public int start(int port) throws java.io.IOException
	{
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		http.createContext("/", this::handle);
		http.start();
		return http.getAddress().getPort();
	}

	public void stop()
	{
		http.stop(0);
	}

	synchronized void command(String... words) throws Exception
	{
		if (words[0].equals("new"))
		{
			String[] online = register();
			System.out.println("Online activation: registration identifier " + online[0] + ", authorization code " + online[1] + " (serial " + online[2] + ")");
			String serial = newSerial();
			System.out.println("Offline activation: serial suffix " + serial.substring(3) + ", activation code " + activationCode(serial, null)
					+ (offlineErc ? ", ERC " + erc(serial) : ""));
			serial = newSerial();
			System.out.println("QR code activation text: serialnumber=" + serial + "&activationcode=" + activationCode(serial, null) + (qrErc ? "&erc=" + erc(serial) : ""));
			serial = newSerial();
			System.out.println("Multi-device activation: licence message " + message(0, serial, new byte[8], new byte[39])
					+ "\n  then, with the device code the app shows: instance " + serial + " DEVICECODE");
		}
		else if (words[0].equals("instance"))
		{
			String serial = serial(words[1]);
			System.out.println("Instance message: " + message(3, serial, CryptoUtil.hexToBytes(words[2].substring(0, 16)), activationCode(serial, null).getBytes()));
		}
		else if (words[0].equals("transaction") || words[0].equals("encoded"))
		{
			System.out.println("Transaction message: " + transaction(serial(words[1]), String.join(" ", Arrays.copyOfRange(words, 2, words.length)), words[0].equals("encoded")));
		}
		else if (words[0].equals("deactivation"))
		{
			System.out.println("Deactivation message: " + deactivation(serial(words[1]), words.length > 2 ? words[2] : "0"));
		}
		else if (words[0].equals("pending"))
		{
			pending.computeIfAbsent(serial(words[1]), s -> new ArrayList<>()).add(Arrays.copyOfRange(words, 2, words.length));
			System.out.println("Pending transaction " + words[2] + " added for " + serial(words[1]));
		}
		else if (words[0].equals("qr"))
		{
			String[] fields = dataFields(words[2]);
			if (fields != null)
			{
				signed.put(fields[0], fields);
			}
			BitMatrix matrix = new QRCodeWriter().encode(words[2], BarcodeFormat.QR_CODE, 400, 400);
			BufferedImage image = new BufferedImage(matrix.getWidth(), matrix.getHeight(), BufferedImage.TYPE_INT_RGB);
			for (int x = 0; x < matrix.getWidth(); x++)
			{
				for (int y = 0; y < matrix.getHeight(); y++)
				{
					image.setRGB(x, y, matrix.get(x, y) ? 0 : 0xFFFFFF);
				}
			}
			ImageIO.write(image, "png", new File(words[1]));
		}
	}

	/** Issues a registration identifier and authorization code for a new serial: {id, code, serial}. */
	synchronized String[] register()
	{
		String id = String.valueOf(10000000 + random.nextInt(90000000));
		StringBuilder code = new StringBuilder();
		for (int i = 0; i < 10; i++)
		{
			code.append("ABCDEFGHJKLMNPQRSTUVWXYZ23456789".charAt(random.nextInt(32)));
		}
		String[] issued = { code.toString(), newSerial() };
		registrations.put(id, issued);
		return new String[] { id, issued[0], issued[1] };
	}

	private String newSerial()
	{
		return prefix + String.format("%07d", nextSerial++ % 10000000);
	}

	private void handle(HttpExchange exchange) throws java.io.IOException
	{
		String body = new String(exchange.getRequestBody().readAllBytes(), "UTF-8");
		String path = exchange.getRequestURI().getPath();
		String reply;
		try
		{
			reply = answer(path, params(exchange.getRequestURI().getRawQuery(), body));
		}
		catch (Exception e)
		{
			reply = error(9, "Bad request (" + e.getClass().getSimpleName() + ")");
		}
		System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + (body.isEmpty() ? "" : " " + body) + "\n  -> " + reply);
		byte[] bytes = (reply == null ? "Not found" : reply).getBytes("UTF-8");
		exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
		exchange.sendResponseHeaders(reply == null ? 404 : 200, bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}

	/** The parameters of the query, of a form body and the elements of an XML body. */
	private static Map<String, String> params(String query, String body)
	{
		Map<String, String> params = new HashMap<>();
		for (String pair : ((query == null ? "" : query) + "&" + (body.startsWith("<") ? "" : body)).split("&"))
		{
			int eq = pair.indexOf('=');
			if (eq > 0)
			{
				params.put(pair.substring(0, eq), pair.substring(eq + 1));
			}
		}
		Matcher element = Pattern.compile("<(\\w+)>([^<]*)</\\1>").matcher(body);
		while (element.find())
		{
			params.put(element.group(1), element.group(2));
		}
		return params;
	}

	private synchronized String answer(String path, Map<String, String> p) throws Exception
	{
		switch (path)
		{
		case "/time":
			return "serverTime=" + System.currentTimeMillis() / 1000 + ";retCode=0";
		case "/activation":
			return get(p, "publicKey", "public_key") != null ? secureRegistration(p) : onlineActivation(p);
		case "/postactivation":
			return postActivation(p);
		case "/transactions":
			if (check(p.get("serialNumber"), p.get("otp")) == null)
			{
				return error(3, "Wrong one-time password");
			}
			return xml("<retCode>0</retCode>" + transactions(p.get("serialNumber")));
		case "/validation":
			return validation(p.get("serialNumber"), p.get("signature"), p.get("title"));
		case "/signature":
			return signature(p.get("serialNumber"), p.get("otp"), p.get("challenge"));
		case "/help":
		case "/callback":
			return "<html>Stand-in server: " + path + " received.</html>";
		default:
			return null;
		}
	}

	private String onlineActivation(Map<String, String> p) throws ErrorCodeException
	{
		String[] issued = registrations.get(p.get("registrationIdentifier"));
		if (issued == null)
		{
			return error(1, "Unknown registration identifier");
		}
		if (!issued[0].equals(p.get("authorizationCode")))
		{
			return error(2, "Wrong authorization code");
		}
		String nonce = p.get("nonce");
		return "retCode=0;serverTime=" + System.currentTimeMillis() / 1000 + ";xfad=" + activationData(issued[1], empty(nonce) ? null : nonce);
	}

	/**
	 * ECDH P-256 with the client's key: the reply holds the server key encrypted under the secret of
	 * the (empty) activation password, and the activation data and a nonce encrypted under the shared
	 * secret (ActivationHelper.verifyAndDecrypt opens them). The XML template carries no registration
	 * identifier: it registers the pair issued last.
	 */
	private String secureRegistration(Map<String, String> p) throws Exception
	{
		boolean template = p.containsKey("public_key");
		String[] issued = registrations.get(template ? new ArrayList<>(registrations.keySet()).get(registrations.size() - 1) : p.get("registrationIdentifier"));
		if (issued == null)
		{
			return error(1, "Unknown registration identifier");
		}
		if (!template && !issued[0].equals(p.get("authorizationCode")))
		{
			return error(2, "Wrong authorization code");
		}
		X9ECParameters curve = X962NamedCurves.getByName("prime256v1");
		ECDomainParameters domain = new ECDomainParameters(curve.getCurve(), curve.getG(), curve.getN(), curve.getH());
		ECPoint client = domain.getCurve().decodePoint(CryptoUtil.hexToBytes("04" + get(p, "publicKey", "public_key")));
		AsymmetricCipherKeyPair pair = CryptoUtils.generateKeyPair();
		byte[] shared = CryptoUtils.deriveSharedSecret((ECPrivateKeyParameters) pair.getPrivate(), new ECPublicKeyParameters(client, domain));
		ECPoint own = ((ECPublicKeyParameters) pair.getPublic()).getQ().normalize();
		byte[] iv = CryptoUtils.randomBytes(16);
		byte[] nonce = CryptoUtils.randomBytes(16);
		sessions.put(issued[1], new byte[][] { shared, nonce });
		String key = CryptoUtil.toHexString(CryptoUtils.aesCipher(true, CryptoUtils.deriveSeed(null, !template),
				CryptoUtil.hexToBytes(CryptoUtil.toHexString(own.getAffineXCoord().getEncoded()) + CryptoUtil.toHexString(own.getAffineYCoord().getEncoded())), iv));
		return xml("<retCode>0</retCode><SERVER_PUBLIC_KEY>" + key + "</SERVER_PUBLIC_KEY><INITIAL_VECTOR>" + CryptoUtil.toHexString(iv) + "</INITIAL_VECTOR><xfad>"
				+ CryptoUtil.toHexString(CryptoUtils.processCipher(true, shared, activationData(issued[1], null).getBytes(), iv)) + "</xfad><NONCE>"
				+ CryptoUtil.toHexString(CryptoUtils.processCipher(true, shared, nonce, iv)) + "</NONCE>");
	}

	private String postActivation(Map<String, String> p) throws Exception
	{
		String serial = get(p, "serialNumber", "authenticator_serial");
		String id = p.get("registrationIdentifier");
		if (!empty(id) && (!registrations.containsKey(id) || !registrations.get(id)[1].equals(serial)))
		{
			return error(1, "Unknown registration identifier");
		}
		byte[][] session = sessions.get(serial);
		String nonce = p.get("nonce");
		if (session != null && !empty(nonce) && !Arrays.equals(session[1],
				CryptoUtils.processCipher(false, session[0], CryptoUtil.hexToBytes(nonce), CryptoUtil.hexToBytes(get(p, "initialVector", "initial_vector")))))
		{
			return error(5, "Wrong nonce");
		}
		String code = get(p, "derivationCode", "derivation_code");
		String challenge = p.get("challenge");
		if (check(serial, empty(code) ? get(p, "otp", "password") : code, empty(challenge) ? new String[0] : new String[] { challenge }) == null)
		{
			return error(3, "Wrong derivation code");
		}
		return "retCode=0;message=The token " + serial + " is ready";
	}

	/** The pending transactions of the serial, as transaction elements. */
	private String transactions(String serial)
	{
		StringBuilder xml = new StringBuilder();
		for (String[] transaction : pending.getOrDefault(serial, new ArrayList<>()))
		{
			xml.append("<transaction title=\"").append(transaction[0]).append("\">");
			for (int i = 1; i < transaction.length; i++)
			{
				xml.append("<field index=\"").append(i).append("\">").append(transaction[i]).append("</field>");
			}
			xml.append("</transaction>");
		}
		return xml.toString();
	}

	private String validation(String serial, String signature, String title)
	{
		List<String[]> list = pending.getOrDefault(serial, new ArrayList<>());
		for (String[] transaction : list)
		{
			if (transaction[0].equals(title))
			{
				if (check(serial, signature, Arrays.copyOfRange(transaction, 1, transaction.length)) == null)
				{
					return error(3, "Wrong signature");
				}
				list.remove(transaction);
				return xml("<retCode>0</retCode><message>Transaction " + title + " validated</message>" + transactions(serial));
			}
		}
		return error(4, "No pending transaction " + title);
	}

	/**
	 * Checks the signature of the data fields made here whose first is the challenge, or else of the
	 * challenge alone; the confirmation code is the token's host code, or else its response to the
	 * signature as a challenge.
	 */
	private String signature(String serial, String otp, String challenge)
	{
		LicenseKeyResult result = check(serial, otp, empty(challenge) ? new String[0] : signed.getOrDefault(challenge, new String[] { challenge }));
		if (result == null)
		{
			return error(3, "Wrong signature");
		}
		String hostCode = result.getHostCode();
		for (int i = 0; i < token.entryCount && empty(hostCode); i++)
		{
			if (token.getEntries()[i].priority == 1)
			{
				hostCode = compute(copy(serial), token.getEntries()[i].mode, new String[] { otp }).getResponse();
			}
		}
		return xml("<retCode>0</retCode><message>Signature of " + serial + " accepted</message>" + (empty(hostCode) ? "" : "<CONFIRMATIONCODE>" + hostCode + "</CONFIRMATIONCODE>"));
	}

	/**
	 * The result of the server's copy of the token for which code is the code of one of its apps
	 * for these data fields (the app's further fields empty), trying up to WINDOW codes ahead for an
	 * event-based app; null if none. A match moves the copy on.
	 */
	private LicenseKeyResult check(String serial, String code, String... fields)
	{
		if (serial == null || empty(code) || !serial.matches(Pattern.quote(prefix) + "\\d{7}"))
		{
			return null;
		}
		for (int i = 0; i < token.entryCount; i++)
		{
			SessionRecord app = token.getEntries()[i];
			if (app.priority < fields.length)
			{
				continue;
			}
			String[] data = null;
			if (app.priority > 0)
			{
				data = new String[app.priority];
				Arrays.fill(data, "");
				System.arraycopy(fields, 0, data, 0, fields.length);
			}
			byte[] dv = copy(serial);
			String last = null;
			for (int n = 0; n < WINDOW; n++)
			{
				LicenseKeyResult result = compute(dv, app.mode, data);
				if (result.getStatus() != 0 || result.getResponse().equals(last))
				{
					break;
				}
				if (result.getResponse().equals(code))
				{
					copies.put(serial, result.getData());
					return result;
				}
				dv = result.getData();
				last = result.getResponse();
			}
		}
		return null;
	}

	private LicenseKeyResult compute(byte[] dv, int app, String[] fields)
	{
		return LicenseEngine.computeLicense(sv, dv, 0, app, OWN, null, false, null, false, fields, fields != null, OWN, null, false);
	}

	/** The dynamic vector of the server's copy of the token with that serial. */
	private byte[] copy(String serial)
	{
		byte[] dv = copies.get(serial);
		if (dv == null)
		{
			dv = Credential.activate(svHex, serial.substring(3), activationCode(serial, null), null, null, OWN, null, false, false, OWN, null).getData();
			copies.put(serial, dv);
		}
		return dv;
	}

	/** The offline activation string (SV, serial suffix, activation code) of the serial. */
	String activationData(String serial, String passphrase)
	{
		String suffix = serial.substring(3);
		return svHex + (token.header.version <= 7 ? CryptoUtil.toHexString(suffix.getBytes()) : suffix) + activationCode(serial, passphrase);
	}

	/**
	 * The activation code of the serial (see ActivationMessage): its DES key(s) encrypted under the
	 * master key with the IV of Credential.encryptEntry, with a passphrase (the nonce of an online
	 * activation) also under the digest of the passphrase, as hex or 10-digit groups, and the check
	 * digit.
	 */
	String activationCode(String serial, String passphrase)
	{
		byte[] key = CryptoUtil.digest((byte) 3, (OWN + serial).getBytes()).getOutput();
		DESParameters.setOddParity(key);
		byte[] s = serial.getBytes();
		byte[] iv = { s[0], s[1], s[2], (byte) (s[3] + s[4]), (byte) (s[5] + s[6]), (byte) (s[7] + s[8]), s[8], s[9] };
		byte[] block = new byte[token.header.doubleCode ? 16 : 8];
		for (int i = 0; i < block.length; i += 8)
		{
			System.arraycopy(CryptoUtil.encryptWithMode((byte) 2, (byte) 2, token.header.masterKey, iv, BinaryUtil.copyRange(key, i, 8)).getOutput(), 0, block, i, 8);
		}
		if (passphrase != null)
		{
			block = CryptoUtil.encryptWithMode((byte) 2, (byte) 2, Arrays.copyOf(CryptoUtil.digest((byte) 2, passphrase.getBytes()).getOutput(), 16), null, block).getOutput();
		}
		String code = CryptoUtil.toHexString(block);
		if (!token.header.hexCodes)
		{
			code = "";
			for (int i = 0; i < block.length; i += 4)
			{
				code += String.format("%010d", BinaryUtil.bytesToUnsignedInt(BinaryUtil.copyRange(block, i, 4)));
			}
		}
		String checked = serial.substring(3) + code;
		return token.header.checkDigit ? code + (char) Credential.computeCheckDigit(checked.getBytes(), checked.length(), !token.header.hexCodes) : code;
	}

	/**
	 * The ERC (reactivation code) of the serial: the event counters of the server's copy, each
	 * after its length digit, as hex or decimal (BinaryUtil.decimalToHex reverses it), and the check
	 * digit.
	 */
	String erc(String serial) throws ErrorCodeException
	{
		Credential copy = ActivationMessage.load(sv, copy(serial));
		String lengths = "";
		String counters = "";
		for (int i = 0; i < copy.entryCount; i++)
		{
			SessionRecord app = copy.getEntries()[i];
			if (app.enabled && !app.active && app.details.counted)
			{
				String counter = Long.toHexString(app.startTime).toUpperCase();
				lengths += Integer.toHexString(counter.length()).toUpperCase();
				counters += counter;
			}
		}
		String code = lengths + counters;
		if (!copy.header.hexCodes)
		{
			int head = code.length() % 8;
			String decimal = head == 0 ? "" : String.valueOf(Long.parseLong(code.substring(0, head), 16));
			for (int i = head; i < code.length(); i += 8)
			{
				decimal += String.format("%010d", Long.parseLong(code.substring(i, i + 8), 16));
			}
			code = decimal;
		}
		return code + (char) Credential.computeCheckDigit(code.getBytes(), code.length(), !copy.header.hexCodes);
	}

	/**
	 * A secure message (Credential.parseKey) without MAC: type, the serial's prefix in base 40 and
	 * its number, the key id and the payload. Type 0 is the licence message; the instance message is
	 * of type 3, whose minimum length lets the payload be just the activation code.
	 */
	static String message(int type, String serial, byte[] keyId, byte[] payload)
	{
		String alphabet = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ &=%";
		int prefix = alphabet.indexOf(serial.charAt(0)) * 1600 + alphabet.indexOf(serial.charAt(1)) * 40 + alphabet.indexOf(serial.charAt(2));
		int number = Integer.parseInt(serial.substring(3));
		return CryptoUtil.toHexString(new byte[] { 0, (byte) (type << 6), (byte) (prefix >> 8), (byte) prefix, (byte) (number >> 16), (byte) (number >> 8), (byte) number })
				+ CryptoUtil.toHexString(keyId) + CryptoUtil.toHexString(payload);
	}

	/**
	 * A transaction message for the serial showing the text (see SecureChannelStep.parseMessage): a
	 * header for the app with the most data fields (mandatory), then the text in base 40, its payload
	 * encoded (see ActivationMessage) when asked. Its data fields, which the app signs, are kept for
	 * /signature: the title, the values of the pairs and the free text.
	 */
	String transaction(String serial, String text, boolean encoded) throws ErrorCodeException
	{
		// the payload's base 40 (SecureChannelStep), which orders '=' and '&' unlike the serial's
		String alphabet = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ =&%";
		SessionRecord app = token.getEntries()[0];
		for (int i = 1; i < token.entryCount; i++)
		{
			app = token.getEntries()[i].priority > app.priority ? token.getEntries()[i] : app;
		}
		StringBuilder payload = new StringBuilder(String.format("%06X", (app.mode - 1) << 16 | 128));
		String padded = text.toUpperCase() + "  ";
		for (int i = 0; i + 3 <= padded.length(); i += 3)
		{
			int group = 0;
			for (int j = i; j < i + 3; j++)
			{
				if (alphabet.indexOf(padded.charAt(j)) < 0)
				{
					throw new IllegalArgumentException("not a base-40 character: " + padded.charAt(j));
				}
				group = group * 40 + alphabet.indexOf(padded.charAt(j));
			}
			payload.append(String.format("%04X", group));
		}
		String[] parts = text.toUpperCase().trim().split("&");
		String[] fields = new String[parts.length];
		for (int i = 0; i < parts.length; i++)
		{
			// pairs (a text with '=') give their values, a pair without one an empty value
			fields[i] = i == 0 || text.indexOf('=') < 0 ? parts[i] : parts[i].indexOf('=') < 0 ? "" : parts[i].substring(parts[i].indexOf('=') + 1);
		}
		signed.put(fields[0], fields);
		byte[] keyId = CryptoUtils.randomBytes(8);
		if (!encoded)
		{
			return message(3, serial, keyId, CryptoUtil.hexToBytes(payload.toString()));
		}
		byte[] key = ActivationMessage.messageKey(sv, serial);
		byte[] bytes = CryptoUtil.hexToBytes(message(3, serial, keyId, ActivationMessage.cipher(key, keyId, CryptoUtil.hexToBytes(payload.toString()))));
		bytes[1] |= 1;
		return CryptoUtil.toHexString(bytes) + CryptoUtil.toHexString(ActivationMessage.mac(key, bytes, bytes.length));
	}

	/**
	 * A deactivation message for the instance of the serial: its number in decimal digits, two to a
	 * payload byte (at least two bytes, the message's minimum).
	 */
	static String deactivation(String serial, String instance)
	{
		String digits = String.format("%4s", instance).replace(' ', '0');
		return message(2, serial, new byte[8], CryptoUtil.hexToBytes(digits.length() % 2 == 0 ? digits : "0" + digits));
	}

	/** The data fields of a data-field code (DTF1=...&DTF2=..., any case), or null when it has none. */
	private static String[] dataFields(String code) throws java.io.UnsupportedEncodingException
	{
		Matcher field = Pattern.compile("(?i)(?:^|[?&])dtf([1-8])=([^&]*)").matcher(code);
		String[] fields = new String[0];
		while (field.find())
		{
			int i = Integer.parseInt(field.group(1));
			fields = Arrays.copyOf(fields, Math.max(fields.length, i));
			fields[i - 1] = java.net.URLDecoder.decode(field.group(2), "UTF-8");
		}
		for (int i = 0; i < fields.length; i++)
		{
			fields[i] = fields[i] == null ? "" : fields[i];
		}
		return fields.length == 0 ? null : fields;
	}

	/** A serial, or the serial of a 7-digit suffix. */
	private String serial(String serial)
	{
		return serial.length() == 7 ? prefix + serial : serial;
	}

	private static String get(Map<String, String> params, String name, String other)
	{
		return params.containsKey(name) ? params.get(name) : params.get(other);
	}

	private static boolean empty(String s)
	{
		return s == null || s.length() == 0;
	}

	private static String error(int retCode, String message)
	{
		return "retCode=" + retCode + ";message=" + message;
	}

	private static String xml(String elements)
	{
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><response>" + elements + "</response>";
	}
}
