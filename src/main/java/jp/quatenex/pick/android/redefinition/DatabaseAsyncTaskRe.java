/*
 * Runs a subclass's database work off the UI thread and turns its outcome into one of two
 * callbacks. doInBackground calls executeDbWork and turns any exception into false. onPostExecute
 * then calls onSucceeded only for a true result and onFailed for anything else, including null.
 * onRejected also goes to onFailed, so a subclass sees failure the same way whether the work
 * threw, returned false or was never accepted.
 */
package jp.quatenex.pick.android.redefinition;

import jp.quatenex.android.commons.lang.LogObject;

/**
 * 口ーカルデータベースに接続する非同期タスク用継承クラス<br>
 * 簡略化したAsyncTaskクラス。
 * 
 * <pre>
 * AsyncTaskとの相違点
 *   ・doInBackground時のエクセプションを捕捉
 * </pre>
 */
public abstract class DatabaseAsyncTaskRe extends AsyncTaskRe<Void, Void, Boolean> {
    private static final LogObject LOG = new LogObject("common");

    /**
     * コンストラクタ
     */
    public DatabaseAsyncTaskRe() {
    }

    /**
     * doInBackgroundのデータベース処理を実行する<br>
     * 非同期処理実行時にエクセプションが実行された場合はFALSEを返却する
     */
    @Override
    protected Boolean doInBackground(final Void... params) {
        boolean b;
        try {
            b = executeDbWork();
        } catch (Exception e) {
            // The exception is logged and swallowed, so onFailed cannot tell a thrown error from a
            // plain false return.
            LOG.error("executeDbWork Error", e);
            b = false;
        }
        return b;
    }

    /**
     * doInBackgound実行後に呼ばれる<br>
     * 実行結果に応じてonSucceeded、onFailedメソッドをコールする
     */
    @Override
    protected void onPostExecute(final Boolean result) {
        if (result != null && result.booleanValue() == true) {
            onSucceeded();
        } else {
            onFailed();
        }
    }

    /**
     * Executorに非同期タスクとして登録できない場合に呼ばれる
     */
    @Override
    public void onRejected() {
        onFailed();
    }

    /**
     * データベース処理を行う<br>
     * 当メソッドがFALSEを返却した場合は
     * onFailedが、TRUEを返却した場合はonSucceededがコールされる
     * 
     * @return　実行結果。Falseの場合はonFailedが、TRUEの場合はonSucceededが呼ばれる
     */
    protected abstract boolean executeDbWork();

    /**
     * すべてのタスク実行に成功した場合に利用したいメソッドを実装する<br>
     * ＵＩ処理も行える
     */
    protected abstract void onSucceeded();

    /**
     * 何らかのタスク実行に失敗した場合に利用したい処理を実装する<br>
     * フィールド変数に失敗結果を保持するかどうかは各処理に委ねる。
     * 例：DBからのfetch処理を実行中に何らかの異常が起きた
     */
    protected void onFailed() {
    }
}
