package jp.quatenex.pick.android.imagefactory.provider;

import android.os.SystemClock;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Deletes files in cacheDir that are not registered in fileCacheMap, always keeping
 * objectFileName. It removes at most about 600 files per run.
 */
public class FileCleaningThread extends Thread {
    public static final String TAG = "FileCleaningThread";

    /** 관리 중인 파일 캐시 맵 */
    private ImageLoader.FileCacheMap fileCacheMap;
    private String cacheDir;
    private String objectFileName;

    private volatile AtomicBoolean finishCleaning = new AtomicBoolean(false);

    public FileCleaningThread(ImageLoader.FileCacheMap fileCacheMap, String cacheDir,
            String objectFileName) {
        this.fileCacheMap = fileCacheMap;
        this.cacheDir = cacheDir;
        this.objectFileName = objectFileName;
    }

    @Override
    public void run() {
        runCleaner();
    }

    private void runCleaner() {
        // 캐시맵이 비어 있다면 정리하지 않는다.
        synchronized (fileCacheMap) {
            // An empty map would mark every file for deletion, so the run stops here. In that case
            // isFinishCleaning stays false.
            if (fileCacheMap.isEmpty()) {
                return;
            }
        }

        List<String> deleteFileList = buildDeleteFileList();
        if (null != deleteFileList) {
            deleteFiles(cacheDir, deleteFileList);
        }

        // This is set even when no list was built, because the directory was missing or
        // unreadable.
        finishCleaning.set(true);
    }

    /**
     * file cleaning이 다 되었는지 확인하기위해 사용한다.
     * 
     * @return boolean
     */
    public boolean isFinishCleaning() {
        return finishCleaning.get();
    }

    /**
     * 주어진 parent경로로 부터 파일리스트를 삭제한다.<br />
     * 삭제하기 전에 delete 할 파일이 유효한지 검증한다.<br />
     * 600개를 넘게 삭제하면 중단한다.<br />
     * 10개를 넘게 지울 때마다 100ms씩 쉬어줌으로써 cpu를 양보한다.<br />
     * 
     * @param basePath
     * @param deleteFileList
     */
    static public void deleteFiles(String basePath, List<String> deleteFileList) {
        if (null != deleteFileList) {
            Iterator<String> deleteIter = deleteFileList.iterator();
            
            int deleteCount = 0;
            int deleteWaitCount = 0;
            while (true == deleteIter.hasNext()) {
                String fileName = deleteIter.next();

                File deleteFile = new File(basePath, fileName);
                // 삭제할 파일이 존재하면서 파일이라면 삭제
                if (true == deleteFile.exists() && true == deleteFile.isFile()) {
                    deleteFile.delete();

                    deleteCount++;
                    deleteWaitCount++;
                }

                // 600개를 넘게 삭제하지 않는다.
                if (600 < deleteCount) {
                    break;
                }

                // 10개를 넘게 삭제할 때 마다 쉬고 삭제를 재개한다.
                if (10 < deleteWaitCount) {
                    deleteWaitCount = 0;
                    SystemClock.sleep(100);
                }
            }
        }
    }

    /**
     * fileCacheMap에 등록된 file 이름 집합을 구한다.
     * 
     * @return Set<String>
     */
    private Set<String> getFileCacheMapFileNames() {
        // fileCacheMap으로 부터 key(cacheFileName) 집합을 구해 복사합니다.
        String[] keys;
        synchronized (fileCacheMap) {
            Set<String> fileCacheKeySet = fileCacheMap.keySet();
            // The keys are copied under the lock, and the key-to-path conversion runs outside it.
            keys = fileCacheKeySet.toArray(new String[fileCacheMap.size()]);
        }

        Set<String> keySet = new HashSet<String>();
        for (String key : keys) {
            // Keys that map to null are skipped, so their files count as unmanaged.
            String fileName = ImageLoader.getFileCacheMapKeyToPath(key);
            if (null != fileName) {
                keySet.add(fileName);
            }
        }

        return keySet;
    }

    /**
     * 현재 cacheDirectory에서 현재 fileCacheMap에 등록되지 않은 파일 리스트를 조사 후 리턴한다.
     * 
     * @return List<String> 전체 파일 리스트 중 등록되지 않은 file 리스트
     */
    private List<String> buildDeleteFileList() {
        List<String> deleteFileList = null;

        File cacheFilePath = new File(cacheDir);
        // 0. 삭제 대상을 수집할 root 디렉토리의 유효성을 검사합니다.
        if (false == cacheFilePath.exists() || false == cacheFilePath.isDirectory()) {
            return deleteFileList;
        }

        // 1. 삭제 대상을 수집할 root 디렉토리 내 하위 파일 목록을 구합니다.
        String[] wholeFileList = cacheFilePath.list();
        if (null == wholeFileList) {
            return deleteFileList;
        }

        // 2. 이미 관리 중인 파일과 더 이상 관리가 필요하지 않은 파일을 구분하기 전 다시 한번 fileCacheMap에 등록된
        // list를 구해야 합니다.
        // (최초 파일 리스팅 사이에 다른곳에서 작업 시 새로 추가되거나 관리에서 해제될 수 있기 때문에)
        Set<String> managedFileNames = getFileCacheMapFileNames();
        // 제외할 objectFileName 파일을 managed list에 추가
        managedFileNames.add(objectFileName);

        // 3. 파일 삭제 목록을 구합니다.
        List<String> fileList = new ArrayList<String>();
        int deletedCount = 0;
        for (String file : wholeFileList) {
            // 수집한 전체 파일 목록에서 관리 중인 파일 목록에 포함되지 않은 파일들만 삭제대상으로 저장
            if (!managedFileNames.contains(file)) {
                fileList.add(file);
                deletedCount++;
            }

            // 삭제 대상은 600개를 넘게 수집하지 않는다.
            if (600 < deletedCount) {
                break;
            }
        }

        return fileList;
    }

}
