/*
 * Builds the user-facing error text for a failed share from a ShareResponseInfo. getErrorMessage
 * reduces the result code to its hundred with getRefinedErrorCode and picks a message. For
 * SHARE_FAIL, it lists the blocked, expired and rate-limited services by full name through the two
 * private helpers. Codes from 100 to 900 are then appended in parentheses.
 */
package jp.quatenex.pick.android.share.net;

import android.content.Context;

import java.util.List;

import jp.quatenex.pick.R;
import jp.quatenex.pick.android.share.model.ShareResponseInfo;
import jp.quatenex.pick.android.share.util.SocialServiceConverter;

public class ErrorMessage {

	private ErrorMessage(Context context) {
	}
	
	/**
	 * REQUIREMENTS
	 * if some of the services are failed to share, show the reason per service. - "blocked", "expired", "rate limit"
	 * if some of the services are succeed, show the message. - "succeed except some"
	 * if result code is 900, show the message. - "server inspection"
	 * if result code is -100, show the message. - "network error"
	 * otherwise, show the message. - "server error"
	 */
	public static String getErrorMessage(Context context, ShareResponseInfo result, boolean isSomeServicesAreSucceed) {
		StringBuilder errorMsgBuilder = new StringBuilder();
		int errorCode = result.getResult();
		// Example: 305 refines to 300 and takes the share-fail branch, and -100 stays -100 and
		// takes the network branch.
		switch(getRefinedErrorCode(errorCode)) {
		case ServerResultCode.SHARE_FAIL:
			errorMsgBuilder.append(getShareFailMessageDetail(context, result, isSomeServicesAreSucceed));
			break;

		case ServerResultCode.SERVER_INSPECTION:
			errorMsgBuilder.append(context.getString(R.string.linecam_error_server_inspection)).append("\n");
			break;

		case ServerResultCode.NETWORK_ERROR:
			errorMsgBuilder.append(context.getString(R.string.exception_network));
			break;

		case ServerResultCode.INPUT_PARAMETER_ERROR:
		case ServerResultCode.SERVER_ERROR:
		default:
			errorMsgBuilder.append(context.getString(R.string.linecam_error_server_error)).append("\n");
			break;
		}
		// The raw code, not the refined one, is shown, so 305 ends in "(305)". A code of 950 shows
		// the inspection message with no suffix, because it is above 900.
		if(errorCode >= ServerResultCode.SERVER_ERROR && errorCode <= ServerResultCode.SERVER_INSPECTION) {
			errorMsgBuilder.append("(").append(errorCode).append(")");
		}
		return errorMsgBuilder.toString();
	}

	/**
	 * valid code is only multiple of 100 
	 */
	public static int getRefinedErrorCode(int result) {
		// Example: 950 becomes 900. Negative codes such as -100 and -1 pass through unchanged.
		if(0 <= result) {
			// Integer division already drops the remainder, so floor does not change the value.
			return  (int)(Math.floor(result / 100) * 100);
		}else {
			return result;
		}
	}
	
	/**
	 * Each non-empty list adds one line ending in a newline. The shareFailList is not read here.
	 */
	private static String getShareFailMessageDetail(Context context, ShareResponseInfo result, boolean isSomeServicesAreSucceed) {
		StringBuilder stringBuilder = new StringBuilder();
		stringBuilder.append(getFailListErrorMessage(context, result.getBlockedList(), R.string.linecam_error_social_connection_deleted));

		stringBuilder.append(getFailListErrorMessage(context, result.getExpiredList(), R.string.linecam_error_token_expired));

		// A list of zero or one uses the singular message, and zero adds nothing because the
		// helper returns an empty string.
		if(result.getRatelimitList().size() <= 1) {
			stringBuilder.append(getFailListErrorMessage(context, result.getRatelimitList(), R.string.linecam_error_over_rate_limit));
		}else {
			stringBuilder.append(getFailListErrorMessage(context, result.getRatelimitList(), R.string.linecam_error_over_rate_limit_a_lot));
		}

		if(isSomeServicesAreSucceed) {
			stringBuilder.append(context.getString(R.string.linecam_share_suceed_except_some)).append("\n");
		}
		return stringBuilder.toString();
	}

	/**
	 * Joins the full names with ", ", for example two entries give "A, B", and formats them into
	 * the given string resource. An empty list returns an empty string.
	 */
	private static String getFailListErrorMessage(Context context, List<String> failList, int errorMsgResId) {
		StringBuilder builder = new StringBuilder();
		String errorMessage = "";
		for(int execption=0; execption < failList.size(); execption++) {
			builder.append(SocialServiceConverter.convertAcronymToFullname(context, failList.get(execption)));
			if(execption != failList.size()-1) {
				builder.append(", ");
			}	
		}

		if(failList.size() > 0) {
			errorMessage = context.getString(errorMsgResId, builder.toString()).toString() + "\n";
		}

		return errorMessage;
	}
}
