package jp.quatenex.common.android.image;

import android.widget.ImageView;

import jp.quatenex.common.android.image.helper.AdditionalOption;

/**
 * 
 * 다운로드 완료시 사용된 웹이미지에 대한 처리는 
 * ImageDownloader를 호출한 대상에서 처리해야 한다.
 */
public interface ImageDownloader {
	/**
	 * 콜백 리스너를 전달한다.
	 * @param listener
	 */
	void setOnLoadListener(OnLoadListener listener);

	/**
	 * 전달된 url의 이미지를 webImageView에 다운로드 한다. 
	 * 
	 * @param url
	 * @param webImageView is the key saved as 
	 */
	void download(String url, ImageView webImageView);

	/**
	 * 전달된 url의 이미지를 imageBuilder를 이용하여 webImageView에 다운로드 한다. 
	 * 
	 * @param url
	 * @param webImageView is the key saved as 
	 */
	void download(String url, ImageView webImageView, ImageBuilder imageBuilder);

	
	/**
	 * 
	 * 리스너를 이용하여 callback 함수를 수행하게끔 지정하기 위해,
	 * 
	 * callbackListener 와 같이 webImageView의 각 처리단계를 통보받는다.
	 * @param url
	 * @param webImageView is the key saved as 
	 * @param callBackListener
	 */
	void download(String url, ImageView webImageView, ImageDownloader.OnLoadListener callBackListener);
	/**
	 * The remaining overloads add a processing builder, options or an error listener to the same
	 * download.
	 */
	void download(String url, ImageView webImageView, ImageDownloader.OnLoadListener callBackListener, ImageBuilder imageBuilder);
	void download(String url, ImageView webImageView, ImageDownloader.OnLoadListener callBackListener, AdditionalOption option, OnDownloadExceptionListener onExceptionListener);
	void download(String url, ImageView webImageView, ImageDownloader.OnLoadListener callBackListener, AdditionalOption option, OnDownloadExceptionListener onExceptionListener, ImageBuilder imageBuilder);

	/**
	 * 
	 * 이미 백그라운드 task 가 설정되어 있는 웹이미지 뷰를 취소한다. 
	 * 
	 * @param webImageView 현재 취소를 하고자 하는 	webImageView를 전달한다.
	 */
	void cancelDownload(ImageView webImageView);
	
	/**
	 * 설정된 작업들을 모두 지운다.
	 */
	void clearTasks();
	
	/**
	 * Groups all four callbacks so one object can receive every stage of a task.
	 */
	public static interface OnLoadListener extends
			OnLoadCompletedListener, 
			OnPreReservedListener, 
			OnPreExecuteListener,
			OnStateOfTaskListener {
	}
	
	
	public static interface OnLoadCompletedListener {
		/**
		 * 
		 * @param webImageView 현재 이미지 다운로드 작업을 수행한 대상을 전달받음
		 * @param success 작업 수행간에 오류가 있었는지의 여부 확인 코드
		 * @param safeBitmap 만일 success가 true일 경우 작업이 성공하였으며, safeBitmap은 null이 아닙니다.
		 */
		void onLoadCompleted(ImageView webImageView, boolean success, SafeBitmap safeBitmap);
	}
	
	
	public static interface OnPreReservedListener {
		/**
		 * url이 webImageView에 설정되도록 예약될 때 호출됩니다.
		 * @param webImageView 작업을 기다리는 웹이미지 key
		 * @param url 이 key를 가진애가 설정 요청한 url
		 */
		void onPreReserved(ImageView webImageView, String url);
	}
	
	public static interface OnPreExecuteListener {

		/**
		 * 현재 url을 받아드린 imageView의 유효성 여부는 webImageView.isShown 등을 참고하시면 됩니다.
		 * @param webImageView 작업을 수행하는 웹이미지를 callback 함수로 전달..
		 */
		void onPreExecute(ImageView webImageView);
	}

	
	/**
	 * Begin and end bracket a task for the given view and URL.
	 */
	public static interface OnStateOfTaskListener {
		void onBeginOfTask(ImageView webImageView, String url);
		void onEndOfTask(ImageView webImageView, String url);
	}
	
}
