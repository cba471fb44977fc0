/*
 * Manages a stack of gallery screens inside one container view. Each screen is built by reflection
 * from a class passed in an Intent extra and pushed on the back stack of the fragment manager that
 * getChildFragmentManager() returns, tagged with its class name plus an identity hash. The top
 * screen is kept in currentFragment, which receives refresh, swipe and hide calls. Result codes
 * are handed over in two steps: setResult() stores a pending code and finishFragment() promotes it
 * to the received code. Reset and refresh requests that cannot run yet are recorded as reserved
 * flags and replayed in onResume().
 */
package jp.quatenex.gallery.android.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.interfaces.IFragmentSwipable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Locale;

import jp.quatenex.android.common.exception.AssertException;
import jp.quatenex.common.android.image.ImageLogger;
import jp.quatenex.gallery.R;
import jp.quatenex.gallery.android.GalleryApplication;
import jp.quatenex.gallery.android.GalleryConstFields;
import jp.quatenex.gallery.android.camera.Refreshable;
import jp.quatenex.gallery.android.enums.GalleryType;
import jp.quatenex.gallery.android.helper.ToastHelper;
import jp.quatenex.gallery.android.interfaces.LineGalleryContainer;
import jp.quatenex.gallery.android.util.LineGalleryStartUtils;

import junit.framework.Assert;

public class LineGalleryManagerFragment extends LoggingFragment implements Refreshable, IFragmentSwipable {

    /**
     * Also acts as a sentinel: addInnerFragmentToBackStack applies custom animations only when
     * animEnter no longer equals this value.
     */
    private static final int DEFAULT_ANIM = android.R.anim.fade_in;

    /**
     * Top screen of the stack, or null until the first screen is created; set by
     * createInnerFragment, finishFragment, gotoPageByHint and setCurrentFragment.
     */
    private GalleryBaseFragment currentFragment;
    /**
     * Describes the current screen; replaced by startFragment and kept across recreation under
     * "savedIntent".
     */
    private Intent intentReceived = null;
    /**
     * Passed to the host activity's setResult when finishFragment(true) finishes the activity.
     */
    private Intent intentReturned = null;
    /**
     * GalleryConstFields.REQUEST_CODE_INIT is the value both result codes return to after
     * initResultCode() and processResultCode().
     */
    private int m_nResultCodeReceived = GalleryConstFields.REQUEST_CODE_INIT;
    /**
     * Pending code written by setResult(); getResultCode() sees it only after processResultCode()
     * copies it.
     */
    private int m_nResultCodeToSend = GalleryConstFields.REQUEST_CODE_INIT;

    /**
     * Transitions for the next push; initAnimation resets enter and exit to fades, and
     * overridePendingTransition replaces them.
     */
    private int animEnter = 0;
    private int animExit = 0;
    private int animPopEnter = 0;
    private int animPopExit = 0;

    private View view = null;

    // life cycle
    private boolean mAttached;
    /**
     * Set from onSaveInstanceState or onStop until the next onCreate, onActivityCreated or
     * onResume; while it is set, reset() only reserves its work, because transactions committed
     * after state is saved are rejected by the fragment manager.
     */
    private boolean afterOnSaveInstanceState;
    /**
     * Set when the current screen refuses a refresh, or when a single-picture refresh arrives
     * during a pending reset; onResume clears it and calls refresh().
     */
    private boolean refreshReserved;

    /**
     * Set when reset() has to wait; onResume clears it before calling reset(), since reset()
     * returns early while it is true.
     */
    private boolean resetReserved;

    /**
     * Camera screen taken from the container in onActivityCreated; attachImage forwards activity
     * results to it.
     */
    private Fragment cameraFragment;

    public static boolean TEST = true;

    /**
     * Used when the framework recreates the fragment; the intent then comes back from the saved
     * bundle in onActivityCreated.
     */
    public LineGalleryManagerFragment() {
    }

