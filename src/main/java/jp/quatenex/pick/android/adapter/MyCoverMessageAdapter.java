/*
 * Shows the user's own cover messages as one list that mixes month separator rows with message
 * rows. The message's viewType picks the layout, the holder fields and the binding method, and
 * getItemViewType exposes the same enum so the list view only recycles rows of a matching type. A
 * message row's state decides whether its text balloon, a blind placeholder or nothing is shown. A
 * long press on a released balloon reports that message to the registered
 * OnMyCoverMessageListener.
 */
package jp.quatenex.pick.android.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Locale;

import jp.quatenex.pick.R;
import jp.quatenex.pick.android.helper.frame.MyHeaderFrame;
import jp.quatenex.pick.android.model.container.ListContainer;
import jp.quatenex.pick.android.model.domain.cover.UserCoverMessage;
import jp.quatenex.pick.android.util.DateUtils;

public class MyCoverMessageAdapter extends BaseAdapter {
	/**
	 * Called with the long-pressed balloon view and the message at the position stored on it.
	 */
	public static interface OnMyCoverMessageListener {
		void onMessageSelect(View view, UserCoverMessage message);
	}

	private final Activity						owner;
	private ListContainer<UserCoverMessage>		listContainer;
	private final LayoutInflater				inflater;
	private String								AREA_CODE								= "";

	/**
	 * Computed once when the adapter is built and applied as the max width of every message text
	 * view created afterwards.
	 */
	private final int maxWidthMessage;

	/**
	 * Stays null until setOnMyCoverMessageListener is called; until then long presses are not
	 * consumed.
	 */
	OnMyCoverMessageListener					onMyCoverMessageListener				= null;

	public MyCoverMessageAdapter(Activity context, ListContainer<UserCoverMessage> containter, String areaCode) {
		owner = context;
		inflater = LayoutInflater.from(context);
		listContainer = containter;
		AREA_CODE = areaCode;

		maxWidthMessage = MyHeaderFrame.getMessageTextViewWidth(owner);
	}

	public void setOnMyCoverMessageListener(OnMyCoverMessageListener listener) {
		onMyCoverMessageListener = listener;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		final UserCoverMessage message = listContainer.get(position);

		// Inflates and builds a holder only for new rows. A recycled view is assumed to carry a
		// holder of the same view type, which getItemViewType and getViewTypeCount guarantee.
		if (view == null) {
			view = inflateView(message);
			ViewHolder holder = makeHolder(view, message);
			view.setTag(holder);
		}

		final ViewHolder holder = (ViewHolder) view.getTag();
		setContent(holder, position, message);

		return view;
	}

	private View inflateView(UserCoverMessage message) {
		int layout = 0;

		switch (message.viewType) {
			case VIEW_SEPARATOR:
				layout = R.layout.my_message_separator_item;
				break;
			case VIEW_MESSAGE:
				layout = R.layout.my_message_item;
				break;
		}

		// Inflated without a parent, so the new row view is not attached to any parent here.
		return inflater.inflate(layout, null);
	}

	/**
	 * Only the fields used by this row's view type are filled; the fields for the other type stay
	 * null.
	 */
	private ViewHolder makeHolder(View view, UserCoverMessage message) {
		final ViewHolder holder = new ViewHolder();

		switch (message.viewType) {
			case VIEW_SEPARATOR:
				holder.padding = view.findViewById(R.id.my_message_separator_padding);
				holder.monthText = (TextView) view.findViewById(R.id.my_message_separator_month);
				break;
			case VIEW_MESSAGE:
				holder.myMessageBlind = view.findViewById(R.id.my_message_blind);
				holder.coverMessageBalloon = (FrameLayout) view.findViewById(R.id.my_message_balloon);
				holder.coverMessage = (TextView) view.findViewById(R.id.my_message_content);
				holder.timeText = (TextView) view.findViewById(R.id.my_message_time);

				// One shared listener serves every balloon; it finds the message through the
				// position tag set while binding, not through the holder.
				holder.coverMessageBalloon.setOnLongClickListener(onMessageLongClickListener);

				holder.coverMessage.setMaxWidth(maxWidthMessage);
				break;
		}

		return holder;
	}

	private void setContent(ViewHolder holder, int position, UserCoverMessage message) {
		switch (message.viewType) {
			case VIEW_SEPARATOR:
				setSeparator(holder, position, message);
				break;
			case VIEW_MESSAGE:
				setMessage(holder, position, message);
				break;
		}
	}

