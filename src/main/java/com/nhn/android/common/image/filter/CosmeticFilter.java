/*
 * Wraps a native beauty-filter library that is loaded once in a static initializer and reached
 * through the native methods declared here. filterSafely runs a numbered filter over a pixel
 * array, while setImage, process and the face-region calls work on Bitmaps and on Operation or
 * FaceRegion values. Before face detection, startFaceDetection copies the bundled recognition data
 * files from raw resources into a writable directory and passes that directory's path to the
 * native side. The static flag inited records whether the library loaded; a load failure clears it
 * and shows a toast, so later filterSafely calls try loading again.
 */
package com.nhn.android.common.image.filter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.common.android.image.HandyProfiler;
import jp.quatenex.common.android.image.ImageLogger;
import jp.quatenex.pick.android.camera.common.helper.CustomToastHelper;
import jp.quatenex.pick.camera.R;

/**
 * Implements SafeFilterRunnable by delegating to the native cosmeticFilter; every instance method
 * except filterSafely and startFaceDetection is native, so calling one before the library loads
 * throws UnsatisfiedLinkError.
 */
public class CosmeticFilter implements SafeFilterRunnable {

    private static final LogObject LOG = new LogObject("beauty");

    /**
     * Job codes; cosmeticFilterCapture is the only method here that takes a job argument.
     */
    public static final int COFILTER_JOB_EFFECT = 0;
    public static final int COFILTER_JOB_DONE = 1;
    public static final int COFILTER_JOB_SAVE = 2;

    // Return errors
    public static final int COFILTER_ERR_OK = 0;
    /**
     * Result codes named after detection steps; startFaceDetection returns 2, the value of
     * COFILTER_ERR_NOT_SUPPORT, when its setup fails.
     */
    public static final int COFILTER_ERR_INVALID_PARAM = 1;
    public static final int COFILTER_ERR_NOT_SUPPORT = 2;
    public static final int COFILTER_ERR_EYEHARR_LOAD = 3;
    public static final int COFILTER_ERR_EYEGLASSHARR_LOAD = 4;
    public static final int COFILTER_ERR_FACEHARR_LOAD = 5;
    public static final int COFILTER_ERR_MOUTHHARR_LOAD = 6;
    public static final int COFILTER_ERR_NOSEHARR_LOAD = 7;
    public static final int COFILTER_ERR_SRCIMAGE_EMPTY = 8;
    public static final int COFILTER_ERR_STORAGE_LOAD = 9;
    public static final int COFILTER_ERR_DSTIMAGE_EMPTY = 10;
    public static final int COFILTER_ERR_FACEDETECT_FAILED = 11;
    public static final int COFILTER_ERR_GETSEQELEM_FAILED = 12;
    public static final int COFILTER_ERR_MOUTHDETECT_FAILED = 13;
    public static final int COFILTER_ERR_LEFTEYEETECT_FAILED = 14;
    public static final int COFILTER_ERR_RIGHTEYEDETECT_FAILED = 15;
    public static final int COFILTER_ERR_NOSE_FAILED = 16;

    // Image data type
    public static final int COIMAGE_TYPE_RGB = 0;
    /**
     * Pixel layouts for the imageType argument of the native filters; filterSafely always passes
     * COIMAGE_TYPE_BGRA.
     */
    public static final int COIMAGE_TYPE_ARGB = 1;
    public static final int COIMAGE_TYPE_ABGR = 2;
    public static final int COIMAGE_TYPE_RGBA = 3;
    public static final int COIMAGE_TYPE_BGRA = 4;

    /**
     * Counter used while the class initialises: each constant below takes its current value and
     * then increments it, so COFILTER_ALLDETECT is 0, COFILTER_SMALLCHIN is 19 and this field is
     * left at 20. Inserting a line here shifts the id of every constant after it.
     */
    public static int filterId = 0;
    
    public static final int COFILTER_ALLDETECT = filterId++;
    public static final int COFILTER_FACEDETECT = filterId++;
    public static final int COFILTER_EYESDETECT = filterId++;
    public static final int COFILTER_MOUTHDETECT = filterId++;
    
    public static final int COFILTER_EYELARGE = filterId++;
    public static final int COFILTER_CHINSLIM = filterId++;
    public static final int COFILTER_SMALLFACE = filterId++;
    public static final int COFILTER_BLEMISH = filterId++;
    
    public static final int COFILTER_PARTIALWHITE = filterId++;
    public static final int COFILTER_PHOTOGENIC = filterId++;
    public static final int COFILTER_FULLBLEMISH = filterId++;
    public static final int COFILTER_SMILE = filterId++;
    
