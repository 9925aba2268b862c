package unnamed;

/**
 * Result of a licence activation: the status, the static vector of the new instance and the
 * device code to enter on the server.
 */
public final class LicenseResult
{
	private int status;
	private byte[] data;
	private String licenseString;

	/**
	 * Status only; getData and getLicenseString then return null.
	 */
	public LicenseResult(int status)
	{
		this.status = status;
	}

	/**
	 * data holds the SV of the new instance and licenseString the device code.
	 */
	public LicenseResult(int status, byte[] data, String licenseString)
	{
		this.status = status;
		this.data = data;
		this.licenseString = licenseString;
	}

	public final int getStatus()
	{
		return status;
	}

	public final byte[] getData()
	{
		return data;
	}

	public final String getLicenseString()
	{
		return licenseString;
	}
}
