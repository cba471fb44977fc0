/*
 * Keeps cached JSON bodies as files named by an integer key derived from the URL, and keeps their
 * ETags in EtagPreference under the same key. The directory path is built lazily, so
 * setTopCacheDir must be called before the first cache access. putCache writes through a .temp
 * file that is renamed into place only when copying and closing succeed. getCache counts an entry
 * as present only when both the file and its tag exist.
 */
package jp.quatenex.pick.android.camera.resource.net;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;

import jp.quatenex.android.commons.AppConfig;
import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.common.android.image.CacheKeyHelper;
import jp.quatenex.common.android.image.HandyProfiler;
import jp.quatenex.common.android.image.ImageLogger;
import jp.quatenex.common.android.image.PlatformUtils;

/**
 * JsonWithEtag 객체 로딩을 캐싱하는 객체. 파일 처리와 etag저장소 역할을 한다.
 */
public class JsonWithEtagCacherImpl implements JsonWithEtagCacher {
	public static final LogObject LOG = new LogObject("njapp");
	private String topCacheDir;
	private String cacheDir;

	EtagPreference etagPreference;
	
	public JsonWithEtagCacherImpl(EtagPreference etagPreference) {
		this.etagPreference = etagPreference;
	}

	@Override
	public JsonWithEtag getCache(String url) {
		if (AppConfig.isDebug()) LOG.debug("getCache " + url); 

		initCacheDirIfNotInited();
		
		JsonWithEtag res = null;
		// For example, with cacheDir /data/files/json and key 42, the file is
		// /data/files/json/42.json and the tag key is etag_prefix_42.
		int cacheKey = CacheKeyHelper.getCacheKeyFromUrl(url);
		File cacheFile = new File(getFilePathFromCacheKey(cacheKey));
		if (cacheFile.exists()) {
			res = new JsonWithEtag();
			res.etag = etagPreference.getEtag(cacheKey);
			// A file without a stored tag is treated as a miss, since no If-None-Match could be
			// sent for it.
			if (res.etag != null) {
				HandyProfiler profiler = new HandyProfiler(LOG);
				try {
					res.reader = new BufferedReader(new FileReader(cacheFile));
				} catch (Exception e) {
					LOG.warn(e);
					// A file that cannot be opened also counts as a miss rather than an error.
					res = null;
				} finally {
					if (AppConfig.isDebug()) profiler.tockWithDebug("JsonWithEtagCacherImpl.getCache");
				}
			} else 
				res = null;
		}
		
		return res;
	}

	/**
	 * @param name 	설정된 파일 저장위치. PlatformUtils에 의해 읽혀지는 파일 위치 아래에 이 변수에 설정된 값을 부가하여 설정한다.
	 */
	public void setTopCacheDir(String name) {
		topCacheDir = name;
	}
	
	private void initCacheDirIfNotInited() {
		if (cacheDir == null)  {
			// The name is appended with no separator, so it needs its own leading slash: files dir
			// /data/files plus /json gives /data/files/json.
			cacheDir = PlatformUtils.getInternalFilesDir().getAbsolutePath() + topCacheDir;
			if (AppConfig.isDebug()) LOG.debug("JsonWithEtagCacherImpl.cacheDir " + cacheDir);
		}
	}
	
	/**
	 * If cache directory does not exist then make the directory.
	 */
	void checkCacheDir()
	{
		File file = new File(cacheDir);
		if (!file.exists() || !file.isDirectory() ) {
			file.mkdirs();
		}
	}
	
	@Override
	public void putCache(String url, JsonWithEtag jsonWithEtag) {
		LOG.debug("putCache " + url);
		initCacheDirIfNotInited();
		
		checkCacheDir();
		
		int cacheKey = CacheKeyHelper.getCacheKeyFromUrl(url);
		// save reads the reader to its end, so the caller's network stream is consumed here.
		save(cacheKey, jsonWithEtag.reader);
		etagPreference.setEtag(cacheKey, jsonWithEtag.etag);
	}

	String getFilePathFromCacheKey(int cacheKey) {
		return String.format("%s/%d.json", cacheDir, cacheKey);
	}
	
	String getTempFilePathFromCacheKey(int cacheKey)
	{
		return String.format("%s/%d.json.temp", cacheDir, cacheKey);
	}

	/**
	 * Save JSON to temporary file using cacheKey as the file name.
	 * finally rename to real file. 
	 * 
	 * @param cacheKey
	 * @param reader
	 */
	private void save(int cacheKey, Reader reader) {
		// With no reader nothing is written, though putCache still stores the tag.
		if (reader == null) return;
		
		HandyProfiler profiler = new HandyProfiler(LOG);
		boolean error = false;
		File temp = new File(getTempFilePathFromCacheKey(cacheKey));
		FileWriter writer = null;
		try {
			writer = new FileWriter(temp);
			char[] bytes = new char[1024];
			int count;
			while ((count = reader.read(bytes)) > 0) {
				writer.write(bytes, 0, count);
			}
		} catch (Exception e) {
			error = true;
			ImageLogger.warn(e);
		} finally {
			cleanUpOnSave(cacheKey, temp, writer, error);
			if (AppConfig.isDebug()) profiler.tockWithDebug("JsonWithEtagCacherImpl.save");
		}
	}

	/**
	 * Closes the writer and, if nothing failed, renames the temp file to the cache file.
	 */
	private void cleanUpOnSave(int cacheKey, File temp, FileWriter writer,
			boolean error) {
		if (writer != null) {
			try {
				writer.close();
			} catch (IOException e) {
				// A failed close marks the save as failed, so a possibly truncated file is not
				// renamed into place.
				error = true;
				LOG.warn(e);
			}
		}
		
		if (!error) {
			// Renaming as the last step means readers of the .json path never see a partly written
			// file.
			temp.renameTo(new File(getFilePathFromCacheKey(cacheKey)));
		}
	}

	@Override
	public void removeCache(String url) {
		initCacheDirIfNotInited();
		
		int cacheKey = CacheKeyHelper.getCacheKeyFromUrl(url);
		(new File(getFilePathFromCacheKey(cacheKey))).delete();
		(new File(getTempFilePathFromCacheKey(cacheKey))).delete(); // delete temp file as well
	}

	@Override
	public void clear() {
		initCacheDirIfNotInited();
		
		etagPreference.clear();
		
		// Deletes every file in the directory, leftover .temp files included; listFiles gives null
		// when the directory does not exist.
		File files[] = (new File(cacheDir)).listFiles();
		if (files != null) 
		{
			for (File file : files) 
			{
				file.delete();
			}
		}
	}
	
	@Override
	public void commitCache(String tempUrl, String url, String etag) {
		int cacheKey = CacheKeyHelper.getCacheKeyFromUrl(url);
		
		// The scratch entry is the .json file of tempUrl's key; it is renamed onto the real key,
		// and then the real key's tag is updated.
		File temp = new File(getFilePathFromCacheKey(CacheKeyHelper.getCacheKeyFromUrl(tempUrl)));
		temp.renameTo(new File(getFilePathFromCacheKey(cacheKey)));
		
		etagPreference.setEtag(cacheKey, etag);
	}

}