    public static final int COFILTER_FULLWHITE = filterId++;
    public static final int COFILTER_EYEBRIGHTNESS = filterId++;
    public static final int COFILTER_BABYSKIN = filterId++;
    public static final int COFILTER_MAGNIFY = filterId++;
    
    public static final int COFILTER_MINIFY = filterId++;
    public static final int COFILTER_SMALLHEAD = filterId++;
    public static final int COFILTER_SMALLBONE = filterId++;
    public static final int COFILTER_SMALLCHIN = filterId++;

    /**
     * Written by init and processError and read by filterSafely; volatile, so a load on one thread
     * is seen by others without locking. Its initializer must stay above the static block,
     * otherwise the false assignment would run after init and erase a successful load.
     */
    private static volatile boolean inited = false;

    static {
        // Loads the native library as soon as the class initialises; a failure is logged and
        // leaves inited false instead of throwing.
        init();
    }

    /**
     * Adjustments that an Operation holds as a right and left level pair; the ordinal indexes
     * Operation's level arrays, so reordering constants changes which slot each level lands in.
     * max is 100 for every type, and Operation.set does not check levels against it.
     */
    public static enum AutoOperationType {
        SKIN_WHITENING(100),
        SKIN_SMOOTHING(100),
        EYES_BIG(100),
        FACE_SMALL(100),
        MOUTH_SMILE(100),
        HEAD_SMALL(100),
        BONE_SMALL(100),
        CHIN_SMALL(100),
        ;
        public final int max;
        AutoOperationType(int max) {
            this.max = max;
        }
    }

    /**
     * Operation keeps only index, so after touchSlim(params, TOUCH_MAGNIFY_EYE) nothing
     * distinguishes the stored value from TOUCH_MAGNIFY.
     */
    public static enum TouchOperationType {
        TOUCH_DEFAULT (0),
        TOUCH_SLIMMING (1),
        TOUCH_WHITENING (2),
        TOUCH_MAGNIFY (3),
        TOUCH_MAGNIFY_EYE (3), // shares the native index of TOUCH_MAGNIFY
        TOUCH_MINIFY (4),
        TOUCH_BLEMISH (5),
        ;

        public final int index;
        TouchOperationType(int index) {
            this.index = index;
        }
    }

    /**
     * Parcelable set of adjustments for the native process call: one right and one left level per
     * AutoOperationType, plus optional touch parameters tagged with a touch type index.
     */
    public static class Operation implements Parcelable {

        /**
         * Both arrays have one slot per AutoOperationType, indexed by ordinal, and start at 0.
         */
        private final int[] rLevels;
        private final int[] lLevels;
        private TouchParams[] touchSlim;
        private int touchParamsType;

        public Operation() {
            rLevels = new int[AutoOperationType.values().length];
            lLevels = new int[AutoOperationType.values().length];
        }

        /**
         * Deep copy: the level arrays and each TouchParams are copied, so edits to the copy leave
         * source unchanged. A null source gives all-zero levels and no touch params;
         * touchParamsType is copied only when source has touch params, otherwise it stays 0.
         */
        public Operation(Operation source) {
            if (source != null) {
                int[] dst = new int[source.rLevels.length];
                System.arraycopy(source.rLevels, 0, dst, 0, dst.length);
                int[] src = new int[source.lLevels.length];
                System.arraycopy(source.lLevels, 0, src, 0, src.length);
                rLevels=dst;
                lLevels=src;
                if (source.touchSlim != null) {
                    touchSlim=new TouchParams[source.touchSlim.length];
                    for (int i = 0 ; i < touchSlim.length; ++i) {
                        touchSlim[i] = new TouchParams(source.touchSlim[i]);
                    }
                    touchParamsType = source.touchParamsType;
                }
            } else {
            	rLevels = new int[AutoOperationType.values().length];
                lLevels = new int[AutoOperationType.values().length];
            }
        }

        /**
         * Stores both levels for one type and returns this for chaining; the values are stored as
         * given, with no clamp to type.max.
         */
        public Operation set(AutoOperationType type, int rlevel, int llevel) {
            this.lLevels[type.ordinal()] = llevel;
            this.rLevels[type.ordinal()] = rlevel;
            return this;
        }
        
        public int getRLevels(AutoOperationType type) {
        	return this.lLevels[type.ordinal()];
        }
        
        public int getLLevels(AutoOperationType type) {
        	return this.rLevels[type.ordinal()];
        }

