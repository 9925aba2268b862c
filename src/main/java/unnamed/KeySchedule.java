package unnamed;

/**
 * Pads a 16-byte block whose first usedLen bytes are data (PKCS#7: every pad byte holds the pad
 * length). A full block is left as it is.
 */
public final class KeySchedule
{
	public void expandKey(byte[] block, int usedLen)
	{
		for (int i = usedLen; i < block.length; i++)
		{
			block[i] = (byte) (block.length - usedLen);
		}
	}
}
