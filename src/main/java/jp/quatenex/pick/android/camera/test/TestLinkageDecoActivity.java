/*
 * Lets the user pick a gallery image, resolves it to a file path through the MediaStore DATA
 * column and previews it scaled to the display width. It then hands that file to an external
 * editing activity through one of three intent actions, giving a timestamped JPEG path in external
 * storage as EXTRA_OUTPUT. When the editor returns OK, that output file is decoded and shown along
 * with its path. The album result sets inputPath and each deco button sets outputPath before
 * launching, so a picture must be picked before any deco button does anything. getImageSize reads
 * an image file's dimensions without decoding its pixels.
 */
package jp.quatenex.pick.android.camera.test;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.Display;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import jp.quatenex.common.android.image.ImageUtils;
import jp.quatenex.pick.android.camera.common.helper.CustomToastHelper;
import jp.quatenex.pick.camera.R;

/**
 * 데코레이션 과정
 * 
 */
public class TestLinkageDecoActivity extends Activity {

	/**
	 * Request codes that onActivityResult uses to tell an album pick from an editor return; all
	 * three deco buttons share the second code.
	 */
	private static final int REQ_CODE_PICK_PICTURE = 1001;
	private static final int REQ_CODE_DECO_WITH_LINECAMERA = 1002;
	
