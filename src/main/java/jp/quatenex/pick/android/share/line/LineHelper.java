/*
 * Links the signed-in account with LINE and keeps that link in step with the server. Each server
 * call runs on an ErrorAwareAsyncTask, and results come back through OnHandle callbacks, so
 * callers continue inside onSuccess or onFailed. linkApp runs the LINE app login, then
 * storeLineAuthEx posts the credentials and on success saves the returned name, the login auth and
 * the access token locally. isValidLink checks the server record's mid against the local account
 * mid.
 */
package jp.quatenex.pick.android.share.line;

import android.content.Context;
import android.support.v4.app.FragmentActivity;

import jp.quatenex.android.common.helper.HandyAsyncCommand;
import jp.quatenex.android.common.login.model.LineAuthException;
import jp.quatenex.common.android.login.LoginFacade;
import jp.quatenex.line.android.sdk.auth.AuthException;
import jp.quatenex.line.android.sdk.auth.LineAuth;
import jp.quatenex.line.android.sdk.auth.LoginListener;
import jp.quatenex.pick.R;
import jp.quatenex.pick.android.api.SNSUserAPI;
import jp.quatenex.pick.android.asynchronous.ErrorAwareAsyncTask;
import jp.quatenex.pick.android.constant.ErrorCode;
import jp.quatenex.pick.android.constant.SnsType;
import jp.quatenex.pick.android.dialogfragment.AlertDialogFragment;
import jp.quatenex.pick.android.exception.InvalidStatusCodeExceptionEx;
import jp.quatenex.pick.android.exception.NotMatchedMIDException;
import jp.quatenex.pick.android.helper.SocialHelper;
import jp.quatenex.pick.android.helper.UserProfileHelper;
import jp.quatenex.pick.android.model.domain.social.InfoReleaseStatus;
import jp.quatenex.pick.android.model.domain.social.LineAuthEx;
import jp.quatenex.pick.android.model.domain.social.SocialConfirm;
import jp.quatenex.pick.android.model.type.SocialStatusCode;
import jp.quatenex.pick.android.redefinition.HandyAsyncTaskRe;
import jp.quatenex.pick.android.util.StringUtils;

public final class LineHelper {

    /**
     * Error code from a LINE login failure that linkApp answers with a duplicate-mid dialog
     * instead of passing the exception on.
     */
    private static final int CODE_LINE_DUPLICATE_MID = 301;

    protected LineHelper() {
    }

    /**
     * Reads the locally stored account mid and reports whether it is not blank; isValidLink checks
     * this before comparing mids.
     */
    public static boolean isValidMID() {
        String mid = UserProfileHelper.getAccountMid();
        return StringUtils.isNotBlank(mid);
    }

    /**
     * Result callback used by every async method here; onSuccess receives null from
     * removeLineAuthEx, and onFailed receives null after a user cancel or the duplicate-mid
     * dialog, so implementations must accept both.
     */
    public interface OnHandle {
        void onSuccess(LineAuthEx lineAuth);

        void onFailed(Exception e);
    }

    /**
     * Succeeds only when the server holds a valid record whose mid equals the local account mid.
     * On a mismatch, e.g. local "A" and server "B", the listener fails with NotMatchedMIDException
     * first, then the server record for "B" is deleted and that outcome is ignored. A blank local
     * mid fails without touching the server.
     */
    public static void isValidLink(final Context context, final OnHandle listener) {
        getLineAuthEx(context, new OnHandle() {
            @Override
            public void onSuccess(final LineAuthEx lineAuthEx) {
                boolean isValidMID = isValidMID();
                if (isValidMID) {
                    String mid = UserProfileHelper.getAccountMid();
                    if (mid.equals(lineAuthEx.mid)) {
                        listener.onSuccess(lineAuthEx);
                    } else {
                        listener.onFailed(new NotMatchedMIDException("lineAuthEx.mid is " + lineAuthEx.mid));

                        removeLineAuthEx(context, lineAuthEx.mid, new OnHandle() {
                            @Override
                            public void onSuccess(LineAuthEx lineAuthEx) {
                            }

                            @Override
                            public void onFailed(Exception e) {
                            }
                        });
                    }
                } else {
                    listener.onFailed(new NotMatchedMIDException("local.mid is notVaild"));
                }
            }

            @Override
            public void onFailed(Exception e) {
                listener.onFailed(e);
            }
        });
    }

