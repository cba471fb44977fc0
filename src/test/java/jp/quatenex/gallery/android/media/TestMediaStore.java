package jp.quatenex.gallery.android.media;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/**
 * The device's media store for the tests (Robolectric has none): the images and video tables of
 * "content://media/external/...", in SQLite. Tests insert their photos (a real JPEG file and its
 * row) through the content resolver, as the camera would.
 */
public class TestMediaStore extends ContentProvider {

	/**
	 * Column definitions shared by both tables; onCreate puts an autoincrementing _id primary key
	 * in front of them.
	 */
	private static final String[] COLUMNS = {
		"_display_name TEXT", "title TEXT", "mime_type TEXT", "bucket_id INTEGER", "bucket_display_name TEXT",
		"latitude REAL", "longitude REAL", "datetaken INTEGER", "date_added INTEGER", "date_modified INTEGER",
		"_data TEXT", "orientation INTEGER", "duration INTEGER", "width INTEGER", "height INTEGER", "_size INTEGER",
	};

	/**
	 * Created in onCreate; the database itself is opened on the first getReadableDatabase or
	 * getWritableDatabase call.
	 */
	private SQLiteOpenHelper helper;

	public static void install() {
		// MediaStore.AUTHORITY is the authority of every MediaStore content URI, so the app's own
		// MediaStore queries reach this provider.
		Robolectric.setupContentProvider(TestMediaStore.class, MediaStore.AUTHORITY);
	}

	@Override
	public boolean onCreate() {
		// A null name gives an in-memory database. The version is fixed at 1, so onUpgrade has
		// nothing to do.
		helper = new SQLiteOpenHelper(getContext(), null, null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				StringBuilder cols = new StringBuilder("_id INTEGER PRIMARY KEY AUTOINCREMENT");
				for (String c : COLUMNS) {
					cols.append(", ").append(c);
				}
				db.execSQL("CREATE TABLE images (" + cols + ")");
				db.execSQL("CREATE TABLE video (" + cols + ")");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
		return true;
	}

	/**
	 * Path segment 1 is the media kind, as in external/images/media. Only "video" picks the video
	 * table; anything else picks images.
	 */
	private static String table(Uri uri) {
		List<String> s = uri.getPathSegments();
		return "video".equals(s.get(1)) ? "video" : "images";
	}

	/**
	 * A base URI such as external/images/media has three segments; a fourth one is the row id.
	 */
	private static boolean hasId(Uri uri) {
		return uri.getPathSegments().size() > 3;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		// For a URI with an id, the caller's selection is replaced by a match on that id alone.
		if (hasId(uri)) {
			selection = "_id = ?";
			selectionArgs = new String[] { uri.getLastPathSegment() };
		}
		return helper.getReadableDatabase().query(table(uri), projection, selection, selectionArgs, null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// SQLiteDatabase.insert returns -1 on failure, and that value would then be appended to
		// the returned URI.
		long id = helper.getWritableDatabase().insert(table(uri), null, values);
		return ContentUris.withAppendedId(uri, id);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		if (hasId(uri)) {
			selection = "_id = ?";
			selectionArgs = new String[] { uri.getLastPathSegment() };
		}
		return helper.getWritableDatabase().delete(table(uri), selection, selectionArgs);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return helper.getWritableDatabase().update(table(uri), values, selection, selectionArgs);
	}

	@Override
	public String getType(Uri uri) {
		// Reports the MIME type of the table, not of the row, so every image counts as JPEG.
		return "images".equals(table(uri)) ? "image/jpeg" : "video/mp4";
	}

	/**
	 * Writes a small JPEG into dir and inserts its row: taken at takenMs, added at addedSec.
	 * Returns the item's content uri.
	 */
	public static Uri insertPhoto(Context context, File dir, String name, long takenMs, long addedSec, int color) throws Exception {
		// Creates the album directory so the file can be written; mkdirs does nothing if the
		// directory already exists.
		dir.mkdirs();
		File file = new File(dir, name);
		// 64x48, the same size stored in the width and height columns.
		Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
		new Canvas(bitmap).drawColor(color);
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		ContentValues values = new ContentValues();
		values.put("_display_name", name);
		values.put("title", name);
		values.put("mime_type", "image/jpeg");
		// The gallery groups albums by this id, and tests derive it the same way from the
		// directory to load one album.
		values.put("bucket_id", dir.getAbsolutePath().toLowerCase().hashCode());
		values.put("bucket_display_name", dir.getName());
		values.put("datetaken", takenMs);
		values.put("date_added", addedSec);
		// The modified date is set to the added date, both in seconds.
		values.put("date_modified", addedSec);
		values.put("_data", file.getAbsolutePath());
		values.put("orientation", 0);
		values.put("width", 64);
		values.put("height", 48);
		// Read after the stream is closed, so the size includes the whole JPEG.
		values.put("_size", file.length());
		return context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
	}

	/** Writes a (contentless) video file into dir and inserts its row. Returns its content uri. */
	public static Uri insertVideo(Context context, File dir, String name, long takenMs, long durationMs) throws Exception {
		dir.mkdirs();
		File file = new File(dir, name);
		FileOutputStream out = new FileOutputStream(file);
		// 1024 zero bytes: enough for a non-empty file with a real size, but not a playable video.
		out.write(new byte[1024]);
		out.close();
		ContentValues values = new ContentValues();
		values.put("_display_name", name);
		values.put("title", name);
		values.put("mime_type", "video/mp4");
		values.put("bucket_id", dir.getAbsolutePath().toLowerCase().hashCode());
		values.put("bucket_display_name", dir.getName());
		values.put("datetaken", takenMs);
		// The added date is the taken date in whole seconds, for example 1700000000123 ms gives
		// 1700000000.
		values.put("date_added", takenMs / 1000);
		values.put("date_modified", takenMs / 1000);
		values.put("_data", file.getAbsolutePath());
		values.put("duration", durationMs);
		values.put("_size", file.length());
		return context.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
	}

	public static int colorOf(int i) {
		// Only the red channel varies, with wraparound: i = 3 gives 120, and i = 7 gives 280 % 256
		// = 24.
		return Color.rgb(40 * i % 256, 80, 160);
	}
}
