/*
 * Defines the localized strings for the billing flow: purchase status, restore status and per-code
 * error text. MessagesFactory picks one implementation per language.
 */
package jp.quatenex.common.android.billing.language;

public interface Messages {
	String getPurchasing();
	String getPurchaseSuccess();
	
	/**
	 * ErrorMsgHandler chooses among these numbered getters by error code.
	 */
	String getError101();
	String getError102();
	String getError121();
	String getError191();
	String getError199();
	String getError201();
	String getError202();
	String getError291();
	String getError292();
	String getError293();
	String getError299();
	String getError301();
	String getError302();
	String getError399();
	String getError401();
	String getError402();
	String getError442();
	String getError443();
	String getError491();
	String getError492();
	String getError493();
	String getError499();
	String getError599();
	

	/**
	 * Shared phrases that implementations reuse as the text of several numbered errors.
	 */
	String getErrorNetwork();
	String getErrorTryAgain();
	String getCheckOrderList();
	String getPurchaseFailed();
	String getPurchaseCanceled();
	
	String getRestoreProgress();
	String getRestoreSuccess();
	String getRestoreFail();
}
