/*
 * Downloads one stamp section's detail from the stamp server and keeps the local DB in step with
 * each section's download state. load builds the URL, fetches the JSON through a caching client
 * and parses it with Gson into a result wrapper. It checks the result, stores the detail and hands
 * it to the shared helper with the STAMP resource type. The cancel, expire and complete methods
 * each open their own DBContainer, write the section's meta, stamp and history rows, and close it
 * in finally, so the connection is released even when a DAO call throws.
 */
package jp.quatenex.pick.android.camera.resource.bo;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jp.quatenex.android.common.exception.AssertException;
import jp.quatenex.android.commons.AppConfig;
import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.common.android.image.HandyProfiler;
import jp.quatenex.pick.android.camera.common.db.DBContainer;
import jp.quatenex.pick.android.camera.common.model.ResourceType;
import jp.quatenex.pick.android.camera.deco.model.HistoryType;
import jp.quatenex.pick.android.camera.resource.helper.SectionDetailBoHelper;
import jp.quatenex.pick.android.camera.resource.helper.ServerTypeHelper;
import jp.quatenex.pick.android.camera.resource.model.DownloadStatus;
import jp.quatenex.pick.android.camera.resource.model.ResultContainer;
import jp.quatenex.pick.android.camera.resource.model.SectionMeta;
import jp.quatenex.pick.android.camera.resource.model.stamp.Stamp;
import jp.quatenex.pick.android.camera.resource.model.stamp.StampSectionDetail;
import jp.quatenex.pick.android.camera.resource.net.HandyJsonClientWithCache;
import jp.quatenex.pick.android.camera.resource.net.HandyJsonClientWithCacheImpl;
import jp.quatenex.pick.android.camera.resource.net.JsonWithEtag;
import jp.quatenex.pick.android.camera.resource.net.Res2GsonBuilder;
import jp.quatenex.pick.android.camera.resource.net.SuffixedUrlBuilder;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

public class StampSectionDetailBoImpl implements SectionDetailBo<StampSectionDetail> {

	final static String SECTION_DETAIL_NO_FILTER_URL = "/section/nofilter/";

	final static String SECTION_DETAIL_URL = "/section/";

	final static LogObject LOG = new LogObject("njapp");

	StampSectionDetail sectionDetail;

	HandyJsonClientWithCache handyJsonClientWithCache = new HandyJsonClientWithCacheImpl();

	/**
	 * Uses the filtered section path when sectionCheck is true and the no-filter path otherwise,
	 * then appends the id. For example, id 42 with sectionCheck true gives the stamp server URL
	 * plus /section/42 before SuffixedUrlBuilder processes it.
	 */
	String getUrl(long sectionId, boolean sectionCheck) {
		String url = ServerTypeHelper.getStampServerUrl() + (sectionCheck ? SECTION_DETAIL_URL : SECTION_DETAIL_NO_FILTER_URL)
				+ sectionId;
		
		return SuffixedUrlBuilder.getSuffixedUrlFromUrl(url);
	}

	@Override
	public void load(long sectionId, final boolean sectionCheck, final OnLoadListener onLoadListener) {
		AssertException.assertNotNull(onLoadListener);

		// The same flag chooses the endpoint here and is later passed to checkResult, so it
		// decides both which URL is fetched and how the result is checked.
		String url = getUrl(sectionId, sectionCheck);

		handyJsonClientWithCache.load(url, new HandyJsonClientWithCache.OnLoadJsonListener() {

			@Override
			public void onReadyToParse(JsonWithEtag jsonWithEtag) throws Exception {
				Gson gson = Res2GsonBuilder.build();
				// The anonymous TypeToken subclass keeps the generic argument, so Gson builds a
				// ResultContainer of StampSectionDetail rather than a raw container.
				Type sectionDetailResultType = new TypeToken<ResultContainer<StampSectionDetail>>() {
				}.getType();

				ResultContainer<StampSectionDetail> sectionDetailResult =
						gson.fromJson(jsonWithEtag.reader, sectionDetailResultType);
				// When the check fails, parsing stops here: sectionDetail keeps its previous value
				// and processResult is not called.
				if (SectionDetailBoHelper.checkResult(sectionCheck, onLoadListener, sectionDetailResult) == false) {
					return;
				}
				StampSectionDetail sectionDetail = sectionDetailResult.result;
				// The field is set before processResult runs, so any call to getSectionDetail
				// during or after the helper sees this result.
				StampSectionDetailBoImpl.this.sectionDetail = sectionDetail;
				SectionDetailBoHelper.processResult(sectionDetail, ResourceType.STAMP, onLoadListener);
			}

			@Override
			public void onException(Exception e) {
				onLoadListener.onException(e);
			}
		});
	}