    /**
     * Fetches the server's LINE record; success requires a non-null record that passes isValid,
     * otherwise onFailed gets the exception handed to onResult.
     */
    public static void getLineAuthEx(Context context, final OnHandle listener) {
        HandyAsyncTaskRe task = new ErrorAwareAsyncTask(context, new HandyAsyncCommand() {
            LineAuthEx lineAuthEx;

            @Override
            public boolean executeExceptionSafely() {
                SNSUserAPI api = new SNSUserAPI();
                lineAuthEx = api.getLineAuthEx();
                return lineAuthEx != null && lineAuthEx.isValid();
            }

            @Override
            public void onResult(boolean success, Exception e) {
                if (success) {
                    listener.onSuccess(lineAuthEx);
                } else {
                    listener.onFailed(e);
                }
            }
        });
        task.execute();
    }

    /**
     * Runs the LINE app login, wraps the returned LineAuth with the default friend-open value and
     * stores it on the server. Every failure path clears the saved LINE name to an empty string
     * and resets the opened flag to the default.
     */
    public static void linkApp(final FragmentActivity activity, final OnHandle listener) {
        LoginFacade.a2aLoginLine(activity, new LoginListener() {
            @Override
            public void onSuccess(LineAuth lineAuth) {
                final LineAuthEx lineAuthEx = new LineAuthEx(SocialHelper.DEFAULT_FRIEND_OPEN, lineAuth);
                // success register
                storeLineAuthEx(activity, lineAuthEx, new OnHandle() {
                    @Override
                    public void onSuccess(LineAuthEx lineAuthEx) {
                        // The local opened flag is set only after the server accepted the record,
                        // using the same default value that was sent with it.
                        SocialHelper.setSocialOpened(activity, SnsType.LINE, SocialHelper.DEFAULT_FRIEND_OPEN);
                        listener.onSuccess(lineAuthEx);
                    }

                    @Override
                    public void onFailed(Exception e) {
                        // 失敗フラグ設定
                        SocialHelper.setSocialName(activity, SnsType.LINE, "");
                        SocialHelper.setSocialOpened(activity, SnsType.LINE, SocialHelper.DEFAULT_FRIEND_OPEN);
                        listener.onFailed(e);
                    }
                });
            }

            @Override
            public void onFail(AuthException e) {
                // 失敗フラグ設定
                SocialHelper.setSocialName(activity, SnsType.LINE, "");
                SocialHelper.setSocialOpened(activity, SnsType.LINE, SocialHelper.DEFAULT_FRIEND_OPEN);
                // Only a LineAuthException with code 301 gets the dialog, after which the listener
                // receives null; every other login error is passed through unchanged.
                if (e instanceof LineAuthException) {
                    LineAuthException err = (LineAuthException) e;
                    if (err.getErrorCode() == CODE_LINE_DUPLICATE_MID) {
                        new AlertDialogFragment.Builder(activity).setMessage(R.string.setting_external_service_duplicated_linemid).setSimplePositiveButton().show();

                        listener.onFailed(null);
                        return;
                    }
                }
                listener.onFailed(e);

            }

            @Override
            public void onCancel() {
                // User cancellation is reported as a failure with no exception.
                listener.onFailed(null);
            }
        });
    }

