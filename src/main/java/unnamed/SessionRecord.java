/*
 * Mutable holder of public fields: two 8-byte arrays, scalar and boolean settings, two long times
 * and a label. The constructor only allocates details, so it starts non-null.
 */
package unnamed;

/**
 * Plain record of parsed configuration values.
 */
public final class SessionRecord implements ConfigParsable
{
	public byte[] seedBytes = new byte[8];
	public byte[] keyBytes = new byte[8];

	public byte kind;
	public byte mode;
	public int level;
	public byte priority;

	public boolean enabled;

	public long endTime;
	public long startTime;

	public boolean active;

	public SuiteFlags details;

	public boolean locked;
	public int limit;
	public int counter;

	public String label;
	public boolean hasCheckDigit;

	public SessionRecord()
	{
		details = new SuiteFlags();
	}
}
