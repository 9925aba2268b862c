/*
 * Mutable holder of public fields: preallocated byte arrays, 4 bytes for keyId and 16 bytes for
 * each key and MAC field, plus single-byte and boolean flags. The empty constructor leaves every
 * scalar at Java's zero or false default.
 */
package unnamed;

/**
 * Plain record of parsed configuration values.
 */
public final class KeyRecord implements ConfigParsable
{
	public byte[] keyId = new byte[4];

	public byte[] workingKey = new byte[16];
	public byte[] encWorkingKey = new byte[16];

	public byte[] altKey = new byte[16];
	public byte[] encAltKey = new byte[16];

	public byte[] secondaryKey = new byte[16];
	public byte[] encSecondaryKey = new byte[16];
	public byte[] sessionKey = new byte[16];
	public byte[] sessionMac = new byte[16];

	public byte level;
	public byte type;
	public byte retriesLeft;
	public byte origin;
	public boolean trusted;
	public byte status;
	public byte keyMode;
	public boolean pinCheck;
	public boolean verified;
	public boolean active;
	public byte pinIndex;
	public byte revision;

	public KeyRecord()
	{
	}
}
