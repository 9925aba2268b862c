/*
 * Checks whether the device matches rules delivered in a signed, encrypted hex response.
 * detectRoot first validates the hex text, then verifies an RSA/SHA-256 signature over the payload
 * with a public key built by concatArrays, and decrypts the payload through CryptoUtil with a key
 * joined the same way. The decrypted XML is queried twice by selectXmlText: listed paths are
 * checked on the file system, and listed names are compared with Build.TAGS. The result is 0 when
 * nothing matches, -4601 on a match, and another negative code when a check or step fails.
 */
package unnamed;

import android.os.Build;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.params.AsymmetricKeyParameter;
import org.bouncycastle.crypto.signers.RSADigestSigner;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public final class RootDetector {
	
	// Public key used to verify the signed response, split into four parts
	private static byte[] rsaKeyPart1 = new byte[42];
	private static byte[] rsaKeyPart2 = new byte[40];
	private static byte[] rsaKeyPart3 = new byte[40];
	private static byte[] rsaKeyPart4 = new byte[42];

	// Key used to decrypt the response, split into four parts
	private static byte[] secretKeyPart1 = new byte[8];
	private static byte[] secretKeyPart2 = new byte[8];
	private static byte[] secretKeyPart3 = new byte[8];
	private static byte[] secretKeyPart4 = new byte[8];

	/**
	 * Each early return keeps the later steps from running, so a malformed or unsigned response is
	 * never decrypted or parsed.
	 */
	public static DetectionResult detectRoot(final String responseHex) {
		try {
			if (responseHex == null)
				return new DetectionResult(-4602);

			if (responseHex.length() < 256)
				return new DetectionResult(-4603);

			// matches() requires the whole string to be uppercase hex, so "ab12" returns -4604
			// while "AB12" passes.
			if (!responseHex.matches("[0-9A-F]+"))
				return new DetectionResult(-4604);

			// Verify the response signature: the first 256 hex characters are the signature,
			// the rest is the encrypted payload
			byte[] responseContent = CryptoUtil.hexToBytes(responseHex.substring(256));
			// The first 256 hex characters decode to a 128-byte signature; a response of exactly
			// 256 characters leaves an empty payload to verify.
			byte[] responseSignatureBytes = CryptoUtil.hexToBytes(responseHex.substring(0, 256));
			ArrayList<byte[]> data = new ArrayList<>();
			// The parts are joined in this order, giving 42+40+40+42 = 164 bytes of encoded key.
			data.add(rsaKeyPart1);
			data.add(rsaKeyPart2);
			data.add(rsaKeyPart3);
			data.add(rsaKeyPart4);
			AsymmetricKeyParameter rsaParams = CryptoUtil.parsePublicKey(concatArrays(data));
			RSADigestSigner verifier = new RSADigestSigner(new SHA256Digest());
			verifier.init(false, rsaParams);
			verifier.update(responseContent, 0, responseContent.length);
			boolean responseOk = verifier.verifySignature(responseSignatureBytes);

			if (!responseOk)
				return new DetectionResult(-4605);

			// Decodes the same substring that was verified, so only signed bytes reach the
			// decryptor.
			byte[] responseBytes = CryptoUtil.hexToBytes(responseHex.substring(256));

			// Decrypt the response
			ArrayList<byte[]> s = new ArrayList<>();
			s.add(secretKeyPart1);
			s.add(secretKeyPart2);
			s.add(secretKeyPart3);
			s.add(secretKeyPart4);
			byte[] secretKey = concatArrays(s);

			// A non-zero code from decryption is reported with the same -4605 as a bad signature.
			CipherOutput decryptedResponse = CryptoUtil.decryptWithMode((byte) 0x03, (byte) 0x03, secretKey, null, responseBytes);
			if (decryptedResponse.getCode() != 0)
				return new DetectionResult(-4605);
			String xml = new String(decryptedResponse.getOutput());

			ArrayList<String> files = selectXmlText(xml, "/RootDetection/Android/files/path");
			if (anyPathExists(files))
				return new DetectionResult(-4601);

			ArrayList<String> props = selectXmlText(xml, "/RootDetection/Android/properties/name");
			if (anyBuildTagMatches(props))
				return new DetectionResult(-4601);

			return new DetectionResult(0);
		}
		catch (XPathExpressionException | ParserConfigurationException | SAXException | IOException e) {
			return new DetectionResult(-4605);
		}
		catch (Exception e) {
			return new DetectionResult(e, -4600);
		}
	}

	/**
	 * Parses the XML again on every call and returns each matched node's text in document order,
	 * or an empty list when nothing matches.
	 */
	private static ArrayList<String> selectXmlText(String xml, String xpathExpr) throws IOException, ParserConfigurationException, XPathExpressionException, SAXException {
		InputSource inputSource = new InputSource(new StringReader(xml));
		DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
		DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
		Document xmlDocument = dBuilder.parse(inputSource);
		XPath xPath = XPathFactory.newInstance().newXPath();
		XPathExpression expr = xPath.compile(xpathExpr);
		Object result = expr.evaluate(xmlDocument, XPathConstants.NODESET);
		NodeList nodeList = (NodeList) result;
		ArrayList<String> list = new ArrayList<>();
		for (int i = 0; i < nodeList.getLength(); i++) {
			list.add(nodeList.item(i).getTextContent());
		}

		return list;
	}

	private static boolean anyPathExists(ArrayList<String> files) {
		boolean isRooted = false;

		for (String check : files) {
			// For "/system/xbin/su" (15 chars), lastChild is "su" and firstChildren is
			// substring(0, 12) = "/system/xbin". For "/system/xbin/su*", the "*" is stripped from
			// lastChild, so firstChildren keeps the trailing "/", which File accepts.
			String[] folders = check.split("\\/");
			String lastChild = folders[folders.length - 1].replace("*", "");
			String firstChildren = check.substring(0, check.length() - (lastChild.length() + 1));

			// A trailing "*" means any entry whose name starts with the last path part
			if (check.endsWith("*"))
				isRooted = hasEntryWithPrefix(new File(firstChildren), lastChild);
			else
				isRooted = new File(new File(firstChildren), lastChild).exists();

			// Stopping at the first hit keeps a later miss from overwriting isRooted.
			if (isRooted)
				break;
		}

		return isRooted;
	}

	/**
	 * Compares the whole Build.TAGS value for equality, not as a substring, so "test-keys" matches
	 * only when TAGS is exactly that.
	 */
	private static boolean anyBuildTagMatches(ArrayList<String> props) {
		boolean isRooted = false;

		for (String prop : props) {
			if (Build.TAGS.equals(prop)) {
				isRooted = true;
				break;
			}
		}

		return isRooted;
	}

	/**
	 * Sums the lengths first, then copies each array in list order at a running offset.
	 */
	private static byte[] concatArrays(ArrayList<byte[]> data) {
		int totalLength = 0;

		for (byte[] digest : data) {
			totalLength += digest.length;
		}

		byte[] out = new byte[totalLength];
		int outOffset = 0;

		for (int i = 0; i < data.size(); i++) {
			System.arraycopy(data.get(i), 0, out, outOffset, data.get(i).length);
			outOffset += data.get(i).length;
		}

		return out;
	}

	private static boolean hasEntryWithPrefix(File parentPath, String prefix) {
		if (parentPath.listFiles() == null)
			return false;

		Iterator<File> iterator = Arrays.asList(parentPath.listFiles()).iterator();
		while (iterator.hasNext())
			if (iterator.next().getName().startsWith(prefix))
				return true;

		return false;
	}
}
