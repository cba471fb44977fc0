package jp.quatenex.pick.android.camera.deco.widget;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;

import jp.quatenex.pick.android.camera.deco.listener.OnDecoMotionListener;
import jp.quatenex.pick.android.camera.live.controller.EndAnimationListener;

/**
 * 1.
 * 
 * @pre : VISIBLE인 레이어가 2개 있다.
 * @post :
 *       - 가운데 Layout(2)이 VISIBLE로 변했을경우, 각자 레이아웃을 정리한다.(and gravity도) - Layout축에서는
 *       Ani좌표가 아닌 절대좌표가 재설정된다.
 *       
 *       2.
 *       
 * @pre : 애니메이션 조건 : 눌려진 뷰의 x위치가 변경될 수 있는 상태
 * @post :
 *       - 터치한 layout이 움직인뒤, 애니메이션 막혔던 부분이 떨어지면 남은 layout도 replaceX하여 gravity, margin
 *       세팅한다.
 * 
 */
public class AvoidingDecoMotionLayout extends FrameLayout implements OnDecoMotionListener {

    /**
     * 애니메이션이 거꾸로 적용될 경우를 막기 위해서 애니메이션이 적용될 방향을 고려해야 하므로. 방향의 요소가 없는 경우 두 레이아웃이
     * 겹치는 현상이 일어날 수 있다.
     * 
     */
    private enum AnimateDirection {
        NONE, TO_RIGHT, TO_LEFT
    }

    /**
     * This is a pixel count, not a dp value, so the gap changes with screen density.
     */
    private static final int RELAYOUT_GAP = 50;
    private static final long ANIM_DURATION = 150;
    private Rect prevFirstLayoutRect = new Rect();
    private AnimateDirection firstLayoutAniDirection = AnimateDirection.NONE;
    private Rect prevSecondLayoutRect = new Rect();
    private AnimateDirection secondLayoutAniDirection = AnimateDirection.NONE;

    public AvoidingDecoMotionLayout(Context context) {
        super(context);
    }

