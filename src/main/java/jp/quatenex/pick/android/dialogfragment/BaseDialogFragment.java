/*
 * A base DialogFragment that holds layout options such as outside-touch cancel and full window
 * width, and applies them when the dialog and window exist. Builder makes a subclass instance by
 * reflection and copies its settings onto it. Showing and dismissing are posted through a Handler,
 * so they run later on the looper thread that made the fragment. Exceptions from those posted
 * calls are printed rather than thrown.
 */
package jp.quatenex.pick.android.dialogfragment;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import jp.quatenex.pick.R;

public class BaseDialogFragment extends DialogFragment {
	protected boolean canceledOnTouchOutside;
	protected boolean widthFillParent;
	/**
	 * Created when the fragment is constructed, so it binds to that thread's looper. Posted show
	 * and dismiss tasks run there.
	 */
	protected Handler handler = new Handler();
	protected String fragmentTag = "";
    
    public BaseDialogFragment() {
        super();
    }
    
    public void setCanceledOnTouchOutside(boolean canceledOnTouchOutside) {
        this.canceledOnTouchOutside = canceledOnTouchOutside;
    }
    
    public void setWidthFillParent(boolean widthFillParent) {
        this.widthFillParent = widthFillParent;
    }
    
	/**
	 * DialogFragment creates the Dialog here, so this is the first point where the outside-touch
	 * setting can be applied.
	 */
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		if (dialog != null) {
			dialog.setCanceledOnTouchOutside(canceledOnTouchOutside);
		}
		return dialog;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	/**
	 * The width is set on resume, when the dialog window exists and has its attributes. Height is
	 * left as the layout gives it.
	 */
	@Override
	public void onResume() {
		super.onResume();
		if (true == widthFillParent) {
			Dialog dialog = getDialog();
			if (dialog != null) {
				Window window = getDialog().getWindow();
				if (window != null) {
					WindowManager.LayoutParams lp = window.getAttributes();
					lp.width = WindowManager.LayoutParams.FILL_PARENT;
					window.setAttributes(lp);
				}
			}
		}
	}
	 
	/**
	 * A null activity does nothing. Because the show is posted, the dialog appears after the
	 * caller returns, and a failure such as a state-loss exception is only printed.
	 */
	public void show(final FragmentActivity fragmentActivity) {
		if (fragmentActivity != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					try {
						show(fragmentActivity.getSupportFragmentManager(), this.getClass().getSimpleName());
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		} 
	}
	
	/**
	 * Adds the fragment into the given container view with a transaction instead of as a floating
	 * dialog; commit schedules it rather than running it at once.
	 */
	public void add(FragmentActivity fragmentActivity, int containerViewId) {
		if (fragmentActivity != null) {
			FragmentTransaction ft = fragmentActivity.getSupportFragmentManager().beginTransaction();
			ft.add(containerViewId, this);
			ft.commit();
		}
	}

	/**
	 * The handler path defers dismissal to a later message, so any exception from super.dismiss is
	 * caught inside the posted task.
	 */
	public void dismiss() {
		if (handler != null) { 
			handler.post(new Runnable() {
				@Override
				public void run() {
					try {
						BaseDialogFragment.super.dismiss();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		} else {
			try {
				super.dismiss();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Goes through dismiss, so it is also posted and its errors printed.
	 */
	public void dismissAllowingStateLossRe() {
		try {
			dismiss();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static class Builder {
		private FragmentActivity fragmentActivity;
		BaseDialogFragment baseDialogFragment = null;
		Class<? extends BaseDialogFragment> clazz;
		/**
		 * Defaults: no title bar, the app's DialogFragmentTheme, cancelable, cancel on outside
		 * touch, normal width.
		 */
		protected int style = STYLE_NO_TITLE;
		protected int theme = R.style.DialogFragmentTheme;
		protected boolean cancelable = true;
		protected boolean canceledOnTouchOutside = true;
		protected boolean widthFillParent = false;
		
		public Builder(final FragmentActivity fragmentActivity, final Class<? extends BaseDialogFragment> clazz) {
			this.fragmentActivity = fragmentActivity;
			this.clazz = clazz;
		}

		public BaseDialogFragment.Builder setStyle(int style) {
        	this.style = style;
        	return this;
        }
        
        public BaseDialogFragment.Builder setTheme(int theme) {
        	this.theme = theme;
        	return this;
        }
        
        public BaseDialogFragment.Builder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }
        
        public BaseDialogFragment.Builder setCanceledOnTouchOutside(boolean canceledOnTouchOutside) {
            this.canceledOnTouchOutside = canceledOnTouchOutside;
            return this;
        }
        
        /**
         * A false argument leaves the value unchanged, so once enabled it stays enabled for this
         * builder.
         */
        public BaseDialogFragment.Builder setWidthFillParent(boolean widthFillParent) {
        	if (true == widthFillParent) {
        		this.widthFillParent = widthFillParent;    		
        	}
        	return this;
        }
        
        /**
         * clazz needs a public no-argument constructor; if instantiation fails, the error is
         * printed and null is returned. Style and theme are set right after construction, before
         * the fragment is created, which is when DialogFragment reads them.
         */
        public BaseDialogFragment create() {

        	try {
        		baseDialogFragment = clazz.newInstance();
			} catch (Exception e) {
				e.printStackTrace();
			}
        	
        	if (baseDialogFragment != null) {
        		baseDialogFragment.setCanceledOnTouchOutside(canceledOnTouchOutside);
        		baseDialogFragment.setWidthFillParent(widthFillParent);
        		baseDialogFragment.setCancelable(cancelable);
        		baseDialogFragment.setStyle(style, theme);
        	}
        	
            return baseDialogFragment;
        }
        
        /**
         * Reuses a fragment from an earlier create call, and only creates one if none exists yet.
         */
        public void show() {
			if (baseDialogFragment == null) {
				create();
			}
			baseDialogFragment.show(fragmentActivity);
		}
	}
}
