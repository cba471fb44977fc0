/*
 * Keeps the frame picker's data as two ordered lists of FramePropertyModel: overallList holds
 * every non-expired frame, each set followed directly by its subframes, and visibleList holds, in
 * the same relative order, the entries currently shown. init builds both from Frame lists, applies
 * stored image adjustments, then swaps the references. updateListForExpired, updateListForFold and
 * updateListForDetailChanged later edit them. Several steps rely on subframes sitting right after
 * their parent in overallList. newMarkFrameSet collects entries whose new mark is visible.
 */
package jp.quatenex.pick.android.camera.deco.frame;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jp.quatenex.pick.android.common.helper.CalendarHelper;
import jp.quatenex.pick.android.camera.deco.model.BHSTProperties;
import jp.quatenex.pick.android.camera.deco.model.DecoImageProperties;
import jp.quatenex.pick.android.camera.resource.model.BaseFrame;
import jp.quatenex.pick.android.camera.resource.model.Frame;

public class FrameListContainer {
	private List<FramePropertyModel> overallList = new ArrayList<FramePropertyModel>();
	private List<FramePropertyModel> visibleList = new ArrayList<FramePropertyModel>();
	private Set<FramePropertyModel> newMarkFrameSet = new HashSet<FramePropertyModel>();

	private Map<String, BHSTProperties> frameDetailMap;

	public List<FramePropertyModel> getOverallList() {
		return overallList;
	}

	public List<FramePropertyModel> getVisibleList() {
		return visibleList;
	}

	/**
	 * True when either list is empty, so a container whose overall list is filled but shows
	 * nothing counts as empty.
	 */
	public boolean isEmpty() {
		return overallList.isEmpty() || visibleList.isEmpty();
	}

	public int getVisibleLength() {
		return visibleList.size();
	}


	public FramePropertyModel getVisible(int location) {
		return visibleList.get(location);
	}

	public void init(List<Frame> frameList,List<Frame> freeSupportedFrameList, Bundle savedInstanceState, boolean enableFreeSupportedFrame, Map<String, BHSTProperties> frameDetailMap) {
		// The new-mark set is refilled by makeVisibleList below, so it is cleared first; the map
		// field must be set before makeOverallList, which reads it in setDecoImageProperty.
		newMarkFrameSet.clear();
		this.frameDetailMap = frameDetailMap;

		List<FramePropertyModel> newOverallList = makeOverallList(frameList, savedInstanceState);
		// Built from newOverallList, so visible entries are the same model objects as the overall
		// ones, which the indexOf lookups in the fold logic depend on.
		List<FramePropertyModel> newVisibleList = makeVisibleList(frameList, freeSupportedFrameList, savedInstanceState, enableFreeSupportedFrame, newOverallList);

		// Both lists are fully built before either field is reassigned, so each field only ever
		// points to a complete list.
		synchronized (overallList) {
			overallList = newOverallList;
		}

		synchronized (visibleList) {
			visibleList = newVisibleList;
		}
	}

	private List<FramePropertyModel> makeOverallList(List<Frame> frameList, Bundle savedInstanceState) {
		List<FramePropertyModel> newOverallList = new ArrayList<FramePropertyModel>();

		for (Frame frame : frameList) {
			// An expired set is skipped together with all of its subframes.
			if (isExpired(frame)) {
				continue;
			}

			addToOverallList(newOverallList,savedInstanceState, frame);

			if (!frame.subFrames.isEmpty()) { //서브 프레임 set이 존재하면
				for (Frame.SubFrame subFrame : frame.subFrames) {
					addToOverallList(newOverallList, savedInstanceState, subFrame);
				}
			}
		}
		return newOverallList;
	}

	private List<FramePropertyModel> makeVisibleList(List<Frame> frameList, List<Frame> freeSupportedFrameList, Bundle savedInstanceState, boolean enableFreeSupportedFrame, List<FramePropertyModel> newOverallList) {
		List<FramePropertyModel> newVisibleList = new ArrayList<FramePropertyModel>();

		int overallListOffset = 0;

		// With the free-supported flag the visible entries come from the other frame list, yet
		// models are still looked up by name in the overall list.
		List<Frame> supportedFrameList = enableFreeSupportedFrame ? freeSupportedFrameList : frameList;
		// FramePropertyModel이 overall에서 몇번째 index에 있든지 간에 overallList 순으로 visibleList에 추가
		for (Frame supportedFrame : supportedFrameList) {

			if (isExpired(supportedFrame)) {
				continue;
			}

			// The returned offset moves the next search forward, so lookups only work if this list
			// follows the same order as frameList; a name not found at or after the offset is
			// skipped. Example: overall [A, A1, A2, B] and supported [A, B] give offsets 0, 1, 2,
			// 3.
			overallListOffset = addToVisibleList(newVisibleList, newMarkFrameSet, savedInstanceState, supportedFrame, true, newOverallList, overallListOffset);

			if (!supportedFrame.subFrames.isEmpty()) {

				for (Frame.SubFrame subFrame : supportedFrame.subFrames) {
					// Subframes of a folded set stay out of the visible list but are still
					// searched, so the offset still advances and their new marks are still
					// collected.
					overallListOffset = addToVisibleList(newVisibleList, newMarkFrameSet, savedInstanceState, subFrame, !supportedFrame.folded, newOverallList, overallListOffset);
				}
			}
		}

		return newVisibleList;
	}

