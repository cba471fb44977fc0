/*
 * Runs a command in the background behind a progress dialog, then reports the result in whichever
 * callback style the command was given as. onPreExecute builds and shows the dialog from the
 * stored settings, so hideProgressDialog, setProgressMessage and setCancelable only take effect if
 * called before execution. doInBackground runs the command and stores any exception in
 * exceptionDiplayer. onPostExecute dismisses the dialog, displays the exception, and dispatches
 * either to the AsyncCommand callbacks or to HandyAsyncCommand.onResult. The dialog pd and the
 * displayer are the state shared across these steps, and both are protected so subclasses can
 * reach them.
 */
package jp.quatenex.pick.android.redefinition;

import android.content.Context;
import android.content.DialogInterface;
import android.os.SystemClock;

import jp.quatenex.android.common.helper.AsyncCommand;
import jp.quatenex.android.common.helper.HandyAsyncCommand;
import jp.quatenex.android.common.helper.SimpleCommand;
import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.pick.android.constant.ErrorCode;
import jp.quatenex.pick.android.custom.ProgressDialogUx;
import jp.quatenex.pick.android.exception.ExceptionDisplayer;
import jp.quatenex.pick.android.helper.DialogHelper;

/**
 * AsyncTaskの非同期タスク用継承クラス 
 * 
 * AsyncTaskとの相違点は以下の通り
 * ・doInBackground時のエクセプションを捕捉
 * 
 * AsyncCommandとの相違点は以下の通り
 * ・指定したエクセプションをユーザに通知する処理を自動で行う
 * 
 */
public class ProgressAsyncTaskRe extends AsyncTaskRe<Void, Void, Boolean> {

    private static final LogObject LOG = new LogObject("common");
    /** doInBackgoundでエクセプションを捕捉時のエラーメッセージを設定する */
    protected ExceptionDisplayer exceptionDiplayer;
    /** Activityコンテキスト */
    protected Context context;
    /** プログレスダイアログ */
    protected ProgressDialogUx pd;
    /** 実行結果を通知する場合はAsyncCommandを受け取る */
    private AsyncCommand asyncCommand;
    /** doInBackgroundでこの変数に指定されたコマンドを実行する */
    private SimpleCommand simpleCommand;
    /** doInBackgroundの結果をonResultで受け取る場合に利用する */
    private HandyAsyncCommand handyAsyncCommand;
    /** プログレスダイアログを非表示にするかを決めるフラグ */
    private boolean hideProgressDialog;
    /** プログレスダイアログのメッセージ */
    private String progressMessage;

    /**
     * Applied to the dialog in onPreExecute; it defaults to true.
     */
    private boolean cancelable;

    /**
     * コンストラクタ<br>
     * 
     * @param asyncCmd
     *            非同期処理で実行するコマンド
     */
    public ProgressAsyncTaskRe(final Context context, final AsyncCommand asyncCmd) {
        this(context, asyncCmd, true);
    }

    /**
     * コンストラクタ<br>
     * 
     * @param handyAsyncCommand
     *            非同期処理で実行するコマンド
     */
    public ProgressAsyncTaskRe(final Context context, final HandyAsyncCommand handyAsyncCommand) {
        this(context, handyAsyncCommand, true);
    }

    /**
     * コンストラクタ<br>
     * 
     * @param asyncCmd
     *            非同期処理で実行するコマンド
     * @param showException
     *            既定エクセプションの表示フラグ
     */
    public ProgressAsyncTaskRe(final Context context, final AsyncCommand asyncCmd, final boolean showException) {
        // Every field is reset first, so at most one of asyncCommand and handyAsyncCommand is
        // non-null, and that decides the callback branch in onPostExecute.
        this.hideProgressDialog = false;
        this.progressMessage = "";
        this.asyncCommand = null;
        this.handyAsyncCommand = null;
        this.simpleCommand = null;
        this.cancelable = true;
        this.context = context;
        // The same object is the SimpleCommand executed in doInBackground and the AsyncCommand
        // notified afterwards.
        this.simpleCommand = asyncCmd;
        this.asyncCommand = asyncCmd;
        exceptionDiplayer = new ExceptionDisplayer(context, showException);
    }

