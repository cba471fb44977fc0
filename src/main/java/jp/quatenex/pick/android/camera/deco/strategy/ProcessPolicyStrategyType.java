/*
 * Maps each process policy constant to an implementation class. getInstance creates a new instance
 * reflectively on every call and falls back to MultiProcessStrategyImpl when that fails.
 */
package jp.quatenex.pick.android.camera.deco.strategy;

public enum ProcessPolicyStrategyType {
	SINGLE_PROCESS(SingleProcessStrategyImpl.class),
	MULTI_PROCESS(MultiProcessStrategyImpl.class),
	DUMMY_SINGLE_PROCESS(DummySingleProcessStrategyImpl.class);
	
	Class<? extends ProcessPolicyStrategy> cls;
	
	ProcessPolicyStrategyType(Class<? extends ProcessPolicyStrategy> cls) {
		this.cls = cls;
	}

	public ProcessPolicyStrategy getInstance() {
		ProcessPolicyStrategy processPolicy = null;
		try {
			// newInstance needs an accessible no-argument constructor.
			processPolicy = cls.newInstance();
		} catch (Exception e) {
			processPolicy = new MultiProcessStrategyImpl();
		}
		return processPolicy;
	}
}
