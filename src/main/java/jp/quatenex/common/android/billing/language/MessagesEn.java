/*
 * Supplies the English billing strings. It is also the set MessagesFactory returns for a null or
 * unmatched locale flag. Most numbered error getters hold no text of their own and delegate to
 * five shared phrases: try again, network, check orders, payment failed and cancelled. Editing one
 * of those shared methods therefore changes every code that reuses it.
 */
package jp.quatenex.common.android.billing.language;

class MessagesEn implements Messages {

	@Override
	public String getPurchasing() {
		return "Purchasing…";
	}
	
	@Override
	public String getPurchaseSuccess() {
		return "Purchase Successful!";
	}
	
	/**
	 * Codes 101, 199, 201 and 299 all resolve to the generic try-again message.
	 */
	@Override
	public String getError101() {
		return getErrorTryAgain();
	}

	@Override
	public String getError102() {
		return "You can only purchase one item at a time.";
	}

	@Override
	public String getError121() {
		return "An error occurred with the Android Market app. Please check the app and try again.";
	}

	@Override
	public String getError191() {
		return getErrorNetwork();
	}

	@Override
	public String getError199() {
		return getErrorTryAgain();
	}

	@Override
	public String getError201() {
		return getErrorTryAgain();
	}
	
	/**
	 * Codes 202, 402 and 599 return an empty string, and ErrorMsgHandler passes it through
	 * unchanged.
	 */
	@Override
	public String getError202() {
		return "";
	}

	@Override
	public String getError291() {
		return getErrorNetwork();
	}

	@Override
	public String getError292() {
		return "Server Error. Please wait a moment and try again.";
	}

	@Override
	public String getError293() {
		return "Please login to make a purchase.";
	}

	@Override
	public String getError299() {
		return getErrorTryAgain();
	}

	@Override
	public String getError301() {
		return getPurchaseFailed();
	}

	@Override
	public String getError302() {
		return getPurchaseCanceled();
	}

	@Override
	public String getError399() {
		return getCheckOrderList();
	}

	@Override
	public String getError401() {
		return getCheckOrderList();
	}
	
	@Override
	public String getError402() {
		return "";
	}

	@Override
	public String getError442() {
		return getPurchaseFailed();
	}

	@Override
	public String getError443() {
		return getPurchaseCanceled();
	}

	/**
	 * Unlike 492, 493 and 499, code 491 has its own text, which pairs a connectivity hint with the
	 * order-page advice.
	 */
	@Override
	public String getError491() {
		// error message
		return "Please check your internet connection.\r\n"
				+ "If you see an item you don't recognize in your [MY ORDERS] page, please contact the help page.";
	}

	@Override
	public String getError492() {
		return getCheckOrderList();
	}

	@Override
	public String getError493() {
		return getCheckOrderList();
	}

	@Override
	public String getError499() {
		return getCheckOrderList();
	}

	@Override
	public String getError599() {
		return "";
	}

	/**
	 * Shared by codes 191 and 291.
	 */
	@Override
	public String getErrorNetwork() {
		// error message
		return "Connection Error. Please make sure that you have network connectivity and try again.";
	}

	@Override
	public String getErrorTryAgain() {
		// error message
		return "An error has occurred. Please wait a moment and try again.";
	}

	/**
	 * Shared by codes 399, 401, 492, 493 and 499. Its two sentences are split by a CR LF pair, as
	 * in the other two-line messages of this class.
	 */
	@Override
	public String getCheckOrderList() {
		// error message
		return "Your purchase wasn't completed successfully. Please check your [MY ORDERS] page.\r\n"
				+ "If you see an item you don't recognize, please contact the help page.";
	}

	/**
	 * Shared by codes 301 and 442. getPurchaseCanceled below is shared in the same way by 302 and
	 * 443.
	 */
	@Override
	public String getPurchaseFailed() {
		// buy fail message
		return "Sorry, the payment couldn't be processed. Please try again.";
	}

	@Override
	public String getPurchaseCanceled() {
		return "Your purchase has been cancelled.";
	}

	/**
	 * RestoreHandler shows this as the progress label when a restore request asks for progress.
	 */
	@Override
	public String getRestoreProgress() {
		return "Restoring Purchases…";
	}

	@Override
	public String getRestoreSuccess() {
		return "Your purchases have been restored.";
	}

	@Override
	public String getRestoreFail() {
		return "Sorry. Failed to restore purchases.\r\nPlease wait a while before trying again.";
	}
}
