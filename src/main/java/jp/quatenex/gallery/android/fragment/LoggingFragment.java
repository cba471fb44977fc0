/*
 * Logs each lifecycle callback at debug level with tag "Logging" and the instance, then hands off
 * to the support Fragment. It also provides getChildFragmentManager(), which caches and returns
 * the fragment manager this fragment is attached to.
 */
package jp.quatenex.gallery.android.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class LoggingFragment extends Fragment {

    private static final String TAG = "Logging";

    /*
     * Nested fragments came with support library r11, and the support library here (r7) has none:
     * the child fragments of this fragment go to the host activity's fragment manager, into the
     * containers of this fragment's view.
     */
    private FragmentManager mChildFragmentManager;

    /**
     * A null result from getFragmentManager(), as before attach, is not cached, so the next call
     * asks again. LineGalleryManagerFragment clears the cache in onDetach so a later attach
     * fetches a fresh manager.
     */
    public FragmentManager getChildFragmentManager() {
        if (mChildFragmentManager == null) {
            mChildFragmentManager = getFragmentManager();
        }
        return mChildFragmentManager;
    }

    @Override
    public void onAttach(final Activity activity) {
        // Every override logs before calling super, so the log line comes ahead of any work the
        // superclass does.
        Log.d(TAG, "onAttach() : " + this);
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate() : " + this);
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView() : " + this);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.d(TAG, "onViewCreated() : " + this);
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        Log.d(TAG, "onActivityCreated() : " + this);
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onStart() {
        Log.d(TAG, "onStart() : " + this);
        super.onStart();
    }

    @Override
    public void onResume() {
        Log.d(TAG, "onResume() : " + this);
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        Log.d(TAG, "onSaveInstanceState() : " + this);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onPause() {
        Log.d(TAG, "onPause() : " + this);
        super.onPause();
    }

    @Override
    public void onStop() {
        Log.d(TAG, "onStop() : " + this);
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        Log.d(TAG, "onDestroyView() : " + this);
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy() : " + this);
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        Log.d(TAG, "onDetach() : " + this);
        super.onDetach();
    }
}
