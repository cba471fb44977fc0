package jp.quatenex.pick.android.helper;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.app.FragmentActivity;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import jp.quatenex.pick.android.custom.ToastUx;
import jp.quatenex.pick.android.util.DeviceUtils;
import jp.quatenex.pick.android.util.ImageUtils;
import jp.quatenex.pick.android.util.StringUtils;

/**
 * <pre>
 *
 *  LINE MANAGA 이미지 처리 유틸이다.
 *   - MIG 동관어 핸들러
 *   - OBS 대응 핸들러 (Social Platform OBS )
 *   - IPS 이미지  프록시 핸들러
 *
 * </pre>
 */
public class ImageUrlBuilder
{
    /**
     * Screen size cache read by buildMig and getScreenFitSize; it stays 0 until setContext runs,
     * and then every Math.min cap yields 0.
     */
    private static int screenWidthPixels;
    private static int screenHeightPixels;
    private static int screenMaxPixels;

    //---------------------------------------------------- 이미지 프록시 (IPS)
    private static final Pattern PROXY_TC_URL_PATTERN = Pattern.compile("^http://(?:(?:tc[1-4]?\\.search(?:\\..+)?\\.naver\\.jp)|(?:(?:.+)\\.nhnjp\\.ism))(?::\\d+)?/[?]/([^/]+)/");
    private static final Pattern OBS_URL_PATTERN = Pattern.compile("^http://(obs|obs-beta|os|os-beta)\\.(line\\.naver\\.jp|line-apps\\.com).*");
    private static final Pattern CDN_URL_PATTERN = Pattern.compile("^http://(.*)dl\\.camimg\\.line\\.naver\\.jp(.*)");
    private static final Pattern PROXY_TV_URL_PATTERN = Pattern.compile("^http://(?:(?:tv[1-4]?\\.search(?:\\..+)?\\.naver\\.jp))");

    /**
     * Each size table must stay sorted ascending, because the nearest-size lookups return the
     * first entry that is at least the request.
     */
    private static int[] arrayProxyResize = new int[]{ 65, 92, 98, 100, 110, 112, 120, 140, 150, 160, 196, 200, 225, 240, 256, 312, 624 };
    private static int[] arrayObsSquare = new int[]{ 25, 40, 60, 66, 80, 100, 120, 140, 150, 160, 180, 200, 225, 306, 345, 406, 459, 480, 640, 690, 960, 1280 };
    private static int[] arrayObsNoneSquare = new int[]{ 306, 320, 480, 612, 720, 1080 };
    private static int[] arrayObsFeedback = new int[]{ 214, 321, 427, 641 };

    @Deprecated
    private static final String PROXY_TC_OPTION_PARAM_FORMAT = "/r.%s*%s";
    private static final String PROXY_TV_SIZE_PARAM_FORMAT = "size=n%s&";
    private static final String PROXY_TV_SIZE_PARAM_REGEXP = "size=.*?&";
    private static final String PROXY_TV_QUALITY_PARAM_FORMAT = "qlty=%s&";
    private static final String PROXY_TV_QUALITY_PARAM_REGEXP = "qlty=.*?&";

    /**
     * The quality strings are shared mutable state; initQuality and the debug dialog overwrite all
     * three together so they always agree.
     */
    private static String PROXY_QUALITY = "";

    //---------------------------------------------------- MIG
    private static String MIG_URL = "http://rr.img.quatenex.jp/mig?cmd=0&opts=17&refresh=0&res_type=1";
    private static final String MIG_PARAM_JPG = "&res_format=jpg";
    private static final String MIG_PARAM_PNG = "&res_format=png";
    private static String MIG_QUALITY = "";

    //---------------------------------------------------- OBS
    private static String OBS_QUALITY = "";

    //----------------------------------------------------


    /** Points the MIG resizer at another host (PickAppConfigLoader's mig_server_host setting). */
    public static void setMigServer(String migServer)
    {
        MIG_URL = migServer + MIG_URL.substring(MIG_URL.indexOf("/mig?"));
    }

    public static void setContext(Context context)
    {
        screenWidthPixels = DeviceUtils.getWidth();
        screenHeightPixels = DeviceUtils.getHeight();
        // Keep the longer side so that portrait and landscape give the same cap.
        screenMaxPixels = Math.max(screenWidthPixels, screenHeightPixels);

        // 여기서 밀도값 받아와서 품질값을 설정해준다.
        initQuality();
    }

