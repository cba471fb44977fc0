package jp.quatenex.pick.android.test;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ScrollView;
import android.widget.TextView;

import jp.quatenex.pick.android.helper.PickAppConfigLoader;

/**
 * The hidden developer screen (eleven taps on the version row in settings): shows the settings the
 * app runs with, as read from pick-app-config.properties.
 */
public class TestActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        // Padding is in pixels, not dp. The text sits in a ScrollView because it may be longer
        // than the screen.
        text.setPadding(24, 24, 24, 24);
        // What is shown is exactly what PickAppConfigLoader's toString returns.
        text.setText(new PickAppConfigLoader().toString());
        ScrollView scroll = new ScrollView(this);
        scroll.addView(text);
        setContentView(scroll);
    }
}