    /**
     * コンストラクタ<br>
     * 
     * @param handyAsyncCommand
     *            非同期処理で実行するコマンド
     * @param showException
     *            既定エクセプションの表示フラグ
     */
    public ProgressAsyncTaskRe(final Context context, final HandyAsyncCommand handyAsyncCommand,
            final boolean showException) {
        this.hideProgressDialog = false;
        this.progressMessage = "";
        this.asyncCommand = null;
        this.handyAsyncCommand = null;
        this.simpleCommand = null;
        this.cancelable = true;
        this.context = context;
        // Here the HandyAsyncCommand both runs the work and receives onResult, while asyncCommand
        // stays null.
        this.simpleCommand = handyAsyncCommand;
        this.handyAsyncCommand = handyAsyncCommand;
        exceptionDiplayer = new ExceptionDisplayer(context, showException);
    }

    /**
     * doInBackgroundでキャッチしたエクセプションが任意のエクセプションの場合、<br>
     * エラーフラッシュに実行エクセプションのメッセージを明示する
     * 
     * @param clazz
     *            任意エクセプションクラス
     */
    public void addAlwaysShowException(final Class<? extends Exception> clazz) {
        exceptionDiplayer.addAlwaysShowException(clazz);
    }

    /**
     * doInBackgroundでキャッチしたエクセプションが任意のエクセプションの場合、<br>
     * エラーフラッシュを表示しない
     * 
     * @param clazz
     *            任意エクセプションクラス
     */
    public void addAlwaysHideException(final Class<? extends Exception> clazz) {
        exceptionDiplayer.addAlwaysHideException(clazz);
    }

    /**
     * doInBackgroundでキャッチしたエクセプションがRequestExceptionの時エラーコードが任意のエラーコードの場合、<br>
     * エラーフラッシュに実行エクセプションのメッセージを明示する
     * 
     * @param errorCode
     *            任意のエラーコードクラス
     */
    public void addAlwaysShowErrorCode(final ErrorCode errorCode) {
        exceptionDiplayer.addAlwaysShowErrorCode(errorCode);
    }

    /**
     * doInBackgroundでキャッチしたエクセプションがRequestExceptionの時エラーコードが任意のエラーコードの場合、<br>
     * エラーフラッシュを表示しない
     * 
     * @param errorCode
     *            任意のエラーコードクラス
     */
    public void addAlwaysHideErrorCode(final ErrorCode errorCode) {
        exceptionDiplayer.addAlwaysHideErrorCode(errorCode);
    }

    /**
     * プログレスダイアログを表示しないかを設定する。<br>
     * 
     * @param hide
     *            プログレスダイアログを表示しない場合のみ、TRUE
     */
    public void hideProgressDialog(final boolean hide) {
        hideProgressDialog = hide;
    }

    /**
     * プログレスダイアログのメッセージを設定する。<br>
     * 
     * @param progressMessage
     *            メッセージ
     */
    public void setProgressMessage(final String progressMessage) {
        this.progressMessage = progressMessage;
    }

    /**
     * プログレスダイアログをキャンセルすること可能かを決定する。
     * 
     * @param cancelable
     *            キャンセル可能の場合はTRUE
     */
    public void setCancelable(final boolean cancelable) {
        this.cancelable = cancelable;
    }

    /**
     * プログレスダイアログを実行中に切り替えたい場合に呼び出す <br>
     * グローバル変数（プログレスダイアログ）がまだ生成されていない場合は実行してもなにもしない
     * 
     * @param msg
     *            プログレスダイアログのメッセージ
     */
    public void changeProgressMessage(final String msg) {
        // Before onPreExecute creates pd, the call is ignored and the stored message is not
        // updated either, so only setProgressMessage sets the dialog's first text.
        if (pd != null) {
            progressMessage = msg;
            pd.setMessage(msg);
        }
    }

