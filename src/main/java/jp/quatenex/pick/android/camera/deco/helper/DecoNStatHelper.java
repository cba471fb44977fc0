/*
 * Wraps NStatHelper.sendEvent, choosing NStatMode.BEAUTY or NONE either from a DecoModel's beauty
 * flag or from a boolean passed in. The three-argument overloads send null as the documentType.
 * The four-argument overloads forward the documentType they are given.
 */
package jp.quatenex.pick.android.camera.deco.helper;

import jp.quatenex.pick.android.camera.deco.model.DecoModel;
import jp.quatenex.pick.android.nstat.NStatHelper;

public class DecoNStatHelper {

	/**
	 * NStatのsendEventのラッパーです。
	 * BEAUTYモードの場合はmodeをBEAUTYで、
	 * それ以外ではmodeをNONEで送信します。
	 */
	public static void sendEvent(DecoModel decoModel, String areaCode,
			String itemCode) {
		NStatHelper.sendEvent(
			decoModel.isBeautyMode() ? NStatHelper.NStatMode.BEAUTY : NStatHelper.NStatMode.NONE,
			areaCode, itemCode, null);
	}

	public static void sendEvent(DecoModel decoModel, String areaCode,
			String itemCode, String documentType) {
		NStatHelper.sendEvent(
			decoModel.isBeautyMode() ? NStatHelper.NStatMode.BEAUTY : NStatHelper.NStatMode.NONE,
			areaCode, itemCode, documentType);
	}

	/**
	 * Used where only the beauty flag is at hand, not a DecoModel.
	 */
	public static void sendEvent(boolean isBeautyMode, String areaCode,
			String itemCode) {
		NStatHelper.sendEvent(
			isBeautyMode ? NStatHelper.NStatMode.BEAUTY : NStatHelper.NStatMode.NONE,
			areaCode, itemCode, null);
	}

	public static void sendEvent(boolean isBeautyMode, String areaCode,
				String itemCode, String documentType) {
		NStatHelper.sendEvent(
			isBeautyMode ? NStatHelper.NStatMode.BEAUTY : NStatHelper.NStatMode.NONE,
			areaCode, itemCode, documentType);
	}
}
