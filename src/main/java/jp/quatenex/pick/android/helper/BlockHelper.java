/*
 * Blocks or unblocks a user, given the user's hash, on a background task and reports the outcome
 * to an optional OnRequest listener. addBlock and removeBlock first require a login and show the
 * log-in dialog when there is none. They then use isPossible and the static requestSet to turn
 * away blank hashes and hashes that already have a request in flight, record the hash, and run a
 * BlockRequest. BlockRequest calls BlockAPI on an ErrorAwareProgressAsyncTaskRe and frees the hash
 * in onResult. It treats a server code saying the wanted state already holds as success.
 */
package jp.quatenex.pick.android.helper;

import android.app.Activity;
import android.content.Context;

import java.util.HashSet;
import java.util.Set;

import jp.quatenex.android.common.helper.HandyAsyncCommand;
import jp.quatenex.common.android.login.LoginFacade;
import jp.quatenex.pick.android.api.BlockAPI;
import jp.quatenex.pick.android.constant.ErrorCode;
import jp.quatenex.pick.android.exception.InvalidStatusCodeExceptionEx;
import jp.quatenex.pick.android.redefinition.ErrorAwareProgressAsyncTaskRe;
import jp.quatenex.pick.android.redefinition.ProgressAsyncTaskRe;
import jp.quatenex.pick.android.util.StringUtils;

public class BlockHelper
{
    /**
     * Hashes whose block or unblock request has not finished yet. One set serves both directions,
     * so a block and an unblock for the same hash cannot overlap. Entries leave the set only in
     * onResult.
     */
    private final static Set<String> requestSet = new HashSet<String>();

    public static void addBlock(Activity activity, String userHash, BlockHelper.OnRequest listener)
    {
        if (LoginFacade.isLogined() == false)
        {
            DialogHelper.showDialog(activity, DialogHelper.DIALOG_CONFIRM_TO_LOG_IN);
            return;
        }

        // A blank or already pending hash ends the call here without any listener callback, so a
        // repeated tap while a request runs is simply ignored.
        if (isPossible(userHash) == false)
            return;
        // The hash is recorded before the task starts, so a second call made while this request
        // runs fails the contains check in isPossible.
        requestSet.add(userHash);

        BlockRequest request = new BlockRequest(activity, true, userHash, listener);
        request.execute();
    }

    public static void removeBlock(Activity activity, String userHash, BlockHelper.OnRequest listener)
    {
        if (LoginFacade.isLogined() == false)
        {
            DialogHelper.showDialog(activity, DialogHelper.DIALOG_CONFIRM_TO_LOG_IN);
            return;
        }

        if (isPossible(userHash) == false)
            return;
        requestSet.add(userHash);

        BlockRequest request = new BlockRequest(activity, false, userHash, listener);
        request.execute();
    }

    protected static boolean isPossible(String userHash)
    {
        if (StringUtils.isBlank(userHash))
            return false;

        if (requestSet.contains(userHash))
            return false;

        return true;
    }

    private static class BlockRequest
    {
        final Context context;
        final boolean requestBlock;
        final String userHash;
        final BlockHelper.OnRequest listener;

        public BlockRequest(Context context, boolean requestBlock, String userHash, BlockHelper.OnRequest listener)
        {
            this.context = context;
            this.requestBlock = requestBlock;
            this.userHash = userHash;
            this.listener = listener;
        }

        public void execute()
        {
            if (listener != null)
                listener.onPrepared();

            // The command's executeExceptionSafely result and any exception it raises both come
            // back through onResult, which maps them onto the listener.
            ProgressAsyncTaskRe task = new ErrorAwareProgressAsyncTaskRe(context, new HandyAsyncCommand()
            {
                @Override
                public boolean executeExceptionSafely()
                {
                    BlockAPI blockApi = new BlockAPI();
                    if (requestBlock)
                        return blockApi.blockUser(userHash);
                    return blockApi.unblockUser(userHash);
                }

                @Override
                public void onResult(boolean result, Exception e)
                {
                    // The hash is freed before any branch below, so it leaves the set on every
                    // outcome, including the early returns for the already-done codes.
                    requestSet.remove(userHash);

                    if (e != null && e instanceof InvalidStatusCodeExceptionEx)
                    {
                        InvalidStatusCodeExceptionEx invalidStatus = (InvalidStatusCodeExceptionEx)e;
                        ErrorCode errorCode = ErrorCode.valueOf(invalidStatus.actualCode);
                        switch (errorCode)
                        {
                        // Blocking a user whom the server reports as already blocked counts as
                        // success. For an unblock request this code falls through to the generic
                        // branch, which calls onFailed because result is false.
                        case CODE_USER_BLOCK_ALREADY:
                            if (requestBlock)
                            {
                                if (listener != null)
                                    listener.onSuccess();
                                return;
                            }
                            break;
                        // This is the mirror case: unblocking a user whose block is already
                        // removed is reported as success, while a block request that gets this
                        // code goes on to onFailed.
                        case CODE_USER_BLOCK_REMOVED:
                            if (requestBlock == false)
                            {
                                if (listener != null)
                                    listener.onSuccess();
                                return;
                            }
                            break;
                        default:
                            break;
                        }
                    }

                    if (listener != null)
                    {
                        if (result)
                            listener.onSuccess();
                        else
                            listener.onFailed(e);
                    }
                }
            });
            // Only CODE_USER_BLOCK_REMOVED is registered with the task's always-hide list.
            // CODE_USER_BLOCK_ALREADY is not registered here.
            task.addAlwaysHideErrorCode(ErrorCode.CODE_USER_BLOCK_REMOVED);

            // The progress task is made non-cancelable, which keeps the request on its path to
            // onResult, the only place the hash is removed from requestSet.
            task.setCancelable(false);
            task.execute();
        }
    }

    /**
     * When a listener is given, onPrepared runs before the task starts. Each onResult then calls
     * exactly one of onSuccess or onFailed.
     */
    public static interface OnRequest
    {
        public void onPrepared();

        public void onSuccess();

        public void onFailed(Exception e);
    }
}
