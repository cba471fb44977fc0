/*
 * Sets up the app process on creation. It loads configuration into a shared static loader and
 * points static helper classes at the server hosts, phases and contexts that configuration
 * selects. It also registers shared objects in a process-wide bean container. Setup then branches
 * on whether this is the main, service or child process: only the main process runs the one-time,
 * preference-flagged migrations. The static getters return null until onCreate has stored the
 * context. toString and toInfoString build the device, app and configuration text used by the
 * debug toast and by error reports.
 */
package jp.quatenex.pick.android;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.SystemClock;
import android.widget.Toast;

import com.nhncorp.nelo2.android.NeloLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import jp.quatenex.android.common.container.BeanContainer;
import jp.quatenex.android.common.container.BeanContainerImpl;
import jp.quatenex.android.common.http.HandyHttpClientImpl;
import jp.quatenex.android.common.login.model.PersistentLoginInfo;
import jp.quatenex.android.commons.AppConfig;
import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.android.commons.lang.Phase;
import jp.quatenex.common.share.AuthInfo;
import jp.quatenex.pick.android.share.helper.FacebookAppIdHelper;
import jp.quatenex.android.commons.lang.StringUtils;
import jp.quatenex.android.commons.nstat.NstatFactory;
import jp.quatenex.android.commons.util.DefaultErrorReportMaker;
import jp.quatenex.android.commons.util.ErrorReportMaker;
import jp.quatenex.android.commons.util.ErrorReporter;
import jp.quatenex.android.commons.util.LocaleFlag;
import jp.quatenex.android.commons.util.LocaleSelector;
import jp.quatenex.common.android.bbshelp.LanguageConfig;
import jp.quatenex.common.android.image.ImageFileCacherImpl;
import jp.quatenex.common.android.image.PlatformUtils;
import jp.quatenex.common.android.login.Account;
import jp.quatenex.common.android.login.LoginConfig;
import jp.quatenex.common.android.login.LoginFacade;
import jp.quatenex.common.android.login.LoginInfoHelper;
import jp.quatenex.common.android.notice.LineNotice;
import jp.quatenex.common.android.notice.LineNoticeConfig;
import jp.quatenex.common.android.notice.LineNoticeListener;
import jp.quatenex.common.android.notice.board.model.BoardInfo;
import jp.quatenex.common.android.notice.model.LineNoticeDomain;
import jp.quatenex.common.android.notice.notification.model.NotificationData;
import jp.quatenex.common.android.notice.util.LanguageUtil;
import jp.quatenex.common.android.safefilter.util.NetworkTestUtils;
import jp.quatenex.line.android.sdk.LinePhase;
import jp.quatenex.pick.R;
import jp.quatenex.pick.android.adapter.PostListAdapter;
import jp.quatenex.pick.android.api.helper.PickBaseApi;
import jp.quatenex.pick.android.camera.common.db.DBContainer;
import jp.quatenex.pick.android.camera.common.helper.CameraServerHelper;
import jp.quatenex.pick.android.camera.common.helper.CustomToast;
import jp.quatenex.pick.android.camera.common.helper.CustomToastHelper;
import jp.quatenex.pick.android.camera.common.receiver.ConfigurableReceiverHelper;
import jp.quatenex.pick.android.camera.crop.helper.Util;
import jp.quatenex.pick.android.camera.deco.model.HistoryType;
import jp.quatenex.pick.android.camera.resource.helper.BeanPopulater;
import jp.quatenex.pick.android.camera.resource.helper.ServerType;
import jp.quatenex.pick.android.camera.resource.helper.ServerTypeHelper;
import jp.quatenex.pick.android.common.helper.CameraImageDownloaderInitializer;
import jp.quatenex.pick.android.common.helper.ProcessHelper;
import jp.quatenex.pick.android.common.model.DeviceInfo;
import jp.quatenex.pick.android.common.util.GraphicUtils;
import jp.quatenex.pick.android.custom.ToastUx;
import jp.quatenex.pick.android.exception.UncaughtExceptionIgnoreHandler;
import jp.quatenex.pick.android.fragmentactivity.BaseFragmentActivity;
import jp.quatenex.pick.android.fragmentactivity.MainFrameFragmentActivity;
import jp.quatenex.pick.android.helper.BBSHelpHelper;
import jp.quatenex.pick.android.helper.DialogHelper;
import jp.quatenex.pick.android.helper.ImageUrlBuilder;
import jp.quatenex.pick.android.helper.LANHelper;
import jp.quatenex.pick.android.helper.LocaleHelper;
import jp.quatenex.pick.android.helper.PickAppConfigLoader;
import jp.quatenex.pick.android.helper.TitleHelper;
import jp.quatenex.pick.android.helper.ToolTipHelper;
import jp.quatenex.pick.android.helper.activity.ActivityStackManager;
import jp.quatenex.pick.android.helper.cache.CacheChecker;
import jp.quatenex.pick.android.helper.cache.CacheProxy;
import jp.quatenex.pick.android.helper.frame.FrameTypePreferencesHelper;
import jp.quatenex.pick.android.helper.list.ListViewHelper;
import jp.quatenex.pick.android.imagefactory.ImageFactory;
import jp.quatenex.pick.android.imagefactory.OnFactoryListener;
import jp.quatenex.pick.android.imagefactory.provider.FileCleaningThread;
import jp.quatenex.pick.android.push.Device;
import jp.quatenex.pick.android.redefinition.AsyncTaskRe;
import jp.quatenex.pick.android.sound.SoundProvider;
import jp.quatenex.pick.android.upload.UploadUtils;
import jp.quatenex.pick.android.util.DateUtils;
import jp.quatenex.pick.android.util.DeviceUtils;
import jp.quatenex.pick.android.util.PreferencesUtils;

