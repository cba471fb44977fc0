/*
 * Supplies the Korean billing strings, which MessagesFactory returns for the ko flag. Numbered
 * errors delegate to the same shared phrases as the English and Japanese sets. Only those shared
 * methods and a few code-specific getters hold their own Korean text.
 */
package jp.quatenex.common.android.billing.language;

class MessagesKo implements Messages {

	@Override
	public String getPurchasing() {
		return "결제중…";
	}
	
	@Override
	public String getPurchaseSuccess() {
		return "결제가 완료되었습니다.";
	}
	

	/**
	 * Codes 101, 199, 201 and 299 share the try-again text, and 191 and 291 share getErrorNetwork.
	 */
	@Override
	public String getError101() {
		return getErrorTryAgain();
	}

	@Override
	public String getError102() {
		return "상품구입은 1회에 1개 상품만 구입할 수 있습니다.";
	}

	@Override
	public String getError121() {
		return "안드로이드 마켓 앱이 정상적으로 실행되지 않았습니다. 마켓 앱을 확인해 주십시요.";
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
	 * Empty for codes 202, 402 and 599, as in the other languages.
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
		return "서버연결을 할 수 없습니다. 잠시 후에 다시 연결해 주세요.";
	}

	@Override
	public String getError293() {
		return "구입하시려면 로그인 하셔야 합니다.";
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
	 * Unlike the English and Japanese sets, code 491 here is a single sentence with no line break
	 * and no order-history advice.
	 */
	@Override
	public String getError491() {
		// error message
		return "네트워크 연결을 확인해 주십시오.";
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
		return "서버에 접속할 수 없습니다. 네트워크 연결을 확인해 주십시오.";
	}

	@Override
	public String getErrorTryAgain() {
		// error message
		return "오류가 발생했습니다. 잠시 후 다시 해 주세요.";
	}

	/**
	 * Reused by codes 399, 401, 492, 493 and 499. The second line is separated by CR LF.
	 */
	@Override
	public String getCheckOrderList() {
		// error message
		return "결제가 정상처리 되지 않았습니다. 결제 내역을 확인해주세요.\r\n"
				+ "문의할 사항이 있으시면, 고객센터로 연락해주시기 바랍니다.";
	}

	/**
	 * Returned for codes 301 and 442, just as getPurchaseCanceled is for 302 and 443.
	 */
	@Override
	public String getPurchaseFailed() {
		// buy fail message
		return "결제가 되지 않았습니다. 처음부터 다시 시도해주세요.";
	}

	@Override
	public String getPurchaseCanceled() {
		return "결제가 취소되었습니다.";
	}

	@Override
	public String getRestoreProgress() {
		return "구매내역 복원중…";
	}

	@Override
	public String getRestoreSuccess() {
		return "복원에 성공했습니다. ";
	}

	/**
	 * Two lines joined by CR LF, like the restore-failure text in the other sets.
	 */
	@Override
	public String getRestoreFail() {
		return "구매내역의 복원이 실패했습니다.\r\n잠시 후에 다시 시도해 주세요.";
	}
}