    /**
     * doInBackgroundを実行する前に呼ばれるメソッド
     * 
     * ユーザに処理が終わるまで待つ画面を表示する
     */
    @Override
    protected void onPreExecute() {
        // プログレスダイアログを起動
        pd = new ProgressDialogUx(context);
        pd.setMessage(progressMessage);
        pd.setCancelable(cancelable);
        // Cancelling the dialog cancels the task with interruption allowed, and this listener also
        // calls onCancelled directly.
        pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // PDを強制的に閉じる場合だけ、本メソッドが呼ばれる
                LOG.debug("execution cancelled");
                cancel(true);
                onCancelled();
            }
        });

        // show()メソッドが失敗することがある。
        try {
            // If show throws, the error is only logged and the task still runs without a visible
            // dialog.
            pd.show();
            // A hidden dialog is still created and shown first, so pd exists and is dismissed in
            // onPostExecute the same way either way.
            if (true == hideProgressDialog) {
                pd.hide();
            }
        } catch (Exception e) {
            LOG.warn(e);
        }
    }

    /**
     * doInBackgroundでコマンドを実行する
     * 
     * 非同期処理実行時にエクセプションが実行された場合はFALSEを返却する
     */
    @Override
    protected Boolean doInBackground(final Void... params) {
        boolean b;
        // A missing context or command gives false without storing any exception, which leads to
        // onFailed for an AsyncCommand.
        if (context == null || simpleCommand == null) {
            return false;
        }
        try {
            // This is thread CPU time, not wall-clock time, and the log line below includes
            // progressMessage to tell tasks apart.
            final long cur = SystemClock.currentThreadTimeMillis();
            b = simpleCommand.executeExceptionSafely();
            LOG.debug(String.format("elapsed time in (%s): %d", progressMessage,
                    SystemClock.currentThreadTimeMillis() - cur));
        } catch (final Exception e) {
            exceptionDiplayer.setException(e);
            b = false;
        }
        return b;
    }

    /**
     * doInBackgound実行後に呼ばれる<br>
     * 実行結果に応じてonSucceeded、onFailedメソッドをコールする
     */
    @Override
    protected void onPostExecute(Boolean result) {
        // プログレスダイアログを非表示
        try {
            // Dismissal comes first, so the dialog is gone before any error display or callback
            // runs, even when it was hidden.
            DialogHelper.dismissSafe(pd);
        } catch (Exception e) {
            LOG.warn(e);
        }

        // 既定エクセプション表示処理を実行
        exceptionDiplayer.displayException();
        // Null becomes false so the branches below treat it as failure.
        if (result == null) {
            result = false;
        }
        // 呼びもとコールバックを実行
        if (asyncCommand != null) {
            // AsyncCommand is checked before HandyAsyncCommand. On failure it gets onException
            // with the displayer's message when an exception was captured. If the command simply
            // returned false without throwing, it gets onFailed instead.
            if (result) {
                asyncCommand.onSucceeded();
                LOG.debug("asyncJob succeeded");
            } else {
                final Exception e = exceptionDiplayer.getException();
                if (e != null) {
                    asyncCommand.onException(e, exceptionDiplayer.getMessage());
                } else {
                    asyncCommand.onFailed();
                }
                LOG.debug("asyncJob failed : " + exceptionDiplayer.getMessage());
            }
        } else if (handyAsyncCommand != null) {
            // HandyAsyncCommand gets the result and the displayer's exception together in a single
            // call, with no separate success or failure callback.
            final Exception e = exceptionDiplayer.getException();
            handyAsyncCommand.onResult(result, e);
        }
        // The parent's onPostExecute runs only after the dialog is closed and the callback has
        // finished.
        super.onPostExecute(result);
    }
}
