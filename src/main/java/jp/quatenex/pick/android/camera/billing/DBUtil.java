/*
 * Records billing outcomes in the local purchase table. Each method opens its own DBContainer and
 * closes it in finally, so a failing DAO call still releases the database and the exception goes
 * to the caller. Purchases and restores are written through updateOrInsert with a status and the
 * current time, while getAbusedProducts marks rows missing from the server's list as abused and
 * reads them back.
 */
package jp.quatenex.pick.android.camera.billing;

import java.util.Date;
import java.util.List;

import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.common.android.billing.restore.model.RestoreProduct;
import jp.quatenex.pick.android.camera.common.db.DBContainer;
import jp.quatenex.pick.android.camera.common.db.table.PurchaseTable;

public class DBUtil {
    private static final LogObject LOG = BillingUtil.LOG;

    static void insertPurchaseProduct(String productId) throws Exception {
        DBContainer db = new DBContainer();
        try {
            boolean result = db.purchaseDao.updateOrInsert(productId, PurchaseTable.Status.PURCHASED, new Date().getTime());
            LOG.debug("insert purchase product " + productId + " result=" + result);
        } finally {
            db.close();
        }
    }

    static void insertRestoredProducts(List<RestoreProduct> list) throws Exception {
        DBContainer db = new DBContainer();
        try {
            // One timestamp for the whole batch, so all rows restored together share the same
            // time.
            long nowTime = new Date().getTime();
            for (RestoreProduct product : list) {
                boolean result = db.purchaseDao.updateOrInsert(product.productId, PurchaseTable.Status.RESTORED, nowTime);
                LOG.debug("insert restored product " + product.productId + " result=" + result);

            }
        } finally {
            db.close();
        }
    }

    static String[] getAbusedProducts(String[] availableProducts) throws Exception {
        DBContainer db = new DBContainer();
        try {
            String productsSelect = makeStringSelection(availableProducts);
            long nowTime = new Date().getTime();

            // Every row whose product id is not in the given list and is not already abused is
            // switched to abused with this call's time; rows already abused keep their old time.
            int updateCount = db.purchaseDao.update(PurchaseTable.Status.ABUSED, nowTime, "product_id NOT IN ("
                    + productsSelect + ") AND status!=" + PurchaseTable.Status.ABUSED.ordinal());
            LOG.debug("abused products update count=" + updateCount);

            String[] abusedProducts = db.purchaseDao.get(PurchaseTable.Status.ABUSED, nowTime);
            LOG.debug("abused products get count=" + abusedProducts.length);

            return abusedProducts;
        } finally {
            db.close();
        }
    }

    /**
     * Turns ids into a comma-separated list of quoted SQL literals, e.g. {"a", "b'c"} gives
     * 'a','b''c'. A null array gives an empty string, and a null element is written as 'null'.
     */
    private static String makeStringSelection(String[] strings) {
        if (strings == null) {
            return "";
        }

        StringBuilder sb = new StringBuilder();
        for (String str : strings) {
            if (sb.length() != 0) {
                sb.append(",");
            }
            // quotes are doubled so a value cannot break out of the SQL literal
            sb.append("'").append(String.valueOf(str).replace("'", "''")).append("'");
        }
        return sb.toString();
    }
}
