package jp.quatenex.pick.android.util;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.text.style.UnderlineSpan;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Locale;
import java.util.StringTokenizer;

import jp.quatenex.android.common.exception.AssertException;
import jp.quatenex.common.android.widget.textview.span.AlignImageSpan;
import jp.quatenex.pick.R;
import jp.quatenex.pick.android.custom.ToastUx;
import jp.quatenex.pick.android.helper.LocaleHelper;

public class StringUtils extends jp.quatenex.android.commons.lang.StringUtils {

	private static final String MORE_MARK = "+";
	private static final int DEFAULT_DIGIT_LIMIT = 7;

	public static boolean validateText(final String text) {
		boolean validate = true;
		if (JapanStringUtils.containsEmoji(text)) {
			ToastUx.show(R.string.contain_emoji_error_taost);
			validate = false;
		}
		return validate;
	}

    /**
     * This is used to get String which contains MAX_VALUE information.
     * e.g)This function can get String "9999+" if digitNumber is 4
     *
     * @param rawValue count value
     * @param digitNumber number of represent digit
     * @return String which represent digit of digitNumber
     */
    public static String getLimitedInteger(final long rawValue, final int digitNumber) {
        AssertException.assertTrue(digitNumber < 9);
        final int max = (int) Math.pow(10, digitNumber) - 1;
        return rawValue <= max ? String.valueOf(rawValue) : max + MORE_MARK;
    }

    /**
     * This is used to getting String which contains MAX_VALUE information.
     * e.g)This function can get String "9999999+"
     *
     * @param rawValue count value
     * @return String which represent digit of DEFAULT_DIGIT_LIMIT
     */
    public static String getLimitedInteger(final long rawValue) {
        return getLimitedInteger(rawValue, DEFAULT_DIGIT_LIMIT);
    }

    /**
     * check if the rawValue is the instance of Number or the string expression of a number
     *
     * @param rawValue
     * @return true if rawValue is a number value.
     */
    public static boolean isNumber(final Object rawValue) {
        if (rawValue == null) {
            return false;
        }
        if (rawValue instanceof Number) {
            return true;
        }
        if (rawValue instanceof String) {
            String s = (String) rawValue;
            if (s.length() == 0) {
                return false;
            }
            s = s.trim();
            return s.matches("^[+-]?(\\d+(\\.\\d*)?|\\.\\d+)$");
        }
        return false;
    }

    /**
     * This method translates a byte array to hex string.
     *
     * @param buf byte array
     * @return translated hex string
     */
    public static String byteArrayToHexString(byte[] buf) {
        StringBuffer hex = new StringBuffer(buf.length * 2);
        for (final byte element : buf) {
            final int v = element & 0xFF;
            if (v < 16) {
                hex.append('0');
            }
            hex.append(Integer.toHexString(v));
        }

        return hex.toString().toUpperCase(Locale.US);
    }

