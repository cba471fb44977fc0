package jp.quatenex.pick.android.camera.resource.net;

import java.io.IOException;
import java.io.Reader;

/**
 * JSON type, contains data and a Etag value.
 * Shuld be {@link #cleanUp()} at last.
 */
public class JsonWithEtag 
{
	public String etag;
	/**
	 * Either stream may come from a file or from a network response. Closing it is the only
	 * cleanup.
	 */
	public Reader reader; // Not only BufferReader because we try to support Gzip Stream.

	public void cleanUp() 
	{
		if (reader != null)
			try {
				reader.close();
			} catch (IOException e) { }
	}
}
