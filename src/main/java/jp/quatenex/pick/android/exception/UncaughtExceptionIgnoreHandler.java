package jp.quatenex.pick.android.exception;

import android.database.sqlite.SQLiteDiskIOException;
import android.os.Build;
import android.util.Log;

/**
 * 메인 쓰레드가 아닌 쓰레드에서 발생한 지정된 예외를 무시하기 위한 UncaughtExceptionHandler 구현 클래스.
 */
public class UncaughtExceptionIgnoreHandler implements Thread.UncaughtExceptionHandler {
    private static final String TAG = "UncaughtExceptionIgnore";

    // 지정된 Throwable에 대해 회피가능한 에러를 위한 아이템 클래스
    private static class IgnoreItem {
        public String device; // 회피 가능한 디바이스 환경을 제한 할 수 있음, null이면 모두 적용됨.
        public Class<? extends Throwable> clazz; // 회피할 Exception의 Class 형식
        public String callAtStack; // 회피할 시점의 콜스택 (클래스명.메소드명)

        public IgnoreItem(String device, Class<? extends Throwable> clazz, String callAtStack) {
            this.device = device;
            this.clazz = clazz;
            this.callAtStack = callAtStack;
        }
    }

    /**
     * 회피 가능한 예외가 발생하는 케이스들을 회피할 예외로 등록한다.
     */
    private static IgnoreItem[] ignoreItems = new IgnoreItem[] {
            new IgnoreItem(null, NullPointerException.class, "android.webkit.WebViewDatabase.initDatabase"),
            new IgnoreItem(null, SQLiteDiskIOException.class, "android.database.sqlite.SQLiteStatement.native_execute"),
            new IgnoreItem(null, SQLiteDiskIOException.class, "android.database.sqlite.SQLiteStatement.native_1x1_long"),
    };

    /**
     * Starts at 1 but is overwritten in the constructor with the ID of the thread that builds the
     * handler.
     */
    private volatile long mainThreadId = 1; // 이 핸들러를 생성한 메인 쓰레드의 ID

    private volatile Thread.UncaughtExceptionHandler systemUncaughtExceptionHandler = null;
    private volatile Thread.UncaughtExceptionHandler previousRegisteredHandler = null;      // 이 클래스 생성시점에 등록되어 있던 UncaughtExceptionHandler

    /**
     * Not volatile or synchronized, so concurrent crashes may each read a stale count.
     */
    private int uncaughtExceptionCheckCount = 0;

    public UncaughtExceptionIgnoreHandler(Thread.UncaughtExceptionHandler systemUncaughtExceptionHandler,  Thread.UncaughtExceptionHandler previousRegisteredHandler) {
        this.systemUncaughtExceptionHandler = systemUncaughtExceptionHandler;
        this.previousRegisteredHandler = previousRegisteredHandler;
        // Whatever thread calls the constructor is taken as the main thread, so setup must run on
        // it or main-thread crashes could be ignored.
        this.mainThreadId = Thread.currentThread().getId();
    }

    /**
     * 기존 Default Handler가 있으면 이 핸들러를 Default Handler로 등록한다.
     * @param systemUncaughtExceptionHandler
     */
    public static synchronized void setup(Thread.UncaughtExceptionHandler systemUncaughtExceptionHandler) {
        // Wraps only an existing default handler; with none registered, nothing is installed and
        // crashes keep the platform behaviour.
        Thread.UncaughtExceptionHandler previousRegisteredHandler = Thread.getDefaultUncaughtExceptionHandler();
        if (null != previousRegisteredHandler) {
            UncaughtExceptionIgnoreHandler uncaughtExceptionIgnoreHandler = new UncaughtExceptionIgnoreHandler(systemUncaughtExceptionHandler, previousRegisteredHandler);
            Thread.setDefaultUncaughtExceptionHandler(uncaughtExceptionIgnoreHandler);
        }
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        boolean needCheck = false;

        // Any failure while matching is printed and swallowed so the crash still reaches a real
        // handler below.
        try {
            if (null != thread) {
                long currentThreadId = thread.getId();
                // Crashes on the main thread are never ignored, since swallowing them would leave
                // the UI thread dead.
                if (mainThreadId != currentThreadId) {
                    needCheck = true;
                }
            }

            if (true == needCheck && true == isIgnoredException(thread, ex)) {
                if (null != ex) {
                    Log.i(TAG, "--- Exception ignored begin ---------------");
                    ex.printStackTrace();
                    Log.i(TAG, "--- Exception ignored end ---------------");
                }
                // Returning without delegating lets the thread die while the process keeps
                // running.
                return;
            }
        } catch (Throwable ignore) {
            ignore.printStackTrace();
        }

        // The first two crashes go to the previous handler and later ones to the system handler;
        // with count 2 the third call takes this branch.
        if (1 < uncaughtExceptionCheckCount) {
            // 이미 두 번 이상 전달된 경우에는 시스템 핸들러로 넘긴다.
            if (null != systemUncaughtExceptionHandler) {
                systemUncaughtExceptionHandler.uncaughtException(thread, ex);
            }
        } else {
            ++uncaughtExceptionCheckCount;
            if (null != previousRegisteredHandler) {
                previousRegisteredHandler.uncaughtException(thread, ex);
            }
        }
    }

    /**
     * 지정된 Exception이 회피가능한 Excption 인지 체크한다.
     * @param thread
     * @param ex
     * @return 회피 가능한 예외라면 true, 회피 불가능한 예외라면 false를 리턴
     */
    public static boolean isIgnoredException(Thread thread, Throwable ex) {
        // A null thread or throwable never matches, so it is always passed on.
        if (null == thread || null == ex) {
            return false;
        }

        for (IgnoreItem ignoreItem : ignoreItems) {
            // A null device matches every device; otherwise the name must equal Build.DEVICE
            // exactly.
            if ((null != ignoreItem.device) && (false == ignoreItem.device.equals(Build.DEVICE))) {
                continue;
            }
            // Exact class match only; subclasses of the listed exception are not ignored.
            if (false == ignoreItem.clazz.equals(ex.getClass())) {
                continue;
            }

            String callAtStack = ignoreItem.callAtStack;
            StackTraceElement[] elements = ex.getStackTrace();
            for (StackTraceElement element : elements) {
                // Matches "Class.method" anywhere in the trace, not just the top frame, so a deep
                // framework call also counts.
                String stackLine = element.getClassName() + "." + element.getMethodName();
                if (true == callAtStack.equals(stackLine)) {
                    return true;
                }
            }
        }

        return false;
    }
}
