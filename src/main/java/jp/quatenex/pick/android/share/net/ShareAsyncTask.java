/*
 * Runs one share upload off the UI thread. The caller sets the JSON, bitmap, user agent, quality
 * and listener before execute. doInBackground copies them into a new ShareHttpClient and returns
 * its response. onPostExecute reports SUCCESS or failure to the listener on the UI thread.
 * onCancelled shuts down the client's connection if the background step has already created it.
 */
package jp.quatenex.pick.android.share.net;

import android.graphics.Bitmap;
import android.os.AsyncTask;

import jp.quatenex.android.commons.AppConfig;
import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.common.android.image.HandyProfiler;
import jp.quatenex.pick.android.camera.common.model.SharingPhotoResolutionType;
import jp.quatenex.pick.android.share.model.ShareResponseInfo;

public class ShareAsyncTask extends AsyncTask<Void, Void, ShareResponseInfo> {

	private static final LogObject LOG = new LogObject("njapp");
	
	private String json;
	private Bitmap bitmap;
	private String userAgent;
	

	/**
	 * Kept in a field only so onCancelled can reach the connection that doInBackground opened.
	 */
	private ShareHttpClient client; 


	private ShareResponseListener shareListener;
	
	/**
	 * Used unless setshareImageQuality is called before execute.
	 */
	private int shareImageQuality = SharingPhotoResolutionType.MEDIUM.quality;

	
	
	public String getJson() {
		return json;
	}
	
	public Bitmap getBitmap() {
		return bitmap;
	}

	public void setJson(String json) {
		this.json = json;
	}
	
	public void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	public void setshareImageQuality(int shareImageQuality) {
		this.shareImageQuality = shareImageQuality;
	}
	
    /**
     * @return the shareImageQuality
     */
    public int getShareImageQuality() {
        return shareImageQuality;
    }

	public String getUserAgent() {
		return userAgent;
	}

	public void setUserAgent(String userAgent) {
		this.userAgent = userAgent;
	}

	/**
	 * SHARELISTENER를 반환합니다.
	 */
	public ShareResponseListener getShareListener() {
		return shareListener;
	}
	
	public void setShareListener(ShareResponseListener shareListener) {
		this.shareListener = shareListener;
	}

	@Override
	protected ShareResponseInfo doInBackground(Void... params) {
		// The client is created here, so setters called after execute do not reach it.
		client = new ShareHttpClient(getUserAgent());
		client.setJson(getJson());
		client.setBitmap(getBitmap());
		client.setShareImageQuality(getShareImageQuality());
		
		HandyProfiler handyProfiler = new HandyProfiler(LOG);
		try 
		{
			return client.execute();
		}
		finally
		{
			// The finally block records the elapsed time in debug builds, even when execute
			// throws.
			if( AppConfig.isDebug() ) 
			{
				handyProfiler.tockWithDebug("share");
			}
		}
	}
	
	@Override
	protected void onCancelled() {
		super.onCancelled();
		// client is null if cancellation comes before doInBackground has started.
		if(client!=null){
		    LOG.debug("shutdown connection");
			client.shutDownConnection();
		}
	}
	@Override
	protected void onPostExecute(ShareResponseInfo result) {
	    LOG.debug("ShareAsyncTask onPostExecute");
		super.onPostExecute(result);

		LOG.debug("ShareAsyncTask result: " + result.getResult());
		
		// Without a listener, the result is only logged.
		if(shareListener != null) {
			
			// Only ServerResultCode.SUCCESS counts as success. Any other code, including -1 left
			// unset, goes to onShareFailed.
			if(result.getResult() == ServerResultCode.SUCCESS)
			{
				shareListener.onShareSuccess();
			}
			else
			{
				shareListener.onShareFailed(result);
			}
		}
	}
	
	@Override
	protected void onPreExecute() {
	    LOG.debug("ShareAsyncTask onPreExecute");
		super.onPreExecute();
	}

}