	private void setSeparator(ViewHolder holder, int position, UserCoverMessage message) {
		// The first row gets no top padding so the list does not open with a gap; every later
		// separator keeps its padding.
		if (position == 0) {
			// separator base padding
			holder.padding.setVisibility(View.GONE);
		} else {
			holder.padding.setVisibility(View.VISIBLE);
		}

		// Formats as the four-digit year, a dot and the month number without zero padding. The US
		// locale keeps the digits unaffected by the device's locale.
		final SimpleDateFormat sdf = new SimpleDateFormat("yyyy.M", Locale.US);
		final String month = sdf.format(message.month);

		holder.monthText.setText(month);
	}

	private void setMessage(ViewHolder holder, int position, UserCoverMessage message) {
		// RELEASE shows the text and time, BLIND and BLIND_TOP show only the blind view, and any
		// other status hides all three views. Each branch sets all three views, because the row
		// may be a recycled one left in another state.
		switch (message.status) {
			case RELEASE:
				holder.myMessageBlind.setVisibility(View.GONE);
				holder.coverMessageBalloon.setVisibility(View.VISIBLE);
				holder.timeText.setVisibility(View.VISIBLE);

				// The tag is refreshed on each bind so the long-click handler reads the position
				// this row now shows.
				holder.coverMessageBalloon.setTag(R.id.tag_position, position);
				holder.coverMessage.setText(message.message);

				// The pattern puts month/day on one line and a 24-hour time on the next line.
				final String time = DateUtils.getDateString(message.created, "M/d\nHH:mm");
				holder.timeText.setText(time);

				if (true == message.newAdded) {
					// The flag is cleared before animating, so the insert animation plays only on
					// the first bind of a new message and not every time the row scrolls back into
					// view.
					message.newAdded = false;
					final Animation animation = AnimationUtils.loadAnimation(owner, R.anim.message_item_insert);
					holder.coverMessageBalloon.startAnimation(animation);
				}
				break;

			case BLIND_TOP:
			case BLIND:
				holder.myMessageBlind.setVisibility(View.VISIBLE);
				holder.coverMessageBalloon.setVisibility(View.GONE);
				holder.timeText.setVisibility(View.GONE);
				break;

			default:
				holder.myMessageBlind.setVisibility(View.GONE);
				holder.coverMessageBalloon.setVisibility(View.GONE);
				holder.timeText.setVisibility(View.GONE);
				break;
		}
	}

	private final View.OnLongClickListener	onMessageLongClickListener		= new View.OnLongClickListener() {

																		@Override
																		public boolean onLongClick(View view) {
																			// Only released balloons are visible and tagged; a
																			// view without an Integer tag falls through and
																			// returns false.
																			final Object tag = view.getTag(R.id.tag_position);
																			if (tag instanceof Integer) {
																				final int pos = (Integer) tag;
																				// The message is read from the container at press
																				// time using the stored position, so it reflects the
																				// list as it is then.
																				final UserCoverMessage message = listContainer.get(pos);
																				if (null != onMyCoverMessageListener) {
																					onMyCoverMessageListener.onMessageSelect(view, message);
																					// The press is consumed only when a listener
																					// receives it; otherwise returning false leaves it
																					// to default long-click handling.
																					return true;
																				}
																			}
																			return false;
																		}
																	};

	public Object getItem(int position) {
		return listContainer.get(position);
	}

	public int getCount() {
		return listContainer.size();
	}

	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getItemViewType(int position) {
		final UserCoverMessage message = listContainer.get(position);
		// The enum ordinal is used as the view type id. It stays below getViewTypeCount because
		// that count is the number of enum values.
		return message.viewType.ordinal();
	}

	@Override
	public int getViewTypeCount() {
		return UserCoverMessage.ViewType.values().length;
	}

	/**
	 * A single holder class serves both row types; which fields are non-null depends on the view
	 * type it was built for.
	 */
	protected static final class ViewHolder {
		// For VIEW_SEPARATOR
		TextView	monthText;
		View		padding;

		// For VIEW_MESSAGE
		View			myMessageBlind;
		TextView		coverMessage;
		FrameLayout		coverMessageBalloon;
		TextView		timeText;
	}

}
