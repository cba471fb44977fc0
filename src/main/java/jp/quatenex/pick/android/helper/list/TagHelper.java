/*
 * Helpers for the tag home and country tag lists: row and supply type enums, view inflation per
 * row type, row heights, restoring the list position after data changes, and loading the bundled
 * country list. getConvertView and getTagHomeItemViewHeight map a RowType to a layout and to a
 * pixel height. getRestoreListViewPosition finds where a remembered top item now sits.
 * loadCountryList reads a JSON raw resource through GSONHandler and can insert one SEPARATOR row
 * before each run of names that share a first character.
 */
package jp.quatenex.pick.android.helper.list;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.io.IOException;
import java.io.InputStream;

import jp.quatenex.pick.R;
import jp.quatenex.pick.android.model.ServerResponse;
import jp.quatenex.pick.android.model.container.ListContainer;
import jp.quatenex.pick.android.model.domain.tag.Tag;
import jp.quatenex.pick.android.model.domain.tag.TagCountry;
import jp.quatenex.pick.android.model.domain.tag.TagHome;
import jp.quatenex.pick.android.model.parser.GSONHandler;
import com.google.gson.reflect.TypeToken;
import jp.quatenex.pick.android.util.DeviceUtils;

public class TagHelper {

	public enum RowType {

		/**
		 * 홈 > 즐겨찾기
		 */
		FAVORITE,

		/**
		 * 홈 > 인기하고 있는 업데이트가 있는 타그
		 */
		POPULAR,

		/**
		 * 홈 > Pick! 타그
		 */
		CONTENT,

		/**
		 * 홈 > 즐겨찾기 예외처리(Pick!에서 발견하기 템플릿)
		 */
		FAVORITE_EXCEPTION,

		/**
		 * 홈 > 인기하고 있는 업데이트가 있는 타그 예외처리(Pick!에서 발견하기 템플릿)
		 */
		POPULAR_EXCEPTION,

		/**
		 * 구분자
		 */
		SEPARATOR,

		/**
		 * 구분자 (아이콘을 포함)
		 */
		SEPARATOR_WITH_ICON,

		/**
		 * TEXT 뷰
		 */
		TEXT,

		/**
		 * 로딩 뷰
		 */
		PROGRESS,

		/**
		 * 빈 뷰
		 */
		BLANK;

		/**
		 * Number of row kinds, one per constant.
		 */
		public static int length() {
			return RowType.values().length;
		}

		/**
		 * Maps an ordinal back to its constant; an ordinal outside 0 to length() - 1 throws
		 * ArrayIndexOutOfBoundsException.
		 */
		public static RowType valueOf(int ordinal) {
			return RowType.values()[ordinal];
		}

	}

	public enum SupplyType {

		/** 아직 데이터가 로딩되지 않은 상태일때 비어있는 뷰 (Header, Separator, FavoriteTag...) **/
		HEADER,

		/** 데이터 로딩이 끝난 후 데이터를 표시하는 뷰 (PopularTag, Tag...) **/
		BODY,

		/** 데이터 로딩중 추가로 넣는 뷰 (ProgressBar...) **/
		FOOTER;
	}

	/**
	 * 현재 디바이스 넓이에 한 줄로 나열할 수 있는 최대 아이템 수(최대 10개) 반환
	 * @param res 리소스
	 * @param layoutMargin 좌우 레이아웃 마진
	 * @param itemWidth 아이템 하나의 넓이
	 * @return 나열할 수 있는 아이템 수
	 */
	public static int getMaxItemCount(Resources res, int layoutMargin, int itemWidth) {
		// Counts how many items fit in the screen width less both side margins, up to 10; e.g.
		// width 700, margin 20, item 100 gives 6. Returns 0 when even one does not fit, and 10
		// when ten fit with room left.
		int listContentWidth = DeviceUtils.getWidth() - layoutMargin * 2;

		int _itemCount = 1;
		for (; _itemCount <= 10; _itemCount++) {
			int area = itemWidth * _itemCount;
			if (listContentWidth < area) {
				// Steps back to the last count whose total width still fit.
				_itemCount = _itemCount - 1;
				break;
			} else if (listContentWidth == area) {
				break;
			}
		}

		// The loop ends with the count at 11 when ten items fit with space to spare, which the cap
		// brings back to 10.
		return Math.min(_itemCount, 10);
	}

	/**
	 * Separator, exception, progress and text rows each use one layout whatever the item is, and
	 * BLANK gives an empty hidden View. Other row types depend on the item class; combinations
	 * without a case, such as a TagHome with POPULAR, return null.
	 */
	public static <T extends Tag> View getConvertView(Context context, ViewGroup parent, RowType rowType, T item) {
		View convertView = null;
		switch (rowType) {
		case SEPARATOR:
		case SEPARATOR_WITH_ICON:
			convertView = LayoutInflater.from(context).inflate(R.layout.taglist_separator_item, parent, false);
			break;
		case POPULAR_EXCEPTION:
		case FAVORITE_EXCEPTION:
			convertView = LayoutInflater.from(context).inflate(R.layout.taglist_exception_item, parent, false);
			break;
		case PROGRESS:
			convertView = LayoutInflater.from(context).inflate(R.layout.taglist_progress_item, parent, false);
			break;
		case TEXT:
			convertView = LayoutInflater.from(context).inflate(R.layout.taglist_textview_item, parent, false);
			break;
		case BLANK:
			convertView = new View(context);
			convertView.setVisibility(View.GONE);
			break;
		default:
			if(item instanceof TagHome) {
				switch (rowType) {
				case FAVORITE:
					convertView = LayoutInflater.from(context).inflate(R.layout.taghome_list_item, parent, false);
					break;
				case CONTENT:
					convertView = LayoutInflater.from(context).inflate(R.layout.taghome_item, parent, false);
					break;
				}
			} else if(item instanceof TagCountry) {
				switch (rowType) {
				case FAVORITE:
					convertView = LayoutInflater.from(context).inflate(R.layout.tagcountry_list_item, parent, false);
					break;
				case POPULAR:
					convertView = LayoutInflater.from(context).inflate(R.layout.tagcountry_popular_item, parent, false);
					break;
				case CONTENT:
					convertView = LayoutInflater.from(context).inflate(R.layout.tagcountry_item, parent, false);
					break;
				}
			}
			break;
		}
		return convertView;
	}

