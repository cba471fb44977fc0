/*
 * Builds a multipart/form-data POST body in memory when the object is constructed. The body holds
 * an optional JSON part named by the Type, an optional bitmap part compressed in the Type's format
 * at quality 95, and a closing boundary. getHttpUriRequest wraps those bytes in an entity. With a
 * listener set, CountingByteArrayEntity writes in chunks of at most 60 KB and reports the running
 * byte total after each chunk. prepareHttpUriRequest builds a request and caches it, so later
 * getHttpUriRequest calls return that same object.
 */
package jp.quatenex.pick.android.api.helper;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Locale;

import jp.quatenex.android.common.http.HandyHttpClient;
import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.android.commons.lang.StringUtils;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.ByteArrayEntity;

public class MultipartFormdataRequestStrategy implements HandyHttpClient.HttpRequestStrategy {

	public static final LogObject LOG = new LogObject("HandyHttpClient");
	private static final String DOUBLE_HYPHEN = "--";
	private static final String MULTIPART_BOUNDARY = "----";
	private static final String CRLF = "\r\n";
	public static final int COMPRESS_QUALITY = 95;

	private final ByteArrayOutputStream byteArrayOutputStream;
	/**
	 * Read only when JSON or a bitmap is present, since only then are its header fields used.
	 */
	private final Type type;
	private final int bitmapWidth;
	private final int bitmapHeight;

	private UploadListener uploadListener;

	/**
	 * Each constant gives the image part's disposition and content-type lines, the JSON part's
	 * field name, and the compression format. JPG names its JSON part "params"; the other two use
	 * "json-data".
	 */
	public enum Type {
		JPG_PICK("Content-Disposition: form-data; name=\"image-data\"; filename=\"attached_file.jpg\"", "Content-Type: image/jpeg",
				"json-data", Bitmap.CompressFormat.JPEG),
		JPG("Content-Disposition: form-data; name=\"Filedata\"; filename=\"attached_file.jpg\"", "Content-Type: image/jpeg",
				"params", Bitmap.CompressFormat.JPEG),
		PNG("Content-Disposition: form-data; name=\"Filedata\"; filename=\"attached_file.png\"", "Content-Type: image/png",
				"json-data", Bitmap.CompressFormat.PNG);

		public final String contentDisposition;
		public final String contentType;

		public final String jsonFormDataName;
		public final Bitmap.CompressFormat compressFormat;

		Type(String contentDisposition, String contentType, String jsonFormDataName, Bitmap.CompressFormat compressFormat) {
			this.contentDisposition = contentDisposition;
			this.contentType = contentType;
			this.jsonFormDataName = jsonFormDataName;
			this.compressFormat = compressFormat;
		}
	}

	public static interface UploadListener {
		void onProgressUpload(long written);
	}

	/**
	 * The whole body is encoded here, so a listener set later changes only the entity class, not
	 * the bytes. The bitmap may be null.
	 */
	public MultipartFormdataRequestStrategy(String json, Bitmap bitmap, Type type) {
		this.type = type;

		// 비트맵은 보관하지 않고 크기 정보만 등록함
		bitmapWidth = (bitmap == null) ? 0 : bitmap.getWidth();
		bitmapHeight = (bitmap == null) ? 0 : bitmap.getHeight();

		byteArrayOutputStream = getByteArrayOutputStreamEx(json, bitmap);
	}

	public void setUploadListener(UploadListener uploadListener) {
		this.uploadListener = uploadListener;
	}

	public int getBitmapWidth() {
		return bitmapWidth;
	}

	public int getBitmapHeight() {
		return bitmapHeight;
	}

	/**
	 * Total body size in bytes, including boundaries.
	 */
	public long size() {
		return byteArrayOutputStream.size();
	}

	/**
	 * Once this is set, getHttpUriRequest ignores its url argument and returns this request.
	 */
	private HttpUriRequest preparedHttpUriRequest;

	public HttpUriRequest prepareHttpUriRequest(String url) {
		// Cleared first so that getHttpUriRequest builds a new request instead of returning the
		// old cached one.
		preparedHttpUriRequest = null;
		preparedHttpUriRequest = getHttpUriRequest(url);
		return preparedHttpUriRequest;
	}

	@Override
	public HttpUriRequest getHttpUriRequest(String url) {
		HttpUriRequest result;
		if (preparedHttpUriRequest != null) {
			result = preparedHttpUriRequest;
		} else {
			HttpPost httpPost = new HttpPost(url);
			result = httpPost;
			// This boundary must match the one written into the body by
			// getByteArrayOutputStreamEx.
			String contentType = String.format(Locale.US, "multipart/form-data; boundary=%s", MULTIPART_BOUNDARY);
			httpPost.addHeader("Content-Type", contentType);

			HttpEntity httpEntity = getHttpEntity();
			httpPost.setEntity(httpEntity);
		}
		return result;
	}

