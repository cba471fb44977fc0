/*
 * Static helpers around SoundProvider for the sound-settings UI. They decide whether a type needs
 * a choice dialog, switch a type between its first two entries, and check that a SoundData's file
 * exists as a raw resource. They also show a single-choice dialog that previews each tapped row
 * and saves it only on OK. The dialog's listeners share the static selectedItem, which a row tap
 * sets and OK, cancel or dismissal by cancel resets to NOT_SELECTED.
 */
package jp.quatenex.pick.android.sound;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import jp.quatenex.pick.R;
import jp.quatenex.pick.android.common.util.GraphicUtils;

public class SoundUtility {

	private final static int NOT_SELECTED = -1;
	/**
	 * Shared by every dialog this class shows. It holds the index of the last tapped row until OK,
	 * Cancel or a cancel event clears it.
	 */
	private static int selectedItem = NOT_SELECTED;
	
	/**
	 * True only when the type has more than two entries; for example, 3 entries need a dialog and
	 * 2 do not.
	 */
	public static boolean needSelectDialog(Context c, SoundProvider.TYPE soundType) {
		boolean need = false;
		SoundProvider sp = SoundProvider.getInstance(c);
		SoundData[] arrSoundData = sp.getSoundDataArray(soundType);
		if (2 < arrSoundData.length) {
			need = true;
		}
		return need;
	}
	
	public static void enableSound(Context c, SoundProvider.TYPE soundType, boolean enable) {
		SoundProvider sp = SoundProvider.getInstance(c);
		SoundData[] arrSoundData = sp.getSoundDataArray(soundType);
		// Enabling selects entry 1's id and disabling selects entry 0's, so the type must have at
		// least two entries.
		sp.setSound(soundType, (enable ? arrSoundData[1].soundId : arrSoundData[0].soundId));
	}
	
	
	
	
	public static void selectSoundDialog(final FragmentActivity activity, final SoundProvider.TYPE type, String title, final OnDlgClickListener onDlgClickListener) {

		final SoundProvider soundProvider = SoundProvider.getInstance(activity.getApplicationContext());
		final SoundData[] soundDatas = soundProvider.getSoundDataArray(type);
		String[] listArray = new String[soundDatas.length];
		
		for (int i = 0; i < soundDatas.length; i++) {
			listArray[i] = soundDatas[i].soundName;
		}
		
		// Finds the row that matches the saved id so it shows as checked. If no entry matches, row
		// 0 is preselected.
		int selectedId = soundProvider.getSoundId(type);
		int currentIndex = 0;
		for (int i = 0; i < soundDatas.length; i++) {
			if (selectedId == soundDatas[i].soundId) {
				currentIndex = i;
				break;
			}
		}

		SoundSelectDialogAdapter adapter
			= new SoundSelectDialogAdapter(activity, listArray);

		final Dialog dialog = new AlertDialog.Builder(activity)
				.setSingleChoiceItems(adapter, currentIndex, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// A tap only records the row and previews its sound. Nothing is saved
						// until OK.
						selectedItem = which;
						soundProvider.play(type, soundDatas[selectedItem].soundId);
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						selectedItem = NOT_SELECTED;
					}
				})
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// Pressing OK without tapping a row keeps the saved sound unchanged.
						if (NOT_SELECTED != selectedItem) {
							soundProvider.setSound(type, soundDatas[selectedItem].soundId);
						}
						selectedItem = NOT_SELECTED;

						if( onDlgClickListener != null )
							onDlgClickListener.onClickPositiveButton();
					}
				})
				.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						selectedItem = NOT_SELECTED;

						if( onDlgClickListener != null )
							onDlgClickListener.onClickNegativeButton();
					}
				}).create();
		
		dialog.show();
	}

	/**
	 * Checks only entries whose id is neither 0 nor -1 and whose file name is not empty.
	 * getIdentifier returns 0 when no raw resource has that name, which marks the entry invalid.
	 * Reserved ids and empty names always give false.
	 */
	public static boolean isInvalidSoundFile(Context context,
			SoundData soundData) {
		boolean isInvalidSoundFile = false;
		
		if (0 != soundData.soundId && -1 != soundData.soundId && !"".equals(soundData.soundFile)) {
			int soundFileID = context.getResources().getIdentifier(soundData.soundFile, "raw", context.getPackageName());
			if (0 == soundFileID) {
				isInvalidSoundFile = true;
			}
		}
		
		return isInvalidSoundFile;
		
	}
	
	/**
	 * Reuses row views and keeps each row's TextView in the view tag, so later binds skip
	 * findViewById.
	 */
	private final static class SoundSelectDialogAdapter extends ArrayAdapter<String> {
		private final static int LAYOUT_RES = android.R.layout.simple_list_item_single_choice;
		private final LayoutInflater inflater;

		private CharSequence[] listArray;

		public SoundSelectDialogAdapter(Context context, String[] listArray) {
			super(context, LAYOUT_RES, listArray);
			inflater = LayoutInflater.from(context);
			this.listArray = listArray;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			TextView textView = null;
			if (convertView == null) {
				convertView = inflater.inflate(LAYOUT_RES, null);
				textView = (TextView) convertView.findViewById(android.R.id.text1);
				// Sets a minimum row height of 48 dp, converted to pixels by
				// GraphicUtils.dipsToPixels.
				textView.setMinHeight(GraphicUtils.dipsToPixels(48.0F));
				textView.setIncludeFontPadding(false);
				convertView.setTag(textView);
			} else {
				textView = (TextView) convertView.getTag();
			}

			textView.setText(listArray[position]);

			return convertView;
		}
	}

	/**
	 * Optional callbacks that run after the dialog's buttons. The positive callback runs after any
	 * tapped selection has been saved.
	 */
	public interface OnDlgClickListener
	{
		public void onClickPositiveButton();
		public void onClickNegativeButton();
	}
}
