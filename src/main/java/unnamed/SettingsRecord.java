/*
 * Mutable holder of public fields: a 16-byte masterKey array, byte-sized limits and lengths,
 * boolean option flags, a serial number string and two ints. The constructor sets nothing beyond
 * Java defaults.
 */
package unnamed;

/**
 * Plain record of parsed configuration values.
 */
public final class SettingsRecord implements ConfigParsable
{
	public byte[] masterKey = new byte[16];

	public byte version;
	public byte lockMode;
	public byte maxRetries;
	public byte keepOnLock;
	public byte level;
	public byte minPinLength;
	public boolean valid;
	public boolean rollingKeys;
	public boolean doubleCode;
	public boolean secondaryDoubleCode;
	public boolean hexCodes;
	public boolean checkDigit;
	public boolean requiresFixedSuite;
	public boolean pinIndexed;

	public byte maxPinLength;
	public byte pinBits;
	public byte pinDigits;

	public String serialNumber;

	public int limit;
	public int minDigits;
	public boolean restrictionsEnabled;

	public SettingsRecord()
	{
	}
}
