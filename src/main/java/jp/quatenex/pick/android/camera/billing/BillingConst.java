/*
 * String constants for billing: an app id, a shop URL path, a store code value, and key names
 * grouped by prefix (PARAM_, KEY_, VALUE_). None of the code shown here refers to them; the intent
 * extras in this package use string literals such as "result", which matches KEY_RESULT.
 */
package jp.quatenex.pick.android.camera.billing;

public class BillingConst {

    public static final String APP_ID_CAMERA = "L3CAMERA";

    public static final String STAMP_SHOP_SUB_URL = "/stampShop";

    /**
     * PARAM_ names share their spelling with request-style fields; PARAM_RETURN_PARAM and
     * KEY_RETURN_PARAM hold the same string.
     */
    public static final String PARAM_SECTION_ID = "sectionId";
    public static final String PARAM_CURRENCY = "currency";
    public static final String PARAM_PRICE = "price";
    public static final String PARAM_PRICE_CORRECT = "priceCorrect";
    public static final String PARAM_PRICE_STRING = "priceString";
    public static final String PARAM_APP_STORE_CODE = "appStoreCode";
    public static final String PARAM_DEVICE_ID = "deviceId";
    public static final String PARAM_APP_ID = "appId";
    public static final String PARAM_PRICE_INFO = "priceInfo";
    public static final String PARAM_RETURN_PARAM = "returnParam";

    public static final String VALUE_APP_STORE_CODE = "GOOGLE";

    /**
     * KEY_ names cover status, error, result and order fields; KEY_CONFIRM_URL differs from its
     * constant name.
     */
    public static final String KEY_STATUS = "status";
    public static final String KEY_AVAILABLE_PRODUCTS = "availableProducts";
    public static final String KEY_CODE = "code";
    public static final String KEY_MESSAGE = "message";
    public static final String KEY_LEVEL = "level";
    public static final String KEY_RETRIABLE = "retriable";
    public static final String KEY_ERROR = "error";
    public static final String KEY_RESULT = "result";
    public static final String KEY_CONFIRM_URL = "billingGatewayPayConfirmUrl";
    public static final String KEY_RETURN_PARAM = "returnParam";
    public static final String KEY_ORDER_ID = "orderId";
    public static final String KEY_NONCE = "nonce";

    public static final String KEY_FORCE_ENABLED_STAMP = "forceEnabledStamp";
}