	private void addToOverallList(List<FramePropertyModel> newOverallList, Bundle savedInstanceState, BaseFrame frame) {
		FramePropertyModel property = new FramePropertyModel(frame);

		setDecoImageProperty(property, savedInstanceState, frame);

		if (newOverallList != null) {
			newOverallList.add(property);
		}
	}

	/**
	 * Finds the overall model with the same name at or after overallListOffset and returns the
	 * index where it was found, or overallListOffset when there is none.
	 */
	private int addToVisibleList(List<FramePropertyModel> newVisibleList, Set<FramePropertyModel> newMarkFrameSet, Bundle savedInstanceState, BaseFrame frame, boolean visible, List<FramePropertyModel> newOverallList, int overallListOffset) {
		// overallList 에서 주어진 frame에 해당하는 데이터(name이 같은 것)를 찾음

		FramePropertyModel property = null;
		int index = overallListOffset;

		for (; index < newOverallList.size(); index++) {

			property = newOverallList.get(index);
			if (property.getName().equals(frame.getName())) {
				break;
			}
		}

		// The loop leaves property set to the last model it checked even when nothing matched, so
		// it is cleared when the scan ran off the end.
		if (index < newOverallList.size()) {
			overallListOffset = index;
		} else {
			property = null;
		}

		if (property != null) {

			if (visible && newVisibleList != null) {
				newVisibleList.add(property);
			}

			// New marks are gathered whether or not the entry is visible.
			if (property.isNewMarkVisible() && newMarkFrameSet != null) {
				newMarkFrameSet.add(property);
			}
		}

		return overallListOffset;
	}

	private void setDecoImageProperty(FramePropertyModel property, Bundle savedInstanceState, BaseFrame frame) {
		// 처음에 지정되는 값!! 값 잘보자
		property.decoImageProperty.defaultTransparency = frame.getTransparency();
		property.decoImageProperty.transparency = frame.getTransparency();

		// init를 call하는 시점의 frameDetailMap 값으로 set해준다.
		if (frameDetailMap != null && !frameDetailMap.isEmpty()) {
			BHSTProperties bhstProperties = frameDetailMap.get(frame.getName());
			if (bhstProperties != null) {
				// An entry without changes is deleted from the caller's map instead of being
				// applied, so the map passed to init is modified.
				if (!bhstProperties.isPropertiesChanged()) {
					frameDetailMap.remove(frame.getName());
				} else {
					property.decoImageProperty.setProperties(bhstProperties.brightness, bhstProperties.hue, bhstProperties.saturation, bhstProperties.transparency);
				}
			}
		}
		// Saved instance state is checked last and replaces the whole DecoImageProperties object,
		// so it wins over both the frame default and the detail map.
		if (savedInstanceState != null) {
			DecoImageProperties bhstProperties = (DecoImageProperties) savedInstanceState.getSerializable(frame.getName());
			if (bhstProperties != null) {
				property.decoImageProperty = bhstProperties;
			}
		}
	}

	/**
	 * 만료된 프레임 set과 그 서브프레임들을 overallList, visibleList에서 삭제한다.
	 * 삭제된 것이 있으면 true.
	 */
	public boolean updateListForExpired() {
		// Works on copies so the fields keep their contents until the final swap;
		// findFramePropertyByBaseFrame below still searches the unchanged overallList field.
		List<FramePropertyModel> newOverallList = new ArrayList<FramePropertyModel>(overallList);
		List<FramePropertyModel> newVisibleList = new ArrayList<FramePropertyModel>(visibleList);

		boolean updated = false;

		// clone 떠서 변경해야함.
		Iterator<FramePropertyModel> iter = newOverallList.iterator();
		while (iter.hasNext()) {
			FramePropertyModel frameProperty = iter.next();

			if (frameProperty.isFrameSet()) {
				Frame frame = (Frame) frameProperty.item;

				if (isExpired(frame)) {
					updated = true;

					// remove from overallList
					iter.remove();

					// remove from visibleList
					newVisibleList.remove(frameProperty);

					// Subframes sit right after their set in the copy, so removing the next
					// element once per subframe drops exactly that set's subframes; visible
					// entries are found by lookup instead, and removing one that is not shown
					// changes nothing.
					for (BaseFrame subFrame : frame.subFrames) {
						// 서브 프레임 remove from overallList
						if (iter.hasNext()) {
							iter.next();
							iter.remove();
						}

                        // remove from visibleList
                        FramePropertyModel subFrameProperty = findFramePropertyByBaseFrame(frameProperty, subFrame);
                        newVisibleList.remove(subFrameProperty);
					}
				}
			}
		}

		boolean result;
		// Fields are replaced, and true returned, only when at least one set expired.
		if (!updated) {
			result = false;
		} else {
			synchronized (overallList) {
				overallList = newOverallList;
			}

			synchronized (visibleList) {
				visibleList = newVisibleList;
				result = true;
			}
		}

		return result;
	}

