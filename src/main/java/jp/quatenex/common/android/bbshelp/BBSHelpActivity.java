/*
 * Shows a help page in a WebView under a colored header with a localized title. startActivity
 * applies the requested locale to LanguageConfig and puts the URL from HelpUtils.makeAccessUrl and
 * the header settings into Intent extras. It also saves the loading listener in a static field.
 * onCreate reads the extras, builds the whole layout in code and loads the URL. WebView callbacks
 * forward start, progress, finish and error to that listener, and the back key walks the WebView
 * history.
 */
package jp.quatenex.common.android.bbshelp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.common.android.bbshelp.limited.DefaultPageLoading;
import jp.quatenex.common.android.bbshelp.limited.HelpUtils;

/**
 * Subclasses can be passed as the class to launch to the four-argument startActivity.
 */
public class BBSHelpActivity extends Activity {
    private static final String TAG = "BBSHelpActivity";
    private static final LogObject LOG = new LogObject(TAG);

    /**
     * Header height in dp, scaled by screen density in initUI; for example, 50 at density 2.0
     * gives 100 px.
     */
    private static final int HEADER_HEIGHT = 50;
    static final String PARAM_URL = "url";
    static final String PARAM_NAVIGATE = "navigate";
    static final String PARAM_HEADER_BG ="headerbg";
    static final String PARAM_HEADER_TEXT_COLOR = "headertextcolor";
    
    /**
     * Static, so it is set before the activity exists and is shared by every instance; each
     * startActivity call replaces it.
     */
    private static OnPageLoadingListener pageLoadingListener = null;
    
    private WebView webView;
    private boolean enableNavigate;
    
    /**
     * DefaultPageLoading also supplies a view, which initUI places between the header and the
     * WebView.
     */
    public static void startActivity(Context context, BBSHelpSettingInfo info) {
    	startActivity(context, BBSHelpActivity.class, info, new DefaultPageLoading());
    }
    
	public static void startActivity(Context context,
			Class<? extends BBSHelpActivity> childAppClass,
			BBSHelpSettingInfo info,
			OnPageLoadingListener loadingListener) {
		// With null info, an error is logged and no activity is started.
		if( info == null){
			LOG.error("Need Set BBSHelpSettingInfo");
			return;
		}

		Intent it = new Intent(context, childAppClass);
		
		if(info.getLocale() != null){
			// LanguageConfig is static, so this changes the header text for every later launch
			// too; a null locale keeps the current language.
			LanguageConfig.setLocale(info.getLocale());
		}
		
		it.putExtra(PARAM_URL, HelpUtils.makeAccessUrl(info));
		it.putExtra(PARAM_HEADER_BG, info.getHeaderBg());
		it.putExtra(PARAM_HEADER_TEXT_COLOR, info.getHeaderTextColor());
		
		// Assigned before startActivity, so the new activity's onCreate already sees this
		// listener.
		pageLoadingListener = loadingListener;
		
		// Always true here, so launches made through these methods allow back navigation through
		// the page history.
		it.putExtra(PARAM_NAVIGATE, true);
		context.startActivity(it);
	}
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        String url = getIntent().getStringExtra(PARAM_URL);
        // Defaults to true when the extra is absent.
        enableNavigate = getIntent().getBooleanExtra(PARAM_NAVIGATE, true);
        
        // UI 설정
        initUI();
        
