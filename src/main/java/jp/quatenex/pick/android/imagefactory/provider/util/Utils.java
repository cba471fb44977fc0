/*
 * Static helpers for finding cache directories, checking the Android API level, decoding bitmaps
 * with downsampling, and writing streams or serialized objects to files. Decoding by file first
 * reads only the image bounds, then reopens the file and decodes it through decodeStream, which
 * takes its inSampleSize from getSampleSize. The file-writing helpers first create missing parent
 * folders with ensureDirectory. Most failures are caught and printed, then reported as a null
 * result, false, or a {0, 0} size instead of being thrown.
 */
package jp.quatenex.pick.android.imagefactory.provider.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import jp.quatenex.pick.android.PickApplication;
import jp.quatenex.pick.android.util.DeviceUtils;

/**
 * 사용처를 다 걷어내면 삭제 할 것.
 */
@Deprecated
public class Utils {

    /**
     * Path segments joined into the fallback cache paths when the Context gives no cache
     * directory.
     */
    private static final String ANDROID_FOLDER = "Android";
    private static final String DATA_FOLDER = "data";
    private static final String CACHE_FOLDER = "cache";

    /**
     * Size of the buffer saveFile copies through, 8 KiB per chunk.
     */
    private static final int WRITE_BUFFER_SIZE = 8 * 1024;

    public static File getExternalCacheDir() {
        Context context = PickApplication.getContext();
        return getExternalCacheDir(context);
    }

    public static File getExternalCacheDir(Context context) {
        File file = null;

        // Context.getExternalCacheDir() exists only from Froyo on and can return null, for example
        // when external storage is not mounted; both cases fall through to the path built below.
        if (true == isFroyoOrHigher()) {
            file = context.getExternalCacheDir();
        }

        if (null == file) {
            StringBuilder sb = new StringBuilder();
            sb.append(Environment.getExternalStorageDirectory().getAbsolutePath());
            sb.append(File.separator);
            sb.append(ANDROID_FOLDER);
            sb.append(File.separator);
            sb.append(DATA_FOLDER);
            sb.append(File.separator);
            sb.append(context.getPackageName());
            sb.append(File.separator);
            sb.append(CACHE_FOLDER);

            // Fallback is <external storage>/Android/data/<package name>/cache, created with any
            // missing parents.
            file = new File(sb.toString());
            if (false == file.exists()) {
                file.mkdirs();
            }
        }

        return file;
    }

    public static File getInternalCacheDir() {
        Context context = PickApplication.getContext();
        return getInternalCacheDir(context);
    }

    public static File getInternalCacheDir(Context context) {
        File file = context.getCacheDir();

        if (null == file) {
            StringBuilder sb = new StringBuilder();
            sb.append(File.separator);
            sb.append(DATA_FOLDER);
            sb.append(File.separator);
            sb.append(DATA_FOLDER);
            sb.append(File.separator);
            sb.append(context.getPackageName());
            sb.append(File.separator);
            sb.append(CACHE_FOLDER);

            // Fallback is /data/data/<package name>/cache, created if missing.
            file = new File(sb.toString());
            if (false == file.exists()) {
                file.mkdirs();
            }
        }

        return file;
    }

