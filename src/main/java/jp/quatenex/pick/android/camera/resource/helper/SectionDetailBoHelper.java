package jp.quatenex.pick.android.camera.resource.helper;

import jp.quatenex.android.common.exception.InvalidResponseException;
import jp.quatenex.pick.android.camera.common.model.ResourceType;
import jp.quatenex.pick.android.camera.resource.bo.OnLoadListener;
import jp.quatenex.pick.android.camera.resource.exception.NotAccessibelSectionException;
import jp.quatenex.pick.android.camera.resource.model.AbstractSectionDetail;
import jp.quatenex.pick.android.camera.resource.model.ResultContainer;
import jp.quatenex.pick.android.camera.resource.model.ServerError;

/**
 * Common steps of the section detail Bos after parsing the server's answer.
 */
public class SectionDetailBoHelper {

	/**
	 * False when the answer was reported to the listener as an error: a server error as its
	 * exception, or (with sectionCheck) a section whose download period is over. An answer with
	 * neither result nor error is invalid.
	 */
	public static boolean checkResult(boolean sectionCheck, OnLoadListener listener,
			ResultContainer<? extends AbstractSectionDetail> result) throws Exception {
		// No result means the server answered with an error, or with nothing usable.
		if (result.result == null) {
			ServerError error = result.error;
			if (error != null) {
				// The error code maps to an exception class created by reflection, so each such
				// class needs a public no-argument constructor. Reflection failures propagate to
				// the caller.
				listener.onException(error.getErrorCode().exceptionClass.newInstance());
				return false;
			}
			throw new InvalidResponseException();
		}
		// Local expiry of the download period is checked only when sectionCheck is set.
		if (sectionCheck && result.result.isDownloadableExpired()) {
			listener.onException(new NotAccessibelSectionException("local time expired"));
			return false;
		}
		return true;
	}

	/** Prepares the parsed detail and tells the listener it is ready. */
	public static void processResult(AbstractSectionDetail sectionDetail, ResourceType resourceType, OnLoadListener listener) {
		// populate runs before the listener is told, so listeners get a prepared detail.
		sectionDetail.populate();
		listener.onDataLoaded();
	}
}
