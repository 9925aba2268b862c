package unnamed;

/**
 * Plain record of parsed configuration values.
 */
public final class SettingsRecord implements ConfigParsable
{
	/**
	 * The pin buffer is 16 bytes and the rest are raw settings fields.
	 */
	public byte[] pin = new byte[16];

	public byte code;
	public byte mode;
	public byte retries;
	public byte timeout;
	public byte strength;
	public byte lockout;
	public boolean hidden;
	public boolean silent;
	public boolean autoLock;
	public boolean beep;
	public boolean vibrate;
	public boolean backlight;
	public boolean enabled;
	public boolean confirm;

	public byte locale;
	public byte policy;
	public byte theme;

	public String label;

	public int width;
	public int height;
	public boolean alarm;

	public SettingsRecord()
	{
	}
}