	/**
	 * With a non-null parent, this inflate overload attaches the layout to parent and returns
	 * parent itself rather than the new child. A TagCountry whose rowType is not FAVORITE or
	 * POPULAR, or any other kind of Tag, yields null.
	 */
	public static <T extends Tag> View getListItemView(T item, Context context, ViewGroup parent) {
		View view = null;
		if(item instanceof TagHome) {
			view = LayoutInflater.from(context).inflate(R.layout.taghome_list_item_view, parent);
        } else if(item instanceof TagCountry) {
			switch (item.rowType) {
			case FAVORITE:
				view = LayoutInflater.from(context).inflate(R.layout.tagcountry_list_item_view, parent);
				break;
			case POPULAR:
				view = LayoutInflater.from(context).inflate(R.layout.tagcountry_popular_item_view, parent);
				break;
			}
		}
		return view;
	}

	/**
	 * Returns 0 for a null context or rowType, and for row types without a fixed height such as
	 * POPULAR, CONTENT and BLANK.
	 */
	public static int getTagHomeItemViewHeight(Context context, RowType rowType) {
		int result = 0;

		if(context == null || rowType == null) {
			return result;
		}

		Resources res = context.getResources();
		switch (rowType) {
		case SEPARATOR:
		case SEPARATOR_WITH_ICON:
			result = res.getDimensionPixelSize(R.dimen.tag_list_separator_height);
	        break;
		case PROGRESS:
		case FAVORITE_EXCEPTION:
			result = res.getDimensionPixelSize(R.dimen.tag_list_min_height);
			break;
		case TEXT:
			result = res.getDimensionPixelSize(R.dimen.tag_list_textview_min_height);
			break;
		case FAVORITE:
			// A favorite row is as tall as the item width dimension plus the list view margin on
			// both sides.
			int height = res.getDimensionPixelSize(R.dimen.taghome_list_item_width);
			int margin = res.getDimensionPixelSize(R.dimen.taghome_list_view_margin) * 2;
			result = height + margin;
			break;
		}

		return result;
	}

	/**
	 * Returns the list position where beforeTopItem now sits, so the list can be brought back to
	 * the same item after its data changed.
	 */
	public static <U extends Tag> int getRestoreListViewPosition(ListView listView, int beforeTopItemPosition,
			U beforeTopItem) {

		if(listView == null) {
			return 0;
		}

		int headerCount = listView.getHeaderViewsCount();
		int topItemPosition = listView.getFirstVisiblePosition();

		// While the headers are still on top, or when no item was remembered, the current first
		// visible position is kept.
		if(headerCount > topItemPosition || beforeTopItem == null) {
			return topItemPosition;
		}

		int listViewCount = listView.getCount();

        // The old position is tried first, which avoids a scan when the item did not move; items
        // are matched with equals.
        if (beforeTopItemPosition >= 0 && beforeTopItemPosition < listViewCount) {
            U tagItem = (U) listView.getItemAtPosition(beforeTopItemPosition);

            if (tagItem != null && tagItem.equals(beforeTopItem)) {
                return beforeTopItemPosition;
            }
        }

        // Otherwise scans from position 0 for the first equal item; with no match, the current top
        // position is returned.
        for(int i = 0 ; i < listViewCount ; i++) {
            U tagItem = (U) listView.getItemAtPosition(i);
            if(tagItem != null && tagItem.equals(beforeTopItem)) {
                return i;
            }
        }

		return topItemPosition;
	}


    public static ListContainer<TagCountry> loadCountryList(Resources res, boolean forceInsertSeparator) {
        ListContainer<TagCountry> tagCountryList = new ListContainer<TagCountry>();

        // The stream is closed in finally even when parsing throws, and a failure to close is
        // ignored.
        InputStream is = res.openRawResource(R.raw.tag_country);
        try {
            ServerResponse<ListContainer<TagCountry>> serverResponse = GSONHandler.valueOf(is, new TypeToken<ServerResponse<ListContainer<TagCountry>>>(){});
            ListContainer<TagCountry> list = serverResponse.result;
            tagCountryList.mergeMore(list);
        } finally {
            if(is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                }
            }
        }

        // The starting header ' ' makes the first name open a new group. Inserting a separator at
        // i pushes the current tag to i + 1, where the next pass sees the same first character and
        // marks it CONTENT; size() is read on each pass, so the shifted rows are still visited.
        // E.g. Japan, Jordan, Korea become J, Japan, Jordan, K, Korea.
        if(forceInsertSeparator) {
            char header = ' ';
            for (int i = 0; i < tagCountryList.size(); i++) {
                final TagCountry tagCountry = tagCountryList.get(i);
                final char targetHeader = tagCountry.tagName.charAt(0);
                if(header != targetHeader) {
                    header = targetHeader;

                    TagCountry separator = new TagCountry();
                    separator.tagName = String.valueOf(header);
                    separator.rowType = TagHelper.RowType.SEPARATOR;

                    tagCountryList.add(i, separator);
                }  else {
                	tagCountry.rowType = TagHelper.RowType.CONTENT;
                }
            }
        }

        return tagCountryList;
    }

}
