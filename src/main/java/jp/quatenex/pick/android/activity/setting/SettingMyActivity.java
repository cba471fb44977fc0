/*
 * A settings submenu for my-page design in which each click handler opens a separate activity for
 * the cover message, cover skin or home background skin. Tapping the title layout scrolls the menu
 * back to the top.
 */
package jp.quatenex.pick.android.activity.setting;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import jp.quatenex.pick.R;
import jp.quatenex.pick.android.helper.TitleHelper;

/**
 * 설정-마이메뉴
 */
public class SettingMyActivity extends BaseSettingActivity {

    private ScrollView scrollView;

    /**
     * Plain start helper with no extras or request code.
     */
    public static void startActivity(Context context) {
        Intent intent = new Intent(context, SettingMyActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting_my_main);
        
        ViewGroup title = (ViewGroup)findViewById(R.id.title_layout);
        // The click listener is attached in code here so that taps on the title layout reach
        // onClickTitleBar.
        title.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickTitleBar(v);
            }
        });
        
        scrollView = (ScrollView)findViewById(R.id.scroller);
        TitleHelper.setTitleText(this, getString(R.string.setting_mypage_design));
    }
    
    /**
     * Needs scrollView, which onCreate assigns after the title listener is set.
     */
    public void onClickTitleBar(View v) {
        scrollView.scrollTo(0, 0);
    }

    public void onClickHomeMessage(View v) {
        SettingMyCoverMessageActivity.startActivity(this);
    }

    public void onClickCoverSkin(View v) {
        SettingMyCoverSkinActivity.startActivity(this);
    }

    public void onClickBackgroundSkin(View view) {
        SettingMyHomeSkinActivity.startActivity(this);
    }
}
