/*
 * Adds or removes a favorite, given its id and FavoriteAPI.FavoriteType, on a background task and
 * reports the outcome through an optional OnRequest. Both entry points require a login, a
 * non-blank id and an id not already in the static requestSet. Removal first asks for confirmation
 * and marks the id as pending only once OK is pressed. FavoriteRequest calls FavoriteAPI on an
 * ErrorAwareAsyncTask and frees the id in onResult. A server code saying the wanted state already
 * holds ends the request with no listener callback.
 */
package jp.quatenex.pick.android.helper;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.app.FragmentActivity;

import java.util.HashSet;
import java.util.Set;

import jp.quatenex.android.common.helper.HandyAsyncCommand;
import jp.quatenex.common.android.login.LoginFacade;
import jp.quatenex.pick.R;
import jp.quatenex.pick.android.api.FavoriteAPI;
import jp.quatenex.pick.android.asynchronous.ErrorAwareAsyncTask;
import jp.quatenex.pick.android.constant.ErrorCode;
import jp.quatenex.pick.android.dialogfragment.AlertDialogFragment;
import jp.quatenex.pick.android.exception.InvalidStatusCodeExceptionEx;
import jp.quatenex.pick.android.redefinition.HandyAsyncTaskRe;
import jp.quatenex.pick.android.util.StringUtils;

public class FavoriteHelper
{
    /**
     * Pending ids, keyed only by the id string and not by type. An add and a remove for the same
     * id therefore exclude each other, and so do two types that share an id string.
     */
    private final static Set<String> requestSet = new HashSet<String>();

    public static void addFavorite(Activity activity, String favoriteId, FavoriteAPI.FavoriteType favoriteType,
            OnRequest listener)
    {
        if (LoginFacade.isLogined() == false)
        {
            DialogHelper.showDialog(activity, DialogHelper.DIALOG_CONFIRM_TO_LOG_IN);
            return;
        }

        // A blank or pending id returns silently, and the listener is never called.
        if (isPossible(favoriteId) == false)
            return;
        requestSet.add(favoriteId);

        FavoriteRequest request = new FavoriteRequest(activity, true, favoriteId, favoriteType, listener);
        request.execute();
    }

    public static void removeFavorite(final FragmentActivity activity, final String favoriteId, final FavoriteAPI.FavoriteType favoriteType,
            final OnRequest listener)
    {
        if (LoginFacade.isLogined() == false)
        {
            DialogHelper.showDialog(activity, DialogHelper.DIALOG_CONFIRM_TO_LOG_IN);
            return;
        }

        // The check runs before the dialog, but the id is reserved only in the OK handler, so
        // pressing Cancel leaves requestSet unchanged.
        if (isPossible(favoriteId) == false)
        {
            return;
        }

        new AlertDialogFragment.Builder(activity, true)
            .setMessage(R.string.dialog_to_refuse_favorite)
            .setSimpleNegativeButton()
            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {
                    // The id is reserved only after confirmation, right before the request starts.
                    requestSet.add(favoriteId);
                    final FavoriteRequest request = new FavoriteRequest(activity, false, favoriteId, favoriteType, listener);
                    request.execute();
                }
            })
            .show();
    }

    protected static boolean isPossible(String favoriteId)
    {
        if (StringUtils.isBlank(favoriteId))
            return false;

        if (requestSet.contains(favoriteId))
            return false;

        return true;
    }

    private static class FavoriteRequest
    {
        final Context context;
        final boolean requestAdd;
        final FavoriteAPI.FavoriteType favoriteType;
        final String favoriteId;
        final OnRequest listener;

        public FavoriteRequest(Context context, boolean requestAdd, String favoriteId, FavoriteAPI.FavoriteType favoriteType,
                OnRequest listener)
        {
            this.context = context;
            this.requestAdd = requestAdd;
            this.favoriteId = favoriteId;
            this.favoriteType = favoriteType;
            this.listener = listener;
        }

        public void execute()
        {
            if (listener != null)
                listener.onPrepared();

            HandyAsyncTaskRe task = new ErrorAwareAsyncTask(context, new HandyAsyncCommand()
            {
                @Override
                public boolean executeExceptionSafely()
                {
                    FavoriteAPI api = new FavoriteAPI();
                    if (requestAdd)
                        return api.addFavorite(favoriteType, favoriteId);
                    return api.removeFavorite(favoriteType, favoriteId);
                }

                @Override
                public void onResult(boolean result, Exception e)
                {
                    // The id is freed first, so it leaves the set on every outcome, including the
                    // silent returns below.
                    requestSet.remove(favoriteId);

                    if (e != null && e instanceof InvalidStatusCodeExceptionEx)
                    {
                        InvalidStatusCodeExceptionEx invalidStatus = (InvalidStatusCodeExceptionEx)e;
                        ErrorCode errorCode = ErrorCode.valueOf(invalidStatus.actualCode);
                        switch (errorCode)
                        {
                        // Unlike BlockHelper, these returns skip the listener entirely. Adding an
                        // id the server says is already a favorite calls neither onSuccess nor
                        // onFailed, even though onPrepared has already run.
                        case CODE_FAVORITE_ALREADY:
                            if (requestAdd)
                                return;
                            break;
                        case CODE_FAVORITE_REMOVED:
                            if (requestAdd == false)
                                return;
                            break;
                        default:
                            break;
                        }
                    }

                    // All other cases are reported from the command's result: true gives
                    // onSuccess, and false gives onFailed with the exception, which may be null.
                    if (listener != null)
                    {
                        if (result)
                            listener.onSuccess();
                        else
                            listener.onFailed(e);
                    }
                }
            });

            // Both already-done codes are registered with the task's always-hide list, matching
            // the two codes that return silently above.
            task.addAlwaysHideErrorCode(ErrorCode.CODE_FAVORITE_ALREADY);
            task.addAlwaysHideErrorCode(ErrorCode.CODE_FAVORITE_REMOVED);
            task.execute();
        }
    }

    /**
     * When a listener is given, onPrepared runs before the task starts. Afterwards at most one of
     * onSuccess or onFailed follows, and neither follows when the server reports
     * CODE_FAVORITE_ALREADY on an add or CODE_FAVORITE_REMOVED on a remove.
     */
    public static interface OnRequest
    {
        public void onPrepared();

        public void onSuccess();

        public void onFailed(Exception e);
    }
}