import org.apache.http.cookie.Cookie;
import org.apache.http.impl.cookie.BasicClientCookie;

public class PickApplication extends Application {
	public static final String TAG = "PickApplication";

	/**
	 * Collector host and port given to NeloLog.init in initNelo. The project id is chosen by
	 * phase: BETA uses the beta id and every other phase uses the release id.
	 */
	public static final String NELO2_REPORT_SERVER = "nelo2-col.nhncorp.jp";
	public static final int NELO2_REPORT_PORT = 10006;
	public static final String NELO2_BETA_PROJECT_APP_ID = "pick_android_beta";
	public static final String NELO2_RELEASE_PROJECT_APP_ID = "pick_android_release";

	public static final String NELO2_KEY_DEVICE = "lmDevice";
	public static final String NELO2_KEY_ENVIRONMENTS = "lmEnvironments";
	public static final String NELO2_KEY_SETTINGS = "lmSettings";

	/** 루트 태스크 종료 전 대기 시간 (ms) */
	private static final int TERMINATION_DELAY = 3000;
	/* Application 의 Context */
	private static Context applicationContext;
	/* 앱 설정 로더 */
	private static PickAppConfigLoader loader = new PickAppConfigLoader();

	/**
	 * PROJECT_ID goes to ErrorReporter.setup. APP_ID goes to NstatFactory.init and
	 * HandyHttpClientImpl.init, and LAN_ID becomes the LineNoticeConfig app id.
	 */
	public static final String PROJECT_ID = "pick-android";
	public static final String APP_ID = "androidapp.pick";
	public static final String PAGE_TYPE = APP_ID;
	public static final String LAN_ID = "pick";

	/**
	 * Process-wide bean registry. This class puts CacheProxy, Toast, CustomToast and
	 * ActivityStackManager into it, and updateCameraUserHash reads DBContainer back out.
	 */
	static BeanContainer container = BeanContainerImpl.instance();
	protected static final LogObject LOG = new LogObject("njapp");

	/**
	 * Version number passed with APP_ID to NstatFactory.init.
	 */
	private static final int NSTAT_VER = 1;

	/**
	 * Each key names a boolean in the "PickApplication" preferences. A missing or false value
	 * means that migration step still has to run; pickMigration sets it to true once the step is
	 * started.
	 */
	private static final String PREFERENCE_MIGRATION_END_3_4_0 = "3.4.0_migration";
	private static final String PREFERENCE_MIGRATION_END_3_6_0 = "3.6.0_migration";
	private static final String PREFERENCE_MIGRATION_END_3_8_0 = "3.8.0_migration";
	private static final String PREFERENCE_MIGRATION_END_3_9_0 = "3.9.0_migration";
	/**
	 * Filled with versionName and versionCode to make a per-build key. For example, versionName
	 * "x" with versionCode 7 gives "x_7_migration".
	 */
	private static final String PREFERENCE_MIGRATION_END_CUR_VER_FORMAT = "%s_%d_migration";
	
	/**
	 * Holds the default handler captured on the first setupErrorReport call. Later calls put this
	 * handler back as the default instead of capturing again.
	 */
	@Deprecated
	private static volatile Thread.UncaughtExceptionHandler systemUncaughtExceptionHandler = null;

	/**
	 * Application의 Context를 가져옴
	 * 
	 * @return Context
	 */
	public static Context getContext() {
		// Null until onCreate runs, so callers during static initialisation get no context.
		return applicationContext;
	}

	/**
	 * PickApplication 의 static내 메소드를 위함.
	 */
	public static PickApplication getPickApplication() {
		// The cast holds because onCreate stores this Application instance in applicationContext.
		return (PickApplication) applicationContext;
	}

	/**
	 * PickAppConfigLoader 를 불러온다
	 * 
	 * @return PickAppConfigLoader
	 */
	public PickAppConfigLoader getLoader() {
		// Every instance returns the same static loader, which onCreate fills by calling load().
		return loader;
	}

