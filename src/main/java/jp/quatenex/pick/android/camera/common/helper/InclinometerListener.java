/*
 * Turns accelerometer readings into two angles in degrees and reports each to the subclass only
 * when its value changes. The constructor looks up the default accelerometer. enable and disable
 * register and unregister the listener, guarded by mEnabled so that repeated calls do nothing, and
 * both only log a warning when there is no accelerometer. onSensorChanged derives the in-plane
 * rotation (X) and the tilt (Z) from the gravity vector.
 */
package jp.quatenex.pick.android.camera.common.helper;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.OrientationEventListener;

import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.pick.android.camera.common.util.OrientationUtil;

public abstract class InclinometerListener {

    protected static final LogObject LOG = new LogObject("njapp");
    
	private static float ONE_EIGHTY_OVER_PI = 180.0f / (float) Math.PI; 
	/**
	 * Both start as ORIENTATION_UNKNOWN, so the first computed value that differs triggers a
	 * callback.
	 */
	private int mOrientationX = OrientationEventListener.ORIENTATION_UNKNOWN;
	private int mOrientationZ = OrientationEventListener.ORIENTATION_UNKNOWN;
	private boolean mEnabled = false;
	private SensorManager mSensorManager;
	private int mRate;
	private Sensor mSensor;
	private SensorEventListener mSensorEventListener;

	public InclinometerListener(Context context) {
		// The rate is passed to registerListener as the sampling rate.
		this(context, SensorManager.SENSOR_DELAY_NORMAL);
	}
	
	public InclinometerListener(Context context, int rate) {
		mSensorManager = (SensorManager)context.getSystemService(Context.SENSOR_SERVICE);
		mRate = rate;
		mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		if (mSensor != null) {
			// Without a sensor the listener stays null; enable and disable check mSensor first, so
			// a null listener is never registered.
			mSensorEventListener = new SensorEventListenerImpl();
		}
	}

	public void enable() {
	    if (mSensor == null) {
	        LOG.warn("Cannot detect sensors. Not enabled");
	    } else {
	        if (mEnabled == false) {
	            LOG.debug("InclinometerListener enabled");
	            mSensorManager.registerListener(mSensorEventListener, mSensor, mRate);
	            mEnabled = true; 
	        }
	    }
	}

	public void disable() {
	    if (mSensor == null) {
	        LOG.warn("Cannot detect sensors. Invalid disable");
	    } else {
	        if (mEnabled == true) {
	            LOG.debug("InclinometerListener disabled");
	            mSensorManager.unregisterListener(mSensorEventListener);
	            mEnabled = false;
	        }
	    }
	}
	
	public boolean canDetectOrientation() {
	    return (mSensor != null);
	}

	public abstract void onAxXOrientationChanged(int orientation);
	public abstract void onAxZOrientationChanged(int orientation);

	class SensorEventListenerImpl implements SensorEventListener 
	{
		private static final int _DATA_X = 0;
		private static final int _DATA_Y = 1;
		private static final int _DATA_Z = 2;

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}

		public void onSensorChanged(SensorEvent event) {
			float[] values = event.values;
			int orientationX = OrientationEventListener.ORIENTATION_UNKNOWN;
			float X =  -values[_DATA_X];
			float Y =  -values[_DATA_Y];
			float Z =  -values[_DATA_Z];
			// magnitude is the squared in-plane component; the test passes when that component is
			// at least half of |Z|, about 26.6 degrees of tilt from flat. Lying flat, readings
			// near (0, 0, 9.8) give magnitude 0 against Z² near 96, so orientationX stays unknown.
			float magnitude = X * X + Y * Y;
			// Don't trust the angle if the magnitude is small compared to the z value
			if (magnitude * 4 >= Z * Z) {
				// Example: held upright, readings near (0, 9.8, 0) give X = 0 and Y = -9.8, so
				// angle = atan2(9.8, 0) = 90 and 90 - 90 = 0 before normalizing.
				float angle = (float)Math.atan2(-Y, X) * ONE_EIGHTY_OVER_PI;
				orientationX = OrientationUtil.getNormalizedOrientation(90 - Math.round(angle));
			}
			

			int orientationZ;
			// The tilt is measured against Y when the in-plane result is portrait and against X
			// otherwise.
			if (OrientationUtil.isPortraitDegree(orientationX)) {
				float angle = (float)Math.atan2(-Y, Z) * ONE_EIGHTY_OVER_PI;
				orientationZ = 90 - Math.round(angle);
			} else {
				float angle = (float)Math.atan2(-X, Z) * ONE_EIGHTY_OVER_PI;
				orientationZ = 90 - Math.round(angle);
			}
			
			
			orientationZ = OrientationUtil.getNormalizedOrientation(orientationZ);
			
			
			if (orientationX != mOrientationX) {
				mOrientationX = orientationX;
				onAxXOrientationChanged(orientationX);
			}
			if (orientationZ != mOrientationZ) {
				mOrientationZ = orientationZ;
				onAxZOrientationChanged(orientationZ);
			}
		}

	}
}
