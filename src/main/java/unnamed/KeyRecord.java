package unnamed;

/**
 * Plain record of parsed configuration values.
 */
public final class KeyRecord implements ConfigParsable
{
	/**
	 * Fixed-size buffers: a 4-byte header and 16-byte fields.
	 */
	public byte[] header = new byte[4];

	public byte[] nonceA = new byte[16];
	public byte[] nonceB = new byte[16];

	public byte[] key = new byte[16];
	public byte[] iv = new byte[16];

	public byte[] digest = new byte[16];
	public byte[] mac = new byte[16];
	public byte[] challenge = new byte[16];
	public byte[] response = new byte[16];

	public byte state;
	public byte type;
	public byte round;
	public byte flags;
	public boolean enabled;
	public byte status;
	public byte count;
	public boolean valid;
	public boolean done;
	public boolean ready;
	public byte version;
	public byte index;

	public KeyRecord()
	{
	}
}
