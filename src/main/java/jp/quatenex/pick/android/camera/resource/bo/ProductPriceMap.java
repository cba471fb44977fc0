/*
 * Holds product-id to price strings tagged with a version, so callers can check a price set
 * against a version string.
 */
package jp.quatenex.pick.android.camera.resource.bo;

import java.util.HashMap;
import java.util.Map;

public class ProductPriceMap implements DataVersionCheckable {
  private final String version;

  public ProductPriceMap(String version) {
    this.version = version;
  }

  public String getPrice(String productId) {
    // Returns null for an unknown product id.
    return map.get(productId);
  }

  public void putPrice(String productId, String price) {
    map.put(productId, price);
  }

  private Map<String, String> map = new HashMap<String, String>();

  @Override
  public String getVersion() {
    return version;
  }

  /**
   * A null argument yields false, even when this map's own version is null.
   */
  public boolean isSameVersion(String version) {
    if (version == null) {
      return false;
    }
    return version.equals(this.version);
  }
}
