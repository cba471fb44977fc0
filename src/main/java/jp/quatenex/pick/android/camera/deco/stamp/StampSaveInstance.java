/*
 * Holds a snapshot of a stamp's position, zoom, rotation, source item, image properties and text
 * so that it can be saved, copied and compared. The live StampObject reference is kept only in
 * memory and is not serialized. Equality covers the transform and content fields but leaves out
 * screen scale, tick zoom, image URI, generation time and the focused-edit flag.
 */
package jp.quatenex.pick.android.camera.deco.stamp;

import java.io.Serializable;

import jp.quatenex.android.commons.lang.StringUtils;
import jp.quatenex.pick.android.camera.deco.model.DecoImageProperties;
import jp.quatenex.pick.android.camera.deco.model.DecoType;
import jp.quatenex.pick.android.camera.deco.model.TextInfo;
import jp.quatenex.pick.android.camera.resource.model.stamp.Stamp;

public class StampSaveInstance implements Serializable {

	private static final long serialVersionUID = -4813478130438346841L;

	/**
	 * Transient, so this reference is null after deserialization.
	 */
	public transient StampObject stampObj;

	public float centerX;
	public float centerY;
	public float zoomLevelX;
	public float zoomLevelY;
	public float screenScale;
	public float degree;
	public Stamp stampItem;
	public DecoType type = DecoType.STAMP;
	public boolean isManualEditStamp;
	public DecoImageProperties imageProperties;
	public String imageUri;
	public float tickZoomLevelX = 0F;
	public float tickZoomLevelY = 0F;
	public TextInfo textInfo;
	public boolean isManualEditFocusedStamp;
	public long generatedTime = 0L;

	public StampSaveInstance(StampObject stampObjParam) {
		if (stampObjParam != null) {
			this.stampObj = stampObjParam;
			this.centerX = stampObjParam.center.x;
			this.centerY = stampObjParam.center.y;
			this.zoomLevelX = stampObjParam.getZoomLevel().x;
			this.zoomLevelY = stampObjParam.getZoomLevel().y;
			this.screenScale = stampObjParam.getScreenScale();
			this.degree = stampObjParam.absRotateAngle;
			this.stampItem = stampObjParam.stampItem;
			this.type = stampObjParam.type;
			this.isManualEditStamp = stampObjParam.isManualEditStamp;
			this.imageProperties = new DecoImageProperties(stampObjParam.decoImageProperties);
			// A blank URL is stored as null.
			this.imageUri = (StringUtils.isNotBlank(stampObjParam.imgUrl) ? stampObjParam.imgUrl : null);
			this.tickZoomLevelX = stampObjParam.getTickZoomLevel().x;
			this.tickZoomLevelY = stampObjParam.getTickZoomLevel().y;
			this.textInfo = new TextInfo(stampObjParam.textInfo);
			this.generatedTime = stampObjParam.generatedTime;
		}
	}

	/**
	 * Builds new DecoImageProperties and TextInfo objects from the source's values, so the copy
	 * does not share those two objects with the source.
	 */
	public StampSaveInstance(StampSaveInstance pastInstance) {
		if (pastInstance != null) {
			this.stampObj = pastInstance.stampObj;
			this.centerX = pastInstance.centerX;
			this.centerY = pastInstance.centerY;
			this.zoomLevelX = pastInstance.zoomLevelX;
			this.zoomLevelY = pastInstance.zoomLevelY;
			this.screenScale = pastInstance.screenScale;
			this.degree = pastInstance.degree;
			this.stampItem = pastInstance.stampItem;
			this.type = pastInstance.type;
			this.isManualEditStamp = pastInstance.isManualEditStamp;
			this.imageProperties = new DecoImageProperties(pastInstance.imageProperties);
			this.imageUri = (StringUtils.isNotBlank(pastInstance.imageUri) ? pastInstance.imageUri : null);
			this.tickZoomLevelX = pastInstance.tickZoomLevelX;
			this.tickZoomLevelY = pastInstance.tickZoomLevelY;
			this.textInfo = new TextInfo(pastInstance.textInfo);
			this.generatedTime = pastInstance.generatedTime;
		}
	}

	/**
	 * Starts a new stamp at unit zoom and screen scale, with the center at 0 and the type left at
	 * its default of STAMP.
	 */
	public StampSaveInstance(Stamp stampParam) {
		this.stampItem = stampParam;
		this.imageProperties = new DecoImageProperties();
		this.textInfo = new TextInfo();
		this.zoomLevelX = 1F;
		this.zoomLevelY = 1F;
		this.screenScale = 1F;
		this.tickZoomLevelX = 0F;
		this.tickZoomLevelY = 0F;
	}

	/**
	 * Returns false for null or for other types; otherwise compare checks the transform first,
	 * then the type, edit flag, stamp item, image properties and text.
	 */
	@Override
	public boolean equals(Object o) {
		return (o == null || !(o instanceof StampSaveInstance) ? false : compare((StampSaveInstance)o));
	}

	private boolean compare(StampSaveInstance stampSaveInstanceParam) {
		return (compareTransformation(stampSaveInstanceParam))
				&& this.type == stampSaveInstanceParam.type
				&& this.isManualEditStamp == stampSaveInstanceParam.isManualEditStamp
				&& this.stampItem.equals(stampSaveInstanceParam.stampItem)
				&& this.imageProperties.equals(stampSaveInstanceParam.imageProperties)
				&& this.textInfo.equals(stampSaveInstanceParam.textInfo);
	}

	/**
	 * Floats are compared exactly, so any change in center, zoom or rotation makes two snapshots
	 * unequal.
	 */
	private boolean compareTransformation(StampSaveInstance stampSaveInstanceParam) {
		return (this.centerX == stampSaveInstanceParam.centerX
				&& this.centerY == stampSaveInstanceParam.centerY
				&& this.zoomLevelX == stampSaveInstanceParam.zoomLevelX
				&& this.zoomLevelY == stampSaveInstanceParam.zoomLevelY
				&& this.degree == stampSaveInstanceParam.degree);
	}

}