    public static boolean isFroyoOrHigher() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO;
    }

    public static boolean isGingerbreadOrHigher() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD;
    }

    public static boolean isHoneycombOrHigher() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    }

    /**
     * 이미지를 파일로 부터 읽습니다.
     *
     * @param file     이미지 파일
     * @param maxLimit 최대 폭 또는 높이
     */
    public static Bitmap decodeFile(File file, int maxLimit) {
        int[] size = Utils.getImageSize(file);
        // The bounds pass uses up its own stream, so the other overload opens the file again for
        // the real decode; a {0, 0} size leaves the sample size at 1.
        return decodeFile(file, size[0], size[1], maxLimit);
    }

    /**
     * 파일에서 이미지 사이즈를 읽습니다.
     */
    public static int[] getImageSize(File file) {
        int[] size = new int[] {0, 0};

        FileInputStream fis = null;
        if (null != file && true == file.isFile()) {
            try {
                fis = new FileInputStream(file);
                size = getImageSize(fis);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (null != fis) {
                    try {
                        fis.close();
                    } catch (IOException e) {
                        // Do nothing
                    }
                }
            }
        }
        return size;
    }

    /**
     * 이미지를 파일로 부터 읽습니다.
     *
     * @param file      이미지 파일
     * @param maxWidth  원본 이미지 폭
     * @param maxHeight 원본 이미지 높이
     * @param maxLimit  최대 폭 또는 높이
     */
    public static Bitmap decodeFile(File file, int maxWidth, int maxHeight, int maxLimit) {
        Bitmap resultBitmap = null;

        FileInputStream fis = null;
        if (null != file && true == file.isFile()) {
            try {
                fis = new FileInputStream(file);
                // Here maxWidth and maxHeight are the source image dimensions, used only to choose
                // the sample size.
                resultBitmap = decodeStream(fis, maxWidth, maxHeight, maxLimit);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (null != fis) {
                    try {
                        fis.close();
                    } catch (IOException e) {
                        // Do nothing
                    }
                }
            }
        }

        return resultBitmap;
    }

    /**
     * InputStream에서 Bitmap을 생성합니다.
     */
    public static Bitmap decodeStream(InputStream is, int maxWidth, int maxHeight, int maxLimit) {
        Bitmap resultBitmap = null;
        if (null != is) {
            int sample = getSampleSize(maxWidth, maxHeight, maxLimit);
            BitmapFactory.Options o2 = new BitmapFactory.Options();
            o2.inSampleSize = sample;
            // 16 KiB scratch buffer for the decoder; inPurgeable lets the system reclaim the
            // decoded pixels on the older platforms that honor it.
            o2.inTempStorage = new byte[16 * 1024];
            o2.inPurgeable = true;
            try {
                resultBitmap = BitmapFactory.decodeStream(is, null, o2);
            } catch (OutOfMemoryError oom) {
                oom.printStackTrace();
            }
        }
        return resultBitmap;
    }

    /**
     * Returns a power of two as the downsampling factor: 2 raised to the rounded base-0.5
     * logarithm of maxLimit over the larger side. Sampling starts only when a side is at least
     * twice maxLimit by integer division: 1999 against a limit of 1000 gives 1999/1000 = 1 and
     * keeps sample 1, while 4000x3000 gives log(0.25)/log(0.5) = 2, so sample 4, and 2500x1000
     * gives 1.32, rounded to 1, so sample 2.
     */
    private static int getSampleSize(int maxWidth, int maxHeight, int maxLimit) {
        int sample = 1;
        if (maxLimit <= 0) {
            // A limit of zero or less is replaced by the larger screen dimension reported by
            // DeviceUtils.
            maxLimit = Math.max(DeviceUtils.getWidth(), DeviceUtils.getHeight(false));
        }

        if (0 < maxWidth) {
            if (0 < maxHeight) {
                if (1 < (maxWidth / maxLimit) || 1 < (maxHeight / maxLimit)) {
                    sample = (int) Math.pow(2, (int) Math.round(Math.log((double) maxLimit / Math.max(
                            maxWidth, maxHeight)) / Math.log(0.5)));
                }
            }
        }

        return sample;
    }

    public static int[] getImageSize(InputStream is) {
        int[] size = new int[] {0, 0};
        if (null != is) {
            try {
                BitmapFactory.Options options = new BitmapFactory.Options();
                // Only the header is parsed, so no pixels are allocated; outWidth and outHeight
                // come back as -1 when decoding fails, and the check below then leaves the size at
                // {0, 0}.
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeStream(is, null, options);

                final int w = options.outWidth;
                final int h = options.outHeight;

                if (0 < w || 0 < h) {
                    size[0] = w;
                    size[1] = h;
                }
            } catch (Exception e) {

                e.printStackTrace();
            }
        }
        return size;
    }

    public static String saveFile(BufferedInputStream bis, String pathFile) {
        FileOutputStream fos = null;
        String result = null;
        // Parent folders are made before the file is opened; this call is outside the try, so a
        // null path throws instead of returning null.
        ensureDirectory(pathFile);
        try {
            File file = new File(pathFile);
            if (!file.exists()) {
                file.createNewFile();
            }
            fos = new FileOutputStream(file);

            int read = 0;
            byte b[] = new byte[WRITE_BUFFER_SIZE];
            // Copies until read returns -1 at the end of the stream; the result is pathFile only
            // once the whole copy and flush succeed, otherwise null.
            while ((read = bis.read(b)) > 0) {
                fos.write(b, 0, read);
            }
            fos.flush();
            result = pathFile;
        } catch (IOException ex) {
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    // Do nothing
                }
            }
        }

        return result;
    }

    public static String saveStreamToFile(InputStream is, String pathFile) {
        String result = null;

        BufferedInputStream bis = null;
        try {
            // Closing the BufferedInputStream in finally also closes the caller's stream, so this
            // method takes ownership of it.
            bis = new BufferedInputStream(is);
            result = saveFile(bis, pathFile);
        } finally {
            if (bis != null) {
                try {
                    bis.close();
                } catch (IOException e) {
                    // Do nothing
                }
            }
        }

        return result;
    }

    public static void ensureDirectory(String pathFile) {
        // Only '/' counts as a separator: "a/b/c.dat" creates "a/b", while a name with no slash
        // creates nothing.
        int position = pathFile.lastIndexOf("/");
        if (-1 != position) {
            String pathTmp = pathFile.substring(0, position);
            File filePath = new File(pathTmp);
            if (!filePath.exists()) {
                filePath.mkdirs();
            }
        }
    }

    public static boolean saveObject(String pathFile, Object object) {
        return saveObject(pathFile, object, false);
    }

    public static boolean saveObject(String pathFile, Object object, boolean writeToTemp) {
        boolean result = false;

        try {
            ensureDirectory(pathFile);

            // With writeToTemp the object goes to "<path>_tmp" and is renamed to pathFile after
            // the flush, so the target name appears only once the data is written.
            File file = new File(pathFile + (writeToTemp ? "_tmp" : ""));
            if (!file.exists()) {
                file.createNewFile();
            }
            ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(file));
            try {
                oos.writeObject(object);
                oos.flush();
                if (true == writeToTemp) {
                    file.renameTo(new File(pathFile));
                }
                result = true;
            } finally {
                try {
                    oos.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Returns null when the file is absent or when opening, reading or deserializing it throws,
     * including ClassNotFoundException.
     */
    public static Object loadObject(String pathFile) {
        Object object = null;

        try {
            File file = new File(pathFile);
            if (null == file || false == file.exists()) {
                return object;
            }
            ObjectInputStream ois = null;
            try {
                ois = new ObjectInputStream(new FileInputStream(file));
                object = ois.readObject();
            } finally {
                if (null != ois) {
                    ois.close();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return object;
    }
}
