/*
 * Loads one manual section as JSON through a caching HTTP client, parses it with Gson into a
 * ResultContainer, and reports the outcome to an OnLoadListener. On success the parsed section is
 * stored in a field that getManualSection returns afterwards. The three download methods record a
 * section's local download state through a fresh DBContainer. Each of them closes that container
 * in a finally block.
 */
package jp.quatenex.pick.android.camera.resource.bo;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jp.quatenex.android.common.exception.AssertException;
import jp.quatenex.android.common.exception.InvalidResponseException;
import jp.quatenex.android.commons.AppConfig;
import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.common.android.image.HandyProfiler;
import jp.quatenex.pick.android.camera.deco.model.HistoryType;
import jp.quatenex.pick.android.camera.common.db.DBContainer;
import jp.quatenex.pick.android.camera.resource.exception.NotAccessibelSectionException;
import jp.quatenex.pick.android.camera.resource.helper.ServerTypeHelper;
import jp.quatenex.pick.android.camera.resource.model.DownloadStatus;
import jp.quatenex.pick.android.camera.resource.model.ManualSection;
import jp.quatenex.pick.android.camera.resource.model.ResultContainer;
import jp.quatenex.pick.android.camera.resource.model.SectionMeta;
import jp.quatenex.pick.android.camera.resource.model.ServerError;
import jp.quatenex.pick.android.camera.resource.model.Stamp;
import jp.quatenex.pick.android.camera.resource.net.HandyJsonClientWithCache;
import jp.quatenex.pick.android.camera.resource.net.HandyJsonClientWithCacheImpl;
import jp.quatenex.pick.android.camera.resource.net.JsonWithEtag;
import jp.quatenex.pick.android.camera.resource.net.Res2GsonBuilder;
import jp.quatenex.pick.android.camera.resource.net.SuffixedUrlBuilder;

public class ManualSectionBoImpl implements ManualSectionBo {
  static final LogObject LOG = new LogObject("njapp");
  static final String ERROR_NOT_ACCESSIBLE_SECTION = "NotAccessibleSection";
  /**
   * Set only by a successful load that passed the optional expiry check, so it stays null until
   * then. A failed load leaves the previous value in place.
   */
  ManualSection manualSection;
  HandyJsonClientWithCache handyJsonClientWithCache = new HandyJsonClientWithCacheImpl();
  static final String MANUAL_SECTION_URL = "/section/";
  static final String MANUAL_SECTION_NO_FILTER_URL = "/section/nofilter/";

  /**
   * Example: id 42 with considerPeriod true gives the stamp server base plus "/section/42", and
   * with false gives the base plus "/section/nofilter/42". SuffixedUrlBuilder then derives the
   * final URL from that string.
   */
  String getUrl(long manualSectionId, boolean considerPeriod) {
    String manualSectionUrlPath = considerPeriod ? MANUAL_SECTION_URL : MANUAL_SECTION_NO_FILTER_URL;
    String url = ServerTypeHelper.getStampServerUrl() + manualSectionUrlPath + manualSectionId;
    url = SuffixedUrlBuilder.getSuffixedUrlFromUrl(url);
    return url;
  }

  @Override
  public void load(long manualSectionId, final boolean expireCheck, final OnLoadListener listener) {
    AssertException.assertNotNull(listener);
    // The same expireCheck flag picks the period-filtered URL here and turns on the local expiry
    // test after parsing.
    String url = getUrl(manualSectionId, expireCheck);
    handyJsonClientWithCache.load(url, new HandyJsonClientWithCache.OnLoadJsonListener() {

      @Override
      public void onReadyToParse(JsonWithEtag json) throws Exception {
        HandyProfiler parserProfiler = new HandyProfiler(LOG);
        Gson gson = Res2GsonBuilder.build();
        Type responseType = new TypeToken<ResultContainer<ManualSection>>() {
        }.getType();
        ResultContainer<ManualSection> result = gson.fromJson(json.reader, responseType);

        // When there is no result but there is a server error, the exception class mapped to that
        // error code is created by reflection and handed to the listener. If the error is also
        // null, control falls through to the InvalidResponseException below.
        if (result.result == null) {
          ServerError error = result.error;
          LOG.warn("error " + error);
          if (error != null) {
            listener.onException(error.getErrorCode().exceptionClass.newInstance());
            return;
          }
        }

        final ManualSection parsedManualSection = result.result;
        if (parsedManualSection == null) {
          // Thrown out of onReadyToParse, which declares throws Exception, rather than passed to
          // listener.onException directly.
          throw new InvalidResponseException();
        }

        // populate runs before the expiry test and before the section is published, so both see
        // the populated state.
        parsedManualSection.populate();
        // With expireCheck false, an expired section is still accepted and stored.
        if (expireCheck && parsedManualSection.isDownloadableExpired()) {
          listener.onException(new NotAccessibelSectionException("local time expired"));
          return;
        }

        manualSection = result.result;
        parserProfiler.tockWithDebug("ManualSectionBoImpl.onReadyToParse");

        // Called only after the field is assigned, so the listener can read the section through
        // getManualSection.
        listener.onDataLoaded();
      }

      @Override
      public void onException(Exception exception) {
        listener.onException(exception);
      }
    });
  }

