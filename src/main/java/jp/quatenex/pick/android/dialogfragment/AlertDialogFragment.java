/*
 * A DialogFragment that draws its own alert layout: a title with a divider line, a message or
 * custom view body, and up to two text buttons. Builder fills a DialogParameter, and create hands
 * that same object to the new fragment. onCreateView then has buildView read it to fill and wire
 * the views. The fragment is not restored once stopped: after onStop, the next onStart dismisses
 * it. Every button click runs the caller's listener with a DialogInterface that dismisses this
 * fragment, then dismisses it anyway. All dismissal goes through BaseDialogFragment's posted
 * dismiss.
 */
package jp.quatenex.pick.android.dialogfragment;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ListAdapter;
import android.widget.TextView;

import jp.quatenex.pick.R;
import jp.quatenex.pick.android.helper.DialogHelper;

public class AlertDialogFragment extends BaseDialogFragment {
    /**
     * Each setter writes straight into one DialogParameter and returns this for chaining. Resource
     * ids are resolved through the activity at the moment the setter is called.
     */
    public static final class Builder extends BaseDialogFragment.Builder {
        final DialogParameter parameter;
        
        public Builder(FragmentActivity fragmentActivity) {
        	this(fragmentActivity, true);
        }
        
        /**
         * The one-argument constructor passes true here, so dialogs are cancelable unless the
         * caller says otherwise.
         */
        public Builder(FragmentActivity fragmentActivity, boolean  cancelable) {
			super(fragmentActivity, AlertDialogFragment.class);
			setCancelable(cancelable);
			parameter = new DialogParameter(fragmentActivity);
    	}
        
        public Builder setTitle(int stringId) {
        	parameter.title = parameter.getString(stringId);
        	return this;
        }
        
        public Builder setTitle(CharSequence title) {
        	parameter.title = title;
        	return this;
        }

        public Builder setMessage(int stringId) {
        	parameter.message = parameter.getString(stringId);
            return this;
        }

        public Builder setMessage(CharSequence message) {
            parameter.message = message;
            return this;
        }
        
        /**
         * Setting items or an adapter clears isSingleChoice, while the single-choice setters set
         * it. The last list setter called decides the flag.
         */
        public Builder setItems(CharSequence[] items, DialogInterface.OnClickListener listener) {
        	parameter.items = items;
        	parameter.listener = listener;
            parameter.isSingleChoice = false;
        	return this;
        }
        
        public Builder setAdapter(ListAdapter adapter, DialogInterface.OnClickListener listener) {
        	parameter.adapter = adapter;
        	parameter.listener = listener;
        	parameter.isSingleChoice = false;
        	return this;
        }
        
        public Builder setSingleChoiceItems(int itemsId, int checkedItem, DialogInterface.OnClickListener listener) {
        	parameter.items = parameter.getTextArray(itemsId);
        	parameter.checkedItem = checkedItem;
        	parameter.listener = listener;
        	parameter.isSingleChoice = true;
        	return this;
        }
        
        public Builder setSingleChoiceItems(CharSequence[] items, int checkedItem, DialogInterface.OnClickListener listener) {
        	parameter.items = items;
        	parameter.checkedItem = checkedItem;
        	parameter.listener = listener;
        	parameter.isSingleChoice = true;
        	return this;
        }
        
        public Builder setSingleChoiceItems(ListAdapter adapter, int checkedItem, DialogInterface.OnClickListener listener) {
        	parameter.adapter = adapter;
        	parameter.checkedItem = checkedItem;
        	parameter.listener = listener;
        	parameter.isSingleChoice = true;
        	return this;
        }
        
        public Builder setPositiveButton(int stringId, DialogInterface.OnClickListener listener) {
        	parameter.positiveButtonText = parameter.getString(stringId);
        	parameter.positiveButtonListener = listener;
        	return this;
        }
        
        public Builder setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
        	parameter.positiveButtonText = text;
        	parameter.positiveButtonListener = listener;
        	return this;
        }

        /**
         * highlight only changes the button's look in buildView, adding a red background, white
         * text and a shadow.
         */
        public Builder setPositiveButton(int stringId, DialogInterface.OnClickListener listener, boolean highlight) {
            parameter.positiveButtonText = parameter.getString(stringId);
            parameter.positiveButtonListener = listener;
            parameter.positiveButtonHighlight = highlight;
            return this;
        }
        
