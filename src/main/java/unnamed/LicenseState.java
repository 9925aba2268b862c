package unnamed;

/**
 * Token properties read from its static and dynamic vectors (Credential.loadInfo). getStatus() is
 * the result code of the read; the token status is getTokenStatus().
 */
public final class LicenseState
{
	/**
	 * Result code of the read, separate from tokenStatus; it is fixed at construction.
	 */
	private int status;
	private Exception error;
	private byte version;
	private byte tokenStatus;
	private String message;
	private boolean valid;
	private boolean trusted;
	private int revision;
	private int limit;
	private byte level;
	private boolean expired;
	private boolean offline;
	private boolean locked;
	private boolean debug;
	private long expiry;
	private byte[] key;
	private byte keyMode;
	private boolean upgraded;
	private byte type;
	private boolean active;
	private LicenseFeature[] features;

	/**
	 * Only the status is set; every other field keeps its default of false, 0 or null until its
	 * setter runs.
	 */
	public LicenseState(int status)
	{
		this.status = status;
	}

	/**
	 * As above, with the error that stopped the read.
	 */
	public LicenseState(int status, Exception error)
	{
		this.status = status;
		this.error = error;
	}

	public final int getStatus()
	{
		return status;
	}

	/**
	 * Token status: 0 new, 1 activated, 2 locked and wiped, 3 activated after the activation-code
	 * tries ran out.
	 */
	public final byte getTokenStatus()
	{
		return tokenStatus;
	}

	public final void setTokenStatus(byte tokenStatus)
	{
		this.tokenStatus = tokenStatus;
	}

	public final byte getVersion()
	{
		return version;
	}

	public final void setVersion(byte version)
	{
		this.version = version;
	}

	public final String getMessage()
	{
		return message;
	}

	public final void setMessage(String message)
	{
		this.message = message;
	}

	public final boolean isValid()
	{
		return valid;
	}

	public final void setValid(boolean valid)
	{
		this.valid = valid;
	}

	public final boolean isTrusted()
	{
		return trusted;
	}

	public final void setTrusted(boolean trusted)
	{
		this.trusted = trusted;
	}

	public final byte getToken()
	{
		// Narrows revision to its low byte, so 300 gives 44 and 200 gives -56.
		return (byte) revision;
	}

	public final void setRevision(int revision)
	{
		this.revision = revision;
	}

	public final int getLimit()
	{
		return limit;
	}

	public final void setLimit(int limit)
	{
		this.limit = limit;
	}

	public final byte getLevel()
	{
		return level;
	}

	public final void setLevel(byte level)
	{
		this.level = level;
	}

	public final boolean isExpired()
	{
		return expired;
	}

	public final void setExpired(boolean expired)
	{
		this.expired = expired;
	}

	public final boolean isOffline()
	{
		return offline;
	}

	public final void setOffline(boolean offline)
	{
		this.offline = offline;
	}

	public final boolean isLocked()
	{
		return locked;
	}

	public final void setLocked(boolean locked)
	{
		this.locked = locked;
	}

	public final boolean isDebug()
	{
		return debug;
	}

	public final void setDebug(boolean debug)
	{
		this.debug = debug;
	}

	public final void setExpiry(long expiry)
	{
		this.expiry = expiry;
	}

	public final byte[] getKey()
	{
		return key;
	}

	public final void setKey(byte[] key)
	{
		this.key = key;
	}

	/**
	 * Returns the value stored by setKeyMode.
	 */
	public final byte getMode()
	{
		return keyMode;
	}

	public final void setKeyMode(byte keyMode)
	{
		this.keyMode = keyMode;
	}

	public final void setUpgraded(boolean upgraded)
	{
		this.upgraded = upgraded;
	}

	public final byte getType()
	{
		return type;
	}

	public final void setType(byte type)
	{
		this.type = type;
	}

	public final boolean isActive()
	{
		return active;
	}

	public final void setActive(boolean active)
	{
		this.active = active;
	}

	public final LicenseFeature[] getFeatures()
	{
		// The array itself is returned, so changes to its elements show in this state.
		return features;
	}

	public final void setFeatures(LicenseFeature[] features)
	{
		// Stored as given, not copied.
		this.features = features;
	}
}
