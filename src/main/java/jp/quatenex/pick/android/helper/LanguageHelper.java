/*
 * Builds a map from language code to display name out of a string-array resource. It then looks
 * names up by code, joins several names, or finds a code by name, skipping NO_SELECT_CODE, which
 * marks an unselected entry.
 */
package jp.quatenex.pick.android.helper;

import android.content.Context;
import android.content.res.Resources;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import jp.quatenex.pick.R;
import jp.quatenex.pick.android.util.StringUtils;

public class LanguageHelper {
	public static final String NO_SELECT_CODE = "0";

	private HashMap<String, String> map = new HashMap<String, String>();

	public LanguageHelper(Context context) {
		Resources res = context.getResources();
		String packageName = context.getPackageName();
		String[] languageKeyArray = res.getStringArray(R.array.setting_introduction_language_key);
		for (String stringResourcekey : languageKeyArray) {
			// The array entry is used as a string resource name; if none exists, getIdentifier
			// returns 0 and getString throws.
			int stringKey = res.getIdentifier(stringResourcekey, "string", packageName);
			String languageName = res.getString(stringKey);
			// The code is the text after the first underscore, so prefix_ja yields ja. A key with
			// no underscore is kept whole, and a repeated code overwrites the earlier name.
			String languageKey = stringResourcekey.substring(stringResourcekey.indexOf("_") + 1);
			map.put(languageKey, languageName);
		}
	}

	public String getLanguageName(String languageCode) {
		return map.get(languageCode);
	}

	public String getFirstLanguageName(List<String> codeList) {
		String name = "";
		String value = null;
		if (codeList != null) {
			for (String code : codeList) {
				if (NO_SELECT_CODE.equals(code) == false) {
					value = map.get(code);
					// This takes the first selected code only: the result is null if that code is
					// not in the map, and empty if every code is NO_SELECT_CODE.
					name = value;
					break;
				}
			}
		}
		return name;
	}

	public String getLanguageName(List<String> codeList) {
		String name = "";
		if (codeList != null) {
			StringBuilder sb = new StringBuilder();
			for (String code : codeList) {
				if (NO_SELECT_CODE.equals(code) == false) {
					// An unknown code appends the text null.
					sb.append(this.map.get(code));
					sb.append(", ");
				}
			}
			name = sb.toString();
			// Drops the trailing comma and space, so codes a, 0, b give "A, B".
			name = (StringUtils.isEmpty(name) == false) ? name.substring(0, name.length() - 2) : name;
		}

		return name;
	}

	public String getLanguageCode(String languageName) {
		// The index lines up only because values() and keySet() of the same unchanged HashMap
		// iterate in matching order; a shared name resolves to the first code in that order.
		int index = getLanguageNameList().indexOf(languageName);
		if (index != -1) {
			return getLanguageCodeList().get(index);
		} else {
			return NO_SELECT_CODE;
		}
	}

	public ArrayList<String> getLanguageNameList() {
		return new ArrayList<String>(map.values());
	}

	public ArrayList<String> getLanguageCodeList() {
		return new ArrayList<String>(map.keySet());
	}

}
