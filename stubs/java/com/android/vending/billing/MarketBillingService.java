// Stand-in for the Google Play Store's in-app billing service (market billing requests and the
// product price query). It answers unpaid: a purchase request ends as cancelled by the user unless
// a test itself called setPaid(productId). Products and prices are read from
// stubs/resource/sections.json (the same placeholder catalogue the resource server stub serves);
// purchase data is signed with HMAC-SHA1 and the key in stubs/resource/market.key, which the
// resource server stub uses to check receipts.
package com.android.vending.billing;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public class MarketBillingService {

    public static final int RESULT_OK = 0;
    public static final int RESULT_USER_CANCELED = 1;
    public static final int RESULT_ITEM_UNAVAILABLE = 4;

    public static final int STATE_PURCHASED = 0;

    public static final String STUB_DIR = System.getProperty("stubs.dir", "stubs/resource");

    private static final Set<String> paid = new HashSet<>();
    /** notificationId -> order (JSON) not yet confirmed by the app */
    private static final Map<String, JsonObject> pending = new LinkedHashMap<>();
    /** every purchased order, by package */
    private static final List<JsonObject> orders = new ArrayList<>();
    private static final AtomicLong sequence = new AtomicLong(1);

    /** Only a test's own call marks a product as paid for the next purchase request. */
    public static synchronized void setPaid(String productId) {
        paid.add(productId);
    }

    public static synchronized void reset() {
        paid.clear();
        pending.clear();
        orders.clear();
    }

    /**
     * Always true here, whereas the Play Store can report billing unavailable for the device.
     */
    public static boolean checkBillingSupported() {
        return true;
    }

    /** Product id -> price string, as listed in the catalogue file. */
    public static synchronized Map<String, String> products() {
        Map<String, String> map = new LinkedHashMap<>();
        try {
            JsonArray sections = JsonParser.parseString(new String(Files.readAllBytes(Paths.get(STUB_DIR, "sections.json")), StandardCharsets.UTF_8)).getAsJsonArray();
            for (JsonElement e : sections) {
                JsonObject s = e.getAsJsonObject();
                if (s.has("productId") && s.has("price")) {
                    map.put(s.get("productId").getAsString(), s.get("price").getAsString());
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("catalogue " + STUB_DIR, e);
        }
        return map;
    }

    /**
     * A purchase request. Returns the response code; on RESULT_OK the new order waits under the
     * returned notification id in notifyIds[0].
     */
    public static synchronized int requestPurchase(String packageName, String productId, String developerPayload, String[] notifyIds) {
        if (!products().containsKey(productId)) {
            return RESULT_ITEM_UNAVAILABLE;
        }
        if (!paid.remove(productId)) {
            return RESULT_USER_CANCELED;
        }
        long n = sequence.getAndIncrement();
        JsonObject order = new JsonObject();
        order.addProperty("notificationId", "notify-" + n);
        order.addProperty("orderId", "GPA." + n);
        order.addProperty("packageName", packageName);
        order.addProperty("productId", productId);
        order.addProperty("purchaseTime", System.currentTimeMillis());
        order.addProperty("purchaseState", STATE_PURCHASED);
        order.addProperty("developerPayload", developerPayload);
        pending.put(order.get("notificationId").getAsString(), order);
        orders.add(order);
        notifyIds[0] = order.get("notificationId").getAsString();
        return RESULT_OK;
    }

    /** Signed data of the given notifications: [signedData, signature]. */
    public static synchronized String[] getPurchaseInformation(long nonce, String[] notifyIds) {
        JsonArray list = new JsonArray();
        for (String id : notifyIds) {
            JsonObject order = pending.get(id);
            if (order != null) {
                list.add(order);
            }
        }
        return sign(nonce, list);
    }

    public static synchronized int confirmNotifications(String[] notifyIds) {
        for (String id : notifyIds) {
            pending.remove(id);
        }
        return RESULT_OK;
    }

    /** Signed data of every purchased order of the package: [signedData, signature]. */
    public static synchronized String[] restoreTransactions(String packageName, long nonce) {
        JsonArray list = new JsonArray();
        for (JsonObject order : orders) {
            if (packageName.equals(order.get("packageName").getAsString())) {
                list.add(order);
            }
        }
        return sign(nonce, list);
    }

    private static String[] sign(long nonce, JsonArray list) {
        JsonObject data = new JsonObject();
        data.addProperty("nonce", nonce);
        data.add("orders", list);
        String signedData = data.toString();
        return new String[] {signedData, signature(signedData)};
    }

    /** HMAC-SHA1 of the data with the market key, base64. */
    public static String signature(String signedData) {
        try {
            byte[] key = Files.readAllBytes(Paths.get(STUB_DIR, "market.key"));
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(key, "HmacSHA1"));
            return Base64.getEncoder().encodeToString(mac.doFinal(signedData.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException("market key", e);
        }
    }
}
