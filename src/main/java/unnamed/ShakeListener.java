package unnamed;

/**
 * Told when the device is shaken on a locked screen (ShakeDetector); the activity sends input 20.
 */
public interface ShakeListener
{
	/**
	 * Called once per detected shake and carries no data about the motion.
	 */
	void onShake();
}
