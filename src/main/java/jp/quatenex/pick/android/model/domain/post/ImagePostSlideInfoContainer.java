/*
 * Groups a current slide with lists of preceding and following slides. getId always returns 0, so
 * every container shares one identifier.
 */
package jp.quatenex.pick.android.model.domain.post;

import java.util.List;

import jp.quatenex.pick.android.model.able.Identifiable;

public class ImagePostSlideInfoContainer implements Identifiable {

	private static final long serialVersionUID = -4864435773828753590L;

	public ImagePostSlideInfo current;
	public List<ImagePostSlideInfo> prev;
	public List<ImagePostSlideInfo> next;

	@Override
	public long getId() {
		return 0;
	}

}
