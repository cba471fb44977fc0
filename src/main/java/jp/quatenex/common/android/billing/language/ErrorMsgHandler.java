/*
 * Turns numeric billing error codes into user-facing text. The Locale overload resolves a Messages
 * set through LocaleFlag and MessagesFactory, and then both overloads share one switch that calls
 * the matching numbered getter on that set.
 */
package jp.quatenex.common.android.billing.language;

import java.util.Locale;

import jp.quatenex.android.commons.util.LocaleFlag;

public class ErrorMsgHandler {
	
	public static String getMessage(Locale locale, int errorcode) {
        Messages messages = MessagesFactory.getMessages(LocaleFlag.getInstance(locale));
        return getMessage(messages, errorcode);
	}
	
	/**
	 * A null messages argument is replaced by the set for the device's default locale, so callers
	 * may pass null.
	 */
	public static String getMessage(Messages messages, int errorcode) {
	    if (messages == null) {
	        messages = MessagesFactory.getMessages(LocaleFlag.getInstance(Locale.getDefault()));
	    }

		// Many codes end in the same shared phrase inside each Messages implementation. For
		// example, 291 calls getError291, which in MessagesEn returns the connection-error text
		// from getErrorNetwork.
		switch(errorcode) {
		case 101:
			return messages.getError101();
		
		case 102:
            return messages.getError102();
            
		case 121:
            return messages.getError121();
            
		case 199:
            return messages.getError199();
            
        case 201:
            return messages.getError201();
            
        case 202:
            return messages.getError201();
            
        case 291:
            return messages.getError291();

        case 292:
            return messages.getError292();
            
        case 293:
            return messages.getError293();
            
        case 299:
            return messages.getError299();
            
        case 301:
            return messages.getError301();
            
        case 302:
            return messages.getError302();
            
        case 399:
            return messages.getError399();
            
        case 401:
            return messages.getError401();
            
        case 402:
            return messages.getError401();
            
        case 442:
            return messages.getError442();
            
        case 443:
            return messages.getError443();
            
        case 491:
            return messages.getError491();
            
        case 492:
            return messages.getError492();
            
        case 493:
            return messages.getError493();
            
        case 499:
            return messages.getError499();
            
        case 599:
            return messages.getError599();
            
        // Any code without a case, such as 100, yields an empty string. That is the same result a
        // set returns for 599.
        default:
            return "";
		}
	}
}
