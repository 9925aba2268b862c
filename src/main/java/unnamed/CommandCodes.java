/*
 * Four public one-element byte arrays, each holding a single fixed command code.
 */
package unnamed;

/**
 * Single-byte command codes.
 */
public final class CommandCodes
{
	public static final byte codeA[] = { (byte)0xa0 };
	public static final byte codeB[] = { (byte)0xa1 };
	public static final byte codeC[] = { (byte)0xb0 };
	public static final byte codeD[] = { (byte)0xb1 };
}