    /**
     * This method translates the hex-string to a byte array.
     *
     * @param  s hex-string
     * @return decoded byte array
     */
    public static byte[] hexStringToByteArray(String s) {
        int len = s.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                    + Character.digit(s.charAt(i + 1), 16));
        }
        return data;
    }

    public static CharSequence appendDrawable(Context context, CharSequence source, int drawableResId, boolean isFront) {
    	if (source == null || source.length() == 0 || drawableResId == 0) {
    		return source;
    	}

		String spaceString = "  ";
		String newString;
		if (isFront) {
			newString = spaceString + source.toString();
		}
		else {
			newString = source.toString() + spaceString;
		}

		final SpannableString dest = SpannableString.valueOf(newString);

		ImageSpan imageSpan = new AlignImageSpan(context, drawableResId, AlignImageSpan.ALIGN_CENTER);

		if (isFront) {
			dest.setSpan(imageSpan, 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		else {
			int position = 0;
			if (dest.length() > 0) {
				position = dest.length() - spaceString.length();
			}
			dest.setSpan(imageSpan, position, position + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}

		return dest;
    }

    /**
     * URL Type 의 String 을 생성
     *
     * @param urlTitle
     * @param urlSourceUrl
     * @return
     */
    public static SpannableString makeUrlPostTypeString(String urlTitle, String urlSourceUrl) {
		if (isBlank(urlTitle)) {
			urlTitle = "";
		}
		if (isBlank(urlSourceUrl)) {
			urlSourceUrl = "";
		}

		final String NEW_LINE = urlTitle.length() > 0 && urlSourceUrl.length() > 0 ? "\n" : "";
		SpannableString content = new SpannableString(urlTitle + NEW_LINE + urlSourceUrl);

		if (isNotBlank(urlSourceUrl)) {
			// url 의 article 부분에 대한 범위를 지정
			content.setSpan(new UnderlineSpan(), urlTitle.length() + NEW_LINE.length(), content.length(), 0);
		}

		return content;
	}

    public static String removeCRLF(String orgStr) {
		return orgStr.replace("\r", "").replace("\n", "");
	}

    // Counts of 10000 and above are shortened with a locale dependent unit suffix
    public static String getCountString(Context context, int rawCount){
    	String mCountString;
    	final Locale locale = LocaleHelper.getLocale();
    	String targetDisplayLang = locale.getDisplayLanguage();
    	int underLimitCount;
    	String overLimitCountString;
    	
    	// 한글, 일본어, 중국어로 지역 설정시 
    	if (Locale.JAPANESE.getDisplayLanguage().equals(targetDisplayLang) 
    			|| Locale.KOREAN.getDisplayLanguage().equals(targetDisplayLang)
    			|| Locale.CHINESE.getDisplayLanguage().equals(targetDisplayLang)) {
    		underLimitCount = 10000;
    		overLimitCountString = context.getString(R.string.count_over_10k);
    	} else { // 한글, 일본어, 중국어외 다른 언어 설정시 (영어라 간주)
    		if (rawCount < 1000000){
    			underLimitCount = 1000;
    			overLimitCountString = context.getString(R.string.count_over_10k);
    		} else {
    			underLimitCount = 1000000;
    			overLimitCountString = context.getString(R.string.count_over_1m);
    		}
    	}
    	
    	if (rawCount >= 10000) {
    		mCountString = String.format(Locale.US, "%s%s", Integer.toString(rawCount / underLimitCount), overLimitCountString);
		} else {
			mCountString = Integer.toString(rawCount);
		}
        
        return mCountString;
    }
    
    
    public static String readRawTextFile(Context context, int id) {
    	StringBuilder builder = new StringBuilder();
    	BufferedReader in = null;
    	try {
			InputStream inputStream = context.getResources().openRawResource(id);
			in = new BufferedReader(new InputStreamReader(inputStream));
			String line;
			while ((line = in.readLine()) != null) {
				builder.append(line);
				builder.append('\n');
			}
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
    	return builder.toString();
    }
    
    /*
     * 0 - 일치 (최신버전인 상태)
     * 1 - 업데이트 필요해보임(업데이트 버전이 더 큼)
     * -1 - PICK 현재 버전이니 (오른쪽 버전이 더 작음)
     */
    public static int checkUpdate(String currentVersion, String latestVersion) {
    	int result;
    	StringTokenizer currentToken = new StringTokenizer(currentVersion, ".");
    	StringTokenizer latestToken = new StringTokenizer(latestVersion, ".");

    	int currnetTokenCount = currentToken.countTokens();
    	int latestTokenCount = latestToken.countTokens();

    	String[] currentVer = new String[currnetTokenCount];
    	String[] latestVer = new String[latestTokenCount];

    	for(int i = 0; i < currnetTokenCount; i++){
    		currentVer[i] = currentToken.nextToken();
    	}

    	for(int i = 0; i < latestTokenCount; i++){
    		latestVer[i] = latestToken.nextToken();
    	}

    	//각 자리수의 신구비교
    	for(int i = 0; i < currnetTokenCount && i < latestTokenCount; i++){

    		//토큰이 숫자가 아니면 비교 불가
    		if(!isPositiveIngeter(currentVer[i]) || !isPositiveIngeter(latestVer[i])){
    			continue;
    		}
    		
    		if(Integer.parseInt(currentVer[i]) > Integer.parseInt(latestVer[i])){
    			return -1;
    		}else if(Integer.parseInt(currentVer[i]) < Integer.parseInt(latestVer[i])){
    			return 1;
    		}
    	}

    	// 신구비교
    	if(currnetTokenCount > latestTokenCount){
			result = -1;
		}else if(currnetTokenCount < latestTokenCount){
			result = 1;
		}else{
			result = 0;
		}

		return result;
    }
    
    public static boolean isPositiveIngeter(String str){
    	if (str != null && str.length() != 0) {
    		return str.matches("[0-9]+");
    	}
    	return false;
    }
    

}
