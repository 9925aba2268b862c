package unnamed;

import android.os.SystemClock;

/**
 * Times the countdown progress bar: started with the bar's maximum in milliseconds, it reports the
 * milliseconds elapsed since the start, capped at that maximum.
 */
public final class ProgressTimer
{
	private static final ProgressTimer instance = new ProgressTimer();

	private long startTime;
	private int duration;
	private boolean running;

	public static ProgressTimer getInstance()
	{
		return instance;
	}

	public final void reset()
	{
		running = false;
		duration = 0;
	}

	public final void start(int duration)
	{
		this.duration = duration;
		// uptimeMillis does not count deep sleep and is not affected by wall-clock changes.
		startTime = SystemClock.uptimeMillis();
		running = true;
	}

	public final void cancel()
	{
		// Unlike reset, cancel keeps duration, so getElapsed still reports the capped value.
		running = false;
	}

	public final int getElapsed()
	{
		// Before any start, duration is 0, so this returns 0. Example: after start(3000), it gives
		// 1200 at 1200 ms and 3000 at 5000 ms.
		return (int) Math.min(SystemClock.uptimeMillis() - startTime, duration);
	}

	/**
	 * False once cancelled or once the elapsed time has reached the maximum.
	 */
	public final boolean isRunning()
	{
		return running && getElapsed() < duration;
	}
}
