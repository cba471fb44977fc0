/*
 * Builds a PriceParser from the device state, with country hints in priority order: SIM country,
 * network country, the given locale's country, then US. The Context overload uses the shared
 * cached symbol map, while the array overload builds a fresh map on every call.
 */
package jp.quatenex.pick.android.camera.billing;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.util.Locale;

public class PriceParserUtil {
    private static String[] getCountryHint(Context context, Locale locale) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Returns null only when both the SIM and network countries are empty. If just one is
        // empty, it stays in the array as an empty entry.
        if (TextUtils.isEmpty(telephonyManager.getSimCountryIso()) &&
                TextUtils.isEmpty(telephonyManager.getNetworkCountryIso())) {
            return null;
        } else {
            return new String[] { telephonyManager.getSimCountryIso(), telephonyManager.getNetworkCountryIso(),
                    locale.getCountry(), Locale.US.getCountry() };
        }
    }

    public static PriceParser get(Context context, String priceString) {
        return new PriceParser(priceString, getCountryHint(context, Locale.getDefault()), Locale.getDefault(), false);
    }

    public static PriceParser get(String[] countryCode, Locale defaultLocale, String priceString) {
        return new PriceParser(priceString, countryCode, defaultLocale, true);
    }
}
