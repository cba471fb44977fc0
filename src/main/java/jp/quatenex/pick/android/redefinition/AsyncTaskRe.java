package jp.quatenex.pick.android.redefinition;

import jp.quatenex.pick.android.common.helper.CustomAsyncTask;

/**
 * The base of the application's *Re tasks: an AsyncTask of its own that behaves the same on every
 * OS version (see CustomAsyncTask).
 */
public abstract class AsyncTaskRe<Params, Progress, Result> extends CustomAsyncTask<Params, Progress, Result> {
}
