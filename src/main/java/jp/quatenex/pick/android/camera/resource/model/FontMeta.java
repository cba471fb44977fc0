/*
 * Client-side state for one font: its id, the time its new mark was last read, and a locked flag.
 */
package jp.quatenex.pick.android.camera.resource.model;

import java.io.Serializable;
import java.util.Date;

import jp.quatenex.pick.android.common.model.BaseModel;

public class FontMeta extends BaseModel implements Serializable {
	private static final long serialVersionUID = 5123198261867282046L;
	
	public long fontId;
	/**
	 * Defaults to time 0, the epoch, so any later date counts as after the last read.
	 */
	public Date lastReadDateOfNewMark = new Date(0);
	public boolean locked = false;

	
	public FontMeta() {
		super();
	}
	
	public FontMeta(long fontId, Date lastReadDateOfNewMark) {
		// The two-argument form leaves locked false.
		this(fontId, lastReadDateOfNewMark, false);
	}
	
	public FontMeta(long fontId, Date lastReadDateOfNewMark, boolean locked) {
		super();
		this.fontId = fontId;
		this.lastReadDateOfNewMark = lastReadDateOfNewMark;
		this.locked = locked;
	}

}
