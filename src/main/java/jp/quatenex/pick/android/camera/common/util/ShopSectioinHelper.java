/*
 * Builds the section detail parameter for a stamp category: it collects the ids of the category's
 * section summaries in list order and passes them, with the chosen section id, to the category's
 * makeParam.
 */
package jp.quatenex.pick.android.camera.common.util;

import java.util.List;

import jp.quatenex.pick.android.camera.activity.param.SectionDetailParam;
import jp.quatenex.pick.android.camera.deco.helper.StampShopHelper;
import jp.quatenex.pick.android.camera.deco.stamp.model.StampCategoryModel;
import jp.quatenex.pick.android.camera.resource.model.stamp.StampSectionSummary;

public class ShopSectioinHelper {

  public static SectionDetailParam getSectionDetailParamFromCategoryModel(StampCategoryModel category, long sectionId) {
    List<StampSectionSummary> sectionItemList = StampShopHelper.getSectionSummaries(category.getCategoryId());
    // An empty summary list gives a zero-length id array.
    long[] sectionIdList = new long[sectionItemList.size()];

    for (int i = 0; i < sectionIdList.length; i++) {
      sectionIdList[i] = sectionItemList.get(i).id;
    }

    return category.makeParam(sectionIdList, sectionId);
  }
}
