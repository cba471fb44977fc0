/*
 * Saves a summary of each media set to an app-private file, one "id|count|name|thumbnailUrl" line
 * per set, and reads it back. putInCache writes straight from loaded sets. putInCacheForImageUrl
 * merges the sets into a map of MediaSetCacheModel read earlier and writes the merged entries.
 * getFromCache parses the file into a list of SimpleMediaSet and an id-keyed map, returned under
 * the keys "mediaSetList" and "mediaCacheMap". Each write replaces the whole file, and the methods
 * are synchronized, so calls through the one getInstance object do not overlap.
 */
package jp.quatenex.gallery.android.util;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import jp.quatenex.common.android.image.ImageLogger;
import jp.quatenex.gallery.android.media.MediaSetCacheModel;
import jp.quatenex.gallery.android.media.SimpleMediaSet;

public class GalleryMediaSetInfoCache {
	private static final String TAG = GalleryMediaSetInfoCache.class.getName();
	
	/**
	 * A line is dropped on reading unless it splits into exactly four fields, so a name or URL
	 * containing '|' makes that set vanish from the cache.
	 */
	private static final String CACHE_FILE_NAME = "mediaSetItemCnt.dat";
    private static final String SEPARATE_CHAR = "|";
    private static final String NEW_LINE = "\n";
	
	private static GalleryMediaSetInfoCache instance;

	public void init(Context context) {
	}

	public static GalleryMediaSetInfoCache getInstance() {
		if (instance == null) {
			instance = new GalleryMediaSetInfoCache();
		}

		return instance;
	}
	
    /**
     * Returns true only when the whole file was written, and false on a null context or any
     * exception. After an exception the file may already be empty, because openFileOutput without
     * append mode truncates it.
     */
    public synchronized boolean putInCache(Context context, ArrayList<SimpleMediaSet> mediaSetList) {
    	FileOutputStream fos = null;
    	boolean result = false;
        StringBuilder mediaCache = new StringBuilder();
        
        if (context == null) {
        	if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					ImageLogger.error("GalleryMediaSetInfoCache putInCache fos.close(); IOException : ", e);
					e.printStackTrace();
				}
        	}