        public Builder setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener, boolean highlight) {
            parameter.positiveButtonText = text;
            parameter.positiveButtonListener = listener;
            parameter.positiveButtonHighlight = highlight;
            return this;
        }
        
        /**
         * The click handler in buildView dismisses the fragment after any listener. The dismiss
         * listener therefore mainly matters to code that calls it with another DialogInterface.
         */
        public Builder setSimplePositiveButton() {
            parameter.positiveButtonText = parameter.getString(R.string.ok);
            parameter.positiveButtonListener = parameter.dismissClickListener;
            return this;
        }

        
        public Builder setNegativeButton(int stringId, DialogInterface.OnClickListener listener) {
        	parameter.negativeButtonText = parameter.getString(stringId);
        	parameter.negativeButtonListener = listener;
        	return this;
        }
        
        public Builder setNegativeButton(CharSequence text, DialogInterface.OnClickListener listener) {
        	parameter.negativeButtonText = text;
        	parameter.negativeButtonListener = listener;
        	return this;
        }

        public Builder setSimpleNegativeButton() {
            parameter.negativeButtonText = parameter.getString(R.string.cancel);
            parameter.negativeButtonListener = parameter.dismissClickListener;
            return this;
        }

        
        public Builder setOnCancelListener(DialogInterface.OnCancelListener listener) {
        	parameter.cancelListener = listener;
        	return this;
        }
        
        public Builder setView(View view) {
        	parameter.inflatedView = view;
        	return this;
        }
        
        public Builder setIcon(int iconResId) {
        	parameter.iconResId = iconResId;
        	return this;
        }

		/**
		 * The parameter is assigned by reference and not stored in the fragment's arguments. An
		 * instance the system recreates later has no parameter, and onCreateView then dismisses
		 * it.
		 */
		@Override
		public AlertDialogFragment create() {
			AlertDialogFragment dialogFragment = (AlertDialogFragment) super.create();
			dialogFragment.parameter = this.parameter;
			return dialogFragment;
		}
    }

	private TextView dialogTitleText;
	private ViewGroup bodyLayout;
	private TextView dialogMessage;
	private TextView negativeButton;
	private TextView positiveButton;
	private View dialogTitleLine;
	private DialogParameter parameter;
	/**
	 * Set by onStop and never cleared, so it marks that the fragment has been stopped at least
	 * once.
	 */
	private boolean stoped = false;
	
	/**
	 * The IME flag is set on the dialog window before the view is built. Without a parameter, no
	 * view is returned and setShowsDialog(false) stops the fragment from trying to show a dialog
	 * for it.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = null;
		if (parameter != null) {
			Dialog dialog = getDialog();
			if (dialog != null) {
				Window window = dialog.getWindow();
				if (window != null) {
					window.setFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM, WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);    
				}
			}
			view = buildView(inflater, null);
		} else {
			dismiss();
			setShowsDialog(false);
		}
		return view;
	}
	

    /**
     * A stop followed by a restart, as when the user leaves and returns to the activity, closes
     * the dialog instead of showing it again.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (true == stoped) {
            dismiss();
        }
    }
    
    @Override
    public void onStop() {
        super.onStop();
        stoped = true;
    }
	
	/**
	 * onCreateView passes a null container, so the layout is inflated detached and any root layout
	 * params come only from the dialog window.
	 */
	public View buildView(LayoutInflater inflater, ViewGroup container) {
		View view = inflater.inflate(R.layout.alert_dialog_fragment, container, false);
		if (parameter != null) {
			dialogTitleText = (TextView)view.findViewById(R.id.dialog_title_text);
			dialogTitleLine = view.findViewById(R.id.dialog_title_line);
			bodyLayout = (ViewGroup)view.findViewById(R.id.dialog_body_layout);
			dialogMessage = (TextView)view.findViewById(R.id.dialog_message);
			negativeButton = (TextView)view.findViewById(R.id.dialog_negative_button);
			positiveButton = (TextView)view.findViewById(R.id.dialog_positive_button);
            
            // The title shows whenever one is set; with no title it is hidden along with its
            // divider line.
            if (null != parameter.title) {
                dialogTitleText.setText(parameter.title);
            } else {
                dialogTitleText.setVisibility(View.GONE);
                dialogTitleLine.setVisibility(View.GONE);
            }

            // Without a message the layout's default text for dialog_message stays in place,
            // unless a custom view replaces it below.
            if (null != parameter.message) {
                dialogMessage.setText(parameter.message);
            }
            
            // A custom view replaces the message. It is detached from any former parent first,
            // because addView throws IllegalStateException for a view that already has one, as
            // happens when the same view is reused for a second dialog.
            if (null != parameter.inflatedView) {
                bodyLayout.removeView(dialogMessage);
                ViewParent parent = parameter.inflatedView.getParent();
                if (null != parent) {
                    ViewGroup parentViewGroup = (ViewGroup) parent;
                    parentViewGroup.removeView(parameter.inflatedView);
                }
                bodyLayout.addView(parameter.inflatedView);
            }
            
            if (null != parameter.negativeButtonText) {
                negativeButton.setText(parameter.negativeButtonText);
                
                // The bottom padding keeps the label clear of the shadow drawn under the button.
                negativeButton.setPadding(0, 0, 0, getResources().getDimensionPixelSize(R.dimen.dialog_button_under_shadow_height));
                
                negativeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // lets the listener close this fragment as it would an AlertDialog
                        DialogInterface dialogInterface = new DialogInterface() {
                            public void cancel() {
                                AlertDialogFragment.this.dismissAllowingStateLossRe();
                            }
                            public void dismiss() {
                                AlertDialogFragment.this.dismissAllowingStateLossRe();
                            }
                        };
                        
                        if (null != parameter.negativeButtonListener) {
                            parameter.negativeButtonListener.onClick(dialogInterface, DialogInterface.BUTTON_NEGATIVE);
                        }
                        // The fragment closes after every click whether or not the listener
                        // dismissed it. A second dismiss only posts another task through the
                        // handler.
                        AlertDialogFragment.this.dismissAllowingStateLossRe();
                    }
                });
            } else {
                negativeButton.setVisibility(View.GONE);
            }
            
            if (null != parameter.positiveButtonText) {
                positiveButton.setText(parameter.positiveButtonText);
                
                positiveButton.setPadding(0, 0, 0, getResources().getDimensionPixelSize(R.dimen.dialog_button_under_shadow_height));
                
                if (true == parameter.positiveButtonHighlight) {
                    positiveButton.setBackgroundResource(R.drawable.selector_popup_dialog_red);
                    positiveButton.setTextColor(0xFFFFFFFF);
                    positiveButton.setShadowLayer(1.0F, 0.0F, 2.0F, Color.argb(128, 0, 0, 0));
                    
                    // setBackgroundResource can replace a view's padding with that of the
                    // drawable, so the shadow padding is applied again after the background
                    // changes.
                    positiveButton.setPadding(0, 0, 0, getResources().getDimensionPixelSize(R.dimen.dialog_button_under_shadow_height));
                }
                
                positiveButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // lets the listener close this fragment as it would an AlertDialog
                        DialogInterface dialogInterface = new DialogInterface() {
                            public void cancel() {
                                AlertDialogFragment.this.dismissAllowingStateLossRe();
                            }
                            public void dismiss() {
                                AlertDialogFragment.this.dismissAllowingStateLossRe();
                            }
                        };
                        
                        if (null != parameter.positiveButtonListener) {
                            parameter.positiveButtonListener.onClick(dialogInterface, DialogInterface.BUTTON_POSITIVE);
                        }
                        AlertDialogFragment.this.dismissAllowingStateLossRe();
                    }
                });
            } else {
                positiveButton.setVisibility(View.GONE);
            }
            
            // With only one button, that button gets the btn03 background. For example, a builder
            // that only called setSimplePositiveButton leaves negative text and listener null, so
            // the positive button is restyled. If both buttons are absent the first branch is
            // taken, but that button is already hidden.
            if (null == parameter.negativeButtonText && null == parameter.negativeButtonListener) {
                positiveButton.setBackgroundResource(R.drawable.selector_popup_dialog_btn03);
                
                positiveButton.setPadding(0, 0, 0, getResources().getDimensionPixelSize(R.dimen.dialog_button_under_shadow_height));
            } else if (null == parameter.positiveButtonText && null == parameter.positiveButtonListener) {
                negativeButton.setBackgroundResource(R.drawable.selector_popup_dialog_btn03);
                
                negativeButton.setPadding(0, 0, 0, getResources().getDimensionPixelSize(R.dimen.dialog_button_under_shadow_height));
            }
		}
		return view;
	}

	/**
	 * Before buildView has run (the dialog not shown yet) the title is kept for buildView.
	 */
	public void setTitle(CharSequence title) {
		if (null == dialogTitleText) {
			parameter.title = title;
		} else if (null != title) {
			dialogTitleText.setText(title);
		} else {
			dialogTitleText.setVisibility(View.GONE);
			dialogTitleLine.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Plain holder shared between Builder and fragment. Fields are package-visible so the builder
	 * writes them directly, and the activity reference is kept only to resolve strings and arrays.
	 */
	protected static final class DialogParameter {
		final FragmentActivity fragmentActivity;
		CharSequence title;
		CharSequence message;
		CharSequence positiveButtonText;
		CharSequence negativeButtonText;
		boolean isSingleChoice;

		boolean positiveButtonHighlight = false;

		CharSequence[] items;
		int checkedItem;
		ListAdapter adapter;
		DialogInterface.OnClickListener listener;
		DialogInterface.OnClickListener positiveButtonListener;
		DialogInterface.OnClickListener negativeButtonListener;
		DialogInterface.OnCancelListener cancelListener;
		View inflatedView;
		int iconResId = -1;
		/**
		 * A null dialog is ignored; otherwise closing is left to DialogHelper.dismissSafe.
		 */
		public final DialogInterface.OnClickListener dismissClickListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (null != dialog) {
                    DialogHelper.dismissSafe(dialog);
                }
            }
        };
		
		protected DialogParameter(FragmentActivity fragmentActivity) {
			this.fragmentActivity = fragmentActivity;
		}
		
		public String getString(int stringId) {
			return fragmentActivity.getString(stringId);
		}
		
		public CharSequence[] getTextArray(int itemsId) {
			return fragmentActivity.getResources().getTextArray(itemsId);
		}
	}
}
