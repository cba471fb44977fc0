/*
 * Adds an unauthorized-response check on top of ProgressAsyncTaskRe. After the background work
 * ends, the captured exception is passed to UnauthorizedExceptionHelper. When that helper reports
 * it handled the exception, only the progress dialog is dismissed and the normal result handling
 * is skipped.
 */
package jp.quatenex.pick.android.redefinition;

import android.content.Context;

import jp.quatenex.android.common.helper.AsyncCommand;
import jp.quatenex.android.common.helper.HandyAsyncCommand;
import jp.quatenex.android.common.helper.UnauthorizedExceptionHelper;
import jp.quatenex.pick.android.helper.DialogHelper;

/**
 * 401に反応するalertを実装済みのプログレスAsyncTask<br>
 * 401のエクセプションが処理された場合、表示されるプログレスを消す
 */
public class ErrorAwareProgressAsyncTaskRe extends ProgressAsyncTaskRe {

    /**
     * コンストラクタ<br>
     * 
     * @param asyncCmd
     *            非同期処理で実行するコマンド
     */
    public ErrorAwareProgressAsyncTaskRe(final Context context, final AsyncCommand asyncCmd) {
        super(context, asyncCmd);
    }

    /**
     * コンストラクタ<br>
     * 
     * @param handyAsyncCommand
     *            非同期処理で実行するコマンド
     */
    public ErrorAwareProgressAsyncTaskRe(final Context context, final HandyAsyncCommand handyAsyncCommand) {
        super(context, handyAsyncCommand);
    }

    /**
     * 既定処理を実行
     * 
     * 401が原因で実行しない動作の場合、プログレスダイアログを閉じて何も実行しない
     */
    @Override
    protected void onPostExecute(Boolean result) {
        // On true, the parent's onPostExecute never runs, so neither the exception display nor any
        // command callback happens for this task.
        if (UnauthorizedExceptionHelper.processIfExceptionRaised(exceptionDiplayer.getException(), context)) {
            try {
                // A failing dismiss is only printed, so this UI-thread step cannot throw.
                DialogHelper.dismissSafe(pd);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            super.onPostExecute(result);
        }
    }
}
