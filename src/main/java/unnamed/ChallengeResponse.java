/*
 * Adds a Credential, an array of option strings and an index to StatusResult's status, storing
 * each as passed in.
 */
package unnamed;

public final class ChallengeResponse extends StatusResult
{
	Credential challenge;
	String options[];
	int index;

	public ChallengeResponse(int status, Credential challenge, String options[], int index)
	{
		super(status);
		this.challenge = challenge;
		this.options = options;
		this.index = index;
	}
}
