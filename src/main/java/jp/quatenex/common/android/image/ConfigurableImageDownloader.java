package jp.quatenex.common.android.image;

public interface ConfigurableImageDownloader {
	
	ImageFileCacher getImageFileCacher();
	void setImageFileCacher(ImageFileCacher imageFileCacher);
	
	ImageMemoryCacherImpl getImageMemoryCacher();
	void setImageMemoryCacher(ImageMemoryCacherImpl imageMemoryCacherImpl);

	/**
	 * 동시에 이미지 다운로드를 수행할 수 있는 최대 스레드 수를 지정한다.
	 * 
	 * @param maxThreadCount
	 */
	void setMaxThreadCount(int maxThreadCount);
	/**
	 * Upper limit on simultaneous download threads.
	 */
	int getMaxThreadCount();
	
	void setImageViewBackgroundColor(int backgroundColor);
}