    public AvoidingDecoMotionLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AvoidingDecoMotionLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        // 레이아웃 배치가 오른쪽이 reset될 위기인지 테스트
        if (getChildCount() >= 2) {
            // 왼쪽 버튼 레이아웃
            final View firstLayout = getChildAt(0);

            // 오른쪽 버튼 레이아웃
            final View secondLayout = getChildAt(1);

            // Runs after every layout pass. When the right child sits left-aligned more than
            // RELAYOUT_GAP away from the left child, it is pulled back next to it.
            if (needRePositioning(firstLayout, secondLayout)) {
                rePositionSecondLayout(firstLayout, secondLayout);
            }
        }
    }

    /**
     * 두번째 레이아웃의 재배치가 필요한 상태인가 판단
     * 
     * @param firstLayout
     *            프레임 레이아웃
     * @param secondLayout
     *            프레임 레이아웃
     * @return boolean
     */
    private boolean needRePositioning(View firstLayout, View secondLayout) {
        // This stays false when the first child's right edge is past the second child's left edge,
        // so overlapping visible children do not count as needing a move.
        boolean bMoved = false;

        // 두 레이아웃이 VISIBLE 상태인지 확인
        if (firstLayout.getVisibility() == VISIBLE && secondLayout.getVisibility() == VISIBLE) {
            if (firstLayout.getRight() <= secondLayout.getLeft()) {
                FrameLayout.LayoutParams secondLayoutLp =
                        (LayoutParams) secondLayout.getLayoutParams();
                if ((secondLayoutLp.gravity & Gravity.LEFT) == Gravity.LEFT) {
                    // 레이아웃 중간에 빈공간이 있는 상태
                    if (secondLayout.getLeft() - firstLayout.getRight() > RELAYOUT_GAP) {
                        bMoved = true;
                    } else {
                        bMoved = false;
                    }
                } else {
                    bMoved = false;
                }
            }
        } else {
            bMoved = false;
        }

        return bMoved;
    }

    /**
     * 레이아웃 배치가 왼쪽으로 이동되어야 하는 상태일 때, 두번째 레이아웃을 다시 재배치한다.
     * 
     * @param firstLayout
     *            두 레이아웃 간에 이동될 첫번째 레이아웃
     * @param secondLayout
     *            두 레이아웃 간에 이동될 두번째 레이아웃 (첫번째 레이아웃에 거리가 너무 멀어 reset이 필요한 레이아웃)
     */
    private void rePositionSecondLayout(View firstLayout, View secondLayout) {
        LayoutParams secondLayoutLp = (LayoutParams) secondLayout.getLayoutParams();
        // A margin equal to the first child's width puts the second child right after the first
        // one, as long as the first child has no left margin.
        secondLayoutLp.leftMargin = firstLayout.getWidth();
        // gravity는 바꾸지 않는다. 터치가 일어날 때 다시 설정된다.
        secondLayout.setLayoutParams(secondLayoutLp);
        // 한번 숨겼다가 다음 메시지에서 다시 보이게 해서 정렬을 갱신한다.
        final View finalLayout = secondLayout;
        // Hiding the view and then showing it again on the next message forces one more layout
        // with the new margin, which avoids changing the layout from inside onLayout.
        secondLayout.setVisibility(View.GONE);
        secondLayout.invalidate();
        // Handler() binds to the calling thread's looper, so this must run on the UI thread.
        // onLayout always does.
        Handler handler = new Handler();
        handler.post(new Runnable() {

            public void run() {
                finalLayout.setVisibility(View.VISIBLE);
                finalLayout.invalidate();
            }
        });
    }

    public void onDecoMotionScroll(Point touchCoord) {
        if (getVisibility() == VISIBLE) {
            if (getChildCount() >= 2) {
                View outerLeft = getChildAt(0);
                View outerRight = getChildAt(1);

                // Both children are tested against the same touch point, but usually only the one
                // containing it moves.
                moveFirstLayout(outerLeft, outerRight, touchCoord);
                moveSecondLayout(outerLeft, outerRight, touchCoord);
            }
        }
    }

    public void onDecoMotionReset() {
        if (getChildCount() >= 2) {
            View firstLayout = getChildAt(0);
            View secondLayout = getChildAt(1);

            resetButtonsPosition(firstLayout, secondLayout);
        }
    }

    /**
     * 대상 위젯의 이동 애니메이션을 구동시킨다.
     * 
     * @param widget
     *            애니메이션 대상
     * @param toXDelta
     *            애니메이션 좌측 offset
     * @param animDuration
     *            animation duration time
     * @param listener
     *            end listener
     */
    private void runAnimation(View widget, float toXDelta, long animDuration,
            EndAnimationListener listener) {
        // visibility 가 gone 일 때는 애니메이션 실행을 생략한다.
        if (widget.getVisibility() == GONE) {
            // A gone view gets no animation, and its end listener runs at once with a null
            // Animation.
            listener.onAnimationEnd(null);
        } else {
            // setFillAfter keeps the view at its shifted spot after the animation ends, until
            // clearAnimation runs in setFirstLayoutParam or setSecondLayoutParam when the
            // LayoutParams are set for real.
            TranslateAnimation transAnim = new TranslateAnimation(0.0f, toXDelta, 0.0f, 0.0f);
            transAnim.setDuration(animDuration);
            transAnim.setZAdjustment(Animation.ZORDER_TOP);
            transAnim.setFillEnabled(true);
            transAnim.setFillAfter(true);
            transAnim.setAnimationListener(listener);

            widget.startAnimation(transAnim);
        }
    }

    /**
     * 첫번째 레이아웃 위치를 결정한다.
     * 
     * @param firstLayout
     *            첫번째 레이아웃
     * @param secondLayout
     *            두번째 레이아웃
     * @param touchCoord
     *            터치 포인트
     */
    private void moveFirstLayout(View firstLayout, View secondLayout, Point touchCoord) {
        if (firstLayout.getVisibility() == VISIBLE) {
            Rect layoutRect =
                    new Rect(firstLayout.getLeft(), firstLayout.getTop(), firstLayout.getRight(),
                            firstLayout.getBottom());

            // 레이아웃 상태가 변했을 때는 최초 한번의 제스쳐 구동만 필요하다.
            if (!layoutRect.equals(prevFirstLayoutRect)) {
                // 터치 좌표가 레이아웃 안에 있을 때만 동작
                if (layoutRect.contains(touchCoord.x, touchCoord.y)) {
                    LayoutParams firstLayoutLp = (LayoutParams) firstLayout.getLayoutParams();
                    LayoutParams secondLayoutLp = (LayoutParams) secondLayout.getLayoutParams();

                    boolean reverse = false;
                    // A left position that differs from the left margin means the child is no
                    // longer aligned to the left edge, so it goes back to the left.
                    if (firstLayout.getLeft() - firstLayoutLp.leftMargin != 0) {
                        reverse = true;
                    }

                    float toXDelta = 0.0f;
                    if (!reverse) {
                        // This is the distance that puts the child right before the second child
                        // at the right edge. For example, with width 720, child widths 200 and
                        // 200, and margins of 0, it is 320.
                        toXDelta = getWidth() - firstLayout.getWidth() - firstLayoutLp.leftMargin
                                - secondLayout.getWidth() - secondLayoutLp.rightMargin;

                        // 두 레이아웃이 붙어 있으면 두번째 레이아웃도 함께 이동한다.
                        if (firstLayout.getRight() + firstLayoutLp.rightMargin ==
                                secondLayout.getLeft()) {
                            // A made-up touch at the second child's top-left corner makes
                            // moveSecondLayout treat that child as touched, so the two slide as
                            // one.
                            moveSecondLayout(firstLayout, secondLayout, new Point(secondLayout.getLeft(),
                                    secondLayout.getTop()));
                        }
                    } else {
                        // Margins are left out of the return distance.
                        toXDelta = -(getWidth() - firstLayout.getWidth() - secondLayout.getWidth());
                    }

                    firstLayoutAniDirection = getAnimDirction(toXDelta);

                    // 두 애니메이션의 방향이 서로 다르면 애니메이션 없이 두번째 레이아웃을 재배치한다.
                    if (!checkAnimatable()) {
                        setSecondLayoutParam(firstLayout, secondLayout, reverse);
                        secondLayoutAniDirection = AnimateDirection.NONE;
                    } else {
                        // The rect is recorded only when the animation starts, which blocks
                        // retriggering until it ends.
                        prevFirstLayoutRect.set(layoutRect);
                        final boolean isReverse = reverse;

                        runAnimation(firstLayout, toXDelta, ANIM_DURATION,
                                new EndAnimationListener() {

                                    @Override
                                    public void onAnimationEnd(Animation animation) {
                                        setFirstLayoutParam(firstLayout, secondLayout, isReverse);

                                        // Posting the reset puts it after the layout pass that the
                                        // setLayoutParams call above starts, so that pass does not
                                        // retrigger the move.
                                        Handler handler = new Handler();

                                        handler.post(new Runnable() {

                                            @Override
                                            public void run() {
                                                firstLayoutAniDirection = AnimateDirection.NONE;
                                                prevFirstLayoutRect.setEmpty();
                                            }
                                        });
                                    }
                                });
                    }
                }
            }
        }
    }

    /**
     * 두번째 레이아웃 위치를 결정한다.
     * 
     * @param firstLayout
     *            첫번째 레이아웃
     * @param secondLayout
     *            두번째 레이아웃
     * @param touchCoord
     *            터치 포인트
     */
    private void moveSecondLayout(View firstLayout, View secondLayout, Point touchCoord) {
        if (secondLayout.getVisibility() == VISIBLE) {
            Rect layoutRect =
                    new Rect(secondLayout.getLeft(), secondLayout.getTop(), secondLayout.getRight(),
                            secondLayout.getBottom());

            // 레이아웃 상태가 변했을 때는 최초 한번의 제스쳐 구동만 필요하다.
            if (!layoutRect.equals(prevSecondLayoutRect)) {
                if (layoutRect.contains(touchCoord.x, touchCoord.y)) {
                    LayoutParams firstLayoutLp = (LayoutParams) firstLayout.getLayoutParams();
                    LayoutParams secondLayoutLp = (LayoutParams) secondLayout.getLayoutParams();

                    boolean reverse = false;
                    // Any gap between the child's right edge plus its margin and the container's
                    // width means it has left the right edge, so it goes back to the right.
                    if (secondLayout.getRight() + secondLayoutLp.rightMargin != getWidth()) {
                        reverse = true;
                    }

                    float toXDelta = 0.0f;
                    if (!reverse) {
                        toXDelta =
                                -(getWidth() - firstLayout.getWidth() - firstLayoutLp.leftMargin
                                        - secondLayout.getWidth() - secondLayoutLp.rightMargin);

                        // 두 레이아웃이 붙어 있으면 첫번째 레이아웃도 함께 이동한다.
                        if (secondLayout.getLeft() == firstLayout.getRight()) {
                            moveFirstLayout(firstLayout, secondLayout, new Point(firstLayout.getLeft(),
                                    firstLayout.getTop()));
                        }
                    } else {
                        toXDelta = getWidth() - firstLayout.getWidth() - secondLayout.getWidth();
                    }

                    secondLayoutAniDirection = getAnimDirction(toXDelta);

                    // 두 애니메이션의 방향이 서로 다르면 애니메이션 없이 첫번째 레이아웃을 재배치한다.
                    if (!checkAnimatable()) {
                        setFirstLayoutParam(firstLayout, secondLayout, reverse);
                        firstLayoutAniDirection = AnimateDirection.NONE;
                    } else {
                        prevSecondLayoutRect.set(layoutRect);
                        final boolean isReverse = reverse;

                        runAnimation(secondLayout, toXDelta, ANIM_DURATION,
                                new EndAnimationListener() {

                                    @Override
                                    public void onAnimationEnd(Animation animation) {
                                        setSecondLayoutParam(firstLayout, secondLayout, isReverse);
                                        Handler handler = new Handler();
                                        handler.post(new Runnable() {

                                            @Override
                                            public void run() {
                                                secondLayoutAniDirection = AnimateDirection.NONE;
                                                prevSecondLayoutRect.setEmpty();
                                            }
                                        });
                                    }
                                });
                    }
                }
            }
        }
    }

    /**
     * 첫번째 레이아웃을 재배치 한다.
     * 
     * @param firstLayout
     *            첫번째 레이아웃
     * @param secondLayout
     *            두번째 레이아웃
     * @param reverse
     *            좌우 반전 여부
     */
    private void setFirstLayoutParam(View firstLayout, View secondLayout, boolean reverse) {
        // 남아 있는 애니메이션을 초기화한다.
        firstLayout.clearAnimation();

        FrameLayout.LayoutParams firstLayoutLp =
                (FrameLayout.LayoutParams) firstLayout.getLayoutParams();
        FrameLayout.LayoutParams secondLayoutLp =
                (FrameLayout.LayoutParams) secondLayout.getLayoutParams();

        if (!reverse) {
            setGravity(firstLayoutLp, Gravity.RIGHT);
            // With right gravity, a right margin of the second child's width plus its margin parks
            // this child just to the left of the second one.
            firstLayoutLp.rightMargin = secondLayout.getWidth() + secondLayoutLp.rightMargin;
        } else {
            setGravity(firstLayoutLp, Gravity.LEFT);
            firstLayoutLp.rightMargin = 0;
        }

        firstLayout.setLayoutParams(firstLayoutLp);
    }

    /**
     * 두번째 레이아웃을 재배치 한다.
     * 
     * @param firstLayout
     *            첫번째 레이아웃
     * @param secondLayout
     *            두번째 레이아웃
     * @param reverse
     *            좌우 반전 여부
     */
    private void setSecondLayoutParam(View firstLayout, View secondLayout, boolean reverse) {
        secondLayout.clearAnimation();

        FrameLayout.LayoutParams firstLayoutLp =
                (FrameLayout.LayoutParams) firstLayout.getLayoutParams();
        FrameLayout.LayoutParams secondLayoutLp =
                (FrameLayout.LayoutParams) secondLayout.getLayoutParams();

        if (!reverse) {
            setGravity(secondLayoutLp, Gravity.LEFT);
            // With left gravity, this margin parks this child just to the right of the first one.
            secondLayoutLp.leftMargin = firstLayout.getWidth() + firstLayoutLp.leftMargin;
        } else {
            setGravity(secondLayoutLp, Gravity.RIGHT);
            secondLayoutLp.leftMargin = 0;
        }

        secondLayout.setLayoutParams(secondLayoutLp);
    }

    /**
     * 두 애니메이션이 동시 실행 가능한 상태인지 체크한다.
     * 
     * @return boolean
     */
    private boolean checkAnimatable() {
        // Animating is allowed unless the two children are set to move in opposite directions.
        return firstLayoutAniDirection == AnimateDirection.NONE
                || secondLayoutAniDirection == AnimateDirection.NONE
                || firstLayoutAniDirection == secondLayoutAniDirection;
    }

    /**
     * 애니메이션의 방향을 반환한다.
     * 
     * @param toXDelta
     *            애니메이션 offset
     * @return AnimateDirection
     */
    private AnimateDirection getAnimDirction(float toXDelta) {
        // A zero delta gives NONE, which never blocks the other child in checkAnimatable.
        return toXDelta > 0 ? AnimateDirection.TO_RIGHT
                : toXDelta < 0 ? AnimateDirection.TO_LEFT : AnimateDirection.NONE;
    }

    /**
     * 버튼들의 위치를 처음 위치로 되돌립니다.
     * 
     * @param firstLayout
     *            첫번째 레이아웃
     * @param secondLayout
     *            두번째 레이아웃
     */
    public void resetButtonsPosition(View firstLayout, View secondLayout) {
        // left layout
        LayoutParams firstLayoutLp = (LayoutParams) firstLayout.getLayoutParams();
        setGravity(firstLayoutLp, Gravity.LEFT);
        firstLayoutLp.rightMargin = 0;
        firstLayout.setLayoutParams(firstLayoutLp);

        // right layout
        LayoutParams secondLayoutLp = (LayoutParams) secondLayout.getLayoutParams();
        setGravity(secondLayoutLp, Gravity.RIGHT);
        secondLayoutLp.leftMargin = 0;
        secondLayout.setLayoutParams(secondLayoutLp);
    }

    /**
     * 수직 방향 gravity(상단/하단)는 유지한 채 수평 방향 gravity를 설정한다.
     * 
     * @param params
     *            FrameLayout.LayoutParams
     * @param toValue
     *            int
     */
    private void setGravity(LayoutParams params, int toValue) {
        // flag값이 상단일 때
        if ((params.gravity & 0x00000030) == 0x00000030) {
            params.gravity = Gravity.TOP | toValue;
            // flag값이 하단일 때
        } else if ((params.gravity & 0x00000050) == 0x00000050) {
            params.gravity = Gravity.BOTTOM | toValue;
            // 그 외
        } else {
            params.gravity = toValue;
        }
    }

}
