/*
 * Supplies the Japanese billing strings, which MessagesFactory returns for the ja flag. It follows
 * the same delegation as the English set: most numbered errors reuse shared phrases, so a given
 * code maps to the same kind of message in each language.
 */
package jp.quatenex.common.android.billing.language;

class MessagesJa implements Messages {
	@Override
	public String getPurchasing() {
		return "購入中…";
	}
	
	@Override
	public String getPurchaseSuccess() {
		return "購入しました。";
	}

	/**
	 * Codes 101, 199, 201 and 299 reuse getErrorTryAgain, while 191 and 291 reuse getErrorNetwork.
	 */
	@Override
	public String getError101() {
		return getErrorTryAgain();
	}

	@Override
	public String getError102() {
		return "一度に購入できる商品は1つだけです。";
	}
	
	@Override
	public String getError121() {
		return "Androidマーケットアプリが正常に実行されませんでした。アプリを確認してください。";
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
	 * Codes 202, 402 and 599 return an empty string in this set as well.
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
		return "サーバーエラーが発生しました。しばらくしてからもう一度お試しください。";
	}

	@Override
	public String getError293() {
		return "購入するためにはログインが必要です。";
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
	 * Code 491 keeps its own two-part text instead of the check-orders phrase used by 399, 401,
	 * 492, 493 and 499.
	 */
	@Override
	public String getError491() {
		// error message
		return "インターネット接続を確認してください。\r\n"
				+ "購入履歴に覚えのない商品がある場合、ヘルプよりお問い合わせ下さい。";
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
		// error message
		return "サーバーへ接続が出来ません。インターネット接続を確認してください。";
	}

	@Override
	public String getErrorTryAgain() {
		// error message
		return "エラーが発生しました。もう一度お試しください。";
	}

	/**
	 * Two sentences joined by CR LF, the same line-break style used by 491 and getRestoreFail.
	 */
	@Override
	public String getCheckOrderList() {
		// error message
		return "購入が正常に完了しませんでした。購入履歴をご確認ください。\r\n"
				+ "覚えのない商品がある場合、ヘルプよりお問い合わせ下さい。";
	}

	/**
	 * Returned for codes 301 and 442. The cancellation text below is returned for 302 and 443.
	 */
	@Override
	public String getPurchaseFailed() {
		// buy fail message
		return "決済ができませんでした。もう一度お試しください。";
	}

	@Override
	public String getPurchaseCanceled() {
		return "購入がキャンセルされました。";
	}
	
	/**
	 * RestoreHandler uses this as the progress label for requests that resolve to the Japanese
	 * set.
	 */
	@Override
	public String getRestoreProgress() {
		return "購入履歴を復元中…";
	}

	@Override
	public String getRestoreSuccess() {
		return "購入履歴が復元されました。";
	}

	@Override
	public String getRestoreFail() {
		return "購入履歴の復元に失敗しました。\r\nしばらく経ってからもう一度お試しください。";
	}
}
