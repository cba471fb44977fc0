/*
 * Shared rollback animation length in milliseconds and the gesture positions tracked by the list
 * helpers.
 */
package jp.quatenex.common.android.widget.listview;

public class ListViewConstant {
	public static final int SCROLL_TIME_MILLIS = 300;
	public enum POSITION { TOP_EDGE, HEADER, NONE, FOOTER }
}
