package unnamed;

import android.util.Log;

/**
 * Logs unexpected errors of the token code.
 */
public final class ErrorLog
{
	public static void log(String message, Throwable error)
	{
		// Every entry goes under the fixed tag Token at error level.
		Log.e("Token", message, error);
	}
}
