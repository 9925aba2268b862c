package unnamed;

/**
 * Class containing a name/value pair.
 */
final class NameValuePair
{
	String name;
	String value;

	/**
	 * Stores both strings as they are given; null is allowed.
	 */
	public NameValuePair(String name, String value)
	{
		this.name = name;
		this.value = value;
	}
}
