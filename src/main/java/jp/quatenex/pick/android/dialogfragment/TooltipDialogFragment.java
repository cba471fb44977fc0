/*
 * Shows tooltip text over a screen-sized frame, with its top and right edges placed by a given
 * rectangle, and closes on any tap. The content and rectangle come from the Builder through
 * setTooltip and are kept only in fields. Without both, onCreateView dismisses the dialog and
 * returns no view.
 */
package jp.quatenex.pick.android.dialogfragment;

import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import jp.quatenex.pick.R;
import jp.quatenex.pick.android.util.DeviceUtils;

public class TooltipDialogFragment extends BaseDialogFragment {
    private String content;
    private Rect fromRect;

    public void setTooltip(String content, Rect fromRect) {
        this.content = content;
        this.fromRect = fromRect;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View dialogView = null;

        // Both values are required. A fragment recreated by the system has neither, since they are
        // not saved, so it takes the else branch.
        if(content != null && fromRect != null) {

            dialogView = inflater.inflate(R.layout.dialogfragment_tooltip, container, false);

            dialogView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });

            int deviceWidth = DeviceUtils.getWidth();
            int deviceHeight = DeviceUtils.getHeight();

            FrameLayout frame = (FrameLayout)dialogView.findViewById(R.id.tooltip_container);
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)frame.getLayoutParams();
            // Sizes the container to the full device dimensions so that the margins below are
            // measured from the screen's edges.
            lp.width = deviceWidth;
            lp.height = deviceHeight;
            frame.setLayoutParams(lp);

            TextView contentTextView = (TextView)dialogView.findViewById(R.id.tooltip_content);
            FrameLayout.LayoutParams lp1 = (FrameLayout.LayoutParams)contentTextView.getLayoutParams();
            // Example: on a 1080-pixel-wide device with fromRect top 300 and right 1000, the text
            // gets a top margin of 300 and a right margin of 80. Its top lines up with the
            // rectangle's top, and 80 pixels are left to its right.
            lp1.setMargins(0, fromRect.top, deviceWidth - fromRect.right, 0);
            contentTextView.setText(content);
        }
        else {
            dismiss();
            // Turning off dialog mode keeps the fragment from showing an empty dialog window for
            // the null view returned below.
            setShowsDialog(false);
        }

        return dialogView;
    }

    public static class Builder extends BaseDialogFragment.Builder {
        private String content;
        private Rect fromRect;

        public Builder(FragmentActivity activity) {
            super(activity, TooltipDialogFragment.class);
            theme = R.style.DialogFragmentNoDimTheme;
        }

        public Builder setTooltip(String content, Rect fromRect) {
            this.content = content;
            this.fromRect = fromRect;
            return this;
        }

        @Override
        public TooltipDialogFragment create() {
            TooltipDialogFragment fragment = (TooltipDialogFragment) super.create();
            fragment.setTooltip(content, fromRect);
            return fragment;
        }
    }
}