        // initUI must run first, because it creates webView.
        webView.loadUrl(url);
    }
    
    private void initUI(){
        // Defaults to resource id 0 when absent, which leaves the header without a background
        // drawable.
        int headerBg = getIntent().getIntExtra(PARAM_HEADER_BG, 0);
        String headerTextColor = getIntent().getStringExtra(PARAM_HEADER_TEXT_COLOR);
    	
        LinearLayout contentView = new LinearLayout(BBSHelpActivity.this);
        LinearLayout.LayoutParams contentViewParams = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,
        		LayoutParams.FILL_PARENT, 0f);
        contentView.setLayoutParams(contentViewParams);
        contentView.setOrientation(LinearLayout.VERTICAL);

        DisplayMetrics metrics = new DisplayMetrics();
	    getWindowManager().getDefaultDisplay().getMetrics(metrics);
        
        // HeaderLayout
        FrameLayout headerLayout = new FrameLayout(this);
        FrameLayout.LayoutParams headerLayoutParams = new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT, (int)(HEADER_HEIGHT*metrics.density));
        headerLayout.setLayoutParams(headerLayoutParams);
        headerLayout.setBackgroundResource(headerBg);
        
        // HeaderText
        TextView headerTitle = new TextView(this);
        ViewGroup.LayoutParams textParams = new ViewGroup.LayoutParams(LayoutParams.FILL_PARENT,
        		LayoutParams.FILL_PARENT);
        headerTitle.setLayoutParams(textParams);
        headerTitle.setGravity(Gravity.CENTER);
        // The title is read when the layout is built, so it reflects the last locale given to
        // LanguageConfig.
        headerTitle.setText(LanguageConfig.helpStr);
        
    	int color = Color.WHITE;
    	// The color is given as hex digits without "#"; for example, "FF0000" becomes "#FF0000". A
    	// missing value gives white text.
    	if(headerTextColor != null){
    		color = Color.parseColor("#" + headerTextColor);
    	}
    	
    	headerTitle.setTextColor(color);
    	
        headerLayout.addView(headerTitle);
        contentView.addView(headerLayout);
        
	    // Only a DefaultPageLoading listener adds a view; other listeners receive callbacks only.
	    if( pageLoadingListener instanceof DefaultPageLoading ){
	    	contentView.addView(((DefaultPageLoading) pageLoadingListener)
	    			.initUI(this));
	    }
        
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
        webView = new WebView(BBSHelpActivity.this);
        webView.setLayoutParams(lp);
        
        // js
        WebSettings s = webView.getSettings();
        s.setJavaScriptEnabled(true);

        // listener
        webView.setWebViewClient(getWebViewClient());
        webView.setWebChromeClient(getWebChromeClient());

        contentView.addView(webView);
        
        setContentView(contentView);
    }
    
    
    private WebViewClient getWebViewClient(){
    	return new WebViewClient(){
	    	
	    	@Override
	    	public void onPageStarted(WebView view, String url, Bitmap favicon) {
	    		super.onPageStarted(view, url, favicon);
	    		// The listener can be null when the four-argument startActivity was given null.
	    		if( pageLoadingListener != null){
    				pageLoadingListener.startLoadingPage(BBSHelpActivity.this);
	    		}
	    	}
	    	
	    	@Override
	    	public void onPageFinished(WebView view, String url) {
	    		super.onPageFinished(view, url);
	    		
	    		if( pageLoadingListener != null){
    				pageLoadingListener.completeLoadingPage(BBSHelpActivity.this);
	    		}
	    	}
	    	
	    	@Override
	    	public void onReceivedError(WebView view, int errorCode,
	    			String description, String failingUrl) {
	    		super.onReceivedError(view, errorCode, description, failingUrl);
	    		if( pageLoadingListener != null){
    				pageLoadingListener.onError(BBSHelpActivity.this);
	    		}
	    	}
	    };
    }
    
    private WebChromeClient getWebChromeClient(){
    	return new WebChromeClient(){
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
	    		if( pageLoadingListener != null){
    				// newProgress runs from 0 to 100 as the page loads.
    				pageLoadingListener.updateLoadingStatus(BBSHelpActivity.this,
    						newProgress);
	    		}
				super.onProgressChanged(view, newProgress);
			}
    	};
    }
    
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;

		// webview의 history를 따라 간다.
		if (keyCode == KeyEvent.KEYCODE_BACK && enableNavigate
				&& webView.canGoBack()) {
			webView.goBack();
			result = true;
		} else {
			result = super.onKeyDown(keyCode, event);
		}

		return result;
	}
}
