package unnamed;

/**
 * Properties of one app of a token: its index, data-field count and the minimum and maximum
 * length of each field.
 */
public final class LicenseFeature
{
	/**
	 * Signed byte, so indexes above 127 read back negative, e.g. 200 gives -56.
	 */
	private byte appIndex;
	private byte type;
	private boolean enabled;
	private byte fieldCount;
	/**
	 * Meant to hold one entry per data field; nothing here checks the length against fieldCount.
	 */
	private byte[] minLengths;
	private byte[] maxLengths;
	private long eventCounter;
	private boolean counted;

	/**
	 * The app index.
	 */
	public final byte getAppIndex()
	{
		return appIndex;
	}

	public final void setAppIndex(byte appIndex)
	{
		this.appIndex = appIndex;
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
	public final byte getFieldCount()
	{
		return fieldCount;
	}

	public final void setFieldCount(byte fieldCount)
	{
		this.fieldCount = fieldCount;
	}

	/**
	 * The minimum length of each data field.
	 */
	public final byte[] getMinLengths()
	{
		return minLengths;
	}

	/**
	 * The array is stored as given, not copied, so later changes to it show here.
	 */
	public final void setMinLengths(byte[] minLengths)
	{
		this.minLengths = minLengths;
	}

	/**
	 * The maximum length of each data field.
	 */
	public final byte[] getMaxLengths()
	{
		return maxLengths;
	}

	public final void setMaxLengths(byte[] maxLengths)
	{
		this.maxLengths = maxLengths;
	}

	public final void setEventCounter(long eventCounter)
	{
		this.eventCounter = eventCounter;
	}

	public final void setCounted(boolean counted)
	{
		this.counted = counted;
	}
}
