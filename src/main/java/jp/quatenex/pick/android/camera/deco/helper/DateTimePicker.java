/*
 * Shows date and time picker dialogs on an Activity and reports either the chosen value as a
 * DateTimeProperties or a cancellation to an OnDateTimeSetCompletedListener. Each show method
 * follows the same steps. It resets its own pair of done and cancel flags, builds the platform
 * dialog seeded with the current date or time, and wires the Done button, the Cancel button and
 * the back key. It then passes the dialog to AlertDialogHelper.showDialogSafely. The flags are
 * shared between that dialog's callbacks, so a value is reported at most once and never after a
 * cancel. Each button or back press is also logged through sendNClickEvent when an area code was
 * given.
 */
package jp.quatenex.pick.android.camera.deco.helper;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.DatePickerDialog.OnDateSetListener;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.app.TimePickerDialog.OnTimeSetListener;
import android.content.DialogInterface;
import android.os.Build;
import android.view.KeyEvent;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TimePicker;

import java.lang.reflect.Field;
import java.util.Calendar;

import jp.quatenex.android.commons.lang.StringUtils;
import jp.quatenex.pick.R;
import jp.quatenex.pick.android.camera.deco.stamp.DateTimeProperties;
import jp.quatenex.pick.android.camera.deco.stamp.HourType;
import jp.quatenex.pick.android.common.helper.AlertDialogHelper;
import jp.quatenex.pick.android.nstat.NStatHelper;

public class DateTimePicker {
	private Activity owner;
	/**
	 * areaCode may be null or blank, in which case sendNClickEvent logs nothing.
	 */
	public DateTimePicker(Activity owner, String areaCode) {
		this.owner = owner;
		this.areaCode = areaCode;
	}
	
	public DateTimePicker(Activity owner) {
		this(owner, null);
	}

	/**같은 종류의 이벤트를 동시에 보내면서 두번씩 보내지는 것을 방지한다.*/
	private boolean datePickerCancelBtnClicked = false;
	/**
	 * The time flags are reset in showTimePickerDialog, set by the time dialog's callbacks, and
	 * read in onTimeSet.
	 */
	private boolean timePickerCancelBtnClicked = false;
	private boolean datePickerDoneBtnClicked = false;
	private boolean timePickerDoneBtnClicked = false;
	
	/**버튼 클릭에 따른 액션 이벤트를 전달하는 리스너*/
	public static interface OnDateTimeSetCompletedListener {
		public void onSetCompleted(DateTimeProperties properties);
		public void onCancel();
	}

	/** 날짜 선택 다이얼로그를 띄운다**/
	public void showDatePickerDialog(OnDateTimeSetCompletedListener listener) {
		showDatePickerDialog(listener, true);
	}
	
	public void showDatePickerDialog(final OnDateTimeSetCompletedListener listener, final boolean showYear) {
		// Reset before each new dialog so that a done or cancel from an earlier dialog does not
		// suppress this dialog's result.
		datePickerCancelBtnClicked = false;
		datePickerDoneBtnClicked = false;
		OnDateSetListener dateSetListener = new OnDateSetListener() {
			@Override
			public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
				// 한번만 처리한다
				if (!datePickerCancelBtnClicked && !datePickerDoneBtnClicked) {
					sendNClickEvent("donebutton");

					if (listener != null) {
						// DatePicker months are zero-based, so adding one gives the calendar
						// month; for example, monthOfYear 0 becomes 1 for January.
						listener.onSetCompleted(new DateTimeProperties(year, monthOfYear + 1, dayOfMonth));
					}
					
					// Set after reporting so that any later onDateSet call from this dialog is
					// ignored.
					datePickerDoneBtnClicked = true;
				}
			}
		};
		
