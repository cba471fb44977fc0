/*
 * Base camera fragment that writes a debug line naming the lifecycle step and the instance for
 * each callback, then hands off to AbstractCameraFragment. Subclasses extend it to get this trace.
 * Every override logs before calling super, so each log line comes before the base class's work
 * for that step.
 */
package jp.quatenex.pick.android.camera.activity.gallery;

import android.app.Activity;
import android.os.Bundle;

import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.gallery.android.camera.AbstractCameraFragment;

public abstract class CameraLoggingFragment extends AbstractCameraFragment {
    /**
     * One static logger with a single tag serves every instance, so lines from different fragments
     * are told apart only by the printed instance.
     */
    protected static final LogObject LOG = new LogObject("njapp");

    @Override
    public void onAttach(Activity activity) {
        LOG.debug("=== fragment.onAttach " + this);
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        LOG.debug("=== fragment.onCreate " + this);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        LOG.debug("=== fragment.onActivityCreated " + this);
        super.onActivityCreated(savedInstanceState);
        // The support library here (r7) has no onViewStateRestored; later ones call it right after
        // onActivityCreated.
        onViewStateRestored(savedInstanceState);
    }

    /**
     * This only logs. Subclasses can override it to restore view state, and it runs once for each
     * onActivityCreated call.
     */
    public void onViewStateRestored(Bundle savedInstanceState) {
        LOG.debug("=== fragment.onViewStateRestored " + this);
    }

    @Override
    public void onStart() {
        LOG.debug("=== fragment.onStart " + this);
        super.onStart();
    }

    @Override
    public void onResume() {
        LOG.debug("=== fragment.onResume " + this);
        super.onResume();
    }

    @Override
    public void onPause() {
        LOG.debug("=== fragment.onPause " + this);
        super.onPause();
    }

    @Override
    public void onStop() {
        LOG.debug("=== fragment.onStop " + this);
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        LOG.debug("=== fragment.onDestroyView " + this);
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        LOG.debug("=== fragment.onDestroy " + this);
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        LOG.debug("=== fragment.onDetach " + this);
        super.onDetach();
    }
}
