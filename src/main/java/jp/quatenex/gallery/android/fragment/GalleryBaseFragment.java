/*
 * Base lifecycle for the gallery fragments, which subclasses extend with their own share,
 * delete-all and attach actions. The manager fragment must be injected through setGalleryManager
 * before onCreate, which reads the launch intent from it. The intent and the dataSetChanged flag
 * are saved to the state bundle and restored from it on recreation. onActivityCreated re-fetches
 * the manager from the hosting activity and registers this fragment as current. onResume and
 * onPause bind and unbind the shared downloader listeners to the activity, and onDestroyView
 * releases bitmaps held by the view tree.
 */
package jp.quatenex.gallery.android.fragment;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.Locale;

import jp.quatenex.android.common.container.BeanContainer;
import jp.quatenex.android.common.container.BeanContainerImpl;
import jp.quatenex.common.android.image.BackgroundImageDownloader;
import jp.quatenex.gallery.R;
import jp.quatenex.gallery.android.enums.GalleryMode;
import jp.quatenex.gallery.android.enums.GalleryType;
import jp.quatenex.gallery.android.helper.ImageCacheHelper;
import jp.quatenex.gallery.android.helper.ImageDownloaderListenerImpl;
import jp.quatenex.gallery.android.interfaces.GalleryBaseFragmentAccessible;
import jp.quatenex.gallery.android.interfaces.LineGalleryContainer;
import jp.quatenex.gallery.android.util.DateUtils;

import junit.framework.Assert;

/**
 * 모든 LineGallery Fragment 들의 공통 기능을 가진 기반 Fragment
 */

public abstract class GalleryBaseFragment extends LoggingFragment implements GalleryBaseFragmentAccessible {
    /**
     * Kept across recreation through the "dataSetChanged" bundle key; a fresh start resets it to
     * false.
     */
    public boolean dataSetChanged;
    protected BackgroundImageDownloader imageBackgroundDownloader;
    /**
     * Shared container that serves the downloader and listener beans looked up by name below.
     */
    protected BeanContainer beanContainer = BeanContainerImpl.instance();
    protected Intent intent = null;

    /**
     * Root of the fragment's layout; initUI and explicitBitmapRecycleAll both read it, and initUI
     * needs it set first.
     */
    protected View view = null;

    // AsyncTask 관련 상태
    protected enum AsyncTaskState {NONE, SUCCEEDED, CANCELLED}

    protected LineGalleryManagerFragment galleryManager = null;
    protected boolean isActivityCreated;
    protected GalleryMode galleryMode;
    protected GalleryType galleryType;
    protected boolean isCameraCrop;
    /**
     * Starts at NONE for each new instance and is not saved to the bundle.
     */
    protected AsyncTaskState asyncTaskState = AsyncTaskState.NONE;
    protected ImageView cameraButton;
    protected ImageView shareImage;
    protected ImageView deleteAllImage;
	protected ViewGroup attachLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isActivityCreated = false;

