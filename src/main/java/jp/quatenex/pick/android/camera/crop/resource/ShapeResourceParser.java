package jp.quatenex.pick.android.camera.crop.resource;

/**
 * 쉐입 리소스를 파싱 및 전달하는 인터페이스입니다.
 */
public interface ShapeResourceParser extends Runnable {

    /**
     * 로딩된 쉐입 리소스를 반환합니다.(플래닝 대상)
     */
    ShapeItemContainer getShapeItemContainer();
    
    /**
     * 이름을 사용하여 쉐입 아이템을 반환합니다.(플래닝 대상)
     */
    ShapeItem getShapeItemByName(final String shapeName);
}
