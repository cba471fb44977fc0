package jp.quatenex.pick.android.camera.deco.controller;

/**
 * 텍스트 꾸미기 화면계열에서 Sticker, SpeechBalloon에서 가로/세로 모두에서의 margin 컨트롤
 * 
 */
public interface MarginController {
	/**
	 * Rotates the margins from currentDegree by rotatedDegrees over duration milliseconds.
	 */
	void rotate(int duration, int currentDegree, int rotatedDegrees);

	/**
	 * 레이아웃 컨트롤을 위한 visibility 변경
	 */
	void setVisibility(int visibility);

	/**
	 * 레이아웃 컨트롤을 위한 현재 visibility 반환
	 */
	int getVisibility();

	void bringToFront();
	
	int getTopMargin();
	
	int getLeftMargin();

	void reset(final int currentDegrees);
}