        // A fresh start reads the intent from the injected manager, which is still null at this
        // point unless setGalleryManager was called.
        if (savedInstanceState == null) {
            // Activity 가 아니라, LineGalleryManagerFragment 로부터 받아와야한다.
            intent = galleryManager.getIntent();
            dataSetChanged = false;
        } else {
            // Pairs with onSaveInstanceState, which writes this key only when an intent exists, so
            // a missing key fails the assertion.
            intent = savedInstanceState.getParcelable("savedIntent");
            dataSetChanged = savedInstanceState.getBoolean("dataSetChanged", false);
            // 복원된 intent 는 반드시 존재해야 한다.
            Assert.assertNotNull(intent);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Replaces any injected manager with the one the hosting activity exposes; getContainer
        // casts the activity, so the host must implement LineGalleryContainer.
        galleryManager = getContainer().getLineGalleryManager();

        imageBackgroundDownloader = (BackgroundImageDownloader) beanContainer.getBean("galleryBackgroundDownloader");

        if (galleryManager != null) {
            galleryManager.setCurrentFragment(this);
        } else {
            Assert.fail();
            Thread.dumpStack();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Both listeners are shared beans, so each resumed fragment points them at its own
        // activity.
        beanContainer.getBean("galleryBigImageDownloaderListener", ImageDownloaderListenerImpl.class).setCurrentContext(getActivity());
        beanContainer.getBean("galleryImageDownloaderListener", ImageDownloaderListenerImpl.class).setCurrentContext(getActivity());

		if(LineGalleryManagerFragment.checkStorageIsFull()) {
			//완전 full 된 상태라면 toast showing 해주고 넘어간다.
			LineGalleryManagerFragment.showStorageFullMessage(galleryType);
		}
    }

    @Override
    public void onPause() {
        // 다운로더 리스너의 context 를 해제하고 메모리 캐시와 백그라운드 다운로드를 정리한다.
		beanContainer.getBean("galleryBigImageDownloaderListener", ImageDownloaderListenerImpl.class).setCurrentContext(null);
		beanContainer.getBean("galleryImageDownloaderListener", ImageDownloaderListenerImpl.class).setCurrentContext(null);
		ImageCacheHelper.clearMemoryCache(false);
		ImageCacheHelper.clearBackgroundImageDownload();
        super.onPause();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Nothing is saved when intent is null, and then dataSetChanged is not saved either.
		if (intent != null) {
			outState.putParcelable("savedIntent", intent);
			outState.putBoolean("dataSetChanged", dataSetChanged);
		}
	}

	@Override
	public void onDestroyView() {
		// Bitmaps are released while the view tree still exists, before the superclass tears it
		// down.
		explicitBitmapRecycleAll();
		super.onDestroyView();
	}

	@Override
	public void onDetach() {
		super.onDetach();

		try {
			// The field is looked up as declared on LoggingFragment itself, so if it is declared
			// only on a superclass the lookup throws and detach fails with a RuntimeException.
			Field childFragmentManager = LoggingFragment.class.getDeclaredField("mChildFragmentManager");
			childFragmentManager.setAccessible(true);
			// After this the fragment no longer holds its previous child fragment manager.
			childFragmentManager.set(this, null);
		} catch (NoSuchFieldException e) {
			throw new RuntimeException(e);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}

	public LineGalleryManagerFragment getGalleryManager() {
		Assert.assertNotNull(galleryManager);
		return galleryManager;
	}
	public void setGalleryManager(LineGalleryManagerFragment galleryManager) {
		this.galleryManager = galleryManager;
	}

	protected void clickCamera() {
		getGalleryManager().showCamera();
	}


	/**
	 * 명시적으로 이 함수가 호출되었을때 view 안의 Bitmap 을 해제한다.
	 */
	protected void explicitBitmapRecycleAll() {
		// 재귀, traversal 구조로 메모리해제를 시도하자.
		if (view == null) return;
		recycleTraversal(view);
	}

	protected LineGalleryContainer getContainer() {
		Assert.assertNotNull(getActivity());
		LineGalleryContainer container = (LineGalleryContainer) getActivity();
		return container;
	}

	protected void initDataFromIntent() {
		isCameraCrop = intent.getBooleanExtra("isCameraCrop", false);
	}

	protected void initLocale() {
		// Nothing changes when the extra is absent or not a Locale.
		Serializable l = intent.getSerializableExtra("displayLanguage");
		// locale settings
		if (l instanceof Locale) {
			Locale locale = (Locale) l;
			// A new Configuration carries only the locale, and that object is what gets passed to
			// updateConfiguration.
			Configuration config = new Configuration();
			config.locale = locale;
			getActivity().getResources().updateConfiguration(config, getActivity().getResources().getDisplayMetrics());

			// Keeps date formatting on the same locale as the resources.
			DateUtils.initLocale(locale);
		}
	}

	protected void initUI() {
		// The camera button is optional in the layout; the three views after it are dereferenced
		// without a null check, so each layout must contain them.
		cameraButton = (ImageView) view.findViewById(R.id.camera_button);
		if (cameraButton != null) {
			cameraButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					clickCamera();
				}
			});
		}

		shareImage = (ImageView) view.findViewById(R.id.btn_share);
		shareImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				clickShare();
			}
		});

		deleteAllImage = (ImageView) view.findViewById(R.id.btn_del);
		deleteAllImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				clickDeleteAll();
			}
		});

		attachLayout = (ViewGroup) view.findViewById(R.id.layout_attach);
		attachLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				clickAttach();
			}
		});
	}

	protected abstract void clickShare();
	protected abstract void clickDeleteAll();
	protected abstract void clickAttach();
	
	/**
	 * Depth-first walk: each ImageView has its bitmap released, and each ViewGroup recurses into
	 * its children. For example, a layout holding two ImageViews and one TextView makes two
	 * release calls.
	 */
	private void recycleTraversal(View view) {
        if (view instanceof ImageView) {
            ImageView imageView = (ImageView) view;
            ImageCacheHelper.releaseBitmapInImageView(imageView);
        } else if (view instanceof ViewGroup) {
			ViewGroup v = (ViewGroup) view;
			int childCount = v.getChildCount();
            for (int i = 0; i < childCount; i++) {
                View child = v.getChildAt(i);
                recycleTraversal(child);
            }
        }
    }

	/**
	 * A null task is ignored. cancel(true) also interrupts a running task, and any exception is
	 * only printed, so callers carry on.
	 */
	protected void stopAsyncTaskQuietly(AsyncTask<?, ?, ?> asyncTask) {
		if (asyncTask == null)
			return;

		try {
			asyncTask.cancel(true);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