	private boolean isExpired(Frame frame) {
		boolean expired = false;
		// Only frames with subframes can expire; a set lasts through the whole last day and counts
		// as expired once the end of expiredDate's day is not after now.
		if (frame.hasSubFrames()) {
			Date expireDate = CalendarHelper.getLastTimeOfDay(frame.expiredDate);
			Date currentDate = new Date(System.currentTimeMillis());

			if (!expireDate.after(currentDate)) {
				expired = true;
			}
		}
		return expired;
	}

	/**
	 * 해당 싱글프린트의 서브프레임 set 펼치거나 접기.
	 *
	 * @param foldPosition 접히는 set의 position (visibleList에서)
	 */
	public void updateListForFold(boolean isFolded, int foldPosition) {

		FramePropertyModel frameProperty = visibleList.get(foldPosition);
		Frame frame = (Frame) frameProperty.item;

		int subFrameSize = frame.subFrames.size();
		// isFolded false expands the set and true collapses it; the frame's own folded flag is not
		// changed here.
		if (!isFolded) {
			// 펼치기
			// index 접힌 viewholder 포함한 기준으로 앞, 뒤 list

			List<FramePropertyModel> frontList = visibleList.subList(0, foldPosition + 1);
			List<FramePropertyModel> endList = visibleList.subList(foldPosition + 1, visibleList.size());
			// 접힌 set 서브set 프레임들
			List<FramePropertyModel> additionalList = new ArrayList<FramePropertyModel>();
			// Subframe models are taken from the entries right after the set in overallList.
			// Example: visible [A, B], A with two subframes, foldPosition 0 gives [A] + [A1, A2] +
			// [B].
			int index = overallList.indexOf(frameProperty) + 1;
			for (int i = 0; i < subFrameSize; i++) {
				FramePropertyModel addProperty = overallList.get(index);
				additionalList.add(addProperty);
				index++;
			}

			// subList returns views of visibleList, so they are copied into a new list before the
			// field is replaced.
			List<FramePropertyModel> newVisibleList = new ArrayList<FramePropertyModel>(frontList);
			newVisibleList.addAll(additionalList);
			newVisibleList.addAll(endList);

			synchronized (visibleList) {
				visibleList = newVisibleList;
			}

		} else {
			// 접기
			for (int i = 0; i < subFrameSize; i++) {
				synchronized (visibleList) {
					visibleList.remove(foldPosition + 1);
				}
			}
		}
	}

	public FramePropertyModel findFramePropertyByBaseFrame(FramePropertyModel toModel, BaseFrame frame) {
        FramePropertyModel framePropertyResult = null;

        // toModel 부터 찾아주자
        int fromIndex = overallList.indexOf(toModel);
        int size = overallList.size();

        for (int i = fromIndex; i < size; i++) {
            FramePropertyModel targetModel = overallList.get(i);

            if (targetModel.item.equals(frame)) {
                framePropertyResult = targetModel;
                break;
            }
        }

        return framePropertyResult;
    }

	public boolean contains(FramePropertyModel frameProperty) {
		return overallList.contains(frameProperty);
	}

    public <T> void removeFromNewMarkSet(Set<T> disableNewMarkSet) {
    	newMarkFrameSet.removeAll(disableNewMarkSet);
    }

    public boolean isNewMarkSetEmpty() {
        return newMarkFrameSet.isEmpty();
    }

	public void updateListForDetailChanged(Map<String, BHSTProperties> frameDetailMap) {
		this.frameDetailMap = frameDetailMap;

		// A null map is still stored but leaves every model untouched; with a map, models missing
		// from it are reset rather than kept.
		if (frameDetailMap != null) {
			for (FramePropertyModel frame : overallList) {
				BHSTProperties bhstProperties = frameDetailMap.get(frame.getName());
				if (bhstProperties != null) {
					frame.decoImageProperty.setProperties(bhstProperties.brightness, bhstProperties.hue, bhstProperties.saturation, bhstProperties.transparency);
				} else {
					frame.decoImageProperty.resetProperties();
				}
			}
		}
	}
}