        	return result;
        }
        
        try {
        	fos = context.openFileOutput(CACHE_FILE_NAME, Context.MODE_PRIVATE);           
        	for (SimpleMediaSet media : mediaSetList) {
        		// Sets with no items, or without item 0 loaded, are left out, because a thumbnail is
        		// read from item 0.
        		if (media != null && media.getNumItems() >= 1 && media.getItem(0) != null) {
        			String mId = String.valueOf(media.mId);
            		String count = "0"; 
            		
            		if (media.getNumItems() > 0) {
            			count = String.valueOf(media.getNumItems());
            		}
            		// The count is the set's live item count. Example: id 3 named Trip with 7
            		// items gives a line starting 3|7|Trip| and then item 0's download URL.
            		mediaCache.append(mId + SEPARATE_CHAR + count + SEPARATE_CHAR + media.mName + SEPARATE_CHAR + media.getItem(0).getDownloadUrl() + NEW_LINE);
        		}
        	}
        	
        	// Bytes use the platform default charset, which the InputStreamReader in getFromCache
        	// also assumes.
        	fos.write(mediaCache.toString().getBytes());
        	result = true;
        } catch (FileNotFoundException e) {
        	ImageLogger.error("GalleryMediaSetInfoCache putInCache FileNotFoundException : ", e);
        	e.printStackTrace();
        } catch (Exception e) {
        	ImageLogger.error("GalleryMediaSetInfoCache putInCache Exception : ", e);
        	e.printStackTrace();
        } finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					ImageLogger.error("GalleryMediaSetInfoCache putInCache fos.close(); IOException : ", e);
					e.printStackTrace();
				}
			}
		}

        return result;
    }
    
    /**
     * Mutates and returns the caller's map. Returns null for a null map or context, and an empty
     * map if writing fails; on success the result holds the given list and the updated map.
     */
    public synchronized Map<String, Object> putInCacheForImageUrl(Context context, ArrayList<SimpleMediaSet> mediaSetList, Map<Long, MediaSetCacheModel> mediaCacheMap) {
		Map<String, Object> result = new HashMap<String, Object>();
        FileOutputStream fos = null;
        StringBuilder mediaCache = new StringBuilder();

        if (mediaCacheMap == null) {
        	return null;
        }

        if (context == null) {
        	if (fos != null) {
        		try {
        			fos.close();
        		} catch (IOException e) {
        			ImageLogger.error("GalleryMediaSetInfoCache putInCacheForImageUrl fos.close(); IOException : ", e);
        			e.printStackTrace();
        		}
        	}
        	return null;
        }
        
        try {
        	fos = context.openFileOutput(CACHE_FILE_NAME, Context.MODE_PRIVATE);           
        	
        	// getItem(0) supplies the thumbnail. A cached set without it keeps its cached thumbnail,
        	// and an uncached one is not added.
        	for (SimpleMediaSet ms : mediaSetList) {
        		// A null element throws here, and the generic catch then ends the whole write.
        		long mediaId = ms.mId;
        		MediaSetCacheModel model = null;
        		
        		if (mediaCacheMap.containsKey(mediaId)) {
        			model = mediaCacheMap.get(mediaId);
        			
        			/*
        			 * 기존에 캐시함.
        			 */
        			if (model == null) {
        				// An id mapped to null is neither updated nor written.
        				continue;
        			}
        			
        			/*
        			 * 기존 캐시 없데이트
        			 */
        			if (ms.getItem(0) != null) {
        				model.setThumnailUrl(ms.getItem(0).getDownloadUrl());
        			}
        			
        			/*
        			 * 기존 Map 제거하고 추가
        			 */
        			mediaCacheMap.remove(mediaId);
        			// Only the thumbnail changes; the cached name and item count are kept.
        			mediaCacheMap.put(mediaId, model);
        		} else if (ms.getItem(0) == null) {
        			continue;
        		} else {
        			/*
        			 * 캐시 신규 등록
        			 */
        			model = new MediaSetCacheModel();
        			model.setMediaId(mediaId);
        			model.setMediaName(ms.mName);
        			// New entries start at zero items, so they are written with count 0.
        			model.setItemCount(0);
        			model.setThumnailUrl(ms.getItem(0).getDownloadUrl());
        			
        			/*
        			 * 신규 Map 추가
        			 */
        			mediaCacheMap.put(mediaId, model);
        		}
        		
        		String count = "0"; 
        		
        		if (model.getItemCount() > 0) {
        			count = String.valueOf(model.getItemCount());
        		}

        		/*
        		 * 파일에 쓰기
        		 */
        		mediaCache.append(mediaId + SEPARATE_CHAR + count + SEPARATE_CHAR + model.getMediaName() + SEPARATE_CHAR + model.getThumnailUrl() + NEW_LINE);
        	}
        	
        	fos.write(mediaCache.toString().getBytes());
        	
        	result.put("mediaSetList", mediaSetList);
        	result.put("mediaCacheMap", mediaCacheMap);
        	
        } catch (FileNotFoundException e) {
        	ImageLogger.error("GalleryMediaSetInfoCache putInCacheForImageUrl FileNotFoundException : ", e);
        	e.printStackTrace();
        } catch (Exception e) {
        	ImageLogger.error("GalleryMediaSetInfoCache putInCacheForImageUrl Exception : ", e);
        	e.printStackTrace();
        } finally {
        	if (fos != null) {
        		try {
        			fos.close();
        		} catch (IOException e) {
        			ImageLogger.error("GalleryMediaSetInfoCache putInCacheForImageUrl fos.close(); IOException : ", e);
        			e.printStackTrace();
        		}
        	}
        }

        return result;
    }
    
	/**
	 * Returns null for a null context or a missing file, and an empty map if reading fails;
	 * otherwise it returns both collections, which may be empty. Each rebuilt SimpleMediaSet
	 * carries only an id and a name, with no items.
	 */
	public synchronized Map<String, Object> getFromCache(Context context) {
		FileInputStream fis = null;
		BufferedReader br = null;
		Map<String, Object> result = new HashMap<String, Object>();
		Map<Long, MediaSetCacheModel> mediaCacheMap = new HashMap<Long, MediaSetCacheModel>();
		ArrayList<SimpleMediaSet> mediaSetList = new ArrayList<SimpleMediaSet>();

		if (context == null) {
			finallyClose(fis, br);

			return null;
		}
		
        try {
        	File file = context.getFileStreamPath(CACHE_FILE_NAME);
        	if (!file.exists() ) {
        		if (br != null)  {
        			br.close();
        		}
        		
        		if (fis != null) {
        			fis.close();
        		}

        		return null;
        	}
        	
        	fis = context.openFileInput(CACHE_FILE_NAME);
        	br = new BufferedReader(new InputStreamReader(fis));
        	
        	String strLines = null;
        	while ((strLines = br.readLine()) != null) {
        		MediaSetCacheModel model = new MediaSetCacheModel();
        		SimpleMediaSet mediaSet = new SimpleMediaSet();
        		
        		// The separator is escaped because split takes a regex, and a bare "|" would split
        		// between every character. Split also drops trailing empty fields, so a line
        		// ending in an empty URL has three fields and is skipped.
        		String[] imgCnt = strLines.split("\\" + SEPARATE_CHAR);
        		if (imgCnt != null && imgCnt.length == 4) {
        			try {
        				// Both numeric parses run before anything is added, so a line with a
        				// non-numeric id or count, such as "3|x|Trip|u", is logged and skipped
        				// entirely.
        				model.setMediaId(Long.valueOf(imgCnt[0]));
        				model.setItemCount(Integer.valueOf(imgCnt[1]));
        				model.setMediaName(imgCnt[2]);
        				model.setThumnailUrl(imgCnt[3]);

        				mediaSet.mId = model.getMediaId();
        				mediaSet.mName = model.getMediaName();
        				
        				mediaSetList.add(mediaSet);
        				// A repeated id adds a second list entry, but the map keeps only the model
        				// from the last line.
        				mediaCacheMap.put(Long.valueOf(imgCnt[0]), model);
        			} catch (ClassCastException e) {
        				ImageLogger.warn("GalleryMediaSetInfoCache getFromCache ClassCastException : ", e);
        			} catch (Exception e) {
        				ImageLogger.warn("GalleryMediaSetInfoCache getFromCache Exception : ", e);
        			}
        		}
        	}
        	
        	result.put("mediaSetList", mediaSetList);
        	result.put("mediaCacheMap", mediaCacheMap);
        	
        } catch (FileNotFoundException e) {
        	ImageLogger.error("GalleryMediaSetInfoCache getFromCache FileNotFoundException : ", e);
        	e.printStackTrace();
        } catch (IOException e) {
        	ImageLogger.error("GalleryMediaSetInfoCache getFromCache FileNotFoundException : ", e);
        	e.printStackTrace();
        } catch (Exception e){
        	ImageLogger.error("GalleryMediaSetInfoCache getFromCache Exception : ", e);
        	e.printStackTrace();
        } finally {
        	finallyClose(fis, br);
        }

        return result;
    }

	/**
	 * Closing the reader also closes the stream under it. If that close throws, fis.close is
	 * skipped and the error is only logged.
	 */
	private void finallyClose(FileInputStream fis, BufferedReader br) {
		if (fis != null && br != null) {
			try {
				br.close();
				fis.close();
			} catch (IOException e) {
				ImageLogger.error("GalleryMediaSetInfoCache getFromCache close(); IOException : ", e);
				e.printStackTrace();
			}
		} else if (br != null) {
			try {
				br.close();
			} catch (IOException e) {
				ImageLogger.error("GalleryMediaSetInfoCache getFromCache close(); IOException : ", e);
				e.printStackTrace();
			}
		} else if (fis != null) {
			try {
				fis.close();
			} catch (IOException e) {
			    ImageLogger.error("GalleryMediaSetInfoCache getFromCache close(); IOException : ", e);
			    e.printStackTrace();
			}
		}
	}
}
