/*
 * Acts as the shop-server handler for a purchase. Before reserving, it turns the "priceString" API
 * parameter into a currency, an amount, a parse-success flag and a device country and locale
 * summary. It then sends the reservation through the parent class. After billing,
 * isCorrectReturnParam checks the returned parameter and supplies an error when none is set, and
 * productId is kept for PurchaseHelper to record and report.
 */
package jp.quatenex.pick.android.camera.billing;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.util.Locale;

import jp.quatenex.common.android.billing.BillingError;
import jp.quatenex.common.android.billing.BillingResult;
import jp.quatenex.common.android.billing.BillingShopApiHandler;
import jp.quatenex.common.android.billing.PurchaseInfo;
import jp.quatenex.common.android.billing.ReservationResult;
import jp.quatenex.common.android.billing.api.util.ParameterUtil;

public class PurchaseReserveHttpTask extends CommonReserveHttpTask implements BillingShopApiHandler {
    /**
     * Package-private so PurchaseHelper can set it on the path that skips billing.
     */
    String productId;
    
    public PurchaseReserveHttpTask(Context context, String reserveUrl) {
        super(context, reserveUrl);
    }

    @Override
    public ReservationResult reservePurchase(PurchaseInfo purchaseInfo) {
        productId = purchaseInfo.productId;

        String priceString = purchaseInfo.apiParam.get("priceString");
        if (priceString != null) {
            PriceParser priceParser = PriceParserUtil.get(context, priceString);
            
            purchaseInfo.addApiParam("currency", priceParser.getCurrencyCode());
            purchaseInfo.addApiParam("price", priceParser.getAmount().toString());
            // priceCorrect is false whenever the parser recorded an exception, even if a fallback
            // still produced the price above; with no parse at all, price is 1 and currency is
            // USD.
            purchaseInfo.addApiParam("priceCorrect", Boolean.toString(!priceParser.hasExpceptionRaised()));
            
            purchaseInfo.addApiParam("priceInfo", getPriceInfo(context));
        }

        ReservationResult reservationResult = reserveToServer(ParameterUtil.makeReservationJSonParam(purchaseInfo));
        
        return reservationResult;
    }

    public boolean isCorrectReturnParam(BillingResult result) {
        // Delegates to the parent's check of the returned parameter; an error already set is kept.
        boolean isCorrect = isCorrectReturnParam(result.returnParam);

        if (!isCorrect && result.error == null) {
            result.error = new BillingError(4, 93);
            result.error.statusMessage = "Authenticate Fail.";
        }
        
        return isCorrect;
    }
    
    /**
     * SIM "jp", network "us" and locale ja_JP give "country:jp;us,locale:ja_JP". Equal countries
     * appear once, and an empty SIM with network "us" gives "country:;us,locale:ja_JP".
     */
    private static String getPriceInfo(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        StringBuilder builder = new StringBuilder();
        
        builder.append("country:");
        
        String simCountryIso = telephonyManager.getSimCountryIso();
        if (!TextUtils.isEmpty(simCountryIso)) {
            builder.append(simCountryIso);
        }

        String networkCountryIso = telephonyManager.getNetworkCountryIso();
        if (!TextUtils.isEmpty(networkCountryIso) && !networkCountryIso.equals(simCountryIso)) {
            builder.append(";").append(networkCountryIso);
        }
        
        builder.append(",locale:").append(Locale.getDefault().toString());
        
        return builder.toString();
    }
}
