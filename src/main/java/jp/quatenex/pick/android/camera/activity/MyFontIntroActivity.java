/*
 * Builds its view in code: a vertical LinearLayout on the popup background, holding the two intro
 * images top to bottom. It is started through startActivity. Tapping the layout finishes the
 * activity.
 */
package jp.quatenex.pick.android.camera.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import jp.quatenex.pick.R;

/**
 * How to use "my fonts": the two intro pictures on the popup background; a tap closes it.
 */
public class MyFontIntroActivity extends Activity {

    public static void startActivity(Activity activity) {
        activity.startActivity(new Intent(activity, MyFontIntroActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setBackgroundResource(R.drawable.camera_myfont_popup_bg);
        // Images are stacked in array order. Adding a resource id here shows one more picture.
        for (int resId : new int[] { R.drawable.camera_myfont_popup_1, R.drawable.camera_myfont_popup_2 }) {
            ImageView image = new ImageView(this);
            image.setImageResource(resId);
            layout.addView(image);
        }
        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        setContentView(layout);
    }
}