  @Override
  public ManualSection getManualSection() {
    return manualSection;
  }

  @Override
  public void cancelDownload(long manualSectionId) {
    // Fully undoes a download. Stamp ids are gathered first because stampDao.delete below removes
    // the rows they are read from, and history must be cleared for those ids. The meta row is then
    // reset to NOT_DOWNLOADED with the epoch date and 0 available days.
    DBContainer dao = new DBContainer();
    HandyProfiler profiler = new HandyProfiler(LOG);
    try {
      List<Stamp> removeDowndloadedStamps = dao.stampDao.getList(manualSectionId);
      List<String> stampIds = new ArrayList<String>();
      for (Stamp stamp : removeDowndloadedStamps) {
        stampIds.add(stamp.id);
      }
      dao.historyDao.removeHistoryList(HistoryType.STAMP, stampIds);
      dao.sectionMetaDao.update(manualSectionId, DownloadStatus.NOT_DOWNLOADED, new Date(0), 0);
      dao.stampDao.delete(manualSectionId);
      dao.dateFontDao.delete(manualSectionId);
    } finally {
      // Runs even when a DAO call throws, so the container is always closed.
      dao.close();
      if (AppConfig.isDebug()) {
        profiler.tockWithDebug("ManualSectionBo.cancelDownload " + manualSectionId);
      }
    }
  }

  /**
   * Unlike cancelDownload, this keeps the stamp and date-font rows and only drops stamp history.
   * It marks the section DOWNLOADED_BUT_EXPIRED while keeping its stored downloaded date and
   * available days. It returns early when no meta row exists, and the finally block still closes
   * the container.
   */
  @Override
  public void expireDownload(long manualSectionId) {

    DBContainer dao = new DBContainer();
    HandyProfiler profiler = new HandyProfiler(LOG);
    try {
      SectionMeta sectionMeta = dao.sectionMetaDao.get(manualSectionId);
      if (sectionMeta == null) {
        LOG.warn("sectionMeta is null");
        return;
      }
      List<Stamp> removeDowndloadedStamps = dao.stampDao.getList(manualSectionId);
      List<String> stampIds = new ArrayList<String>();
      for (Stamp stamp : removeDowndloadedStamps) {
        stampIds.add(stamp.id);
      }

      dao.historyDao.removeHistoryList(HistoryType.STAMP, stampIds);
      dao.sectionMetaDao.update(manualSectionId, DownloadStatus.DOWNLOADED_BUT_EXPIRED, sectionMeta.downloadedDate,
          sectionMeta.availableDays);
    } finally {
      dao.close();
      if (AppConfig.isDebug()) {
        profiler.tockWithDebug("ManualSectionBo.expireDownload " + manualSectionId);
      }
    }
  }

  /**
   * Marks the section DOWNLOADED with the current time, then stores its stamps and date fonts. The
   * parameter shadows the manualSection field, and the field is not touched.
   */
  @Override
  public void completeDownload(ManualSection manualSection) {
    DBContainer dao = new DBContainer();
    HandyProfiler profiler = new HandyProfiler(LOG);
    long manualSectionId = manualSection.id;

    try {
      dao.sectionMetaDao.update(manualSectionId, DownloadStatus.DOWNLOADED, new Date(), manualSection.availableDays);
      dao.stampDao.insert(manualSectionId, manualSection.stamps);
      dao.dateFontDao.insert(manualSectionId, manualSection.getDateFonts());
    } finally {
      dao.close();
      if (AppConfig.isDebug()) {
        profiler.tockWithDebug("ManualSectionBo.completeDownload " + manualSectionId);
      }
    }
  }

}