		//	CHECKSTYLE:OFF
		Calendar calendar = Calendar.getInstance();
		DatePickerDialog datePickerDialog = null;
		// On Honeycomb and later the holo light theme is passed; older versions use the
		// default-theme constructor. In both cases the picker starts at today's date.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			datePickerDialog = new DatePickerDialog(owner, AlertDialog.THEME_HOLO_LIGHT,
					dateSetListener,
					calendar.get(Calendar.YEAR),
					calendar.get(Calendar.MONTH),
					calendar.get(Calendar.DAY_OF_MONTH));
		} else {
			datePickerDialog = new DatePickerDialog(owner, dateSetListener,
					calendar.get(Calendar.YEAR),
					calendar.get(Calendar.MONTH),
					calendar.get(Calendar.DAY_OF_MONTH));
		}
		// CHECKSTYLE:ON		
		datePickerDialog.setTitle(R.string.enter_date);
		
		// The dialog itself is the Done listener, so pressing Done goes through the dialog's own
		// click handling, which calls dateSetListener.onDateSet.
		datePickerDialog.setButton(Dialog.BUTTON_POSITIVE, owner.getString(R.string.done), datePickerDialog);
		datePickerDialog.setButton(Dialog.BUTTON_NEGATIVE, owner.getString(R.string.cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				sendNClickEvent("cancelbutton");
				
				// Marking the cancel makes any later onDateSet call skip reporting a date.
				datePickerCancelBtnClicked = true;
				if (listener != null) {
					listener.onCancel();
				}
			}
		});
		
		datePickerDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				// Only the key-up of back is acted on, so one press calls onCancel once rather
				// than again on key-down.
				if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
					
					sendNClickEvent("backbutton");
					
					datePickerCancelBtnClicked = true;
					if (listener != null) {
						listener.onCancel();
					}
				}
				// Returning false leaves the key event unconsumed, so the dialog still handles
				// back and closes.
				return false;
			}
		});
		
		setYearPickerVisbility(datePickerDialog, showYear);
		AlertDialogHelper.showDialogSafely(datePickerDialog, owner);
	}
	
	/**
	 * Hides the year column only when showYear is false. It finds private fields named mYearPicker
	 * or mYearSpinner among the fields declared on the picker's runtime class and sets them to
	 * GONE. Any exception is swallowed, which leaves the year visible.
	 */
	private void setYearPickerVisbility(DatePickerDialog datePickerDialog, boolean showYear) {
		try {
			if (datePickerDialog != null && !showYear) {
				DatePicker datePicker = datePickerDialog.getDatePicker();

				Field[] datePickerFields = datePicker.getClass().getDeclaredFields();

				for (Field datePickerField : datePickerFields) {
					if (datePickerField.getName().equals("mYearPicker") 
							|| datePickerField.getName().equals("mYearSpinner")) 
					{
						datePickerField.setAccessible(true);
						Object yearPicker = new Object();
						yearPicker = datePickerField.get(datePicker);
						((View) yearPicker).setVisibility(View.GONE);
					}
				}
			}
		} catch (Exception e) {
			
		}
	}

	/** 시간 선택 다이얼로그를 띄운다**/
	public void showTimePickerDialog(OnDateTimeSetCompletedListener listener, final boolean is24Hour) {
		timePickerCancelBtnClicked = false;
		timePickerDoneBtnClicked = false;
		// Copied into a final local so the anonymous callbacks below can use it.
		final OnDateTimeSetCompletedListener onDateTimeSetCompletedListener = listener;
		OnTimeSetListener onTimeSetListener = new OnTimeSetListener() {
			@Override
			public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
				// Delegates to onTimeSet, which holds the once-only check shared with the cancel
				// handlers.
				DateTimePicker.this.onTimeSet(onDateTimeSetCompletedListener, is24Hour, hourOfDay, minute);
			}
		};

		Calendar calendar = Calendar.getInstance();
		//	CHECKSTYLE:OFF
		TimePickerDialog timePickerDialog = null;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			timePickerDialog = new TimePickerDialog(owner, AlertDialog.THEME_HOLO_LIGHT, onTimeSetListener,
					calendar.get(Calendar.HOUR_OF_DAY),
					calendar.get(Calendar.MINUTE),
					is24Hour);
		} else {
			timePickerDialog = new TimePickerDialog(owner, onTimeSetListener,
					calendar.get(Calendar.HOUR_OF_DAY),
					calendar.get(Calendar.MINUTE),
					is24Hour);
		}
		//	CHECKSTYLE:ON
		
		timePickerDialog.setTitle(R.string.enter_time);
		// As with the date dialog, the dialog handles Done itself and calls onTimeSetListener.
		timePickerDialog.setButton(Dialog.BUTTON_POSITIVE, owner.getString(R.string.done), timePickerDialog);
		timePickerDialog.setButton(Dialog.BUTTON_NEGATIVE, owner.getString(R.string.cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				sendNClickEvent("cancelbutton");
				
				timePickerCancelBtnClicked = true;
				if (onDateTimeSetCompletedListener != null) {
					onDateTimeSetCompletedListener.onCancel();
				}
			}
		});
		timePickerDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
					
					sendNClickEvent("backbutton");
					
					timePickerCancelBtnClicked = true;
					if (onDateTimeSetCompletedListener != null) {
						onDateTimeSetCompletedListener.onCancel();
					}
				}
				return false;
			}
		});
		
		AlertDialogHelper.showDialogSafely(timePickerDialog, owner);
	}

	/**
	 * Converts the picked 24-hour value for 12-hour display. For example, hourOfDay 0 gives AM
	 * with hour 12, and hourOfDay 15 gives PM with hour 3. In 24-hour mode the hour passes through
	 * unchanged with HourType.NONE.
	 */
	private void onTimeSet(OnDateTimeSetCompletedListener listener, boolean is24Hour, int hourOfDay, int minute) {
		if (!timePickerCancelBtnClicked && !timePickerDoneBtnClicked) {
			// The Calendar is used only to derive AM_PM and the 12-hour HOUR field from hourOfDay;
			// its date part is ignored.
			Calendar calendar = Calendar.getInstance();    
			calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);  
			calendar.set(Calendar.MINUTE, minute);
			HourType hourType;
			if (!is24Hour) {
				if (calendar.get(Calendar.AM_PM) == Calendar.AM) {
					hourType = HourType.AM;
				} else {
					hourType = HourType.PM;
				}
				
				if (calendar.get(Calendar.HOUR) == 0) {
					hourOfDay = 12;
				} else {
					hourOfDay = calendar.get(Calendar.HOUR);
				}
			} else {
				hourType = HourType.NONE;
			}
			
			if (listener != null) {
				listener.onSetCompleted(new DateTimeProperties(hourType, hourOfDay, minute));
			}
			
			// Blocks repeat reports from this dialog until showTimePickerDialog resets the flag.
			timePickerDoneBtnClicked = true;
		}
	}
	
	private String areaCode;
	private void sendNClickEvent(String itemCode) {
		if (!StringUtils.isBlank(areaCode)) {
			NStatHelper.sendEvent(areaCode, itemCode);
		}
	}
}
