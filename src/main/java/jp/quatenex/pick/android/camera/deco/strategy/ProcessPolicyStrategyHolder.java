/*
 * Lazily picks and caches the process policy for the whole app. The single-process policy is used
 * on large-memory devices or on device models whose name starts with a listed prefix; otherwise
 * the multi-process policy is used. setProcessPolicyStrategy can replace the cached choice.
 */
package jp.quatenex.pick.android.camera.deco.strategy;

import android.os.Build;

import jp.quatenex.android.commons.AppConfig;
import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.pick.android.camera.common.strategy.MemoryStrategy;

public class ProcessPolicyStrategyHolder {
    private static ProcessPolicyStrategy policy = null;
    public static final LogObject LOG = new LogObject("njapp");

    static final String[] SINGLE_PROCESS_MODELS = new String[] {
            "CROSS",
    };

    /**
     * The first call builds the policy; later calls return the same instance until
     * setProcessPolicyStrategy replaces it.
     */
    public static ProcessPolicyStrategy getProcessPolicyStrategy() {
        if (policy == null) {
            policy = buildStrategy();

            if (AppConfig.isDebug()) {
                LOG.info("ProcessPolicyStrategy " + policy.toString());
            }
        }
        return policy;

    }

    private static ProcessPolicyStrategy buildStrategy() {
        if (MemoryStrategy.LARGE_MEMORY.equals(MemoryStrategy.strategy) || isSingleProcessModel()) {
            return new SingleProcessStrategyImpl();
        }

        return new MultiProcessStrategyImpl();
    }

    private static boolean isSingleProcessModel() {
        try {
            for (String model : SINGLE_PROCESS_MODELS) {
                // This is a prefix match, so a model name that merely begins with a listed entry
                // also counts.
                if (Build.MODEL.startsWith(model)) {
                    return true;
                }
            }
        } catch (Exception e) {
            // If reading the model throws, the failure is logged and the device is treated as not
            // single-process.
            LOG.warn(e);
        }

        return false;
    }

    public static void setProcessPolicyStrategy(ProcessPolicyStrategy policy) {
        // A null argument is ignored, so the current policy stays.
        if (null != policy) {
            LOG.info("setProcessPolicyStrategy " + policy.toString());
            ProcessPolicyStrategyHolder.policy = policy;
        }
    }

}
