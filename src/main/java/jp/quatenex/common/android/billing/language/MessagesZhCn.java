/*
 * Supplies the Simplified Chinese text behind the Messages interface: progress and result messages
 * for purchasing and restoring, plus one method per numeric error code. Most error-code methods
 * have no text of their own and delegate to five shared messages: try-again, network, purchase
 * failed, purchase canceled and check order list. Editing one shared string therefore changes
 * every code that maps to it. The class is package-private, so only code in this package can name
 * it.
 */
package jp.quatenex.common.android.billing.language;

class MessagesZhCn implements Messages {

	@Override
	public String getPurchasing() {
		return "交易中…";
	}

	@Override
	public String getPurchaseSuccess() {
		return "交易成功";
	}

	/**
	 * Codes 101, 199, 201 and 299 all resolve to the generic try-again text.
	 */
	@Override
	public String getError101() {
		return getErrorTryAgain();
	}

	@Override
	public String getError102() {
		return "每次只能购买一种商品。";
	}

	@Override
	public String getError121() {
		return "Android市场应用无法正常运行。请检查应用。";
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
		return "服务器发生错误，请稍后再试。";
	}

	@Override
	public String getError293() {
		return "购买商品需要登陆。";
	}

	@Override
	public String getError299() {
		return getErrorTryAgain();
	}

	/**
	 * 301 and 442 both map to the purchase-failed text, and 302 and 443 both map to the canceled
	 * text.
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
	 * Codes 399, 401, 492, 493 and 499 all ask the user to check the order history.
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
	 * Unlike the other 4xx codes, 491 has its own text, which joins a network check with the
	 * order-history advice.
	 */
	@Override
	public String getError491() {
		return "请检查网络连接。\r\n交易记录中若出现您未曾购买过的商品，请查询帮助。";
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
		return "无法连接网络。请检查网络连接。";
	}

	@Override
	public String getErrorTryAgain() {
		return "发生错误，请重试。";
	}

	@Override
	public String getCheckOrderList() {
		// The \r\n splits the message into two lines wherever it is displayed.
		return "交易未完成，请确认交易记录。\r\n若出现您未曾购买过的商品，请查询帮助。";
	}

	@Override
	public String getPurchaseFailed() {
		return "未完成结算，请重试。";
	}

	@Override
	public String getPurchaseCanceled() {
		return "成功取消购买。";
	}
	
	@Override
	public String getRestoreProgress() {
		return "正在恢复购买记录";
	}

	@Override
	public String getRestoreSuccess() {
		return "购买记录已恢复。";
	}

	@Override
	public String getRestoreFail() {
		return "购买记录无法恢复。\r\n请稍后再试。";
	}
}
