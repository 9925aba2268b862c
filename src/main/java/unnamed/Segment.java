package unnamed;

/**
 * Holds a type byte, a length and a data array.
 */
final class Segment
{
	public byte type;
	public int length;
	public byte[] data;

	private Segment()
	{
	}

	/**
	 * The argument is not used; this only makes an empty segment.
	 */
	Segment(byte ignored)
	{
		this();
	}
}
