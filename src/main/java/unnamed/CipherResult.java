package unnamed;

/**
 * Status and storage key of a password check; index is the number of tries left.
 */
public final class CipherResult
{
	private int status;
	/**
	 * The key is package-visible and has no getter, so only this package reads it.
	 */
	byte[] key;
	private int index;

	public CipherResult(int status, byte[] key)
	{
		// The index defaults to 0.
		this(status, key, 0);
	}

	public CipherResult(int status, byte[] key, int index)
	{
		this.status = status;
		this.key = key;
		this.index = index;
	}

	public final int getStatus()
	{
		return status;
	}

	public final int getIndex()
	{
		return index;
	}
}
