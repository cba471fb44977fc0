/*
 * Do-nothing MarginController whose void methods are empty, whose visibility always reads GONE and
 * whose margins are always 0. Callers can hold one in place of a real controller without null
 * checks.
 */
package jp.quatenex.pick.android.camera.deco.controller;

import android.view.View;

/**
 * 아무 동작도 하지 않는 MarginController 구현
 */
public class MarginControllerEmptyImpl implements MarginController {
	@Override
	public void rotate(int duration, int currentDegree, int rotatedDegrees) {
	}

	@Override
	public void setVisibility(int visibility) {
	}

	@Override
	public int getVisibility() {
		return View.GONE;
	}

	@Override
	public void bringToFront() {
	}

	@Override
	public int getTopMargin() {
		return 0;
	}

	@Override
	public int getLeftMargin() {
		return 0;
	}

	@Override
	public void reset(int currentDegrees) {
	}
}
