/*
 * Maps each brush style to the ordered list that pairs a picker view id with a thickness level.
 * NORMAL and DASH build identical lists pairing brush_thickness_0..6 with THICKNESS_0..6. ERASER
 * uses its own er_1..er_7 views with THICKNESS_1..7, so it has no level 0 and adds level 7. Each
 * call builds a new ArrayList, so a caller can modify its result without affecting later calls.
 */
package jp.quatenex.pick.android.camera.deco.brush;

import java.util.ArrayList;

import jp.quatenex.pick.camera.R;

public enum BrushThicknessType {

	/** Define each view id and forced mapping between it and a thickness level */
	NORMAL {
		// Seven entries in ascending order: position i pairs brush_thickness_i with THICKNESS_i,
		// so index and level match.
		public ArrayList<ThicknessInfo> getThicknessInfoList() {
			final ArrayList<ThicknessInfo> infoList = new ArrayList<ThicknessInfo>();
			infoList.add(new ThicknessInfo(R.id.brush_thickness_0, BrushThickness.THICKNESS_0));
			infoList.add(new ThicknessInfo(R.id.brush_thickness_1, BrushThickness.THICKNESS_1));
			infoList.add(new ThicknessInfo(R.id.brush_thickness_2, BrushThickness.THICKNESS_2));
			infoList.add(new ThicknessInfo(R.id.brush_thickness_3, BrushThickness.THICKNESS_3));
			infoList.add(new ThicknessInfo(R.id.brush_thickness_4, BrushThickness.THICKNESS_4));
			infoList.add(new ThicknessInfo(R.id.brush_thickness_5, BrushThickness.THICKNESS_5));
			infoList.add(new ThicknessInfo(R.id.brush_thickness_6, BrushThickness.THICKNESS_6));
			return infoList;
		}
	},

	/** Define each view id and forced mapping between it and a thickness level */
	DASH {
		// Same seven view and level pairs as NORMAL, so both styles share one set of picker views.
		public ArrayList<ThicknessInfo> getThicknessInfoList() {
			final ArrayList<ThicknessInfo> infoList = new ArrayList<ThicknessInfo>();
			infoList.add(new ThicknessInfo(R.id.brush_thickness_0, BrushThickness.THICKNESS_0));
			infoList.add(new ThicknessInfo(R.id.brush_thickness_1, BrushThickness.THICKNESS_1));
			infoList.add(new ThicknessInfo(R.id.brush_thickness_2, BrushThickness.THICKNESS_2));
			infoList.add(new ThicknessInfo(R.id.brush_thickness_3, BrushThickness.THICKNESS_3));
			infoList.add(new ThicknessInfo(R.id.brush_thickness_4, BrushThickness.THICKNESS_4));
			infoList.add(new ThicknessInfo(R.id.brush_thickness_5, BrushThickness.THICKNESS_5));
			infoList.add(new ThicknessInfo(R.id.brush_thickness_6, BrushThickness.THICKNESS_6));
			return infoList;
		}
	},

	ERASER {
		// Positions are shifted by one level: index 0 holds er_1 and THICKNESS_1, and index 6
		// holds er_7 and THICKNESS_7, so code must not treat a list index as a level here.
		public ArrayList<ThicknessInfo> getThicknessInfoList() {
			final ArrayList<ThicknessInfo> infoList = new ArrayList<ThicknessInfo>();
			infoList.add(new ThicknessInfo(R.id.brush_thickness_er_1, BrushThickness.THICKNESS_1));
			infoList.add(new ThicknessInfo(R.id.brush_thickness_er_2, BrushThickness.THICKNESS_2));
			infoList.add(new ThicknessInfo(R.id.brush_thickness_er_3, BrushThickness.THICKNESS_3));
			infoList.add(new ThicknessInfo(R.id.brush_thickness_er_4, BrushThickness.THICKNESS_4));
			infoList.add(new ThicknessInfo(R.id.brush_thickness_er_5, BrushThickness.THICKNESS_5));
			infoList.add(new ThicknessInfo(R.id.brush_thickness_er_6, BrushThickness.THICKNESS_6));
			infoList.add(new ThicknessInfo(R.id.brush_thickness_er_7, BrushThickness.THICKNESS_7));
			return infoList;
		}
	};

	/**
	 * Each constant overrides this to supply its own list, so adding a style requires adding a
	 * body with its own mapping.
	 */
	public abstract ArrayList<ThicknessInfo> getThicknessInfoList();

	// ////////////////////////////////////////////////////////
	// SUB CLASS
	// ////////////////////////////////////////////////////////
	public static class ThicknessInfo {
		/**
		 * An R.id resource id, used to find the picker view that selects this level.
		 */
		public int viewId;
		/**
		 * Both fields are public and mutable, and the constructor stores the level without any
		 * null check.
		 */
		public BrushThickness thickness;

		public ThicknessInfo(final int viewId, final BrushThickness thickness) {
			this.viewId = viewId;
			this.thickness = thickness;
		}
	}
}
