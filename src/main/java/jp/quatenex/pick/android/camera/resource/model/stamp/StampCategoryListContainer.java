package jp.quatenex.pick.android.camera.resource.model.stamp;

import jp.quatenex.pick.android.camera.resource.model.CategoryListContainer;

/**
 * 스탬프 카테고리 컨테이너 클래스
 * 
 */
public class StampCategoryListContainer extends CategoryListContainer<StampCategory> {

}