	@Override
	public StampSectionDetail getSectionDetail() {
		return sectionDetail;
	}

	@Override
	public void cancelDownload(long sectionId) {
		DBContainer db = new DBContainer();
		HandyProfiler profiler = new HandyProfiler(LOG);
		try {
			// Stamp ids are collected first because the detail rows are deleted further down, and
			// the history entries are removed by these ids.
			List<Stamp> stampList = db.stampSectionDetailDao.getList(sectionId);
			List<String> stampIdList = new ArrayList<String>();
			for (Stamp stamp : stampList) {
				stampIdList.add(stamp.id);
			}
			db.historyDao.removeHistoryList(HistoryType.STAMP, stampIdList);
			// Resets the meta to NOT_DOWNLOADED with the epoch as its date and zero available
			// days.
			db.stampSectionMetaDao.update(sectionId, DownloadStatus.NOT_DOWNLOADED, new Date(0), 0);
			db.stampSectionDetailDao.delete(sectionId);
			db.dateTimeFontDao.delete(sectionId);
		} finally {
			db.close();
			if (AppConfig.isDebug())
				profiler.tockWithDebug("SectionDetailBo.cancelDownload " + sectionId);
		}
	}

	@Override
	public void expireDownload(long sectionId) {
		DBContainer db = new DBContainer();
		HandyProfiler profiler = new HandyProfiler(LOG);
		try {
			SectionMeta sectionMeta = db.stampSectionMetaDao.get(sectionId);
			if (sectionMeta == null) {
				LOG.warn("sectionMeta is null");
				return ;
			}
			// 히스토리에서 스탬프 삭제
			List<Stamp> stampList = db.stampSectionDetailDao.getList(sectionId);
			List<String> stampIdList = new ArrayList<String>();
			for (Stamp stamp : stampList) {
				stampIdList.add(stamp.id);
			}
			db.historyDao.removeHistoryList(HistoryType.STAMP, stampIdList);

			// 만료된 sectionMeta 업데이트
			db.stampSectionMetaDao.update(sectionId, DownloadStatus.DOWNLOADED_BUT_EXPIRED, sectionMeta.downloadedDate,
					sectionMeta.availableDays);

		} finally {
			db.close();
			if (AppConfig.isDebug())
				profiler.tockWithDebug("SectionDetailBo.expireDownload " + sectionId);
		}
	}

	@Override
	public void completeDownload(StampSectionDetail sectionDetail) {
		DBContainer db = new DBContainer();
		HandyProfiler profiler = new HandyProfiler(LOG);
		long sectionId = sectionDetail.id;
		try {
			db.stampSectionMetaDao.update(sectionId, DownloadStatus.DOWNLOADED, new Date(), sectionDetail.availableDays);
			db.stampSectionDetailDao.insertOrUpdate(sectionId, sectionDetail.stamps);
			db.dateTimeFontDao.insert(sectionId, sectionDetail.getDateTimeFonts());
		} finally {
			db.close();
			if (AppConfig.isDebug())
				profiler.tockWithDebug("SectionDetailBo.completeDownload " + sectionId);

		}
	}

}