    /**
     * The intent names the first screen, which onActivityCreated builds when there is no saved
     * state.
     */
    public LineGalleryManagerFragment(Intent intent) {
        // save intent
        this.intentReceived = intent;
    }

    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);
        // reset() does nothing while this flag is false.
        mAttached = true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The application context is initialised from the activity only when it is not set yet.
        if (GalleryApplication.getAppContext() == null) {
            GalleryApplication.init(getActivity().getApplicationContext());
        }

        afterOnSaveInstanceState = false;
        // After recreation intentReceived is still null at this point, so only the enter and exit
        // fades are set and the pop animations keep their values.
        initAnimation();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // The layout supplies R.id.fragment_container, where every inner screen is added or
        // replaced.
        this.view = inflater.inflate(R.layout.gallery_screen_fragment_container, container, false);
        return this.view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // With saved state no new screen is created; only the intent and the flags are read back.
        // Without saved state, the first screen is built from the constructor's intent.
        if (savedInstanceState != null) {
            this.intentReceived = savedInstanceState.getParcelable("savedIntent");
            Assert.assertNotNull(intentReceived);
            refreshReserved = savedInstanceState.getBoolean("refreshReserved");
            mAttached = savedInstanceState.getBoolean("attached");
        } else {
            createInnerFragment(getIntent());
        }
        afterOnSaveInstanceState = false;

        // getContainer() casts the host activity, so the activity must implement
        // LineGalleryContainer.
        cameraFragment = getContainer().getCameraFragment();
    }

    @Override
    public void onResume() {
        super.onResume();
        afterOnSaveInstanceState = false;
        // Reset runs before refresh, so a reserved refresh acts on the stack that the reset
        // produces.
        if (resetReserved) {
            resetReserved = false;
            Log.d("", "LineGalleryManagerFragment.onResume(): resetReserved");
            reset();
        }
        if (refreshReserved) {
            Log.d("", "LineGalleryManagerFragment.onResume(): refreshReserved");
            refreshReserved = false;
            refresh();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // restored in onActivityCreated()
        outState.putParcelable("savedIntent", getIntent());
        outState.putBoolean("refreshReserved", refreshReserved);
        outState.putBoolean("attached", mAttached);
        // From here until the next onResume, reset() is deferred.
        afterOnSaveInstanceState = true;
    }

    @Override
    public void onStop() {
        super.onStop();
        afterOnSaveInstanceState = true;
    }

    @Override
    public void onDestroy() {
        GalleryApplication.onTerminated();
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // reset Fragment's private mChildFragmentManager via reflection
        try {
            // The cached manager is a private field of the superclass, hence the lookup on
            // LoggingFragment.class. Setting it to null makes getChildFragmentManager() fetch the
            // manager again after a later attach; reflection failures are rethrown unchecked.
            Field childFragmentManager = LoggingFragment.class.getDeclaredField("mChildFragmentManager");
            childFragmentManager.setAccessible(true);
            childFragmentManager.set(this, null);
        } catch (NoSuchFieldException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns true when less than 1 MiB is free on the data partition. Example: 200 free
     * blocks × 4096 bytes = 819200 bytes, which integer division turns into 0 MiB, so the method
     * reports full.
     */
    public static boolean checkStorageIsFull() {
        String rootDirectory = Environment.getDataDirectory().getAbsolutePath();
        StatFs statFs = new StatFs(rootDirectory);
        // 1 Mbytes = 1024 * 1024 bytes or 1048576 bytes
        int blocks = statFs.getAvailableBlocks();
        int blockSize = statFs.getBlockSize();
        // The cast to long comes before the multiply so the product cannot overflow int; for
        // example, 1,000,000 blocks × 4096 bytes is over 2^31.
        long nFreeStorageMBytes = (long) blocks * blockSize / (1024 * 1024);

        Log.i("", "FREE STORAGE is " + nFreeStorageMBytes);

        if (nFreeStorageMBytes < 1) {
            return true; // full
        } else {
            return false; // not full
        }
    }

    /**
     * For LINECAMERA, a static show(int) is looked up by class name and invoked; any reflection
     * failure is only logged, and then no message appears. Other gallery types use ToastHelper.
     */
    public static void showStorageFullMessage(GalleryType galleryType) {
        if (galleryType == GalleryType.LINECAMERA) {
            try {
                Class<?> helper = Class
                        .forName("jp.quatenex.pick.android.camera.common.helper.CustomToastHelper");
                Method method = helper.getMethod("show", int.class);
                method.invoke(null, R.string.internal_storage_full_error);
            } catch (ClassNotFoundException e) {
                ImageLogger.error(e);
            } catch (NoSuchMethodException e) {
                ImageLogger.error(e);
            } catch (IllegalArgumentException e) {
                ImageLogger.error(e);
            } catch (IllegalAccessException e) {
                ImageLogger.error(e);
            } catch (InvocationTargetException e) {
                ImageLogger.error(e);
            }

        } else {
            ToastHelper.show(R.string.internal_storage_full_error);
        }

    }

    /**
     * Without a camera screen the result is logged and dropped.
     */
    public void attachImage(int requestCode, int resultCode, Intent data) {
        if (cameraFragment == null) {
            Log.e("", "LineGalleryManagerFragment.attachImage(): cameraFragment is NULL");
        } else {
            cameraFragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Returns false for info and share requests and for a cancelled crop; any other result returns
     * true.
     */
    public boolean checkActivityResult(int requestCode, int resultCode, Intent data) {
        int[] requestCodesNotToRefresh = { GalleryConstFields.REQUEST_CODE_INFO, GalleryConstFields.REQUEST_CODE_SHARE };
        // Only the low 16 bits are compared, so a code with high bits set, such as 0x10005,
        // matches 5.
        int requestCodesUnmasked = requestCode & 0xffff;
        for (int code : requestCodesNotToRefresh) {
            if (requestCodesUnmasked == code)
                return false;
        }
        requestCode = requestCode & 0xffff;
        if (requestCode == GalleryConstFields.REQUEST_CODE_CROP_IMAGE && resultCode == Activity.RESULT_CANCELED)
            return false;
        return true;
    }

    /**
     * Empties the stack, pushes the album screen with requestCode stored in its intent, then shows
     * the gallery.
     */
    public void createLineCameraAlbum(Context context, String albumId, Locale locale, int requestCode) {
        clearInnerFragments();
        Intent intent = LineGalleryStartUtils.createIntentForLineCameraAlbum(
                context, albumId, locale, requestCode);
        startFragmentForResult(intent, requestCode);
        getContainer().showGallery();
    }

    /**
     * Plain back navigation: pops one screen unless only the root is left.
     */
    public boolean finishFragment() {
        return finishFragment(false);
    }

    /**
     * processResultCode() runs before either branch, so a code set by setResult() becomes the
     * received code and the pending code goes back to GalleryConstFields.REQUEST_CODE_INIT.
     */
    public boolean finishFragment(boolean cancelButton) {
        processResultCode();

        // Cancel finishes the whole host activity with the promoted code, whatever the stack
        // holds.
        if (cancelButton) {
            getActivity().setResult(m_nResultCodeReceived, intentReturned);
            getActivity().finish();
            return true;
        } else {
            FragmentManager fm = getChildFragmentManager();
            int stackSize = fm.getBackStackEntryCount();

            // The root screen is never popped; returning false leaves back handling to the caller.
            if (stackSize == 1) {
                return false;
            } else {
                // BackStack pop
                fm.popBackStackImmediate();
                stackSize = fm.getBackStackEntryCount();
                // popBackStackImmediate is synchronous, so the new top is already at index size -
                // 1.
                currentFragment = (GalleryBaseFragment) getInnerFragment(stackSize - 1);
                return true;
            }
        }
    }

    public Intent getIntent() {
        return intentReceived;
    }

    public int getResultCode() {
        return m_nResultCodeReceived;
    }

    /**
     * If the photo detail screen is the root, everything above it is popped and it jumps to the
     * album and date. Otherwise the stack is rebuilt with an attached-photo screen for that album.
     * The gallery is shown in both cases.
     */
    public void gotoPageByHint(final String albumId, final int dateTag) {

        // findInBackStack returns -1 when the class is absent, so any index other than 0,
        // including a deeper position, takes the rebuild branch.
        int index = findInBackStack(PhotoDetailContainerFragment.class);
        if (index == 0) {
            clearInnerFragmentsConditionally(PhotoDetailContainerFragment.class, false);
            currentFragment = (GalleryBaseFragment) getInnerFragment(0);
            Assert.assertTrue(currentFragment instanceof PhotoDetailContainerFragment);

            ((PhotoDetailContainerFragment) currentFragment).setCurrentItem(albumId, dateTag);
        } else {
            clearInnerFragments();
            Intent intent = LineGalleryStartUtils.createIntentForLineCamera(GalleryConstFields.REQUEST_CODE_PHOTO_ATTACHED, albumId);
            startFragment(intent);
        }
        getContainer().showGallery();
    }

    /**
     * Flags every screen on the stack, not only the top one.
     */
    public void notifyDataSetChanged() {
        FragmentManager fm = getChildFragmentManager();
        for (int i = 0, len = fm.getBackStackEntryCount(); i < len; i++) {
            GalleryBaseFragment fragment = (GalleryBaseFragment) getInnerFragment(i);
            fragment.dataSetChanged = true;
        }
    }

    /**
     * Only enter and exit change; pop animations keep what initAnimation chose.
     */
    public void overridePendingTransition(int enterAnim, int exitAnim) {
        this.animEnter = enterAnim;
        this.animExit = exitAnim;
    }

    public void overridePendingTransition(int enterAnim, int exitAnim, int popEnterAnim, int popExitAnim) {
        this.animEnter = enterAnim;
        this.animExit = exitAnim;
        this.animPopEnter = popEnterAnim;
        this.animPopExit = popExitAnim;
    }

    /**
     * Returns the stack to its starting screen when the fragment is attached and state has not
     * been saved. After a save it reserves the reset for onResume, and it ignores calls while a
     * reset is already reserved. A root photo detail screen is kept and reset to its current item;
     * any other stack is rebuilt.
     */
    public void reset() {
        if (afterOnSaveInstanceState) {
            Log.d("", "LineGallerymanagerFragment.reset(): afterOnSaveInstanceState");
            resetReserved = true;
            return;
        }
        if (resetReserved) {
            Log.d("", "LineGallerymanagerFragment.reset(): resetReserved");
            return;
        }
        if (!mAttached) {
            Log.w("", "LineGallerymanagerFragment.reset(): not attached");
            return;
        }

        Log.d("", "LineGallerymanagerFragment.reset()");
        int index = findInBackStack(PhotoDetailContainerFragment.class);
        if (index == 0) {
            clearInnerFragmentsConditionally(PhotoDetailContainerFragment.class, false);
            Fragment fragment = getInnerFragment(0);
            Assert.assertTrue(fragment instanceof PhotoDetailContainerFragment);

            ((PhotoDetailContainerFragment) fragment).resetCurrentItem();
        } else {
            clearInnerFragments();
            Intent intent = LineGalleryStartUtils.createIntentForLineCamera(GalleryConstFields.REQUEST_CODE_PHOTO_ATTACHED);
            startFragment(intent);
        }
    }

    public void showCamera() {
        getContainer().showCamera();
    }

    /**
     * initAnimation runs after the push, so values from overridePendingTransition apply to this
     * push only and then return to the defaults.
     */
    public void startFragment(Intent intent) {
        // Re-setting
        this.intentReceived = intent;
        createInnerFragment(intent);
        initAnimation();
        initResultCode();
        // Setting done
    }

    /**
     * The request code travels only inside the intent, under "requestCode".
     */
    public void startFragmentForResult(Intent intent, int requestCode) {
        intent.putExtra("requestCode", requestCode);
        startFragment(intent);
    }

    public void setCurrentFragment(GalleryBaseFragment fragment) {
        this.currentFragment = fragment;
    }

    /**
     * The code becomes visible through getResultCode() only after finishFragment().
     */
    public void setResult(int resultCode) {
        m_nResultCodeToSend = resultCode;
    }

    public void setResult(int resultCode, Intent intent) {
        m_nResultCodeToSend = resultCode;
        intentReturned = intent;
    }

    @SuppressWarnings("deprecation")
    private void addInnerFragmentToBackStack(Fragment fragment) {
        FragmentManager fm = getChildFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        // if the same fragment exists in the back stack, clear.
        int stackSize = findInBackStack(fragment);
        if (stackSize > 0) {
            clearInnerFragmentsConditionally(fragment.getClass(), true);
        }

        if (animEnter != DEFAULT_ANIM) {
            ft.setCustomAnimations(animEnter, animExit, animPopEnter, animPopExit);
        }
        String fragmentName = makeFragmentFullName(fragment);

        // The first screen is added and later ones replace the visible one. The entry name equals
        // the tag, so getInnerFragment can find a fragment from its back stack entry.
        if (getChildFragmentManager().getBackStackEntryCount() == 0) {
            ft.add(R.id.fragment_container, fragment, fragmentName);
        } else {
            ft.replace(R.id.fragment_container, fragment, fragmentName);
        }
        // commit() is queued, unlike the immediate pops, so the new entry may not be counted right
        // after this returns.
        ft.addToBackStack(fragmentName).commit();

    }

    /**
     * Pops synchronously once per entry, leaving the stack empty.
     */
    private void clearInnerFragments() {
        FragmentManager fm = getChildFragmentManager();
        for (int i = 0, len = fm.getBackStackEntryCount(); i < len; i++) {
            fm.popBackStackImmediate();
        }
    }

    /**
     * Pops everything above the first entry of fragmentClass, and that entry too when clearTarget
     * is true; an absent class empties the stack. For example, with [A,B,C,D] and class B, false
     * leaves [A,B] and true leaves [A]. Returns whether the class was found.
     */
    private boolean clearInnerFragmentsConditionally(Class fragmentClass,
            boolean clearTarget) {
        boolean fragmentFound = false;
        FragmentManager fm = getChildFragmentManager();
        int stackSize = fm.getBackStackEntryCount();
        int stackIndex = findInBackStack(fragmentClass);
        if (stackIndex != -1) { // found
            fragmentFound = true;
            for (int i = stackIndex + 1; i < stackSize; i++) {
                fm.popBackStackImmediate();
            }
            if (clearTarget) {
                fm.popBackStackImmediate();
            }
        }
        else { // not found
            for (int i = 0; i < stackSize; i++) {
                fm.popBackStackImmediate();
            }
        }
        return fragmentFound;
    }

    /**
     * Uses the public no-arg constructor and links this manager into the new screen; on a
     * reflection failure the stack trace is printed and the null assertion then fails.
     */
    private Fragment createFragmentInstance(Class<?> clazz) {
        GalleryBaseFragment fragment = null;
        try {
            fragment = (GalleryBaseFragment) clazz.newInstance();
            fragment.setGalleryManager(this);

        } catch (java.lang.InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        Assert.assertNotNull(fragment);

        return fragment;

    }

    /**
     * The class comes from the "fragmentToRunByGalleryManager" extra; a missing extra fails the
     * assertion.
     */
    private Fragment createFragmentInstance(Intent intent) {
        @SuppressWarnings("unchecked")
        Class<? extends Fragment> clazz = (Class<? extends Fragment>) intent
                .getSerializableExtra("fragmentToRunByGalleryManager");
        AssertException.assertNotNull("생성해야 하는 Fragment를 KEY_FRAGMENT로 설정해 주세요", clazz);

        return createFragmentInstance(clazz);
    }

    private void createInnerFragment(Intent intent) {
        // New Fragment
        Fragment fragment = createFragmentInstance(intent);
        // add to back stack and commit
        addInnerFragmentToBackStack(fragment);

        // Set at once, before the queued commit has run.
        currentFragment = (GalleryBaseFragment) fragment;
    }

    /**
     * The entry name is the tag given at push time, so it finds the fragment for that stack
     * position.
     */
    private Fragment getInnerFragment(int stackIndex) {
        FragmentManager fm = getChildFragmentManager();
        String fragmentFullName = fm.getBackStackEntryAt(stackIndex).getName();
        Assert.assertNotNull(fm.findFragmentByTag(fragmentFullName));

        return fm.findFragmentByTag(fragmentFullName);
    }

    private int findInBackStack(Class fragmentClass) {
        String fragmentName = makeFragmentShortName(fragmentClass);
        return findInBackStack(fragmentName);
    }

    private int findInBackStack(Fragment fragment) {
        String fragmentName = makeFragmentShortName(fragment);
        return findInBackStack(fragmentName);
    }

    /**
     * Scans from the bottom and returns the lowest index whose name before ":" equals
     * fragmentName, or -1.
     */
    private int findInBackStack(String fragmentName) {
        FragmentManager fm = getChildFragmentManager();
        int stackSize = fm.getBackStackEntryCount();
        for (int i = 0; i < stackSize; i++) {
            String backStackEntryName = fm.getBackStackEntryAt(i).getName();
            String backStackEntryShortName = makeFragmentShortName(backStackEntryName);
            if (backStackEntryShortName.equals(fragmentName)) {
                return i;
            }
        }
        return -1;
    }

    private LineGalleryContainer getContainer() {
        Assert.assertNotNull(getActivity());
        return (LineGalleryContainer) getActivity();
    }

    // Called from startFragment and onCreate.
    private void initAnimation() {
        animEnter = DEFAULT_ANIM;
        animExit = android.R.anim.fade_out;

        // Pop animations change only when an intent exists: sliding for CAFE, fades otherwise.
        if (getIntent() != null) {
            GalleryType galleryType = GalleryType.fromValue(intentReceived.getStringExtra("gallaryType"));
            if (galleryType == GalleryType.CAFE) {
                animPopEnter = R.anim.gallery_slide_right_in;
                animPopExit = R.anim.gallery_slide_right_out;
            } else {
                animPopEnter = DEFAULT_ANIM;
                animPopExit = android.R.anim.fade_out;
            }
        }
    }

    private void initResultCode() {
        m_nResultCodeReceived = GalleryConstFields.REQUEST_CODE_INIT;
        m_nResultCodeToSend = GalleryConstFields.REQUEST_CODE_INIT;
    }

    private String makeFragmentShortName(String fragmentFullName) {
        // For example, "a.B:123" becomes "a.B"; a name without a colon is returned whole.
        String[] splitString = fragmentFullName.split(":");
        return splitString[0];
    }

    private String makeFragmentShortName(Class fragmentClazz) {
        return String.format("%s", fragmentClazz.getName());
    }

    private String makeFragmentShortName(Fragment fragment) {
        return String.format("%s", fragment.getClass().getName());
    }

    private String makeFragmentFullName(Fragment fragment) {
        // The identity hash gives each instance its own tag, such as "a.B:12345"; findInBackStack
        // strips it again to compare classes.
        return String.format("%s:%d", fragment.getClass().getName(), System.identityHashCode(fragment));
    }

    private void processResultCode() {
        m_nResultCodeReceived = m_nResultCodeToSend;
        m_nResultCodeToSend = GalleryConstFields.REQUEST_CODE_INIT;
    }

    // interface Refreshable
    @Override
    public boolean refresh() {
        if (currentFragment == null) {
            Log.e("", "LineGalleryManagerFragment.refresh(): currentFragment is NULL");
            return false;
        } else {
            if (!currentFragment.refresh()) {
                refreshReserved = true;
                return false;
            }
            return true;
        }
    }

    @Override
    public void refreshWithOnePicture(Uri newContentUri, int count) {
        Log.d("", "LineGalleryManagerFragment.refreshWithOnePicture()");
        if (currentFragment == null) {
            Log.e("", "LineGalleryManagerFragment.refreshWithOnePictrure(): currentFragment is NULL");
            return;
        } else {
            if (resetReserved) {
                refreshReserved = true;
            } else {
                currentFragment.refreshWithOnePicture(newContentUri, count);
            }
        }
    }

    /**
     * Only the photo detail screen is asked about left swipes; every other screen refuses them.
     */
    @Override
    public boolean canSwipeLeft() {
        if (currentFragment instanceof PhotoDetailContainerFragment) {
            return ((IFragmentSwipable) currentFragment).canSwipeLeft();
        } else {
            return false;
        }
    }

    @Override
    public boolean canSwipeRight() {
        return true;
    }

    @Override
    public void onHidden() {
        if (currentFragment instanceof PhotoDetailContainerFragment) {
            ((IFragmentSwipable) currentFragment).onHidden();
        }
    }

    /**
     * Fails the assertion on any call.
     */
    @Override
    public int getPosition() {
        Assert.fail("Should not be called");
        return 0;
    }
}
