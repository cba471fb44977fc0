/*
 * Runs a HandyAsyncCommand in the background and reports its outcome through the command's
 * onResult. The constructor creates an ExceptionDisplayer, and the add methods adjust which
 * exceptions and error codes it shows. doInBackground stores any thrown exception in that
 * displayer. onPostExecute displays it and then passes the boolean result and the same exception
 * to onResult. The displayer is therefore the state shared between the worker step and the UI
 * step, and rules added after onPostExecute has run cannot affect that display.
 */
package jp.quatenex.pick.android.redefinition;

import android.content.Context;
import android.os.SystemClock;

import java.util.concurrent.RejectedExecutionException;

import jp.quatenex.android.common.helper.HandyAsyncCommand;
import jp.quatenex.android.commons.AppConfig;
import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.pick.android.constant.ErrorCode;
import jp.quatenex.pick.android.exception.ExceptionDisplayer;
import jp.quatenex.pick.android.exception.NotModifiedException;

/**
 * AsyncTaskの非同期タスク用継承クラス
 * 
 * AsyncTaskとの相違点は以下の通り
 * ・doInBackground時のエクセプションを捕捉
 * 
 * HandyAsyncTaskとの相違点は以下の通り
 * ・指定したエクセプションをユーザに通知する処理を自動で行う
 */
public class HandyAsyncTaskRe extends AsyncTaskRe<Void, Void, Boolean> {

    private static final LogObject LOG = new LogObject("common");

    /** doInBackgoundでエクセプションを捕捉時のエラーメッセージを設定する */
    protected ExceptionDisplayer exceptionDiplayer;
    /**
     * 非同期処理の際に実行するコマンド<br>
     * 実行結果はonPostExecuteでonResultに通知する
     */
    private HandyAsyncCommand asyncCmd;
    /** Activityコンテキスト */
    protected Context context;

    /**
     * コンストラクタ<br>
     * 
     * @param asyncCmd
     *            非同期処理で実行するコマンド
     */

    public HandyAsyncTaskRe(final Context context, final HandyAsyncCommand asyncCmd) {
        // Defaults showException to true.
        this(context, asyncCmd, true);
    }

    /**
     * コンストラクタ<br>
     * 
     * @param asyncCmd
     *            非同期処理で実行するコマンド
     * @param showException
     *            既定エクセプションの表示フラグ
     */

    public HandyAsyncTaskRe(final Context context, final HandyAsyncCommand asyncCmd, boolean showException) {
        this.context = context;
        this.asyncCmd = asyncCmd;
        exceptionDiplayer = new ExceptionDisplayer(context, showException);
        // Registered on every instance before any rule a caller adds.
        exceptionDiplayer.addAlwaysHideException(NotModifiedException.class);
    }

    /**
     * doInBackgroundでキャッチしたエクセプションが任意のエクセプションの場合、<br>
     * エラーフラッシュに実行エクセプションのメッセージを明示する
     */
    public void addAlwaysShowException(Class<? extends Exception> clazz) {
        exceptionDiplayer.addAlwaysShowException(clazz);
    }

    /**
     * doInBackgroundでキャッチしたエクセプションが任意のエクセプションの場合、<br>
     * エラーフラッシュを表示しない
     */
    public void addAlwaysHideException(Class<? extends Exception> clazz) {
        exceptionDiplayer.addAlwaysHideException(clazz);
    }

    /**
     * doInBackgroundでキャッチしたエクセプションがRequestExceptionの時エラーコードが任意のエラーコードの場合、<br>
     * エラーフラッシュに実行エクセプションのメッセージを明示する
     */
    public void addAlwaysShowErrorCode(ErrorCode errorCode) {
        exceptionDiplayer.addAlwaysShowErrorCode(errorCode);
    }

    /**
     * doInBackgroundでキャッチしたエクセプションがRequestExceptionの時エラーコードが任意のエラーコードの場合、<br>
     * エラーフラッシュを表示しない
     */
    public void addAlwaysHideErrorCode(ErrorCode errorCode) {
        exceptionDiplayer.addAlwaysHideErrorCode(errorCode);
    }

    /**
     * doInBackgroundでコマンドを実行する
     * 
     * 非同期処理実行時にエクセプションが実行された場合はFALSEを返却する
     */
    @Override
    protected Boolean doInBackground(final Void... params) {
        boolean b;
        // A missing context or command makes the task report false without storing any exception
        // in the displayer.
        if (context == null || asyncCmd == null) {
            return false;
        }
        try {
            // currentThreadTimeMillis counts this thread's CPU time, not wall-clock time, so
            // blocking waits are left out. For example, a call blocked 2 s on I/O that used 30 ms
            // of CPU logs about 30.
            final long cur = SystemClock.currentThreadTimeMillis();
            b = asyncCmd.executeExceptionSafely();
            LOG.debug(String.format("elapsed time in : %d", SystemClock.currentThreadTimeMillis() - cur));
        } catch (Exception e) {
            exceptionDiplayer.setException(e);
            b = false;
            // The stack trace is logged only when AppConfig.isDebug() is true, but the exception
            // is always kept for onPostExecute.
            if (AppConfig.isDebug()) {
                LOG.error(e);
            }
        }
        return b;
    }

    /**
     * doInBackgound実行後にUIを操作
     * 実行結果とエクセプションをonResultで通知する
     */
    @Override
    protected void onPostExecute(Boolean result) {
        // Display happens before the callback, using the exception stored by doInBackground.
        exceptionDiplayer.displayException();
        // Normalises null to false so onResult and the parent always get a definite value.
        if (result == null) {
            result = false;
        }
        if (asyncCmd != null) {
            asyncCmd.onResult(result, exceptionDiplayer.getException());
        }
        super.onPostExecute(result);
    }

    /**
     * Executorに非同期タスクとして登録できない場合に呼ばれる
     */
    @Override
    public void onRejected() {
        // The displayer is bypassed here, so this failure reaches the command as false plus a new
        // RejectedExecutionException but is not displayed.
        if (asyncCmd != null) {
            asyncCmd.onResult(false, new RejectedExecutionException());
        }
    }
}
