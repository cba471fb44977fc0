package jp.quatenex.pick.android.camera.shooting.strategy;

import android.os.Build;

/**
 * device의 종류에 따라 카메라 동작과 관련한 작업들은 strategy의 영향을 받는다
 *
 */
public class DeviceDependentStrategyFactory {

	/**
	 * Matched exactly, unlike the prefix checks in the other factories.
	 */
	static final String GALAXY_NESUS_MODEL = "Galaxy Nexus";
	
	public static DeviceDependentStrategy getStrategy() { 
		// Every other model falls back to the default strategy.
		if (Build.MODEL.equals(GALAXY_NESUS_MODEL)) {
			return new GalaxyNexusDependentStrategyImpl();
		}
		return new DefaultDeviceDependentStrategyImpl();
	}
}
