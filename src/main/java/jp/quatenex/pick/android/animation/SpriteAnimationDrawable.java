package jp.quatenex.pick.android.animation;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;

public class SpriteAnimationDrawable extends AnimationDrawable {

	// sprite texture의 가로, 세로 프레임 갯수
	private final int BASE_ROWS; // 세로 프레임 갯수
	private final int BASE_COLUMNS; // 가로 프레임 갯수

	// 프레임의 가로, 세로 길이
	private final int FRAME_WIDTH;
	private final int FRAME_HEIGHT;

	private Bitmap baseBitmap; // sprite bitmap
	private Rect baseRect; // 애니메이션의 가로, 세로 길이

	private int beginPosition;// 시작 프레임 인덱스
	private int endPosition;// 끝 프레임 인덱스

	int[] durations = {}; // 각 프레임의 지속시간 정보 저장

	private boolean forward;
	
	/**
	 * 
	 * @param context
	 * @param BmpResId
	 *            sprite bitmap drawable resource id
	 * @param durationsResId
	 *            각 프레임 지속시간 integer array resource id
	 * @param rows
	 *            sprite bitmap의 세로 프레임 갯수
	 * @param columns
	 *            sprite bitmap의 가로 프레임 갯수
	 * @param beginPosition
	 *            애니메이션 시작 프레임 인덱스
	 * @param endPosition
	 *            애니메이션 끝 프레임 인덱스
	 */
	public SpriteAnimationDrawable(Context context, int BmpResId, int durationsResId, int rows, int columns, int beginPosition, int endPosition) {
		super();

		// define sprite size
		BASE_ROWS = rows;
		BASE_COLUMNS = columns;
		int frameWidth = 0;
		int frameHeight = 0;
		
		// get sprite bitmap & frame size
		baseBitmap = BitmapFactory.decodeResource(context.getResources(), BmpResId);
		if (baseBitmap != null) {
			// Integer division; with a 3-column sheet 302 px wide, each frame is 100 px wide and
			// the last 2 px are never drawn. Zero rows or columns would throw here.
			frameWidth = baseBitmap.getWidth() / BASE_COLUMNS;
			frameHeight = baseBitmap.getHeight() / BASE_ROWS;
		}
		// Without a decodable bitmap both sizes stay 0 and every frame draws nothing.
		FRAME_WIDTH = frameWidth;
		FRAME_HEIGHT = frameHeight;

		// 스프라이트의 지정된 사각영역을 감쌀수 있는 rect 지정
		baseRect = new Rect(0, 0, FRAME_WIDTH, FRAME_HEIGHT);

		this.beginPosition = beginPosition;
		this.endPosition = endPosition;
		// Equal positions take the reverse branch, which still adds the single frame.
		forward = beginPosition < endPosition;
		// get duration
		durations = context.getResources().getIntArray(durationsResId);

		// get frames from image.
		initialize();
	}

	/**
	 * 생성된 각 프레임 drawable을 애니메이션 drawable객체(부모)에 등록
	 */
	public void initialize() {

		if (forward) {
			for (int i = beginPosition; i <= endPosition; i++) {
				// Frames are numbered row by row, so with 4 columns index 10 is at row 2, column
				// 2.
				int col = i % BASE_COLUMNS;
				int row = i / BASE_COLUMNS;
				int frameLeft = col * FRAME_WIDTH;
				int frameTop = row * FRAME_HEIGHT;
				int frameRight = frameLeft + FRAME_WIDTH;
				int frameBottom = frameTop + FRAME_HEIGHT;

				Rect sourceRect = new Rect(frameLeft, frameTop, frameRight, frameBottom);
				Drawable frame = new FrameDrawable(sourceRect);

				// add frame
				int duration = 0;
				// A frame without a matching entry in the durations array gets 0 ms.
				if (0 <= i && i < durations.length) {
					duration = durations[i];
				}
				addFrame(frame, duration);
			}
		} else {
			for (int i = beginPosition; endPosition <= i; i--) {
				int col = i % BASE_COLUMNS;
				int row = i / BASE_COLUMNS;
				int frameLeft = col * FRAME_WIDTH;
				int frameTop = row * FRAME_HEIGHT;
				int frameRight = frameLeft + FRAME_WIDTH;
				int frameBottom = frameTop + FRAME_HEIGHT;

				Rect sourceRect = new Rect(frameLeft, frameTop, frameRight, frameBottom);
				Drawable frame = new FrameDrawable(sourceRect);

				// add frame
				int duration = 0;
				if (0 <= i && i < durations.length) {
					duration = durations[i];
				}
				addFrame(frame, duration);
			}
		}

	}

	/**
	 * After this call every frame draws nothing. It must follow removal from the view, because the
	 * frames still reference the shared bitmap.
	 */
	public void releaseBitmap() {
		if (baseBitmap != null) {
			baseBitmap.recycle();
			baseBitmap = null;
		}
	}

	/**
	 * 애니메이션의 한 프레임에 해당되는 새로운 drawable
	 */
	private class FrameDrawable extends Drawable {

		private Rect sourceRect;// 자식 프레임을 부모 sprite image에서 읽어들이는 영역

		public FrameDrawable(Rect sourceRect) {
			this.sourceRect = sourceRect;
		}

		/* 애니메이션 프레임 드로우 */
		@Override
		public void draw(Canvas canvas) {
			if (baseBitmap != null) {

				// 스프라이트 이미지의 sourceRect영역에서 baseRect영역으로 프레임을 읽어들인다.
				// * 각 프레임별 bitmap을 자르고 그에 따른 위치도 지정해줌
				canvas.drawBitmap(baseBitmap, sourceRect, baseRect, null);
			}
		}

		@Override
		public void setAlpha(int alpha) {
		}

		@Override
		public void setColorFilter(ColorFilter cf) {
		}

		@Override
		public int getOpacity() {
			return PixelFormat.UNKNOWN;
		}

	}

}
