/*
 * Lays out an auto-fitting text view with an optional image to its right inside a relative layout.
 * initChild builds both children once at construction; the image starts hidden and vertically
 * centered. Whenever the image is visible and either the layout width changes or showImageView is
 * called, adjustChildeSize moves the image to just after the text by setting its left margin. It
 * also narrows the text if the pair would overflow. imageWidth and imageHeight hold the size that
 * adjustChildeSize writes back into the image's params on each pass.
 */
package jp.quatenex.common.android.widget.textview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import jp.quatenex.pick.R;

/**
 * Layout holding an auto-fitting text view, optionally followed by an image placed after the text.
 */
public class AutoFitTextImageView extends RelativeLayout {

    AutoFitTextView textView;

    ImageView imageView;
    
    int imageWidth = 30;
    
    int imageHeight = 30;
    
    int margin = 5;


    public AutoFitTextImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initChild(context);
    }

    public AutoFitTextImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initChild(context);
    }

    public AutoFitTextImageView(Context context) {
        super(context);
        initChild(context);
    }
    
    private void initChild(Context context){
        textView = new AutoFitTextView(getContext());
        imageView = new ImageView(getContext());
        // The gap in pixels between text and image comes from a dimension resource and overwrites
        // the field default of 5.
        margin = context.getResources().getDimensionPixelSize(R.dimen.profile_title_country_margin);
        LayoutParams textParam = new LayoutParams(30, 30);
        textParam.width =  LayoutParams.WRAP_CONTENT;
        textParam.height = LayoutParams.MATCH_PARENT;
        // The text's margins copy this layout's padding, so its left margin is the text offset
        // that adjustChildeSize later reads.
        textParam.setMargins(getPaddingLeft(), getPaddingTop(), getPaddingRight(), getPaddingBottom());
        addView(textView, textParam);
        textView.setGravity(Gravity.CENTER_VERTICAL);
        textView.setTextAppearance(context, R.style.commonTitleText);
        LayoutParams imageParam = new LayoutParams(30, 30);
        imageParam.addRule(RelativeLayout.CENTER_VERTICAL);
        addView(imageView, imageParam);
        imageView.setVisibility(View.GONE);
    }
    
    public void setImageSize(int width, int height){
        imageWidth = width;
        imageHeight = height;
        
        // The fields must change too, because adjustChildeSize rewrites the image's width and
        // height from them on every pass.
        MarginLayoutParams params = (MarginLayoutParams) imageView.getLayoutParams();
        params.width = width;
        params.height = height;
        imageView.setLayoutParams(params);
    }

    public ImageView getImageView() {
        return imageView;
    }

    public TextView getTextView(){
        return textView;
    }
    
    public void showImageView(){
        imageView.setVisibility(View.VISIBLE);
        // Before the first layout getWidth is 0, so this call does nothing and the image is placed
        // on the next changed layout instead.
        adjustChildeSize(getWidth());
    }
    
    public void hideImageView(){
        imageView.setVisibility(View.GONE);
    }

    
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if(changed){
            adjustChildeSize(right - left);
        }
    }
    
    /**
     * Places the image right after the text and narrows the text when both do not fit. With 200 px
     * available, no padding, margin 5 and a 30 px image, text over 165 px is cut to 165 and the
     * image goes to 170.
     */
    private void adjustChildeSize(int myWidth){
        if(myWidth < 1 || imageView.getVisibility() == View.GONE){
            return;
        }
        int availableWidth = myWidth - getPaddingLeft() - getPaddingRight();
        int textWidth = textView.getWidth();
        int textOffset = ((MarginLayoutParams) textView.getLayoutParams()).leftMargin;
        int imagePos = textOffset + textWidth + margin;
        // Stays -1 when text and image fit side by side, so the text width is left alone.
        int resizeTextWidth = -1;
        if(imagePos + imageWidth > availableWidth){
            imagePos = availableWidth - imageWidth;
            resizeTextWidth = imagePos - margin - textOffset;
        }
        if(resizeTextWidth > 0){
            textView.setWidth(resizeTextWidth);
        }
        // A position of zero or less, as when the area is narrower than the image, leaves the
        // image params untouched.
        if(imagePos > 0){
            MarginLayoutParams params = (MarginLayoutParams) imageView.getLayoutParams();
            params.leftMargin = imagePos;
            params.width = imageWidth;
            params.height = imageHeight;
            imageView.setLayoutParams(params);  
        }
    }
    
    
}