        /**
         * see also {@link #touchSlim(TouchParams[])}.
         */
        public Operation touchSlim(TouchParams[] params, TouchOperationType type) {
            this.touchSlim = params;
            this.touchParamsType = type.index;
            return this;
        }

        /**
         * Replaces the touch params and keeps the current touch type.
         *
         * @see #touchSlim(TouchParams[], TouchOperationType)
         */
        public Operation touchSlim(TouchParams[] params) {
            this.touchSlim = params;
            return this;
        }

        public TouchParams[] getTouchParams() {
            return touchSlim;
        }

        /**
         * True only when every level in both arrays is 0 or less and there are no touch params,
         * where an empty touchSlim array counts as none; for example, set(EYES_BIG, 0, 30) makes
         * it false.
         */
        public boolean isEmpty() {
            for (int level : lLevels) {
                if (level > 0) {
                    return false;
                }
            }
            for (int level : rLevels) {
                if (level > 0) {
                    return false;
                }
            }
            if (touchSlim != null && touchSlim.length > 0) {
                return false;
            }
            return true;
        }

        @Override
        public String toString() {
            // Lists only types with a positive level, so set(EYES_BIG, 20, 10) gives
            // "Operation[EYES_BIG l10 r20 ]"; when touch params exist, the touch type index and
            // their count are appended.
            StringBuilder sb = new StringBuilder();
            sb.append("Operation[");
            for (AutoOperationType type : AutoOperationType.values()) {
                int rlevel = rLevels[type.ordinal()];
                int llevel = lLevels[type.ordinal()];
                if (llevel > 0 || rlevel > 0) {
                    sb.append(type.name()).append(" l").append(llevel).append(" r").append(rlevel).append(" ");
                }
            }
            if (touchSlim != null) {
                sb.append("touch(").append(touchParamsType).append(")").append(touchSlim.length);
            }
            sb.append("]");
            return sb.toString();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Write order is rLevels, lLevels, touchSlim, touchParamsType; the Parcel constructor
            // reads in the same order, so the two must change together.
            dest.writeIntArray(this.rLevels);
            dest.writeIntArray(this.lLevels);
            dest.writeTypedArray(this.touchSlim, flags);
            dest.writeInt(this.touchParamsType);
        }

        /**
         * Reads fields in writeToParcel's order; a null touchSlim written as a typed array comes
         * back as null.
         */
        private Operation(Parcel in) {
            this.rLevels = in.createIntArray();
            this.lLevels = in.createIntArray();
            this.touchSlim = in.createTypedArray(TouchParams.CREATOR);
            this.touchParamsType = in.readInt();
        }

        public static final Parcelable.Creator<Operation> CREATOR = new Parcelable.Creator<Operation>() {
            public Operation createFromParcel(Parcel source) {
                return new Operation(source);
            }

            public Operation[] newArray(int size) {
                return new Operation[size];
            }
        };
    }

    /**
     * Makes one more load attempt if an earlier one failed and returns -1 if the library is still
     * missing. Otherwise runs cosmeticFilter on BGRA pixels with no touch params and returns its
     * code; the filterId parameter shadows the static counter. An UnsatisfiedLinkError from the
     * native call goes through processError, which clears inited so the next call reloads, and
     * also yields -1.
     */
    @Override
    public int filterSafely(int filterId, int[]pixels, int[] filterdPixels, int w, int h, int scale, int crop_x, int crop_y, int crop_w, int crop_h) {

        if (!inited) {
            init();
            if (!inited) {
                return -1;
            }
        }
        int result = 0;
        try {
        	result = cosmeticFilter(filterId, pixels, filterdPixels,
                            w, h, scale, crop_x, crop_y, crop_w, crop_h, CosmeticFilter.COIMAGE_TYPE_BGRA, null);
        } catch (UnsatisfiedLinkError e) {
            processError(e);
            result = -1;
            
        }
        return result;
    }

    /**
     * Shared failure path for loading and linking: logs the error, shows the load-failed toast and
     * clears inited, so filterSafely tries init again later.
     */
    static void processError(final Throwable e) {
        ImageLogger.error("filter loading failed", e);
        CustomToastHelper.show(R.string.failed_to_load_filter_library);
        inited = false;
    }
    
    /**
     * Bundled recognition data: each constant pairs a file name in the data directory with the raw
     * resource whose bytes are copied into that file.
     */
    private enum FaceRecognizeData {
    	LEFT_EYE("linecamera_lefteye_v1", R.raw.linecamera_lefteye_v1),
    	RIGHT_EYE("linecamera_righteye_v1", R.raw.linecamera_righteye_v1),
    	FACE("linecamera_face_v1", R.raw.linecamera_face_v1),
    	MOUTH("linecamera_mouth_v1", R.raw.linecamera_mouth_v1),;
    	