	@Override
	public void onCreate() {
		// The loader must be loaded first because init and the later setup methods read every
		// host, phase and flag from it.
		loader.load();
		// Stored before super.onCreate and before any helper runs, because pickMigration and
		// getCurrentProcessName call getContext().
		PickApplication.applicationContext = this;
		
		super.onCreate();

		// The camera hosts first: the settings that init() and pickInitLoaderDependentProperties()
		// read may point a phase elsewhere.
		pickInitLineCameraSpecificConfiguration();
		// init runs in every process, and it is what hands ProcessHelper its context before a
		// ProcessHelper is created just below.
		init(this);

		ProcessHelper processHelper = new ProcessHelper();
		ProcessHelper.ProcessType processType = processHelper.getProcessType();
		
		// Process-type-specific beans are populated before pickCreate, which later reads
		// DBContainer from the container in updateCameraUserHash.
		BeanPopulater.populate(this, processType);

		pickCreate(processHelper, processType);
	}
	
	/**
	 * Finds this process's name by matching its pid in the running process list. Returns "" when
	 * no entry matches.
	 */
	private static String getCurrentProcessName() {
		String processName = "";

		ActivityManager am = (ActivityManager) getContext().getSystemService(ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> activities = am.getRunningAppProcesses();

		int myPid = android.os.Process.myPid();
		for (ActivityManager.RunningAppProcessInfo item : activities) {
			if (item.pid == myPid) {
				processName = item.processName;
				break;
			}
		}

		return processName;
	}

	/**
	 * True only when the process name is exactly the package name followed by ":child". For
	 * example, package "a.b" matches only "a.b:child".
	 */
	private boolean isChildProcess() {
		String childName = getPackageName() + ":child";
		String processName = getCurrentProcessName();

		boolean isChildProcess = childName.equals(processName);

		return isChildProcess;
	}

	/**
	 * Gates work by process. The main process gets the debug toast, migrations, LAN, CacheProxy
	 * and ImageFactory. The service process gets only CacheProxy, and the child process gets LAN,
	 * CacheProxy and ImageFactory. The remaining calls run in every process.
	 */
	private void pickCreate(ProcessHelper processHelper,
			ProcessHelper.ProcessType processType) {

		workaroundClassLoad();
		
		CameraImageDownloaderInitializer initializer = new CameraImageDownloaderInitializer();
		initializer.populateCameraImageDownloader(this);
		
		boolean isMainProcess = ProcessHelper.ProcessType.MAIN.equals(processType);
		boolean isServiceProcess = ProcessHelper.ProcessType.SERVICE.equals(processType);
		// The child check uses the running process name, separately from processType.
		boolean isChildProcess = isChildProcess();
		
		if (isMainProcess) {
			if (AppConfig.isDebug())
			{
				// In debug builds, shows the full diagnostic text from toString on screen.
				Toast.makeText(this, this.toString(), Toast.LENGTH_LONG).show();
			}

			// Runs before initLAN and pickInit, so it sets LoginConfig's context itself when it
			// needs it.
			pickMigration();
		}
		

		if (isMainProcess || true == isChildProcess) {
			initLAN();
		}

		if ( isMainProcess || isServiceProcess || isChildProcess ) {
			CacheProxy cacheProxy = new CacheProxy(this);
			container.registerBean(CacheProxy.class, cacheProxy);
		}
		
		if ( isMainProcess || isChildProcess ) {
			ImageFactory.initialize(HandyHttpClientImpl.userAgent);
			// Forwards the count of running image jobs to TitleHelper so the title can reflect it.
			ImageFactory.addOnVisibleTaskListener(new OnFactoryListener.SimpleOnTaskRunListener() {
				@Override
				public void onRunning(int currentSize) {
					super.onRunning(currentSize);
					
					TitleHelper.setRunningJob(currentSize);
				}
			});
		}

		// Does nothing outside the main process or when no user hash is available.
		updateCameraUserHash(LoginFacade.getUserHash());

		pickInitLoaderDependentProperties(applicationContext);

		// Run in every process after the loader-dependent server types are set.
		pickInit(applicationContext);

		/* Tooltip */
		ToolTipHelper.getInstance().restoreToolTip();
	}
	
	/**
	 * Forces TitleHelper's class to load and creates the SoundProvider singleton early. Any
	 * exception is swallowed so startup continues.
	 */
	private void workaroundClassLoad() {
		try {
			// TitleHelper 클래스를 미리 로딩한다
			Class.forName(TitleHelper.class.getName());
			
			SoundProvider.getInstance(this);
		} catch (Exception e) {
			/* ignored */
		}
	}

	/**
	 * 앱 설치 혹은 업그레이드 시 각 버전별로 처리해야 할 설정을 묶어놓은 곳
	 * 각각의 설치 버전에 맞게 처리한다(기존 설정정보 처리와 관련된 부분)
	 * 
	 */
	private void pickMigration() {

		// Each block checks its flag, does its work, then writes the flag as true, so a step runs
		// once per install. The cache steps only start background tasks, so the flag is set as
		// soon as the task has been launched.
		if(PreferencesUtils.getValue(this, "PickApplication", PREFERENCE_MIGRATION_END_3_4_0, false) == false) {
			// Asks the main activity to clear the stored social token on its next start.
			MainFrameFragmentActivity.setClearSocialToken(true);
			
			PreferencesUtils.setValue(this, "PickApplication", PREFERENCE_MIGRATION_END_3_4_0, true);
		}
		
		// 먼저 사용하던 Big 혹은  default 캐시를 일괄적으로 삭제
		if(PreferencesUtils.getValue(this, "PickApplication", PREFERENCE_MIGRATION_END_3_6_0, false) == false) {
			migrationOldImageDownloadCacheClear();
			
			PreferencesUtils.setValue(this, "PickApplication", PREFERENCE_MIGRATION_END_3_6_0, true);
		}

		// Copies the old settings into Device. If push notification sound was off, vibration is
		// turned off. For a logged-in user, the per-user push flag is copied, read from
		// "PUSH_SETTING_STATUS" plus the user hash and defaulting to true.
		if(PreferencesUtils.getValue(this, "PickApplication", PREFERENCE_MIGRATION_END_3_8_0, false) == false) {
			// Push 수신 유무를, Device 클래스에서 저장하도록 변경
			SoundProvider soundProvider = SoundProvider.getInstance(this);
			boolean enableState = soundProvider.isSoundEnable(SoundProvider.TYPE.TYPE_PUSH_NOTIFICATION);
			
			if(enableState == false) {
				Device device = new Device(this);
				device.setVibrate(false);
			}
			
			// Needed here because pickInit, which also sets the LoginConfig context, runs after
			// pickMigration.
			LoginConfig.setContext(this);
			
			// 로그인 된 유저만 동기화
			if(LoginFacade.isLogined()) {
				int mode = PreferencesUtils.getMode();
				SharedPreferences servicePrefs = getSharedPreferences("PICK_SERVICE_PREF", mode);
				String userHash = LoginFacade.getUserHash();
				boolean pushEnable = servicePrefs.getBoolean("PUSH_SETTING_STATUS" + userHash, true);
				
				Device device = new Device(this);
				device.setPushEnable(pushEnable);
			}
			
			PreferencesUtils.setValue(this, "PickApplication", PREFERENCE_MIGRATION_END_3_8_0, true);
		}
		
		if(PreferencesUtils.getValue(this, "PickApplication", PREFERENCE_MIGRATION_END_3_9_0, false) == false) {
			migrationOldMyStampFileCache();
			
			PreferencesUtils.setValue(this, "PickApplication", PREFERENCE_MIGRATION_END_3_9_0, true);
		}

		// Clears caches once per distinct versionName and versionCode pair. If anything throws
		// before the flag is written, the flag stays unset and the clear is tried again on the
		// next launch.
		try {
			Context context = PickApplication.getContext();
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			
			String curVerKey = String.format(Locale.US, PREFERENCE_MIGRATION_END_CUR_VER_FORMAT, packageInfo.versionName, packageInfo.versionCode);
			
			if(PreferencesUtils.getValue(this, "PickApplication", curVerKey, false) == false) {
				CacheChecker cacheChecker = new CacheChecker(this);
				
				// Thread 기반으로 실행하도록 함
				cacheChecker.executeClearOnThread();
				
				PreferencesUtils.setValue(this, "PickApplication", curVerKey, true);
			}
		} catch(Exception e) {
			/** Ignored */
		}
	}

	/**
	 * Moves files from the old "mystamp" cache directory into the directory chosen by
	 * ImageFileCacherImpl. The move runs on a background task.
	 */
	private void migrationOldMyStampFileCache() {
		ImageFileCacherImpl cacher = new ImageFileCacherImpl();
		cacher.setFilesDirIntelligently("mystamp");

		final String targetFilesDir	= cacher.getCacheDir();

		
		AsyncTaskRe<Void, Void, Void> oldCacheClearTask = new AsyncTaskRe<Void, Void, Void>() {
			private boolean checkValidDir(File dirFile) {
				if(dirFile == null) return false;
				if(dirFile.exists() == false) return false;
				if(dirFile.isDirectory() == false) return false;
				
				return true;
			}
			
			@Override
			protected Void doInBackground(Void... params) {
				// Looks in the external cache first and falls back to the internal cache. It gives
				// up if neither is an existing directory.
				File dirFile = PlatformUtils.getExternalCacheDir(); // Migration 하는 애들은 External 중심      	
				if(checkValidDir(dirFile) == false) {
					dirFile = PlatformUtils.getInternalCacheDir();
					
					if(checkValidDir(dirFile) == false) {
						return null;
					}
				}
				
				String oldStickerCacheDir = dirFile.getAbsolutePath() + "/mystamp";

				File targetFile = new File(targetFilesDir);
				File oldCache = new File(oldStickerCacheDir);

				// 양쪽 디렉토리가 존재해야 함
				if(checkValidDir(targetFile) == false || checkValidDir(oldCache) == false) {
					return null;
				}
				
				File[] oldCacheFiles = oldCache.listFiles();
				if(oldCacheFiles != null && oldCacheFiles.length > 0) {
					// Copies each file in 1024-byte chunks. The finally block deletes the source
					// and closes both streams even if the copy threw, so a file whose copy fails
					// is not kept.
					for(File f : oldCacheFiles) {
						InputStream in = null;
						OutputStream out = null;
						
						try {
							in = new FileInputStream(f);
							out = new FileOutputStream(targetFile.getAbsoluteFile() + "/" + f.getName());
							
							byte[] buffer = new byte[1024];
							int read;
					        // The loop stops when read returns -1 at end of file.
					        while((read = in.read(buffer)) > 0){
					            out.write(buffer, 0, read);
					        }
						} catch(Exception e) {
							e.printStackTrace();
						} finally {
							f.delete();
							Util.closeSilently(in);
							Util.closeSilently(out);
						}
					}
				}
				
				// File.delete on a directory succeeds only when it is empty, so the old directory
				// stays if any entry could not be removed.
				oldCache.delete();
				
				return null;
			}
		};
		
		oldCacheClearTask.execute();
	}

	
	/**
	 * Deletes every entry listed in the "big" and "default" folders under the external cache dir.
	 * It does this on a background task, and only when external storage is valid.
	 */
	private void migrationOldImageDownloadCacheClear() {
		AsyncTaskRe<Void, Void, Void> oldCacheClearTask = new AsyncTaskRe<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				if(true == DeviceUtils.isValidExternalStorage()) {
					clearOldExternalCache();
				}
				
				return null;
			}
			
			private void clearOldExternalCache() {
				File dirFile = DeviceUtils.getExternalCacheDir();
				
				try {
					// Each folder is cleared in its own try, so a failure in "big" does not stop
					// "default" from being cleared.
					String bigCacheDir = dirFile.getAbsolutePath() + File.separator + "big";
					File bigDir = new File(bigCacheDir); 
					if(true == bigDir.exists() && true == bigDir.isDirectory()) {
	 					String[] oldCacheFiles = bigDir.list();
	 					if(oldCacheFiles != null) {
	 						List<String> oldCacheFileList = Arrays.asList(oldCacheFiles);
	 						FileCleaningThread.deleteFiles(bigCacheDir, oldCacheFileList);
	 					}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				try {
					String defaultCacheDir = dirFile.getAbsolutePath() + File.separator + "default";
					File defaultDir = new File(defaultCacheDir); 
					if(true == defaultDir.exists() && true == defaultDir.isDirectory()) {
	 					String[] oldCacheFiles = defaultDir.list();
	 					if(oldCacheFiles != null) {
	 						List<String> oldCacheFileList = Arrays.asList(oldCacheFiles);
	 						FileCleaningThread.deleteFiles(defaultCacheDir, oldCacheFileList);
	 					}
					}
				} catch(Exception e) {
					e.printStackTrace();
				}
			}
		};
		
		oldCacheClearTask.execute();
	}

	
	
	/**
	 * Main process only. The account nickname becomes the notice user id when it is non-empty;
	 * otherwise the existing id is left as it was.
	 */
	public void updateLanUserNick() {
		ProcessHelper processHelper = new ProcessHelper();
		ProcessHelper.ProcessType processType = processHelper
				.getProcessType();
		if (ProcessHelper.ProcessType.MAIN.equals(processType)) {
			String userNick = null;

			Account account = LoginFacade.getAccount();
			if (account != null) {
				userNick = account.getNickname();
			}
			
			if (!StringUtils.isEmpty(userNick)) {
				LineNoticeConfig.setUserId(userNick);
			}
		}		
	}
	
	/**
	 * Skipped for a null or empty hash and outside the main process. Otherwise the hash is set on
	 * the DBContainer from the bean container.
	 */
	public void updateCameraUserHash(String userHash) {
		if(true != StringUtils.isEmpty(userHash)) {
			ProcessHelper processHelper = new ProcessHelper();
			ProcessHelper.ProcessType processType = processHelper.getProcessType();
			if(ProcessHelper.ProcessType.MAIN.equals(processType)) {
				DBContainer db = container.getBean(DBContainer.class);
				db.setUserHash(userHash);
			}
		}
	}

	/**
	 * Returns at once and does the shutdown work on a new thread. That thread records the cache
	 * time, finishes ImageFactory and logs the registered bean keys. For the root task only, it
	 * waits TERMINATION_DELAY (3000 ms) and then kills the main process.
	 */
	public void terminated(final boolean isRootTask, final Context context) {
		Thread thread = new Thread(new Runnable() {
			public void run() {
				ProcessHelper processHelper = new ProcessHelper();
				
				CacheChecker.updateLastCacheTime(context);
								
				ImageFactory.finish();
				
				LOG.debug("bean container : " + ((BeanContainerImpl)BeanContainerImpl.instance()).keySet());
				
				
				if (isRootTask) {
					SystemClock.sleep(TERMINATION_DELAY);
					LOG.info("== root task termination begin ===");
					processHelper.killProcessSafely(ProcessHelper.ProcessType.MAIN);
					LOG.info("== root task termination end ===");
					
					
				}

			}
		});

		thread.start();
	}

	/**
	 * Configures static login, list, cache, API and image helpers from the loader. It runs in
	 * every process after init, and ends by registering ActivityStackManager.
	 */
	public static void pickInit(Context context) {
		ConfigurableReceiverHelper.setPacakgeBaseName(context.getPackageName());
		ToastUx.setContext(context);

		ListViewHelper.setGridItemSize(loader.getImageViewListSize());
		ListViewHelper.setListItemSize(loader.getListViewListSize());

		CacheChecker.setDBCacheClearInterval(loader.getDBCacheClearInterval());

		LoginConfig.setContext(context);
		LoginConfig.setLocale(LocaleHelper.getLocale());
		LoginConfig.setPhase(loader.getLoginPhase());
		// When a login host is configured, it replaces the server of every login ServerType value.
		if (loader.getLoginServerHost() != null) {
			for (jp.quatenex.android.common.login.api.ServerType type : jp.quatenex.android.common.login.api.ServerType.values()) {
				type.setServer(loader.getLoginServerHost());
			}
		}
		LoginConfig.setSessionFactory(NstatFactory.getSessionFactory());
		LoginConfig.setEventFactory(NstatFactory.getEventFactory());
		
		AuthInfo.initFaceBook(FacebookAppIdHelper.getAppId());
		// Twitter sign-in (AuthManager's NewTwitterDialog) reads the app's consumer key and callback
		// from AuthInfo: this init was missing, so connecting Twitter failed on a null key.
		AuthInfo.initTwitter(context.getString(R.string.TWITTER_CONSUMER_KEY), context.getString(R.string.TWITTER_CONSUMER_SECRET),
				context.getString(R.string.TWITTER_CALLBACK_URL), null);
		// Sets the login channel id and an auth scheme that prefixes that same id.
		LoginConfig.setLineChannelId("1354684376");
		LoginConfig.setLineAuthScheme("line.1354684376");
		
		Phase phase = loader.getLoginPhase();
		// Only RELEASE and BETA choose a line server. Any other phase leaves LoginConfig's line
		// server unchanged.
		switch (phase) {
		case RELEASE:
			LoginConfig.setLineServer(LinePhase.REAL);
			break;
		case BETA:
			LoginConfig.setLineServer(LinePhase.BETA);
			break;
		}
			
		// A value of -1 or lower leaves the cookie alone. For N of 0 or more, the saved login
		// cookie gets an expiry N days from now; for example, N = 30 gives today plus 30 days, and
		// the login info is saved.
		final int cookieExpiryDate = loader.getLoginCookieExpiryDate();
		if (-1 < cookieExpiryDate) {
			PersistentLoginInfo loginInfo = LoginInfoHelper.getLoginInfo();
			if (loginInfo != null && loginInfo.getAuthCookie() != null) {
				Cookie cookie = LoginFacade.getLoginCookie();
				if (cookie != null) {
					Calendar cal = Calendar.getInstance();
					cal.add(Calendar.DATE, cookieExpiryDate);
					((BasicClientCookie) cookie).setExpiryDate(cal.getTime());
					loginInfo.save();
				}
			}
		}

		LocaleSelector localeSelector = LanguageConfig.getLocaleSelector();
		localeSelector.setDefault(LocaleFlag.en);
		// The same loader server type drives both the API client and the network test helper.
		PickBaseApi.setServerType(loader.getServerType());
		NetworkTestUtils.setServerType(loader.getServerType());

		FrameTypePreferencesHelper.setContext(context);
		DateUtils.setContext(context);
		ImageUrlBuilder.setContext(context);
		// The image server is overridden only when the loader provides a host.
		if (loader.getMigServerHost() != null) {
			ImageUrlBuilder.setMigServer(loader.getMigServerHost());
		}
		PostListAdapter.setContext(context);
		DialogHelper.init();
		
		container.registerBean(ActivityStackManager.class);
	}
	
	/**
	 * Sets the camera resource and help-board server types from the loader. It runs after
	 * pickInitLineCameraSpecificConfiguration has filled in the host for each type.
	 */
	private static void pickInitLoaderDependentProperties(final Context context) {
		ServerTypeHelper.setServerType(loader.getCameraResourceServerType());
		BBSHelpHelper.setServerType(loader.getBBSHelpServerType());
	}
	
	/**
	 * Assigns a host to every phase of the camera download servers and of the resource API and
	 * static servers. Which phase is used is chosen later from the loader.
	 */
	private void pickInitLineCameraSpecificConfiguration() {
		CameraServerHelper.ServerType.ALPHA.setServer("http://alpha.dl.camimg.line.quatenex.jp/pickcamera/res2/");
		CameraServerHelper.ServerType.BETA.setServer("http://beta.dl.camimg.line.quatenex.jp/pickcamera/res2/");
		CameraServerHelper.ServerType.STAGED.setServer("http://admin.camera.line.quatenex.jp/pickcamera-admin/staged/res2/");
		CameraServerHelper.ServerType.RELEASE.setServer("http://dl.camimg.line.quatenex.jp/pickcamera/res2/");

		ServerType.ALPHA.setServer("http://api.pick.line.alpha.quatenex.jp");
		ServerType.BETA.setServer("http://api.pick.line.beta.quatenex.jp");
		ServerType.STAGED.setServer("http://api.pick.line.quatenex.jp/staged");
		ServerType.RELEASE.setServer("http://api.pick.line.quatenex.jp");

		ServerType.ALPHA.setStaticServer("http://alpha.camera.line.quatenex.jp/pick");
		ServerType.BETA.setStaticServer("http://beta.camera.line.quatenex.jp/pick");
		ServerType.STAGED.setStaticServer("http://camera.line.quatenex.jp/staged/pick");
		ServerType.RELEASE.setStaticServer("http://camera.line.quatenex.jp/pick");
	}

	
	/**
	 * Builds a one-line description of process, package, heap and cache paths. apptInfo is
	 * assigned only at the end, so any exception returns "". For example, a null context leaves
	 * packageName "" and then getContext() at the heap lookup throws, so the result is "".
	 */
	public static String toInfoString() {
		String apptInfo = "";   
		do {
			try {
				String packageName = "";
				int versionCode = 0;
				String versionName = "";
				String installTime = "";
				String updateTime = "";
				String process = getCurrentProcessName();
				int pid = android.os.Process.myPid();
				long tid = Thread.currentThread().getId();
				int uid = android.os.Process.myUid();
				
				Context context = PickApplication.getContext();
				if (context != null) {
					packageName = context.getPackageName();
					try {
						PackageInfo pi = context.getPackageManager().getPackageInfo(packageName, 0);
						versionCode = pi.versionCode;
						versionName = pi.versionName;
						// Install and update times exist only on Gingerbread and higher. If
						// parsing the millisecond strings fails, the raw millisecond values stay
						// in the output.
						if (true == DeviceUtils.isGingerbreadOrHigher()) {
							installTime = String.valueOf(pi.firstInstallTime);
							updateTime = String.valueOf(pi.lastUpdateTime);
							
							try {
								Date installInfoDate = DateUtils.getDateFromStr(installTime);
								installTime = installInfoDate.toLocaleString();
								Date updateInfoDate = DateUtils.getDateFromStr(updateTime);
								updateTime = updateInfoDate.toLocaleString();
							} catch(Exception e) {
								e.printStackTrace();
							}
						}
					} catch(Exception e) {
            			e.printStackTrace();
            		}
				}
				
				ActivityManager am = (ActivityManager) getContext().getSystemService(ACTIVITY_SERVICE);
				int smallHeapSize = am.getMemoryClass();
				int largeHeapSize = 0;
				// The large heap class is read only on Honeycomb and higher; below that it is
				// reported as 0.
				if (true == DeviceUtils.isHoneycombOrHigher()) {
					largeHeapSize = am.getLargeMemoryClass();
				}
				
				apptInfo = String.format(Locale.US, "Process=%s, pid=%d, tid=%d, uid=%d, Debuggable=%b, Package=%s, VerCode=%d, VerName=%s, Install=%s, Update=%s, Heap=%dM, LargeHeap=%dM, MaxFragment=%d, Cache(Small)=\"%s\", Cache(Big)=\"%s\", Upload=\"%s\"",
						process, pid, tid, uid, DeviceUtils.isDebuggable(), 
						packageName, versionCode, versionName,
						installTime, updateTime, 
						smallHeapSize, largeHeapSize, BaseFragmentActivity.FragmentManager.MAX_FRAGMENT_PER_APP,
						ImageFactory.getCacheDirSmall(), ImageFactory.getCacheDirBig(), UploadUtils.getUploadPath());
			} catch (Exception e) {
				e.printStackTrace();
            }
		} while (false);
		
		return apptInfo;
	}

	@Override
	public String toString() {
		String propInfo = "";   
		do {
			try {
				propInfo = String.format(Locale.US, "[Device] %s\n[Application] %s\n[Properties] %s", DeviceUtils.toInfoString(), toInfoString(), loader.toString());
            } catch (Exception e) {
            	e.printStackTrace();
    		} catch (Error err) {
    			err.printStackTrace();
            }
		} while (false);
		
		return propInfo;
	}
	
	@SuppressLint("ShowToast")
	public static void init(Context context) {
		initLoaderDependentProperties(context);

		if (context.getApplicationContext() != null) {
			// Statistics are initialised only when the context has an application context.
			NstatFactory.init(context, APP_ID, NSTAT_VER);
		}

		try {
			// A failure here is printed and ignored, so later code reads whatever userAgent the
			// client holds.
			HandyHttpClientImpl.init(context, APP_ID);
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (AppConfig.isDebug()) {
			LOG.debug("user agent : " + HandyHttpClientImpl.userAgent);
		}

		CustomToastHelper.setContext(context);

		ProcessHelper.setContext(context);
		PlatformUtils.setContext(context);
		GraphicUtils.setContext(context);

		DeviceInfo.setContext(context);

		container.registerBean(Toast.class, Toast.makeText(context, "", Toast.LENGTH_SHORT));
		container.registerBean(CustomToast.class, new CustomToast(context));
	}

	/**
	 * Sets the debug flag and logging first, then the phase, statistics host, notice and camera
	 * server types, and the stamp history limit, all from the loader.
	 */
	private static void initLoaderDependentProperties(final Context context) {
		
		AppConfig.setDebug(loader.getDebug());
		initNelo(context);

		AppConfig.setPhase(loader.getPhase());
		AppConfig.setNstatPhase(loader.getPhase());
		NstatFactory.setServerHost(loader.getNstatServerHost());

		LANHelper.setServerType(loader.getLANServerType());
		CameraServerHelper.setServerType(loader.getCameraServerType());

		HistoryType.setHistoryMax(loader.getStampHistoryMax());
	}
	
	@Deprecated
	private static synchronized void setupErrorReport(Context context) {
		if (null == systemUncaughtExceptionHandler) {		
			Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
			if(handler instanceof UncaughtExceptionIgnoreHandler) {
				return;
			}
			if(handler instanceof ErrorReporter) {
				return;
			}
			if(null != handler) {
				systemUncaughtExceptionHandler = handler;
				ErrorReporter.setup(context, PROJECT_ID, loader.getPhase(), systemUncaughtExceptionHandler, new ErrorReportMaker(){
					@Override
					public String makeReport(Context context, String title, Throwable t) {
						String message = "";
						String deviceInfo = "";
                        // The report and the device info are each built in their own try, so
                        // either one can fail and the other is still returned.
                        try {
							message = DefaultErrorReportMaker.getInstance().makeReport(context, title, t);
                        } catch (Exception e) {
                    		e.printStackTrace();
                		}
                        try {
							deviceInfo = PickApplication.getPickApplication().toString();
                        } catch (Exception e) {
                    		e.printStackTrace();
                		}

						return (message + deviceInfo);
					}});
				UncaughtExceptionIgnoreHandler.setup(systemUncaughtExceptionHandler);
			}
		} else {
			Thread.setDefaultUncaughtExceptionHandler(systemUncaughtExceptionHandler);
		}
	}

	private static void initNelo(Context context)
	{
		// Only Phase.BETA counts as beta; every other phase reports to the release project.
		boolean isNelo2BetaMode = loader.getPhase() == Phase.BETA ? true : false;
		NeloLog.init(context, NELO2_REPORT_SERVER, NELO2_REPORT_PORT, isNelo2BetaMode ? NELO2_BETA_PROJECT_APP_ID : NELO2_RELEASE_PROJECT_APP_ID, DeviceUtils.getAppVersionName());
		
		// Turns NeloLog's debug mode on or off to match the loader's debug flag.
		boolean enableNeloLog = loader.getDebug();
		NeloLog.isDebug(enableNeloLog);
	}

	/**
	 * <p>
	 * LAN 을 초기화 한다.
	 * <p>
	 * LAN 콜백 리스너를 등록한다.
	 * 
	 */
	private void initLAN() {
		/* LineNotice 초기화 */
		LineNotice.init(this);

		/* LAN 콜백 리스너 등록 */
		LineNotice.setNoticeListener(this.lanListener);

		// Language and country are read from the device default locale once, at startup.
		Locale locale = Locale.getDefault();
		String language = LanguageUtil.getLanguageCode(locale);
		String country = LanguageUtil.getCountryCode(locale);

		LineNoticeConfig.setAppId(LAN_ID);
		LineNoticeConfig.setPhase(LANHelper.getServer());
		LineNoticeConfig.setDomain(LineNoticeDomain.LINE3RD);
		LineNoticeConfig.setLanguage(language);
		LineNoticeConfig.setCountry(country);
		LineNoticeConfig.setMarketCode("googleplay");

		// Called after the notice config is set, so the user id is applied to a configured
		// LineNotice.
		updateLanUserNick();
		
		/* 커스터마이징 설정 */
		BoardInfo configuration = new BoardInfo();
		configuration.newMarkTerm = 30;
		configuration.category = "notice";
		configuration.headerTitle = getString(R.string.setting_news);
		configuration.headerResId = R.drawable.pattern_title_bg;
		LineNoticeConfig.setBoardInfo(configuration);
	}

	/**
	 * Registered in initLAN. Both callbacks have empty bodies, so banners and app links reach this
	 * listener without any action being taken.
	 */
	public LineNoticeListener lanListener = new LineNoticeListener() {
		@Override
		public void onShowBanner(NotificationData notification) {

		}

		@Override
		public void onReceiveAppLink(String appLink) {

		}
	};

	/**
	 * Shows the given link text in a short toast.
	 */
	public void showLinkToast(String appLink) {
		Toast.makeText(this, appLink, Toast.LENGTH_SHORT).show();
	}
}
