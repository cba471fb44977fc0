/*
 * Sets up the process-wide objects once at start. It first gives the application context to the
 * static helpers and runs the storage path check, then registers each service and business object
 * in the bean container under its interface class. That order lets the DBContainer and the objects
 * built after it find their helpers' context already set. Every process gets the same beans, and
 * the process type only decides whether billing is started.
 */
package jp.quatenex.pick.android.camera.resource.helper;

import android.content.Context;

import jp.quatenex.android.common.container.BeanContainer;
import jp.quatenex.android.common.container.BeanContainerImpl;
import jp.quatenex.gallery.android.camera.GalleryForCameraFactory;
import jp.quatenex.pick.android.camera.ExternalLibraryStrategy;
import jp.quatenex.pick.android.camera.LibraryStrategy;
import jp.quatenex.pick.android.camera.activity.gallery.GalleryForCameraFactoryImpl;
import jp.quatenex.pick.android.camera.billing.BillingUtil;
import jp.quatenex.pick.android.camera.common.db.DBContainer;
import jp.quatenex.pick.android.camera.common.helper.CustomToastHelper;
import jp.quatenex.pick.android.camera.common.helper.VersionUpdateHelper;
import jp.quatenex.pick.android.camera.common.preference.BasicPreferenceAsyncImpl;
import jp.quatenex.pick.android.camera.common.preference.BeautyTooltipPreferenceAsyncImpl;
import jp.quatenex.pick.android.camera.common.preference.CameraPreferenceAsyncImpl;
import jp.quatenex.pick.android.camera.common.preference.DecoPreferenceAsyncImpl;
import jp.quatenex.pick.android.camera.common.preference.FilterPreferenceAsyncImpl;
import jp.quatenex.pick.android.camera.common.preference.SavePreferenceAsyncImpl;
import jp.quatenex.pick.android.camera.common.preference.TooltipPreferenceBoImpl;
import jp.quatenex.pick.android.camera.common.util.LocationUtil;
import jp.quatenex.pick.android.camera.common.util.StoragePathUtil;
import jp.quatenex.pick.android.camera.resource.bo.DownloadedFontBo;
import jp.quatenex.pick.android.camera.resource.bo.DownloadedFontBoImpl;
import jp.quatenex.pick.android.camera.resource.bo.FontOverviewBo;
import jp.quatenex.pick.android.camera.resource.bo.FontOverviewBoImpl;
import jp.quatenex.pick.android.camera.resource.bo.FrameBo;
import jp.quatenex.pick.android.camera.resource.bo.FrameBoImpl;
import jp.quatenex.pick.android.camera.resource.bo.StampOverviewBo;
import jp.quatenex.pick.android.camera.resource.bo.StampOverviewBoImpl;
import jp.quatenex.pick.android.camera.resource.net.EtagPreference;
import jp.quatenex.pick.android.camera.resource.net.JsonWithEtagCacher;
import jp.quatenex.pick.android.camera.resource.net.JsonWithEtagCacherImpl;
import jp.quatenex.pick.android.camera.resource.net.SuffixedUrlBuilder;
import jp.quatenex.pick.android.camera.resource.service.FontDownloadService;
import jp.quatenex.pick.android.camera.resource.service.FontDownloadServiceImpl;
import jp.quatenex.pick.android.camera.resource.service.SectionDownloadService;
import jp.quatenex.pick.android.camera.resource.service.SectionDownloadServiceImpl;
import jp.quatenex.pick.android.camera.resource.service.StampSectionDownloadService;
import jp.quatenex.pick.android.camera.resource.service.StampSectionDownloadServiceImpl;
import jp.quatenex.pick.android.common.helper.ProcessHelper;
import jp.quatenex.pick.android.common.util.NetworkUtils;

/**
 * Registers, at application start, the beans that screens and services fetch from
 * BeanContainerImpl by their interface (DB, resource overviews, download services, library
 * strategy, gallery factory), and gives the camera's static helpers their context. Every process
 * gets the same set; the billing library starts in the main process, where the shop runs.
 */
public class BeanPopulater {
	/**
	 * Only the static populate is meant to be used.
	 */
	private BeanPopulater() {
	}

	/**
	 * Hands the context to each helper with a static setter and to each constructor that takes
	 * one. The process type is read only at the end, for billing.
	 */
	public static void populate(Context context, ProcessHelper.ProcessType processType) {
		// Every bean below goes into the one container returned by instance().
		BeanContainer container = BeanContainerImpl.instance();

		// DBContainer reads the static context while its fields are built.
		DBContainer.setContext(context);
		// All of these static contexts are set before any bean below is constructed, so
		// constructors that reach these helpers find a context.
		SuffixedUrlBuilder.setContext(context);
		BasicPreferenceAsyncImpl.setContext(context);
		CameraPreferenceAsyncImpl.setContext(context);
		SavePreferenceAsyncImpl.setContext(context);
		DecoPreferenceAsyncImpl.setContext(context);
		FilterPreferenceAsyncImpl.setContext(context);
		TooltipPreferenceBoImpl.setContext(context);
		BeautyTooltipPreferenceAsyncImpl.setContext(context);
		LocationUtil.setContext(context);
		CustomToastHelper.setContext(context);
		NetworkUtils.setContext(context);
		// Checks the storage path with the context before any download service is registered.
		StoragePathUtil.initCheckStoragePath(context);
		// Built only after DBContainer.setContext above; moving it earlier would construct it
		// without its context.
		container.registerBean(DBContainer.class, new DBContainer());

		// The library strategy registered for LibraryStrategy is the external one.
		container.registerBean(LibraryStrategy.class, new ExternalLibraryStrategy());
		// The cacher keeps its ETags through an EtagPreference made from the same context.
		container.registerBean(JsonWithEtagCacher.class, new JsonWithEtagCacherImpl(new EtagPreference(context)));
		container.registerBean(StampOverviewBo.class, new StampOverviewBoImpl());
		container.registerBean(FontOverviewBo.class, new FontOverviewBoImpl());
		container.registerBean(DownloadedFontBo.class, new DownloadedFontBoImpl());
		// From here the beans take the context in their constructors, not through a static setter.
		container.registerBean(FrameBo.class, new FrameBoImpl(context));
		container.registerBean(SectionDownloadService.class, new SectionDownloadServiceImpl(context));
		container.registerBean(FontDownloadService.class, new FontDownloadServiceImpl(context));
		container.registerBean(StampSectionDownloadService.class, new StampSectionDownloadServiceImpl(context));
		container.registerBean(VersionUpdateHelper.class, new VersionUpdateHelper(context));
		// Last bean; nothing after it depends on the registrations.
		container.registerBean(GalleryForCameraFactory.class, new GalleryForCameraFactoryImpl());

		// BillingManager.initBilling is meant for application launch.
		if (processType == ProcessHelper.ProcessType.MAIN) {
			// Other process types get every bean above but no billing setup.
			BillingUtil.initBilling(context);
		}
	}
}
