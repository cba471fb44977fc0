/*
 * Shop-facing state shared by section summaries and details. Purchase state depends on a
 * PurchaseMeta set from outside. Price texts depend on a MarketInfo that stays null until the
 * market has answered. Because purchaseMeta is transient, a serialized copy reads as not purchased
 * until setPurchaseMeta is called again.
 */
package jp.quatenex.pick.android.camera.resource.model;

import android.content.Context;

import java.io.Serializable;
import java.util.Date;

import jp.quatenex.android.commons.lang.StringUtils;
import jp.quatenex.pick.android.camera.billing.MarketInfo;
import jp.quatenex.pick.android.camera.common.db.table.PurchaseTable;
import jp.quatenex.pick.android.camera.resource.dao.PurchaseDao;
import jp.quatenex.pick.android.camera.resource.helper.ColorParser;
import jp.quatenex.pick.camera.R;

/**
 * A section as the shop lists it: sale type, market product and price, purchase state and
 * background colour.
 */
public abstract class AbstractMarketAwareSection implements Serializable {
	private static final long serialVersionUID = 1L;

	public String name;
	public String link;
	public String productId;
	public String regularPriceProductId;
	public SaleType saleType;
	public boolean discounted = false;
	public Date downloadableDate;
	public Date newMarkDate;
	private String backgroundColor;
	private BackgroundType backgroundType;
	/**
	 * Transient: lost whenever the section is serialized, for example into a Bundle.
	 */
	private transient PurchaseDao.PurchaseMeta purchaseMeta;
	public MarketInfo marketInfo;

	public abstract long getSectionId();

	/** The background colour, or -1 when the section has none. */
	public int getBackgroundColorCode() {
		return ColorParser.getColor(backgroundColor);
	}

	public BackgroundType getBackgroundType() {
		// A null field reads as NONE but stays null.
		if (backgroundType == null) {
			return BackgroundType.NONE;
		}
		return backgroundType;
	}

	public boolean isPurchased() {
		// Only PAID sections count: a free section with a stored meta still returns false.
		return (SaleType.PAID.equals(saleType) && purchaseMeta != null);
	}

	public boolean isPurchasedAndValid() {
		// Unlike isPurchased, a stored meta counts here only with status PURCHASED or RESTORED;
		// any other status is purchased but not valid.
		return (SaleType.PAID.equals(saleType) && purchaseMeta != null
				&& (purchaseMeta.status == PurchaseTable.Status.PURCHASED || purchaseMeta.status == PurchaseTable.Status.RESTORED));
	}

	public PurchaseDao.PurchaseMeta getPurchaseMeta() {
		return purchaseMeta;
	}

	public void setPurchaseMeta(PurchaseDao.PurchaseMeta purchaseMeta) {
		this.purchaseMeta = purchaseMeta;
	}

	public String getPriceText(Context context) {
		// No market info yet means the price is still loading; a blank price is an error.
		if (marketInfo == null) {
			// Loading marker; getPriceText never returns null.
			return "…";
		} else if (StringUtils.isBlank(marketInfo.currentPrice)) {
			return context.getString(R.string.price_info_error);
		} else {
			return marketInfo.currentPrice;
		}
	}

	public boolean isPriceWellLoading() {
		// True exactly when getPriceText would show the market's price rather than the loading or
		// error text.
		return marketInfo != null && !StringUtils.isBlank(marketInfo.currentPrice);
	}

	public String getRegularPriceText() {
		// Gives an empty string rather than null when there is no regular price.
		if (marketInfo == null || StringUtils.isBlank(marketInfo.regularPrice)) {
			return "";
		} else {
			return marketInfo.regularPrice;
		}
	}
}
