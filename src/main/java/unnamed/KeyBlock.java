package unnamed;

/**
 * A message block and its phase digit (last digit of the time step, or the clock byte).
 */
final class KeyBlock
{
	/**
	 * Package-visible and not final, so package code may replace either field.
	 */
	byte[] key;
	byte mode;

	public KeyBlock(byte[] key, byte mode)
	{
		this.key = key;
		this.mode = mode;
	}
}