    /**
     * <pre>
     *  품질값을 초기화한다.
     *  MIG, OBS, PROXY의 품질값을 밀도에 따라 설정한다.
     *  ImageUrlBuilder.setContext() 호출시 수행
     * </pre>
     */
    public static void initQuality()
    {
        // Checked from the highest density down, so XXHIGH takes 70 before the XHIGH test is
        // reached; anything lower gets 90.
        if (true == DeviceUtils.isDensityXXHighOrHigher())
        {
            PROXY_QUALITY = "70";
            MIG_QUALITY = "&qlt=70";
            OBS_QUALITY = "&q=70";
        } else if (true == DeviceUtils.isDensityXHigh())
        {
            PROXY_QUALITY = "80";
            MIG_QUALITY = "&qlt=80";
            OBS_QUALITY = "&q=80";
        } else
        {
            PROXY_QUALITY = "90";
            MIG_QUALITY = "&qlt=90";
            OBS_QUALITY = "&q=90";
        }
    }

    public static void debugSetQuality(FragmentActivity fa){
        final List<String> items = new ArrayList<String>();
        items.add("0.7");
        items.add("0.8");
        items.add("0.9(default)");
        items.add("auto");
        String[] itemsArray = items.toArray(new String[0]);

        AlertDialog.Builder ab = new AlertDialog.Builder(fa)
        .setTitle("quality proxy:\""+PROXY_QUALITY+"\" mig:\""+MIG_QUALITY+"\" obs:\""+OBS_QUALITY+"\"")        .setItems(itemsArray, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                // Items 0 to 2 pin fixed values; the last item ("auto") falls to default and
                // re-derives them from density.
                switch (which) {
                case 0:
                    PROXY_QUALITY = "70";
                    MIG_QUALITY = "&qlt=70";
                    OBS_QUALITY = "&q=70";
                    break;
                case 1:
                    PROXY_QUALITY = "80";
                    MIG_QUALITY = "&qlt=80";
                    OBS_QUALITY = "&q=80";
                    break;
                case 2:
                    PROXY_QUALITY = "90";
                    MIG_QUALITY = "&qlt=90";
                    OBS_QUALITY = "&q=90";
                    break;
                default:
                    initQuality();
                    break;
                }// switch

                ToastUx.show("quality proxy:\""+PROXY_QUALITY+"\" mig:\""+MIG_QUALITY+"\" obs:\""+OBS_QUALITY+"\"");
            }
        });
        ab.show();

    }//debugSetQuality


    /**
     *<pre>
     *  URL 이 OBS인지 체크한다.
     * </pre>
     *
     * @param url : 이미지 URL
     *
     * @return True : OBS URL
     */
    public static boolean isOBSUrl(String url){ return OBS_URL_PATTERN.matcher(url).find();}


    /**
     *<pre>
     *  URL 이 CDN인지 체크한다.
     * </pre>
     *
     * @param url : 이미지 URL
     *
     * @return True : CDN URL
     */
    public static boolean isCDNUrl(String url){ return CDN_URL_PATTERN.matcher(url).find();}



	/**
	 * <pre>
	 * OBS, TC를 가려내서 처리한다.
	 *
	 * OBS -> OBS 이미지 URL 변환
	 * TC -> 이미지 PROXY URL 변환
	 *
	 * MIG 는 고려하지 않는다.
	 *
	 * </pre>
	 *
	 * @param validUrl  : OBS or TC 이미지 URL
	 * @param rawSize : 이미지 추천 사이즈(IX 만 사용)
	 *
	 * @return Proxy URL
	 */
    @SuppressWarnings("deprecation")
	public static String buildValidUrl(String validUrl, int rawSize) {
		// Anything that is not OBS goes to buildProxy, which returns the input URL unchanged when
		// it is not a TV or TC proxy URL, and null on a blank input.
		return isOBSUrl(validUrl) ?
				buildObsUrl(validUrl, rawSize, rawSize) :
				buildProxy(validUrl, rawSize);
	}


    /**
     * <pre>
     * 동적 OBS Url을 만든다.
     *
     *  변환 규칙
     *   1. 전달된 이미지가 OBS 일때
     *     1). 정사각형 이미지 -> IX
     *     2). 비정사각형 이미지 -> 크롭 처리
     *
     *   2. TC or IX Proxy URL 일때 -> Proxy URL 처리
     *   3. MIG URL 일때 -> MIG 처리
     *
     * </pre>
     * @param imageObsUrl 이미지 URL (OBS <-- IX, MIG)
     * @param width 이미지 너비(정사각형일 경우 IX 정사각형 사이즈로 변환한다.)
     * @param height 이미지 높이(비정사각형일 경우 IC 크롭 사이즈로 변환한다.)
     *
     * @return url -> Dynamic OBS
     */
    public static String buildObsUrl(String imageObsUrl, int width, int height) {
    	return buildObsUrl(imageObsUrl, width, height, false);
    }


    /**
     * <pre>
     *  OBS Proxy Url을 만든다.
     *
     *  변환 규칙
     *   1. 전달된 이미지가 OBS 일때
     *     1). 정사각형 이미지 -> IX
     *   2. TC or IX Proxy URL 일때 -> Proxy URL 처리
     *   3. CDN URL 일때 -> CDN URL 처리
     *   4. MIG URL 일때 -> MIG 처리
     *
     * </pre>
     */
    public static String buildObsUrl(String imageObsUrl, int width, int height, boolean isFeedbackUrl)
    {
        // A blank input returns "" instead of null, unlike buildProxy.
        String returnImageObsUrl = "";

        if(!StringUtils.isBlank(imageObsUrl))
        {
            if(isOBSUrl(imageObsUrl))
            {

                // Appends with '&', so the OBS URL is expected to already carry a query string.
                returnImageObsUrl = imageObsUrl + getObsTid(width, height, isFeedbackUrl) + OBS_QUALITY;
            }
            else if(isImageProxyUrl(imageObsUrl))
            {
                returnImageObsUrl = buildProxy(imageObsUrl, width);
            }
            else
            {
                // Image size is passed as 0x0, so buildMig caps the view size to the screen rather
                // than fitting an image.
                returnImageObsUrl = buildMig(imageObsUrl, 0, 0, width, height, false, false);
            }
        }

        return returnImageObsUrl;
    }

    public static String getObsTid(int width, int height, boolean isFeedbackUrl){

        String obsTid = "";

        if(isFeedbackUrl)
        {
                // Feedback images are always given a square tid from the feedback table, whatever
                // the height.
                int validObsSize = getNearestObsSize(arrayObsFeedback, width);
                obsTid = String.format(Locale.US, "&tid=m%dx%d", validObsSize, validObsSize);
        }
        else
        {
            if (width == height)
            {

                // Square request: a width of 70 rounds up to m80x80.
                int validObsSize = getNearestObsSize(arrayObsSquare, width);
                obsTid = String.format(Locale.US, "&tid=m%dx%d", validObsSize, validObsSize);
            }
            else
            {
                // Non-square request: only the width is used, and the height is left as 0, e.g.
                // width 500 gives w612x0.
                int validObsSize = getNearestObsSize(arrayObsNoneSquare, width);
                obsTid = String.format(Locale.US, "&tid=w%dx0", validObsSize);      // tid=w612x0
            }
        }//if

        return obsTid;
    }//getObsTid

    // 전달된 최대변 사이즈보다 큰값중에서 가장 비슷한사이즈 확보(최대변 사이즈 -> 너비)
    public static int getNearestObsSize(int[] sizeArray, int imageSize)
    {
        // Start with the largest entry, so requests above the table are clamped down, e.g. 2000
        // gives 1280 in the square table; zero or negative sizes give the first entry.
        int obsResize = sizeArray[sizeArray.length - 1];

        for (int i = 0; i < sizeArray.length; i++)
        {
            if (imageSize <= sizeArray[i])
            {
                obsResize = sizeArray[i];
                break;
            }
        }
        return obsResize;
    }

    // size 보다 크기가 같거나 큰 가장 비슷한 사이즈를 가져온다.
    private static String buildNearestProxyPostfix(int size)
    {
        int nearestResize = getNearestProxySize(size);
        return getProxyPostfix(nearestResize);
    }

    // 전달된 최대변 사이즈보다 큰값중에서 가장 비슷한사이즈 확보(최대변 사이즈 -> 너비)
    private static int getNearestProxySize(int size)
    {
        // Same rule as getNearestObsSize; 700 clamps to 624, and 130 gives 140.
        int proxyResize = arrayProxyResize[arrayProxyResize.length - 1];    //너비

        for (int i = 0; i < arrayProxyResize.length; i++)
        {
            if (size <= arrayProxyResize[i])
            {
                proxyResize = arrayProxyResize[i];
                break;
            }
        }

        return proxyResize;
    }

    private static String getProxyPostfix(int nearestResize)
    {
        // Always square, e.g. 140x140.
        return String.format(Locale.US, "%dx%d", nearestResize, nearestResize);
    }



    public static boolean isImageProxyUrl(String url)
    {
        return (isTVProxyUrl(url) || isTCProxyUrl(url));
    }

    public static boolean isTVProxyUrl(String url)
    {
        return PROXY_TV_URL_PATTERN.matcher(url).find();
    }

    public static boolean isTCProxyUrl(String url)
    {
        return PROXY_TC_URL_PATTERN.matcher(url).find();
    }

    public static String buildProxy(String imageProxyUrl, int rawSize)
    {
        String proxyUrl = null;

        if (!StringUtils.isBlank(imageProxyUrl))
        {
            String proxySize = buildNearestProxyPostfix(rawSize);

            if (isTVProxyUrl(imageProxyUrl))
            {
                // Each replace needs an existing "size=...&" or "qlty=...&" parameter ending in
                // '&'; a parameter at the end of the URL, or a missing one, is left as is.
                proxyUrl = imageProxyUrl.replaceFirst(PROXY_TV_SIZE_PARAM_REGEXP, String.format(PROXY_TV_SIZE_PARAM_FORMAT, proxySize));
                proxyUrl = proxyUrl.replaceFirst(PROXY_TV_QUALITY_PARAM_REGEXP, String.format(PROXY_TV_QUALITY_PARAM_FORMAT, PROXY_QUALITY));
            }
            else if (isTCProxyUrl(imageProxyUrl))
            {
                //TC 옵션 r.WxH*quality 처리
                String option = String.format(Locale.US, PROXY_TC_OPTION_PARAM_FORMAT, proxySize, PROXY_QUALITY);
                // Appends "/r.140x140*80"; this uses %s with the already formatted size string.
                proxyUrl = imageProxyUrl + option;
            }
            else
            {
                // 변환 결과는 사용하지 않고 원본 URL을 그대로 반환한다.
                if (isOBSUrl(imageProxyUrl)) {
                    buildObsUrl(imageProxyUrl, rawSize, rawSize, false);
                } else {
                    buildMig(imageProxyUrl, 0,0,rawSize, rawSize,false,false);
                }
                proxyUrl = imageProxyUrl;
            }

        }
        return proxyUrl;
    }


    public static String buildMig(String imageUrl, int imageWidth, int imageHeight , int viewWidth, int viewHeight, boolean png, boolean qlt) {
        String returnMigUrl = null;
        if (StringUtils.isBlank(imageUrl)) {
            return "";
        }

        //MIG로 대응하지 않는 URL 처리. 대상이미지가 MIG로 대응하지 않는 URL이면 원본 URL로 처리한다.
        // => CDN
        if (isCDNUrl(imageUrl)){
            return imageUrl;
        }

        String migUrl = MIG_URL + (png ? MIG_PARAM_PNG : MIG_PARAM_JPG) + (qlt ? MIG_QUALITY : "");

        // Without a known image size, request the view size capped per side by the screen's longer
        // side.
        if((imageWidth == 0 || imageHeight == 0)){
            returnMigUrl = String.format(Locale.US, "%s&src=%s&twidth=%d&theight=%d", migUrl, URLEncoder.encode(imageUrl), Math.min(viewWidth, screenMaxPixels), Math.min(viewHeight, screenMaxPixels));
        }
        else{
            int[] size = getScreenFitSize(imageWidth, imageHeight, viewWidth, viewHeight);
            // Height 0 is sent, so only the fitted width drives the MIG resize.
            returnMigUrl = String.format(Locale.US, "%s&src=%s&twidth=%d&theight=%d", migUrl, URLEncoder.encode(imageUrl), size[0], 0);
        }

        return returnMigUrl;
    }


    /**
     * width, height를 조정한다.
     *
     * viewWidth, viewHeight 안에서 사이즈 조정
     * viewWidth=0, viewHeight=0 screenFitSize, (image->screenSize)
     * viewWidth!=0, viewHeight!=0 viewSize, (image -> viewSize)
     * viewWidth=0, viewHeight!=0 viewSize, (imageSize -> viewHeight) -> screenSize값과 비교 (min)
     * viewWidth!=0, viewHeight=0 viewSize, (imageSize -> viewWidth) -> screenSize값과 비교 (min)
     *
     * @param imageWidth 넓이
     * @param imageHeight 높이
     */
    public static int[] getScreenFitSize(int imageWidth, int imageHeight, int viewWidth, int viewHeight){
        // The image is fitted inside the view first, and then each side is capped at the longer
        // screen side.
        int[] size = ImageUtils.getCenterInsideSize(imageWidth, imageHeight, viewWidth, viewHeight);
        int width = Math.min(size[0], screenMaxPixels);
        int height = Math.min(size[1], screenMaxPixels);

        return new int[] { width, height };
    }

}// class ImageUrlBuilder
