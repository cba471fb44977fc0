/*
 * File and serialization helpers: resolving an app storage directory or a media file path, writing
 * and reading serialized objects, raw bytes and streams, and turning an object into a hex string
 * and back. Failures are printed as stack traces and reported through a false or null result
 * instead of being thrown. saveObject and saveFile call ensureDirectory first so missing parent
 * folders are created, while saveBinary does not. encodeObject and decodeObject are inverses built
 * on StringUtils' hex conversion.
 */
package jp.quatenex.pick.android.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import jp.quatenex.pick.android.PickApplication;

public class StoreUtils {
    
    public static final String PATH_FILES = "/files";
    public static final String PATH_CACHE = "/cache";
    
    // BufferedOutputStream.bufferSize -> 8192 (Default)
    private static final int WRITE_BUFFER_SIZE = 8192;
    
    /**
     * Uses the internal files directory from DeviceUtils, falling back to a File built from
     * DeviceUtils.getInternalRootPath when that directory is null or does not exist.
     */
    public static String getSafeInternalFilesPath() {
        
        Context context = PickApplication.getContext();
        
        java.io.File rootDir = DeviceUtils.getInternalFilesDir(context);
        
        if ((null == rootDir) || (false == rootDir.exists())) {
            rootDir = new java.io.File(DeviceUtils.getInternalRootPath(context));
        }
        
        return rootDir.getAbsolutePath();
    }
    
    /**
     * A file Uri yields its path part directly; a content Uri is queried through the
     * ContentResolver for its DATA column, taking the first row. Null arguments, a missing scheme
     * or any other scheme return the empty string, and a null or empty cursor throws inside the
     * try and also leaves the empty string.
     */
    public static String getMediaPathFromUri(Context context, Uri mediaUri) {
        
        String mediaPath = "";
        if ((null != context) && (null != mediaUri)) {
            
            String scheme = mediaUri.getScheme();
            if (null != scheme) {
                
                if (scheme.equals(ContentResolver.SCHEME_FILE)) {
                    
                    mediaPath = mediaUri.getPath();
                    
                } else if (scheme.equals(ContentResolver.SCHEME_CONTENT)) {
                    
                    String[] filePathColumn = {MediaStore.MediaColumns.DATA};
                    
                    Cursor cursor = null;
                    
                    try {
                        
                        cursor = context.getContentResolver().query(mediaUri, filePathColumn, null, null, null);                
                        cursor.moveToFirst();
                        
                        int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                        mediaPath = cursor.getString(columnIndex);                        
                        
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        // cursor stays null when the query call itself threw, so only an opened
                        // cursor is closed here.
                        if (null != cursor) cursor.close();
                    }
                }
            }
        }
        
        return mediaPath;
    }
	
	/**
	 * Takes the text before the last slash as the folder, e.g. "/data/app/obj.dat" gives
	 * "/data/app", and creates it with mkdirs if missing. A path without a slash creates nothing,
	 * and a null path throws NullPointerException.
	 */
	public static void ensureDirectory(String pathFile) {
		int pos = pathFile.lastIndexOf("/");
		if ( -1 != pos ) {
			String path = pathFile.substring(0, pos);
			java.io.File filePath = new java.io.File(path);
			if (false == filePath.exists()) {
				filePath.mkdirs();
			}
		}
	}
	
	public static boolean saveObject(String pathFile, Object object) {
		return saveObject(pathFile, object, false);
	}

