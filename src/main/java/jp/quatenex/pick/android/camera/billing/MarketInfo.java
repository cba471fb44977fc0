/*
 * Holds a product's current and regular price strings, and counts the product as available exactly
 * when the current price given at construction was non-null.
 */
package jp.quatenex.pick.android.camera.billing;

public class MarketInfo {
    public String currentPrice;
    public String regularPrice;

    private final boolean isAvailable;

    public MarketInfo(String currentPrice, String regularPrice) {
        this.currentPrice = currentPrice;
        this.regularPrice = regularPrice;
        this.isAvailable = (currentPrice != null);
    }

    public boolean isAvailble() {
        return isAvailable;
    }
}