    /**
     * A null or invalid record fails at once through onFailed with IllegalArgumentException and no
     * task is started. Otherwise the record is posted with the default friend-open value, and the
     * call succeeds only when the returned status is SUCCESS.
     */
    public static void storeLineAuthEx(final FragmentActivity activity, final LineAuthEx lineAuthEx, final OnHandle listener) {
        if (lineAuthEx != null && lineAuthEx.isValid()) {
            HandyAsyncTaskRe task = new ErrorAwareAsyncTask(activity, new HandyAsyncCommand() {
                SocialConfirm socialConfirm;

                @Override
                public boolean executeExceptionSafely() {
                    SNSUserAPI api = new SNSUserAPI();
                    socialConfirm = api.setLineAuthEx(SocialHelper.DEFAULT_FRIEND_OPEN, lineAuthEx);
                    return socialConfirm.statusCode == SocialStatusCode.SUCCESS;
                }

                @Override
                public void onResult(boolean success, final Exception e) {
                    // An InvalidStatusCodeExceptionEx whose code maps to CODE_LINE_INVALID shows
                    // its message in a dialog and returns, so the listener gets neither callback
                    // in that case; other codes fall through to the normal handling.
                    if (e instanceof InvalidStatusCodeExceptionEx) {
                        InvalidStatusCodeExceptionEx ex = (InvalidStatusCodeExceptionEx) e;
                        ErrorCode errorCode = ErrorCode.valueOf(ex.actualCode);
                        switch (errorCode) {
                            case CODE_LINE_INVALID:
                                new AlertDialogFragment.Builder(activity).setMessage(ex.getMessage()).setSimplePositiveButton().show();
                                return;
                            default:
                                break;
                        }
                    }

                    // The server-supplied name is copied into the record before it is saved, then
                    // the record goes to LoginFacade and its access token is saved under its mid,
                    // all before the listener runs.
                    if (success) {
                        // success register
                        lineAuthEx.snsName = socialConfirm.snsName;
                        SocialHelper.setSocialName(activity, SnsType.LINE, lineAuthEx.snsName);

                        LoginFacade.setLineAuth(LineAuthEx.valueOf(lineAuthEx));
                        LoginFacade.saveLineAccessToken(lineAuthEx.mid, lineAuthEx.accessToken);

                        listener.onSuccess(lineAuthEx);
                    } else {
                        listener.onFailed(e);
                    }
                }
            });
            // Adds CODE_LINE_INVALID to the task's error-hiding list before execute; onResult
            // handles that code with its own dialog.
            task.addAlwaysHideErrorCode(ErrorCode.CODE_LINE_INVALID);
            task.execute();
        } else {
            listener.onFailed(new IllegalArgumentException("lineAuth is wrong"));
        }
    }

    /**
     * A blank mid throws NotMatchedMIDException straight to the caller instead of going through
     * the listener. On success the listener receives null, since the delete returns only a
     * boolean.
     */
    public static void removeLineAuthEx(final Context context, final String mid, final OnHandle listener) {
        if (StringUtils.isBlank(mid)) {
            throw new NotMatchedMIDException("local.mid is notVaild");
        }

        HandyAsyncTaskRe task = new ErrorAwareAsyncTask(context, new HandyAsyncCommand() {
            @Override
            public boolean executeExceptionSafely() {
                SNSUserAPI api = new SNSUserAPI();
                return api.deleteLineAuthEx(mid);
            }

            @Override
            public void onResult(boolean success, Exception e) {
                if (success) {
                    listener.onSuccess(null);
                } else {
                    listener.onFailed(e);
                }
            }
        });
        task.execute();
    }

    /**
     * Sends LINE's open or closed info-release setting; a non-null response counts as success.
     */
    public static void storeInfoOpened(final Context context, final boolean isOpened, final OnHandle listener) {
        HandyAsyncTaskRe task = new ErrorAwareAsyncTask(context, new HandyAsyncCommand() {
            InfoReleaseStatus infoReleaseStatus;

            @Override
            public boolean executeExceptionSafely() {
                SNSUserAPI api = new SNSUserAPI();
                infoReleaseStatus = api.putInforeleasestatus(SnsType.LINE, isOpened);
                return infoReleaseStatus != null;
            }

            @Override
            public void onResult(boolean success, Exception e) {
                if (success) {
                    // The result record carries no LineAuth, only the server's infoReleaseYn and
                    // snsName, and the local opened flag follows the server's reply rather than
                    // isOpened.
                    LineAuthEx lineAuthEx = new LineAuthEx(infoReleaseStatus.infoReleaseYn, null);
                    lineAuthEx.snsName = infoReleaseStatus.snsName;

                    SocialHelper.setSocialOpened(context, SnsType.LINE, lineAuthEx.infoReleaseYn);
                    listener.onSuccess(lineAuthEx);
                } else {
                    listener.onFailed(e);
                }
            }
        });
        task.execute();
    }
}
