/*
 * Supplies the Traditional Chinese text behind the Messages interface, with the same mapping from
 * error codes to messages as the Simplified Chinese class. Many error-code methods delegate to the
 * shared try-again, network, purchase-failed, canceled and check-order-list messages. A change to
 * one of those therefore reaches every code that uses it. Codes 102, 121, 292, 293 and 491 carry
 * their own wording instead.
 */
package jp.quatenex.common.android.billing.language;

class MessagesZhTw implements Messages {

	@Override
	public String getPurchasing() {
		return "結帳中…";
	}

	@Override
	public String getPurchaseSuccess() {
		return "結帳成功";
	}

	/**
	 * Codes 101, 199, 201 and 299 resolve to the generic try-again text.
	 */
	@Override
	public String getError101() {
		return getErrorTryAgain();
	}

	@Override
	public String getError102() {
		return "您一次僅能購買一項商品";
	}

	@Override
	public String getError121() {
		return "Market應用程式無法正常執行。請確認該應用程式是否正常。";
	}

	/**
	 * Codes 191 and 291 share the network-connection message.
	 */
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
		return "伺服器發生問題，請稍後再試一次。";
	}

	@Override
	public String getError293() {
		return "如需購買，請先登入。";
	}

	@Override
	public String getError299() {
		return getErrorTryAgain();
	}

	/**
	 * 301 and 442 map to the purchase-failed text, and 302 and 443 map to the canceled text.
	 */
	@Override
	public String getError301() {
		return getPurchaseFailed();
	}

	@Override
	public String getError302() {
		return getPurchaseCanceled();
	}

	/**
	 * Codes 399, 401, 492, 493 and 499 point the user to their order records.
	 */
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
	 * 491 keeps its own two-line text rather than reusing getCheckOrderList.
	 */
	@Override
	public String getError491() {
		return "請確認網路的連線狀況\r\n若訂單記錄內有您未曾購買的商品，請與我們聯絡。";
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

	@Override
	public String getErrorNetwork() {
		return "無法連接至伺服器，請確認網路連線狀況。";
	}

	@Override
	public String getErrorTryAgain() {
		return "發生錯誤。請再試一次。";
	}

	@Override
	public String getCheckOrderList() {
		return "結帳手續未能正常結束，請確認您的訂單記錄。\r\n若這不是您購買的商品，請與我們聯絡。";
	}

	/**
	 * This wording asks the user to try again later, unlike the Simplified Chinese version, which
	 * asks for an immediate retry.
	 */
	@Override
	public String getPurchaseFailed() {
		return "目前無法結帳，請稍後再試。";
	}

	@Override
	public String getPurchaseCanceled() {
		return "您的訂單已取消完畢";
	}
	
	@Override
	public String getRestoreProgress() {
		return "正在回復購買記錄";
	}

	@Override
	public String getRestoreSuccess() {
		return "購買記錄已回復。";
	}

	@Override
	public String getRestoreFail() {
		return "購買記錄無法回復，\r\n請稍候再試。";
	}
}