	private ByteArrayOutputStream getByteArrayOutputStreamEx(String json, Bitmap bitmap) {
		StringBuilder header = new StringBuilder();

		// With neither JSON nor a bitmap, the body is just an opening boundary line and the
		// footer.
		if (true == StringUtils.isEmpty(json) && bitmap == null) {
			header.append(DOUBLE_HYPHEN).append(MULTIPART_BOUNDARY).append(CRLF);
		} else {
			if (!StringUtils.isEmpty(json)) {
				header.append(DOUBLE_HYPHEN).append(MULTIPART_BOUNDARY).append(CRLF);
				header.append("Content-Disposition: form-data; name=\"").append(type.jsonFormDataName).append("\"")
						.append(CRLF);
				// A blank line separates part headers from content, and the trailing CRLF comes
				// before the next boundary line.
				header.append(CRLF).append(json).append(CRLF);
			}

			if (bitmap != null) {
				header.append(DOUBLE_HYPHEN).append(MULTIPART_BOUNDARY).append(CRLF);
				header.append(type.contentDisposition).append(CRLF);
				// Two CRLFs end the image part's headers, and the compressed bytes follow
				// directly.
				header.append(type.contentType).append(CRLF).append(CRLF);
			}
		}

		StringBuilder footer = new StringBuilder();

		{
			// The CRLF ends the last content, and the closing boundary carries a trailing "--".
			footer.append(CRLF);
			footer.append(DOUBLE_HYPHEN).append(MULTIPART_BOUNDARY).append(DOUBLE_HYPHEN).append(CRLF);
		}

		ByteArrayOutputStream baos = new ByteArrayOutputStream();

		try {
			baos.write(header.toString().getBytes("UTF-8"));

			if (bitmap != null) {
				bitmap.compress(type.compressFormat, COMPRESS_QUALITY, baos);
			}
			baos.write(footer.toString().getBytes("UTF-8"));

			baos.flush();
		} catch (IOException ioe) {
			LOG.warn(ioe);
		}

		return baos;
	}

	private HttpEntity getHttpEntity() {
		try {
			return getHttpEntityWithException();
		} catch (Exception e) {
			// Any failure, including an empty body, comes out as an unchecked
			// IllegalArgumentException.
			throw new IllegalArgumentException(e);
		}
	}

	private HttpEntity getHttpEntityWithException() throws Exception {
		final byte[] byteArray = byteArrayOutputStream.toByteArray();

		if (byteArray != null && byteArray.length > 0) {

			LOG.debug("getHttpEntityWithException() - byteArrayOutputStream.size(): " + size() + ", byteArray.length: "
					+ byteArray.length);

			HttpEntity httpEntity;

			// The listener is checked when the entity is built, not when it is written.
			if (uploadListener == null) {
				httpEntity = new ByteArrayEntity(byteArray);
			} else {
				httpEntity = new CountingByteArrayEntity(byteArray, uploadListener);
			}

			return httpEntity;
		}

		throw new IllegalArgumentException();
	}

	public static class CountingByteArrayEntity extends ByteArrayEntity {
		/**
		 * 60 * 1024 = 61440 bytes. It is static and not final, so it is shared by all instances.
		 */
		static int MIN_PROGRESS_SIZE = 60 * 1024;
		/**
		 * A running total over this entity's whole life. volatile makes a listener on another
		 * thread see the latest value.
		 */
		volatile long writtenLength = 0L;

		UploadListener uploadListener;

		public CountingByteArrayEntity(byte[] b, UploadListener uploadListener) {
			super(b);
			this.uploadListener = uploadListener;
		}

		@Override
		public void writeTo(OutputStream outstream) throws IOException {
			FilterOutputStream fos = new FilterOutputStream(outstream) {
				@Override
				public void write(byte[] buffer, int offset, int count) throws IOException {

					int len;
					// Example: 150000 bytes go out as 61440, 61440 and 27120, and the listener
					// gets 61440, 122880 and 150000.
					for (int i = 0; count > i; i += len) {

						if (count - i > MIN_PROGRESS_SIZE) {
							len = MIN_PROGRESS_SIZE;
						} else {
							len = count - i;
						}

						// Writes straight to the wrapped stream, skipping FilterOutputStream's
						// default byte-by-byte array write.
						out.write(buffer, i, len);

						writtenLength += len;

						if (uploadListener != null) {
							LOG.debug("FilterOutputStream.write() - writtenLength: " + writtenLength);

							uploadListener.onProgressUpload(writtenLength);
						}

					}

				}

			};

			// The base entity writes its array through the chunking stream, so progress is
			// reported along the way.
			super.writeTo(fos);
		}
	}

}
