/*
 * Static helpers for byte arrays and hex text: copying arrays, reading one hex digit, testing bit
 * masks, converting four big-endian bytes to and from an unsigned 32-bit value, and turning a
 * decimal digit string into hex. decimalToHex relies on the private toHexString, which formats a
 * long in base 16 using the digits table.
 */
package unnamed;

public final class BinaryUtil
{
	String name;
	String value;

	public static byte[] copyBytes(byte[] data)
	{
		byte result[];
		if(data == null)
		{
			result = null;
		}
		else
		{
			result = new byte[data.length];
			System.arraycopy(data, 0, result, 0, data.length);
		}
		return result;
	}

	/**
	 * Maps ASCII '0'-'9', 'a'-'f' and 'A'-'F' to 0-15 and anything else to -1; for example 'c'
	 * (99) gives 99 - 97 + 10 = 12.
	 */
	public static byte hexDigitValue(byte byteValue)
	{
		byte res = -1;
		if(byteValue >= 48 && byteValue <= 57)
		{
			res = (byte)(byteValue - 48);
		}
		else
		if(byteValue >= 97 && byteValue <= 102)
		{
			res = (byte)((byteValue - 97) + 10);
		}
		else
		if(byteValue >= 65 && byteValue <= 70)
		{
			res = (byte)((byteValue - 65) + 10);
		}
		return res;
	}

	public static boolean hasAllBits(long field, long mask)
	{
		return (field & mask) == mask;
	}

	public static byte[] copyRange(byte[] data, int start, int length)
	{
		byte copy[];
		// Requires start to lie inside the array, so an empty array throws even when length is 0.
		if(data != null && (start >= 0 && start < data.length) && (length >= 0 && start + length <= data.length))
		{
			copy = new byte[length];
			System.arraycopy(data, start, copy, 0, length);
		}
		else
		{
			throw new IllegalArgumentException("Invalid parameters");
		}
		return copy;
	}

	/**
	 * Converts each 10-digit group from the right on its own, left-padded to 8 hex digits, and
	 * puts any leftover leading digits unpadded in front: "70000000255" gives "7" + "000000FF".
	 */
	public static String decimalToHex(String decimal)
	{
		StringBuffer buffer = new StringBuffer();
		for(int i = 0; i < decimal.length() / 10; i++)
		{
			String current;
			current = toHexString(Long.parseLong(decimal.substring((decimal.length() - (i + 1) * 10), (decimal.length() - (i + 1) * 10) + 10)));
			int j;
			for(j = 0; j < 8 - current.length(); j++)
			{
				buffer.insert(0, '0');
			}
			buffer.insert(j, current);
		}
		if(decimal.length() % 10 != 0)
		{
			buffer.insert(0, toHexString(Long.parseLong(decimal.substring(0, decimal.length() % 10))));
		}
		return buffer.toString();
	}

	public static long bytesToUnsignedInt(byte[] data)
	{
		if(data == null)
		{
			throw new IllegalArgumentException("Bytes array cannot be null");
		}
		if(data.length != 4)
		{
			throw new IllegalArgumentException("Bytes array size must be 4");
		}
		else
		{
			// Big-endian; masking with 255 drops sign extension, so {0xFF,0,0,0} gives 4278190080.
			return (((long)(data[0] & 255) << 24) + ((long)(data[1] & 255) << 16) + ((long)(data[2] & 255) << 8) + (long)(data[3] & 255));
		}
	}

	public static byte[] unsignedIntToBytes(long data)
	{
		return (new byte[] {
			(byte)(data >> 24),
			(byte)(data >> 16),
			(byte)(data >> 8),
			(byte)data
		});
	}

	private static String toHexString(long i)
	{
		char buf[] = new char[BUFFER_LENGTH];
		int charPos = 64;
		int radix = 1 << RADIX_LOG;
		int mask = radix - 1;
		do
		{
			// Writes the lowest 4 bits first, filling the buffer from its end; the unsigned shift
			// stops negatives after 16 digits, and zero still yields "0" because the loop runs
			// once.
			buf[--charPos] = digits[(int)(i & mask)];
			i >>>= RADIX_LOG;
		} while(i != 0L);
		return new String(buf, charPos, 64 - charPos);
	}

	public BinaryUtil(String name, String value)
	{
		this.name = name;
		this.value = value;
	}

	static final int BUFFER_LENGTH = 64;
	static final int RADIX_LOG = 4;
	static char digits[] = {
		'0', '1', '2', '3', '4', '5', '6', '7', '8', '9',
		'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J',
		'K', 'L', 'M', 'N', 'O', 'P', 'Q', 'R', 'S', 'T',
		'U', 'V', 'W', 'X', 'Y', 'Z'
	};

}
