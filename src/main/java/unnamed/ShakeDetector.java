/*
 * Turns accelerometer readings into shake notifications. start() looks up the accelerometer, tunes
 * the threshold and count, and registers this object. onSensorChanged then handles at most one
 * sample per minInterval, subtracts a low-pass gravity estimate, counts strong samples up and
 * quiet ones down, and calls the listener when the count reaches triggerCount. stop() unregisters.
 */
package unnamed;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;

/**
 * Detects shakes from the accelerometer and notifies a listener.
 */
public final class ShakeDetector implements SensorEventListener
{
	private int threshold;
	private int triggerCount;
	private int minInterval;

	private float gravity[];
	private float linearAcceleration[];

	private long lastUpdateTime;
	private int shakeCount;

	private Context context;
	private ShakeListener listener;
	private SensorManager sensorManager;

	public ShakeDetector(Context context, ShakeListener listener)
	{
		threshold = 6;
		triggerCount = 5;
		minInterval = 100;
		gravity = new float[3];
		gravity[0] = gravity[1] = gravity[2] = 0.0F;
		linearAcceleration = new float[3];
		linearAcceleration[0] = linearAcceleration[1] = linearAcceleration[2] = 0.0F;

		this.context = context;
		this.listener = listener;
	}

	@Override
	public final void onSensorChanged(SensorEvent event)
	{
		long currentTime = System.currentTimeMillis();
		if(currentTime - lastUpdateTime >= minInterval)
		{
			lastUpdateTime = currentTime;

			// Each update keeps 80% of the old gravity estimate: starting from 0, a reading of 10
			// gives gravity 2 and linear acceleration 8, which passes a threshold of 6.
			final float alpha = 0.8F;

			gravity[0] = alpha * gravity[0] + (1.0F - alpha) * event.values[0];
			gravity[1] = alpha * gravity[1] + (1.0F - alpha) * event.values[1];
			gravity[2] = alpha * gravity[2] + (1.0F - alpha) * event.values[2];

			linearAcceleration[0] = event.values[0] - gravity[0];
			linearAcceleration[1] = event.values[1] - gravity[1];
			linearAcceleration[2] = event.values[2] - gravity[2];

			// Takes the largest axis value, truncated by the int cast; only positive motion
			// counts, and a negative result leaves shakeCount unchanged.
			int acceleration = (int)Math.max(linearAcceleration[0], Math.max(linearAcceleration[1], linearAcceleration[2]));
			if(acceleration < 0 || acceleration >= threshold)
			{
				if(acceleration >= threshold)
				{
					shakeCount++;
					if(shakeCount == triggerCount)
					{
						listener.onShake();

						shakeCount = 0;
					}
				}
			}
			else if(shakeCount > 0)
			{
				// Quiet samples lower the count by one, never below zero.
				shakeCount--;
			}
		}
	}

	@Override
	public final void onAccuracyChanged(Sensor sensor, int accuracy)
	{
	}

	public final void start()
	{
		sensorManager = (SensorManager)context.getSystemService(Context.SENSOR_SERVICE);

		// Without a sensor service or an accelerometer, nothing is registered and the listener is
		// never called.
		if(sensorManager != null)
		{
			Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

			if(sensor != null)
			{
				// One sensor-name and device-model pair gets threshold 5 and five samples. Every
				// other device uses 6 and needs six strong samples, overriding the constructor's
				// values.
				if(sensor.getName().equals("LSM330DLC 3-axis Accelerometer") && Build.MODEL.equals("GT-I9300"))
				{
					threshold = 5;
					triggerCount = 5;
				}
				else
				{
					threshold = 6;
					triggerCount = 6;
				}

				sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME);
			}
		}
	}

	public
	final void
	stop()
	{
		if(sensorManager != null)
		{
			sensorManager.unregisterListener(this);
		}
	}
}