    	private final String fileName;
		private final int resId;
    	
		FaceRecognizeData(String fileName, int resId) {
			this.fileName = fileName;
			this.resId = resId;
		}
		
		/**
		 * Returns true if the file already exists, without checking its contents, or after copying
		 * the resource in 1 KB chunks; an IOException is logged and gives false. The finally block
		 * closes any streams left open when copying fails midway, and closing again after the
		 * explicit close does no harm.
		 */
		private boolean copyDataToDisk(Context context, File destDir) {
			boolean result = false;
			
			InputStream istr = null;
			OutputStream fos = null;
			try {
				File data = new File(destDir, fileName);
				LOG.debug("copyDataToDisk0 " + data);
				if (data.exists()) {
					LOG.debug("copyDataToDisk1 already exists.");
					result = true;
				} else {
					istr = context.getResources().openRawResource(resId);
					fos = new FileOutputStream(data);
					byte[] buf = new byte[1024];
					int length;
					while ((length = istr.read(buf)) > 0) {
						fos.write(buf, 0, length);
					}
					fos.flush();
					fos.close();
					istr.close();
					LOG.debug("copyDataToDisk2 succeed.");
					result = true;
				}
			} catch (IOException e) {
				LOG.warn("copyDataToDisk3 failed.");
			} finally {
				closeStreamSilently(istr);
				closeStreamSilently(fos);
			}
			return result;
		}

		/**
		 * Stops at the first file that fails and returns false, leaving any files already copied
		 * in place.
		 */
		static boolean copyAllDataToDir(Context context, File destDir) {
			for (FaceRecognizeData data : FaceRecognizeData.values()) {
				if (!data.copyDataToDisk(context, destDir)) {
					return false;
				}
			}
			return true;
		}
		
		/**
		 * False for a null directory, which getExternalFilesDir can return; otherwise true only if
		 * every data file exists.
		 */
		static boolean checkAllDataExistInDir(File targetDir) {
			if (targetDir != null) {
				for (FaceRecognizeData data : FaceRecognizeData.values()) {
					File dataFile = new File(targetDir, data.fileName);
					if (!dataFile.exists()) {
						return false;
					}
				}
				return true;
			}
			return false;
		}
		
		/**
		 * Tries directories in this order: the private files directory if it already holds every
		 * file; then, when external storage is mounted, the external files directory if complete
		 * or after a successful copy into it; then a copy into the private directory. Returns null
		 * when every choice fails.
		 */
		static File prepareAllData(Context context) {
			File privateDataDir = context.getFilesDir();
			if (checkAllDataExistInDir(privateDataDir)) {
				LOG.debug("prepareAllData1 " + privateDataDir);
				return privateDataDir;
			}

			if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
				File externalDataDir = context.getExternalFilesDir(null);
				if (checkAllDataExistInDir(externalDataDir)) {
					LOG.debug("prepareAllData2 " + externalDataDir);
					return externalDataDir;
				}
				if (copyAllDataToDir(context, externalDataDir)) {
					LOG.debug("prepareAllData3 " + externalDataDir);
					return externalDataDir;
				}
			}

			if (copyAllDataToDir(context, privateDataDir)) {
				LOG.debug("prepareAllData4 " + privateDataDir);
				return privateDataDir;
			}