	/**
	 * With moveOnWrite the object is serialized to pathFile plus "_tmp" and then renamed onto
	 * pathFile, so pathFile is not replaced until the whole object has been written and flushed.
	 * true is returned once write and flush succeed.
	 */
	public static boolean saveObject(String pathFile, Object object, boolean moveOnWrite) {
		
		StoreUtils.ensureDirectory(pathFile);

		boolean isSuccessful = false;

		ObjectOutputStream oos = null;

		try {

		    java.io.File fs = new java.io.File(pathFile + (moveOnWrite ? "_tmp" : ""));
			if(!fs.exists()) {
				fs.createNewFile();
			}

			// FileOutputStream truncates an existing file, so an earlier object at this path is
			// replaced rather than appended to.
			oos = new ObjectOutputStream(new FileOutputStream(fs));
			oos.writeObject(object);
			oos.flush();
			
			if (true == moveOnWrite) {
				fs.renameTo(new java.io.File(pathFile));
			}
			
			isSuccessful = true;

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (null != oos) {
				try {
					oos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		return isSuccessful;
	}

	/**
	 * Returns null when the file is missing or when deserialization fails, for example when the
	 * file holds bytes not written by ObjectOutputStream.
	 */
	public static Object loadObject(String pathFile) {
		
		Object object = null;

		java.io.File fs = new java.io.File(pathFile);
		if ((null != fs) && (true == fs.exists())) {

			ObjectInputStream ois = null;

			try {
				ois = new ObjectInputStream(new FileInputStream(fs));
				object = ois.readObject();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (null != ois) {
					try {
						ois.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}		
		}

		return object;
	}

	/**
	 * Overwrites pathFile without creating parent folders, so a missing folder makes
	 * FileOutputStream throw and the method return false; a null array ends in false the same way.
	 */
	public static boolean saveBinary(String pathFile, byte[] bytes) {

		boolean isSuccessful = false;

		BufferedOutputStream bos = null;

		try {

			bos = new BufferedOutputStream( new FileOutputStream(pathFile) );
			bos.write(bytes);
			bos.flush();

			isSuccessful = true;

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (null != bos) {
				try {
					bos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		return isSuccessful;	
	}

	public static byte[] loadBinary(String pathFile) {

		byte[] bytes = null;

		BufferedInputStream bis = null;
		ByteArrayOutputStream baos = null;

		try {

			bis = new BufferedInputStream( new FileInputStream(pathFile) );
			baos = new ByteArrayOutputStream();

			// Copies one byte per read while available() reports more, then returns the collected
			// array; a missing file gives null rather than an empty array.
			while (bis.available() > 0) { baos.write(bis.read()); }
			baos.flush();

			bytes = baos.toByteArray();

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (null != bis) {
				try {
					bis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (null != baos) {
				try {
					baos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		return bytes;
	}
	
	/**
	 * Serializes in memory and returns a hex string from StringUtils.byteArrayToHexString, or null
	 * when writeObject fails, such as for an object that is not Serializable.
	 */
	public static String encodeObject(Object object) {
		
		String result = null;
		
		ObjectOutputStream oos = null;
		byte[] rawData = null;
		ByteArrayOutputStream baos = null;
		
		try {
			baos = new ByteArrayOutputStream();
			oos = new ObjectOutputStream(baos);
			oos.writeObject(object);										
			oos.flush();
	 
			rawData = baos.toByteArray();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {						
			if (null != oos) {
				try {
					oos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}				
		}
		
		// rawData stays null only when writing threw; baos still holds every byte after oos is
		// closed, because closing a ByteArrayOutputStream does not discard its buffer.
		if (null != rawData) {
			result = StringUtils.byteArrayToHexString(baos.toByteArray());
		}
		
		return result;		
	}	
	
	/**
	 * Reverses encodeObject by converting the hex text back to bytes and deserializing them; if
	 * the conversion yields null, the ByteArrayInputStream constructor throws, the exception is
	 * caught and null is returned.
	 */
	public static Object decodeObject(String encodedData) {
		
		Object object = null;						
				
		byte[] rawData = StringUtils.hexStringToByteArray(encodedData);
		 
		ByteArrayInputStream bais = null;
		ObjectInputStream ois = null;
		
		try {
			bais = new ByteArrayInputStream(rawData);
			ois = new ObjectInputStream(bais);
		
			object = ois.readObject();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (null != ois)
				try
				{
					ois.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				
		}
						
		return object;
	}	
	
	 public static boolean IsExternalAvailable() {
		 // True only for the MEDIA_MOUNTED state, so storage that is mounted read-only or absent
		 // counts as unavailable.
		 return android.os.Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
	 }
	 
	 /**
	  * Copies the stream into pathFile in WRITE_BUFFER_SIZE chunks after creating parent folders,
	  * and returns pathFile on success or null on an IOException. The stream is read to its end
	  * but not closed here; the caller keeps ownership of it.
	  */
	 public static String saveFile(BufferedInputStream bis, String pathFile) {
		 
		 String resultPath = null;
		 
	    	FileOutputStream fos = null;		       	
	        try
	        {	        	
	        	StoreUtils.ensureDirectory(pathFile);        	        	        	        
	            File file = new File(pathFile);
	            if (!file.exists())
	            {
	            	boolean ok = file.createNewFile();	            	
	            	if (false == ok)
	            		file.createNewFile();
	            }	            

	            fos = new FileOutputStream(file);	            	           	          
	            int length = 0;	            
	            byte[] buff = new byte[WRITE_BUFFER_SIZE]; 
	            // read returns -1 at end of stream, which ends the loop; when each read fills the
	            // buffer, a 20000-byte stream is written as 8192, 8192 and 3616 bytes.
	            while ((length = bis.read(buff)) > 0)
	            {	         	            	
	            	fos.write(buff, 0, length);	            	                  	
	            }	            
	            
	            fos.flush();
	            
	            resultPath = pathFile;
	        }
	        catch (IOException e)
	        {
	            e.printStackTrace();
	        }
	        finally
	        {
	        	if (null != fos)
	        		try {
						fos.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
	        }	
	        
	        return resultPath;
	    }
	 
	 /**
	  * Wraps the stream for saveFile and closes the wrapper afterwards, which also closes is, so
	  * callers must not read from it again.
	  */
	 public static String saveStreamToFile(InputStream is, String pathFile)
	 {		
		 String resultPath = null;
		 
		 BufferedInputStream bis = null;		
		 try
	     {		
			bis = new BufferedInputStream(is);
			
		 	resultPath = saveFile(bis, pathFile);		 	
		 	
		 } finally {
			if (null != bis) {
				try
			 	{
			 		bis.close();
			 	} catch (IOException e) {
						e.printStackTrace();
				}
			}
		}		
	        
	    return resultPath;	     
	 }
}
