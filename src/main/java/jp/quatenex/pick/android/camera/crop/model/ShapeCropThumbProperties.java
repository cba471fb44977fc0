package jp.quatenex.pick.android.camera.crop.model;

import jp.quatenex.pick.R;

/**
 * 쉐이프 크롭에서 사용하는 썸네일 파일에 대한 속성값 정보를 정의합니다.
 */
public class ShapeCropThumbProperties {

    /**
     * 쉐이프 크롭에서 지원하는 쉐이프 리스트에 대한 정보를 가짐.
     */
    public static final ShapeCropThumbItem[] THUMB_ITEMS = new ShapeCropThumbItem[] {
        new ShapeCropThumbItem("camera_crop_shape01_01", R.drawable.camera_crop_shape01_01, R.drawable.camera_crop_shape01_02),
        new ShapeCropThumbItem("camera_crop_shape02_01", R.drawable.camera_crop_shape02_01, R.drawable.camera_crop_shape02_02),
        new ShapeCropThumbItem("camera_crop_shape03_01", R.drawable.camera_crop_shape03_01, R.drawable.camera_crop_shape03_02),
        new ShapeCropThumbItem("camera_crop_shape04_01", R.drawable.camera_crop_shape04_01, R.drawable.camera_crop_shape04_02),
        new ShapeCropThumbItem("camera_crop_shape05_01", R.drawable.camera_crop_shape05_01, R.drawable.camera_crop_shape05_02),
        new ShapeCropThumbItem("camera_crop_shape06_01", R.drawable.camera_crop_shape06_01, R.drawable.camera_crop_shape06_02),
        new ShapeCropThumbItem("camera_crop_shape07_01", R.drawable.camera_crop_shape07_01, R.drawable.camera_crop_shape07_02),
        new ShapeCropThumbItem("camera_crop_shape08_01", R.drawable.camera_crop_shape08_01, R.drawable.camera_crop_shape08_02),
        new ShapeCropThumbItem("camera_crop_shape09_01", R.drawable.camera_crop_shape09_01, R.drawable.camera_crop_shape09_02),
        new ShapeCropThumbItem("camera_crop_shape10_01", R.drawable.camera_crop_shape10_01, R.drawable.camera_crop_shape10_02),
        new ShapeCropThumbItem("camera_crop_shape11_01", R.drawable.camera_crop_shape11_01, R.drawable.camera_crop_shape11_02),
        new ShapeCropThumbItem("camera_crop_shape12_01", R.drawable.camera_crop_shape12_01, R.drawable.camera_crop_shape12_02),
        new ShapeCropThumbItem("camera_crop_shape13_01", R.drawable.camera_crop_shape13_01, R.drawable.camera_crop_shape13_02),
        new ShapeCropThumbItem("camera_crop_shape14_01", R.drawable.camera_crop_shape14_01, R.drawable.camera_crop_shape14_02),
        new ShapeCropThumbItem("camera_crop_shape15_01", R.drawable.camera_crop_shape15_01, R.drawable.camera_crop_shape15_02),
        new ShapeCropThumbItem("camera_crop_shape16_01", R.drawable.camera_crop_shape16_01, R.drawable.camera_crop_shape16_02),
        new ShapeCropThumbItem("camera_crop_shape17_01", R.drawable.camera_crop_shape17_01, R.drawable.camera_crop_shape17_02),
        new ShapeCropThumbItem("camera_crop_shape18_01", R.drawable.camera_crop_shape18_01, R.drawable.camera_crop_shape18_02),
        new ShapeCropThumbItem("camera_crop_shape19_01", R.drawable.camera_crop_shape19_01, R.drawable.camera_crop_shape19_02),
        new ShapeCropThumbItem("camera_crop_shape20_01", R.drawable.camera_crop_shape20_01, R.drawable.camera_crop_shape20_02),
        new ShapeCropThumbItem("camera_crop_shape21_01", R.drawable.camera_crop_shape21_01, R.drawable.camera_crop_shape21_02),
        new ShapeCropThumbItem("camera_crop_shape22_01", R.drawable.camera_crop_shape22_01, R.drawable.camera_crop_shape22_02),
        new ShapeCropThumbItem("camera_crop_shape23_01", R.drawable.camera_crop_shape23_01, R.drawable.camera_crop_shape23_02),
        new ShapeCropThumbItem("camera_crop_shape24_01", R.drawable.camera_crop_shape24_01, R.drawable.camera_crop_shape24_02),
        new ShapeCropThumbItem("camera_crop_shape25_01", R.drawable.camera_crop_shape25_01, R.drawable.camera_crop_shape25_02),
        new ShapeCropThumbItem("camera_crop_shape26_01", R.drawable.camera_crop_shape26_01, R.drawable.camera_crop_shape26_02)
    };
}
