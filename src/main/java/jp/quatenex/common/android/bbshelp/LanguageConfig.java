/*
 * Holds the process-wide help language and header text in static fields. The static block builds a
 * default select set supporting en, ja, ko, zh_CN and zh_TW, with en given to setDefault, then
 * puts a set built from it into localeSelectSet and applies the device's default locale. execute
 * and setLocale pass a locale through localeSelectSet, turn the selected Locale into a LocaleFlag,
 * and set helpStr to that language's word for help.
 */
package jp.quatenex.common.android.bbshelp;

import java.util.Locale;

import jp.quatenex.android.commons.util.LocaleFlag;
import jp.quatenex.android.commons.util.LocaleSelectSet;
import jp.quatenex.android.commons.util.LocaleSelectSetImpl;
import jp.quatenex.android.commons.util.LocaleSelector;

public class LanguageConfig {
	public static String helpStr;
	
	public static LocaleFlag localeLanguage;

    private static final LocaleSelectSetImpl DEFAULT_LOCALE_SELECT_SET;
    public static LocaleSelectSet localeSelectSet;

    static {
    	// デフォルトのサポートロケール設定。
	    // 未サポートのものはここに追加する必要がある。
    	DEFAULT_LOCALE_SELECT_SET = new LocaleSelectSetImpl();
        // Everything is unset first, so only the five flags enabled below are supported.
        DEFAULT_LOCALE_SELECT_SET.unsetSupportedAll();
        DEFAULT_LOCALE_SELECT_SET.setSupported(LocaleFlag.en);
        DEFAULT_LOCALE_SELECT_SET.setSupported(LocaleFlag.ja);
        DEFAULT_LOCALE_SELECT_SET.setSupported(LocaleFlag.ko);
        DEFAULT_LOCALE_SELECT_SET.setSupported(LocaleFlag.zh_CN);
        DEFAULT_LOCALE_SELECT_SET.setSupported(LocaleFlag.zh_TW);
        DEFAULT_LOCALE_SELECT_SET.setAll();
        DEFAULT_LOCALE_SELECT_SET.setDefault(LocaleFlag.en);
        localeLanguage = null;
        
        localeSelectSet = new LocaleSelectSetImpl(DEFAULT_LOCALE_SELECT_SET);
        // Runs at class load, so helpStr and localeLanguage are set before any caller reads them.
        execute(Locale.getDefault());
    }

    public static LocaleSelector getLocaleSelector() {
        return localeSelectSet;
    }
    
	public static void execute(Locale locale) {
		// The chosen Locale is then mapped to its flag, so zh with country TW ends up as zh_TW.
		Locale tl = localeSelectSet.select(locale);
		localeLanguage = LocaleFlag.getInstance(tl);

		setResString(localeLanguage);
	}
	
	public static void setLocale(Locale locale){
		execute(locale);
	}
	
	private static void setResString(LocaleFlag lf){
        // Any flag without its own case, such as es, in or th, gets the English text.
        switch(lf){
        case ja: initJp(); break;
        case ko: initKr(); break;
        case zh_TW: initTw(); break;
        case zh_CN: initZh(); break;
        case en: initEn(); break;
        default: initEn(); break;
        }
	}

    public static LocaleFlag getLanguage() {
        return localeLanguage;
    }

    public static String getLanguageString() {
        // The tag comes from the flag chosen by the last execute call.
        return localeLanguage.languageTag;
    }
    
    public static void initEn(){
    	helpStr = "Help";
    }
    
    public static void initKr(){
    	helpStr = "도움말";
    }
    
    public static void initJp(){
    	helpStr = "ヘルプ";
    }
    
    public static void initZh(){
    	helpStr = "帮助";
    }
    
    public static void initTw(){
    	helpStr = "幫助";
    }
}
