package unnamed;

/**
 * Properties of one app of a token: its index, data-field count and the minimum and maximum
 * length of each field.
 */
public final class LicenseFeature
{
	private byte kind;
	private byte type;
	private boolean enabled;
	private byte code;
	private byte[] label;
	private byte[] value;
	private long timestamp;
	private boolean revoked;

	/**
	 * The app index.
	 */
	public final byte getKind()
	{
		return kind;
	}

	public final void setKind(byte kind)
	{
		this.kind = kind;
	}

	/**
	 * The app type byte of the SV.
	 */
	public final void setType(byte type)
	{
		this.type = type;
	}

	public final void setEnabled(boolean enabled)
	{
		this.enabled = enabled;
	}

	/**
	 * The number of data fields.
	 */
	public final byte getCode()
	{
		return code;
	}

	public final void setCode(byte code)
	{
		this.code = code;
	}

	/**
	 * The minimum length of each data field.
	 */
	public final byte[] getLabel()
	{
		return label;
	}

	public final void setLabel(byte[] label)
	{
		this.label = label;
	}

	/**
	 * The maximum length of each data field.
	 */
	public final byte[] getValue()
	{
		return value;
	}

	public final void setValue(byte[] value)
	{
		this.value = value;
	}

	public final void setTimestamp(long timestamp)
	{
		this.timestamp = timestamp;
	}

	public final void setRevoked(boolean revoked)
	{
		this.revoked = revoked;
	}
}