	/**
	 * Set only after an album pick succeeds; the deco buttons build a File from it, so pressing
	 * one before picking a picture only shows an error toast.
	 */
	private String inputPath;
	/**
	 * Rebuilt on every deco button press and read back in onDecoResult, so only the most recently
	 * launched edit's path is kept.
	 */
	private String outputPath;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.camera_test_linkage_layout);
	}

	public void onClickAlbumBtn(View v){
		// ACTION_PICK restricted to image MIME types; the chosen content URI comes back in
		// onAlbumResult.
		Intent intent = new Intent(Intent.ACTION_PICK).setType("image/*");		
		startActivityForResult(intent, REQ_CODE_PICK_PICTURE);
	}

	public void onClickDecoWithTypeA(View v) {
		if (inputPath == null) { CustomToastHelper.show(R.string.album_select_error); return; }
		Intent intent = new Intent("jp.quatenex.linecamera.android.EDIT"); 		
		
		Uri uri = Uri.fromFile(new File(inputPath));
		intent.setDataAndType(uri, "image/*");

		Date today = new Date();
		// Locale.ENGLISH keeps the digits ASCII; the name has one-second resolution, so two
		// presses within the same second reuse the same output file name.
		SimpleDateFormat date = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss", Locale.ENGLISH);
		outputPath = Environment.getExternalStorageDirectory().getAbsolutePath();
		outputPath +=  "/LINEcamera_test_" + date.format(today) + ".jpg";

		// The editor is told to write here, and onDecoResult decodes this path rather than
		// anything in the returned intent.
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(outputPath)));
		startActivityForResult(intent, REQ_CODE_DECO_WITH_LINECAMERA);
	}

	public void onClickDecoWithTypeC(View v) {
		if (inputPath == null) { CustomToastHelper.show(R.string.album_select_error); return; }
		// Same input and output setup as type A; only the action string differs.
		Intent intent = new Intent("jp.quatenex.linecamera.android.DIRECT_EDIT"); 		

		Uri uri = Uri.fromFile(new File(inputPath));
		intent.setDataAndType(uri, "image/*");
		
		Date today = new Date();
		SimpleDateFormat date = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss", Locale.ENGLISH);
		outputPath = Environment.getExternalStorageDirectory().getAbsolutePath();
		outputPath +=  "/LINEcamera_test_" + date.format(today) + ".jpg";

		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(outputPath)));
		startActivityForResult(intent, REQ_CODE_DECO_WITH_LINECAMERA);		
	}

	public void onClickDecoWithTypeCFreeRatio(View v) {
		if (inputPath == null) { CustomToastHelper.show(R.string.album_select_error); return; }
		Uri uri = Uri.fromFile(new File(inputPath));
		Date today = new Date();
		SimpleDateFormat date = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss", Locale.ENGLISH);
		outputPath = Environment.getExternalStorageDirectory().getAbsolutePath();
		outputPath +=  "/LINEcamera_test_" + date.format(today) + ".jpg";
		
		// Free-ratio variant of the direct edit, with the same input URI and output path handling
		// as the other two buttons.
		Intent intent = new Intent("jp.quatenex.linecamera.android.DIRECT_EDIT_FREE_RATIO");
		intent.setDataAndType(uri, "image/*");
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(outputPath)));
		startActivityForResult(intent, REQ_CODE_DECO_WITH_LINECAMERA);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results with any other request code are passed only to super.
		if (requestCode == REQ_CODE_PICK_PICTURE) {
			onAlbumResult(resultCode, data);
		}else if(requestCode == REQ_CODE_DECO_WITH_LINECAMERA){
			onDecoResult(resultCode, data);			
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void onDecoResult(int resultCode, Intent data) {
		// A cancelled or failed edit leaves the previous preview and text unchanged.
		if (resultCode == RESULT_OK) {
			
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inPreferredConfig = Bitmap.Config.ARGB_8888;
			options.inPurgeable = true;
			options.inInputShareable = true;
			
			// decodeFile returns null if the editor wrote nothing at outputPath or the file cannot
			// be decoded, and setImageBitmap(null) then clears the view.
			Bitmap outputBitmap = BitmapFactory.decodeFile(outputPath, options);
			
			ImageView decoView = (ImageView)findViewById(R.id.decorated_image);
			decoView.setImageBitmap(outputBitmap);
			
			TextView text = (TextView)findViewById(R.id.text);
			text.setText("deco output file path:  " + outputPath);
		}		
	}

	private void onAlbumResult(int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			if (data != null && data.getData() != null) {
				Uri uri = data.getData();
	
				// The DATA column holds the file system path behind the picked content URI.
				String[] proj = { MediaStore.Images.Media.DATA };
				Cursor c = null;
				String photoPath = null;
				try {
					c = getContentResolver().query(uri, proj, null, null, null);
					// A null cursor or zero rows counts as a failed pick; the finally block still
					// closes the cursor after the early return.
					if (c == null || c.getCount() == 0) {
						CustomToastHelper.show(R.string.album_select_error);
						return;
					}
					int columnIdx = c.getColumnIndexOrThrow(proj[0]);
					// Only the first row is read.
					c.moveToNext();
					photoPath = c.getString(columnIdx);
				} catch (Exception e) {
					CustomToastHelper.show(R.string.album_select_error);
					return;
				} finally {
					if (c != null) {
						c.close();
					}
				}
					
				// The DATA value can be null even when a row exists, for example for providers
				// that are not file-backed.
				if (photoPath == null) {
					CustomToastHelper.show(R.string.album_select_error);
					return;
				}
	
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inPreferredConfig = Bitmap.Config.ARGB_8888;
				options.inPurgeable = true;
				options.inInputShareable = true;
				
				Display display = getWindowManager().getDefaultDisplay();
				// Scales the picked image against the current display width for the preview.
				Bitmap inputBitmap = ImageUtils.scaleGracefully(photoPath, display.getWidth(), false);
				ImageView orgView = (ImageView)findViewById(R.id.original_image);
				orgView.setImageBitmap(inputBitmap);

				// Assigned only after every check passed and the preview was set, which is what
				// unlocks the deco buttons.
				inputPath = photoPath;
			}else{
				CustomToastHelper.show(R.string.album_select_error);
			}
		}
	}
	
	/**
	 * 파일 이미지 크기를 가져온다
	 * 
	 * @param file Image File
	 * @return image size (0 = width, 1 = height)
	 */
	public int[] getImageSize(File file) {
		// Stays {0, 0} when the file is null, is not a regular file, cannot be opened, or its
		// header is not a decodable image.
		int[] size = {0, 0};
		if (file != null && file.isFile()) {
			FileInputStream is = null;
			try {
				is = new FileInputStream(file);
				BitmapFactory.Options opts = new BitmapFactory.Options();
				// With inJustDecodeBounds set, decodeStream allocates no bitmap and only fills
				// outWidth and outHeight.
				opts.inJustDecodeBounds = true;
				BitmapFactory.decodeStream(is, null, opts);
				int imageWidth = opts.outWidth;
				int imageHeight = opts.outHeight;
				// Both values are copied if either is positive; a failed decode leaves both at -1,
				// so the result stays {0, 0}.
				if (imageWidth > 0 || imageHeight > 0) {
					size[0] = imageWidth;
					size[1] = imageHeight;
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (is != null) {
					try {
						is.close();
					} catch (IOException e) {}
				}
			}
		}
		return size;
	}

}
