/*
 * Holds the draft state of the post being composed in one process-wide instance: friend tab and
 * last search, tag list, caption, per-SNS share switches, the decommentable flag, and the post
 * mode and type. Screens reach it through getInstance(). clearPostInfo() returns every field to
 * the same defaults the fields start with, giving a fresh draft.
 */
package jp.quatenex.pick.android.model.container;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import jp.quatenex.pick.android.activity.PostCommitActivity;
import jp.quatenex.pick.android.constant.SnsType;
import jp.quatenex.pick.android.model.domain.tag.Tag;
import jp.quatenex.pick.android.model.type.PostType;

/**
 * 포스트 생성중에만 필요한 데이터를 저장하고 있다.
 */
public class PostInfoHolder {
    /**
     * Created lazily by getInstance and never reassigned afterwards, so the state lasts until
     * clearPostInfo is called.
     */
    private static PostInfoHolder instance;

    int userTabIndex;
    String lastFriendSearchStr = null;

    ArrayList<Tag> effectiveTagList = new ArrayList<Tag>();

    String postCaption = null;
    // Share SNS on/off 정보
    Map<SnsType, Boolean> snsOnOffInfoMap = new EnumMap<SnsType, Boolean>(SnsType.class);

    // 피드백 관련 정보
    boolean decommentable = false;

    // 현재 PostMode
    PostCommitActivity.PostMode postMode = PostCommitActivity.PostMode.IMAGE;
    PostType postType = PostType.IMAGE;

    private PostInfoHolder() {
    }

    /**
     * Synchronized so that concurrent first calls create only one instance.
     */
    public static synchronized PostInfoHolder getInstance() {
        if (instance == null) {
            instance = new PostInfoHolder();
        }
        return instance;
    }

    /**
     * 현재 선택된 친구 탭의 인덱스를 저장한다.
     *
     * @param tabIdx
     */
    public void setUserTabIndex(int tabIdx) {
        userTabIndex = tabIdx;
    }

    public int getUserTabIndex() {
        return userTabIndex;
    }

    /**
     * 친구 검색 마지막 문자 저장
     */
    public void setLastFriendSearchStr(String searchStr) {
        lastFriendSearchStr = searchStr;
    }

    public String getLastFriendSearchStr() {
        return lastFriendSearchStr;
    }

    /**
     * 해시태그 관련 정보
     */
    public ArrayList<Tag> getEffectiveTagList() {
        // Returns the live list, so any change a caller makes alters the held tags.
        return effectiveTagList;
    }

    public void setEffectiveTagList(List<Tag> list) {
        // Clears and refills the existing list instead of replacing it, so references obtained
        // earlier from getEffectiveTagList stay current.
        effectiveTagList.clear();
        effectiveTagList.addAll(list);
    }

    public void addEffectiveTagListAtFirst(Tag tag) {
        effectiveTagList.add(0, tag);
    }

    public void addEffectiveTagList(Tag tag) {
        effectiveTagList.add(tag);
    }

    public void removeEffectiveTagList(String tagName) {
        // Removes only the first tag whose name matches, ignoring case. The break right after the
        // removal stops the for-each iterator from continuing over a changed list, which would
        // throw ConcurrentModificationException.
        int i = 0;
        for (Tag tag : effectiveTagList) {
            if (tagName.equalsIgnoreCase(tag.tagName)) {
                effectiveTagList.remove(i);
                break;
            }
            i++;
        }
    }

    public int getEffectiveTagListSize() {
        return effectiveTagList.size();
    }

    /**
     * Caption 관련 정보
     */
    public void setPostCaption(String caption) {
        postCaption  = caption;
    }

    public String getPostCaption() {
        return postCaption;
    }

    /**
     * Share 관련 정보
     */
    public void setSnsOnOffInfo(SnsType type, boolean isOnOff) {
        snsOnOffInfoMap.put(type, isOnOff);

    }

    public boolean getSnsOnOffInfo(SnsType type) {
        // An SNS type that was never set reads as false.
        return snsOnOffInfoMap.get(type) == null ? false : snsOnOffInfoMap.get(type);
    }

    /**
     * 피드백 관련 정보
     */
    public void setDecommentable(boolean b) {
        decommentable = b;
    }

    public boolean getDecommentable() {
        return decommentable;
    }

    /**
     * PostMode 값 저장
     */
    public void setPostMode(PostCommitActivity.PostMode mode) {
        postMode = mode;
    }

    /**
     * 현재 PostMode값 리턴
     */
    public PostCommitActivity.PostMode getPostMode() {
        return postMode;
    }

    public void setPostType(PostType type) {
        postType = type;
    }

    public PostType getPostType() {
        return postType;
    }

    /**
     * 정보 초기화
     */
    public void clearPostInfo() {
        // These values match the field initializers above.
        userTabIndex = 0;
        lastFriendSearchStr = null;
        effectiveTagList.clear();
        postCaption = null;
        snsOnOffInfoMap.clear();
        decommentable = false;
        postMode = PostCommitActivity.PostMode.IMAGE;
        postType = PostType.IMAGE;
    }
}
