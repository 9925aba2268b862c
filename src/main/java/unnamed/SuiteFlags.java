package unnamed;

/**
 * How an app computes its codes. ActivationMessage decodes the flags from the app's 4-byte suite
 * code (bit 0 = lowest bit of the big-endian value):
 * bits 0-1 encoding, 2 numeric, 3 hashed, 4 signed, 5 timed, 6 clockBased, 7 copyHighBytes,
 * 8 copyLowBytes, 9 copyByte7, 10 counted, 11-14 timeStep, 15 prefixed, 16 useFirstHalf,
 * 17 useSecondHalf, 18 foldHalves, 19 textOutputFirst, 20 textOutputSecond, 21-24 fillNibble,
 * 25 finalHash, 26 doubleBlock, 27 extraMix, 28 matchesDefault, 29 custom, 30 excluded,
 * 31 pinAllowed.
 */
public final class SuiteFlags
{
	/**
	 * Raw suite code. The decoded fields below are not recomputed when these bytes change.
	 */
	public byte[] suiteCode = new byte[4];
	/**
	 * encoding holds two bits (0-3); timeStep and fillNibble hold four bits each (0-15).
	 */
	public long encoding;
	public boolean numeric;
	public boolean hashed;
	public boolean signed;
	public boolean timed;
	public boolean clockBased;
	public boolean copyHighBytes;
	public boolean copyLowBytes;
	public boolean copyByte7;
	public boolean counted;
	public long timeStep;
	public boolean prefixed;
	public boolean useFirstHalf;
	public boolean useSecondHalf;
	public boolean foldHalves;
	public boolean textOutputFirst;
	public boolean textOutputSecond;
	public byte fillNibble;
	public boolean finalHash;
	public boolean doubleBlock;
	public boolean extraMix;
	public boolean matchesDefault;
	public boolean custom;
	public boolean excluded;
	public boolean pinAllowed;

	/**
	 * These four fields are not among the suite code bits listed above.
	 */
	public boolean pinRequired;
	public byte kind;
	public long validFrom;
	public long validTo;
}