			return null;
		}
    }
    
    /**
     * Steps must run in order: data files on disk, then initFaceDetection with their directory,
     * then faceRecognize. Returns 2 if the files can't be prepared or native init fails, otherwise
     * faceRecognize's code.
     */
    public int startFaceDetection(final Context context) {
    	int resultCode = 2;
    	final File dataDir = FaceRecognizeData.prepareAllData(context);
    	if (dataDir == null) {
    		LOG.warn("prepareAllData failed.");
    	} else {
    		LOG.debug("initFaceDetection1");
    		boolean initResult = initFaceDetection(dataDir.getAbsolutePath());
    		if (!initResult) {
    			LOG.warn("initFaceDetection2 failed.");
    		} else {
    			LOG.debug("faceRecognize1");
    			resultCode = faceRecognize();
    			LOG.debug("faceRecognize2 ret=" + resultCode);
    		}
    	}
    	return resultCode;
    }

    /**
     * Close errors are printed and swallowed, so one failing stream does not stop the other from
     * being closed.
     */
    private static void closeStreamSilently(final Closeable stream) {
        if (stream != null) {
            try {
            	stream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The inited check sits inside the synchronized method, so concurrent callers load the library
     * at most once after a success. Throwable is caught because System.loadLibrary can fail with
     * UnsatisfiedLinkError or SecurityException, and the profiler logs the load time either way.
     */
    static synchronized void init() {
        if (!inited) {
            HandyProfiler profiler = new HandyProfiler(ImageLogger.LOG);
            try {
                System.loadLibrary("CosmeticFilter");
                inited = true;
            } catch (Throwable e) {
                processError(e);
            } finally {
                profiler.tockWithInfo("load CosmeticFilter.so");
            }
        }
    }
    
    /**
     * native method
     */
    
	public native int cosmeticFilter(int filterid, int[] pixel, int[] filterdPixel, 
            int w, int h, int scale, int crop_x, int crop_y, int crop_w, int crop_y1, int imageType, TouchParams[] touches);

	/**
	 * Takes the same arguments as cosmeticFilter, plus a job value placed before imageType.
	 */
	public native int cosmeticFilterCapture(int filterid, int[] pixel, int[] filterdPixel, 
            int w, int h, int scale, int crop_x, int crop_y, int crop_w, int crop_y1, int job, int imageType, TouchParams[] touches);
	
	public native int setImage(Bitmap image);
	public native int process(Operation operation, Bitmap to, boolean original);
    public native int faceRecognize();
    public native void initWarpInfo();
    public native int getFilterStatus();
    public native boolean initFaceDetection(String photoFilePath);
    public native void releaseFaceDetection();
    public native void releaseTouchCache();
	public native int nativeGetFaceRegion(FaceRegion region);
	public native int nativeSetFaceRegion(FaceRegion region);
	public native void nativeSetDensity(int density);
    public native int nativeGetUndoBufferSize();
    public native void nativeSetUndoBufferSize(int size);
	
	/**
	 * Six face-part rectangles, each non-null after the public constructor and parcelled as Rect
	 * objects.
	 */
	public static class FaceRegion implements Parcelable {
		public Rect face;
		public Rect leftEye;
		public Rect rightEye;
		public Rect nose;
		public Rect mouth;
		public Rect chin;

		public FaceRegion() {
			face = new Rect();
			leftEye = new Rect();
			rightEye = new Rect();
			nose = new Rect();
			mouth = new Rect();
			chin = new Rect();
		}
		
		public void setFaceRegion(int x, int y, int w, int h) {
			face.set(x, y, w, h);
		}
		
		public void setLeftEyeRegion(int x, int y, int w, int h) {
			leftEye.set(x, y, w, h);
		}
		
		public void setRightEyeRegion(int x, int y, int w, int h) {
			rightEye.set(x, y, w, h);
		}
		
		public void setMouthRegion(int x, int y, int w, int h) {
			mouth.set(x, y, w, h);
		}

		public void setNoseRegion(int x, int y, int w, int h) {
			nose.set(x, y, w, h);
		}

		public void setChinRegion(int x, int y, int w, int h) {
			chin.set(x, y, w, h);
		}

		@Override
		public String toString() {
			return "FaceRegion face=" + face + ", lEye=" + leftEye + ", rEye=" + rightEye
					+ ", mouth=" + mouth + ", chin=" + chin + ", nose=" + nose;
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			// The write order face, leftEye, rightEye, nose, mouth, chin must match the Parcel
			// constructor's reads; toString lists the parts in a different order, which has no
			// effect on parcelling.
			dest.writeParcelable(this.face, flags);
			dest.writeParcelable(this.leftEye, flags);
			dest.writeParcelable(this.rightEye, flags);
			dest.writeParcelable(this.nose, flags);
			dest.writeParcelable(this.mouth, flags);
			dest.writeParcelable(this.chin, flags);
		}
		
		private FaceRegion(Parcel in) {
			// Rect's class loader is passed so that readParcelable can find Rect's creator.
			this.face = in.readParcelable(Rect.class.getClassLoader());
			this.leftEye = in.readParcelable(Rect.class.getClassLoader());
			this.rightEye = in.readParcelable(Rect.class.getClassLoader());
			this.nose = in.readParcelable(Rect.class.getClassLoader());
			this.mouth = in.readParcelable(Rect.class.getClassLoader());
			this.chin = in.readParcelable(Rect.class.getClassLoader());
		}

		public static final Parcelable.Creator<FaceRegion> CREATOR = new Parcelable.Creator<FaceRegion>() {
			public FaceRegion createFromParcel(Parcel source) {
				return new FaceRegion(source);
			}

			public FaceRegion[] newArray(int size) {
				return new FaceRegion[size];
			}
		};
	}
}
