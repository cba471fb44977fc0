/*
 * Hands out one cached Messages set per language. getMessages switches on the LocaleFlag, and each
 * private accessor builds its set on first use and returns that same instance afterwards.
 */
package jp.quatenex.common.android.billing.language;

import jp.quatenex.android.commons.util.LocaleFlag;

public final class MessagesFactory {

	/**
	 * Volatile, so a set written by one thread is visible to reads on other threads.
	 */
	private static volatile Messages messagesJa;
	private static volatile Messages messagesKo;
	private static volatile Messages messagesZhTw;
	private static volatile Messages messagesZhCn;
	private static volatile Messages messagesEn;
	
	private MessagesFactory () {}
	
	public static Messages getMessages(LocaleFlag locale) {
		// A null flag gets the English set, as does any flag other than ja, ko, zh_TW and zh_CN.
		if (locale == null) {
            return messagesEn();
		}
		
		switch (locale) {
        case ja:
            return messagesJa();
        case ko:
            return messagesKo();
        case zh_TW:
            return messagesZhTw();
        case zh_CN:
            return messagesZhCn();
        default:
            return messagesEn();
		}
	}
	
	private static Messages messagesEn() {
		// Built lazily, so a language that is never requested is never created.
		if (messagesEn == null) {
			messagesEn = new MessagesEn();
	    }
		return messagesEn;
	}
	
	private static Messages messagesJa() {
		if (messagesJa == null) {
			messagesJa = new MessagesJa();
	    }
		return messagesJa;
	}

	private static Messages messagesKo() {
		if (messagesKo == null) {
			messagesKo = new MessagesKo();
	    }
		return messagesKo;
	}

	private static Messages messagesZhCn() {
		if (messagesZhCn == null) {
			messagesZhCn = new MessagesZhCn();
	    }
		return messagesZhCn;
	}
	
	private static Messages messagesZhTw() {
		if (messagesZhTw == null) {
			messagesZhTw = new MessagesZhTw();
	    }
		return messagesZhTw;
	}
}
