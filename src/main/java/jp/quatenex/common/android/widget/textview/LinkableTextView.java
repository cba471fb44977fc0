/*
 * Turns links to post and user pages on the app's own site into spans that open those screens
 * inside the app. setText runs modifyLinks on the stored text, which removes each URLSpan whose
 * URL matches POST_END_PATTERN or USER_HOME_PATTERN. If any was removed, getSpanList rescans the
 * whole text with both patterns and sets a PostEndSpan or UserHomeSpan for each match, or a plain
 * URLSpan when the nick or post id cannot be parsed. addMovementMethod then installs
 * LinkMovementMethod so the spans receive clicks. onTouchEvent fires a link on touch down and
 * swallows the rest of that gesture, keeping motionEventConsumed as state between events.
 */
package jp.quatenex.common.android.widget.textview;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Parcel;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.text.style.URLSpan;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.quatenex.android.common.helper.HandyAsyncCommand;
import jp.quatenex.pick.android.activity.PostEndActivity;
import jp.quatenex.pick.android.api.UserProfileAPI;
import jp.quatenex.pick.android.constant.ErrorCode;
import jp.quatenex.pick.android.exception.InvalidStatusCodeExceptionEx;
import jp.quatenex.pick.android.fragmentactivity.MyFrameFragmentActivity;
import jp.quatenex.pick.android.model.domain.profile.UserProfile;
import jp.quatenex.pick.android.redefinition.ErrorAwareProgressAsyncTaskRe;
import jp.quatenex.pick.android.redefinition.ProgressAsyncTaskRe;
import jp.quatenex.pick.android.util.StringUtils;

public class LinkableTextView extends EllipsizingTextView {

    private static final Pattern POST_END_PATTERN = Pattern
            .compile(
                    "http://[^/\\s]*"+ "pick\\.quatenex\\.jp/" + "([^/\\s\\n]+)/([^/\\?\\s\\n]+)?(?:\\s|$)", //  http://pick.quatenex.jp/NICK/POSTID
                    Pattern.MULTILINE);

    /**
     * Also matches any host ending in quatenex.jp. Group 1 is the nick and is optional, so group(1)
     * can be null.
     */
    private static final Pattern USER_HOME_PATTERN = Pattern
            .compile(
                    "http://[^/\\s]*"+"quatenex\\.jp/" + "([^/\\?\\s\\n]+)?(?:\\s|$)",  //  http://pick.quatenex.jp/NICK
                    Pattern.MULTILINE);

    private static final String LINE_END_PATTERN_TEXT = "?(?:\\s|$)";

    /**
     * A post segment equal to this string makes a post-style URL open the user's home instead of a
     * post.
     */
    private static final String PROFILE_URI = "profile";

    /**
     * Set when a touch down hit a link, so the move and up events that follow in that gesture are
     * consumed here instead of reaching the superclass.
     */
    private boolean motionEventConsumed;

    public LinkableTextView(Context context) {
        super(context);
    }

    public LinkableTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LinkableTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setText(CharSequence text, TextView.BufferType type) {
        super.setText(text, type);
        CharSequence str = getText();
        // Empty text has no links, so link rewriting and the movement method are skipped.
        if (str.length() == 0) {
            return;
        }
        // the stored text may not be spannable; wrap it and set it again if links were changed
        if (str instanceof Spannable) {
            // The text is modified in place, so only the movement method needs adding.
            if (modifyLinks((Spannable)str)) {
                addMovementMethod();
            }
        } else {
            // Wraps the text argument, not str, and sets it again only when a link was rewritten;
            // otherwise the stored text stays as it is.
            SpannableString stext = SpannableString.valueOf(text);
            if (modifyLinks(stext)) {
                addMovementMethod();
                super.setText(stext, type);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean handled = true;
        MovementMethod movementMethod = getMovementMethod();
        if (movementMethod != null) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    CharSequence text = getText();
                    if (text instanceof Spannable) {
                        Spannable sp = (Spannable)text;
                        // LinkMovementMethod clicks a span only on ACTION_UP, so a copy of the
                        // down event relabeled as up makes the link fire as soon as the finger
                        // lands. The copy comes from obtain's pool and is recycled right after
                        // use.
                        MotionEvent dummyMotionEvent =  MotionEvent.obtain(event);
                        dummyMotionEvent.setAction(MotionEvent.ACTION_UP);
                        motionEventConsumed = movementMethod.onTouchEvent(this, sp, dummyMotionEvent);
                        dummyMotionEvent.recycle();
                        if (motionEventConsumed) {
                            return true;
                        }
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    // Moves after a consumed down are swallowed, so the superclass never sees a
                    // partial gesture.
                    if (motionEventConsumed) {
                        return true;
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    if (motionEventConsumed) {
                        // The flag is cleared only on up, which ends the swallowed gesture.
                        motionEventConsumed = false;
                        return true;
                    }
            }
        }
        // Reached when there is no movement method, for an unconsumed down, move or up, and for
        // every other action.
        handled = super.onTouchEvent(event);
        return handled;
    }

    /**
     * Returns true only when a matching URLSpan was removed. The replacement spans come from a
     * fresh scan of the whole text, not from the removed spans, so a link is built wherever a
     * pattern matches, whether or not it had a span before.
     */
    protected boolean modifyLinks(Spannable text) {
        boolean updated = false;
        if (text != null) {
            URLSpan[] urlSpans = text.getSpans(0, text.length(), URLSpan.class);
            if (urlSpans != null && urlSpans.length > 0) {
                for (URLSpan urlSpan : urlSpans) {
                    String url = urlSpan.getURL();
                    Matcher matcher = POST_END_PATTERN.matcher(url);
                    if (matcher.find()) {
                        // post link
                        text.removeSpan(urlSpan);
                        updated = true;
                    } else {
                        matcher = USER_HOME_PATTERN.matcher(url);
                        if (matcher.find()) {
                            // user home link
                            text.removeSpan(urlSpan);
                            updated = true;
                        }
                    }
                }
            }
            if (updated) {
                List<SpanContainer> spanList = getSpanList(text);
                for (SpanContainer span : spanList) {
                    // Every SpanContainer that getSpanList returns is a PostEndSpan or a
                    // UserHomeSpan, both URLSpan subclasses, so this cast holds.
                    URLSpan urlSpan = (URLSpan)span;
                    int start = span.getStartPos();
                    int end = span.getEndPos();
                    text.setSpan(urlSpan, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
        }
        return updated;
    }

    private List<SpanContainer> getSpanList(Spannable text) {
        List<SpanContainer> result = new ArrayList<SpanContainer>();

        // URL for post.
        Matcher POSTENDMatcher = POST_END_PATTERN.matcher(text);
        // while search for every url matching pattern.
        while (POSTENDMatcher.find()) {
            String userNick;
            long postId;
            try {
                String url = POSTENDMatcher.group(0);
                userNick = POSTENDMatcher.group(1);
                // group(2) is null when the URL ends right after the nick's slash. split then
                // throws, and the outer catch falls back to a plain URLSpan. A fragment is
                // dropped, so "123#top" gives "123".
                String[] postIdTokens = POSTENDMatcher.group(2).split("#"); // strip the fragment
                try {
                    // URLDecoder.decode throws IllegalArgumentException on a malformed escape such
                    // as a lone "%", and that link then gets a plain URLSpan.
                    userNick = URLDecoder.decode(userNick);
                } catch (IllegalArgumentException ex) {
                    setDefaultUrlSpan(text, POSTENDMatcher);
                    continue;
                }
                // Happens when the segment is made only of "#" characters, because split drops
                // trailing empty strings.
                if (postIdTokens.length == 0) {
                    setDefaultUrlSpan(text, POSTENDMatcher);
                    continue;
                }
                String postIdText = postIdTokens[0];
                try {
                    if (postIdText.equals(PROFILE_URI)) {
                        UserHomeSpan span = new UserHomeSpan(url, userNick);
                        span.setStartPos(POSTENDMatcher.start());
                        span.setEndPos(POSTENDMatcher.end());
                        result.add(span);
                        continue;
                    }
                    // A non-numeric segment such as "abc" throws NumberFormatException and gets a
                    // plain URLSpan.
                    postId = Long.parseLong(postIdText);
                } catch (NumberFormatException ex) {
                    setDefaultUrlSpan(text, POSTENDMatcher);
                    continue;
                }
                PostEndSpan span = new PostEndSpan(url, userNick, postId);
                span.setStartPos(POSTENDMatcher.start());
                span.setEndPos(POSTENDMatcher.end());
                result.add(span);
            } catch (Exception ex) {
                // Catches anything else, including a null group, so one bad match never stops the
                // scan of the remaining text.
                setDefaultUrlSpan(text, POSTENDMatcher);
            }
        }

        // URL for user home.
        Matcher userHomeMatcher = USER_HOME_PATTERN.matcher(text);
        // while search for every url matching pattern.
        while (userHomeMatcher.find()) {
            String userNick;
            try {
                String url = userHomeMatcher.group(0);
                String[] postIdTokens = userHomeMatcher.group(1).split("#"); // strip the fragment
                if (postIdTokens.length == 0) {
                    setDefaultUrlSpan(text, userHomeMatcher);
                    continue;
                }
                userNick = postIdTokens[0];
                try {
                    userNick = URLDecoder.decode(userNick);
                } catch (IllegalArgumentException ex) {
                    setDefaultUrlSpan(text, userHomeMatcher);
                    continue;
                }
                UserHomeSpan span = new UserHomeSpan(url, userNick);
                span.setStartPos(userHomeMatcher.start());
                span.setEndPos(userHomeMatcher.end());
                result.add(span);
            } catch (Exception ex) {
                setDefaultUrlSpan(text, userHomeMatcher);
            }
        }

        // Sorted by start position so the spans are set in text order; two spans with equal starts
        // compare as 0.
        Collections.sort(result);
        return result;
    }

    private void setDefaultUrlSpan(Spannable text, Matcher matcher) {
        // The plain span covers the full match, including any trailing whitespace the pattern
        // consumed.
        String url = matcher.group();
        URLSpan span = new URLSpan(url);
        text.setSpan(span, matcher.start(), matcher.end(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    private void addMovementMethod() {
        MovementMethod movementMethod = getMovementMethod();
        // Replaces only a movement method that is not already LinkMovementMethod, and only when
        // links are clickable.
        if ((movementMethod == null || !(movementMethod instanceof LinkMovementMethod))
                && getLinksClickable()) {
            setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

    private static final class PostEndSpan extends URLSpan implements SpanContainer {
        final String userNick;

        final long postId;

        int startPos;

        int endPos;

        public PostEndSpan(Parcel src, String userNick, long postId) {
            super(src);
            this.userNick = userNick;
            this.postId = postId;
        }

        public PostEndSpan(String url, String userNick, long postId) {
            super(url);
            this.userNick = userNick;
            this.postId = postId;
        }

        @Override
        public void onClick(View widget) {
            Context context = widget.getContext();
            // The view's context must be an Activity, because it is cast for
            // PostEndActivity.startActivity.
            PostEndActivity.startActivity(
                    (Activity) context,
                    postId,
                    userNick,
                    null,
                    null,
                    null
                    );
        }

        /* (non-Javadoc)
         * @see jp.quatenex.common.android.widget.textview.LinkableTextView.SpanContainer#setStartPos(int)
         */
        @Override
        public void setStartPos(int startPos) {
            this.startPos = startPos;
        }

        /* (non-Javadoc)
         * @see jp.quatenex.common.android.widget.textview.LinkableTextView.SpanContainer#getStartPos()
         */
        @Override
        public int getStartPos() {
            return startPos;
        }

        /* (non-Javadoc)
         * @see jp.quatenex.common.android.widget.textview.LinkableTextView.SpanContainer#setEndPos(int)
         */
        @Override
        public void setEndPos(int endPos) {
            this.endPos = endPos;
        }

        /* (non-Javadoc)
         * @see jp.quatenex.common.android.widget.textview.LinkableTextView.SpanContainer#getEndPos()
         */
        @Override
        public int getEndPos() {
            return endPos;
        }

        @Override
        public int compareTo(SpanContainer another) {
            // Orders spans by start position only; end positions play no part.
            return (another.getStartPos() == getStartPos()) ? 0 :
                (another.getStartPos() > getStartPos()) ? -1 : 1;
        }
    }

    /**
     * Lets getSpanList record each span's match range and sort the spans before modifyLinks
     * attaches them to the text.
     */
    public interface SpanContainer extends Comparable<SpanContainer> {
        void setStartPos(int startPos);

        int getStartPos();

        void setEndPos(int endPos);

        int getEndPos();
    }

    private static final class UserHomeSpan extends URLSpan implements SpanContainer {

        /**
         * The nick is appended to this to form the web page that opens when the server reports
         * that the user does not exist.
         */
        static final String PREFIX_URL = "http://pick.quatenex.jp/";

        final String userNick;

        int startPos;

        int endPos;

        public UserHomeSpan(Parcel src, String userNick) {
            super(src);
            this.userNick = userNick;
        }

        public UserHomeSpan(String url, String userNick) {
            super(url);
            this.userNick = userNick;
        }

        @Override
        public void onClick(View widget) {

            // Looks up the profile by nick in the background, then opens the in-app home screen
            // keyed by the profile's userHash.
            final Context context = widget.getContext();
            ProgressAsyncTaskRe task = new ErrorAwareProgressAsyncTaskRe(context,
                    new HandyAsyncCommand() {

                        // Written by the background step and read in onResult. success is true
                        // only when the profile is non-null and has a non-empty userHash.
                        UserProfile userProfile;

                        @Override
                        public boolean executeExceptionSafely() {

                            UserProfileAPI api = new UserProfileAPI();
                            userProfile = api.getUserProfileInformationByName(userNick, false);
                            return (userProfile != null && StringUtils.isNotEmpty(userProfile.userHash));
                        }

                        @Override
                        public void onResult(boolean success, Exception ex) {
                            // For a status code that maps to CODE_USER_NOT_EXIST, the nick's web
                            // page opens instead. Other status codes, other exceptions and an
                            // unsuccessful lookup open nothing here.
                            if (ex != null && ex instanceof InvalidStatusCodeExceptionEx) {
                                InvalidStatusCodeExceptionEx invalidStatusCodeEx = (InvalidStatusCodeExceptionEx)ex;
                                ErrorCode errorCode = ErrorCode.valueOf(invalidStatusCodeEx.actualCode);
                                switch (errorCode) {
                                    case CODE_USER_NOT_EXIST: {
                                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri
                                                .parse(PREFIX_URL + userNick));
                                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                                        context.startActivity(intent);
                                        break;
                                    }
                                    default: {
                                        break;
                                    }
                                }
                            } else {
                                if (success) {
                                    MyFrameFragmentActivity.startActivity(context,
                                            userProfile.userHash,
                                            userProfile.userNick,
                                            null,
                                            null);
                                }
                            }
                        }
                    });
            // CODE_USER_NOT_EXIST is passed to addAlwaysHideErrorCode; that same code is handled
            // in onResult by opening the web page.
            task.addAlwaysHideErrorCode(ErrorCode.CODE_USER_NOT_EXIST);
            task.setCancelable(true);
            task.execute();
        }

        /* (non-Javadoc)
         * @see jp.quatenex.common.android.widget.textview.LinkableTextView.SpanContainer#setStartPos(int)
         */
        @Override
        public void setStartPos(int startPos) {
            this.startPos = startPos;
        }

        /* (non-Javadoc)
         * @see jp.quatenex.common.android.widget.textview.LinkableTextView.SpanContainer#getStartPos()
         */
        @Override
        public int getStartPos() {
            return startPos;
        }

        /* (non-Javadoc)
         * @see jp.quatenex.common.android.widget.textview.LinkableTextView.SpanContainer#setEndPos(int)
         */
        @Override
        public void setEndPos(int endPos) {
            this.endPos = endPos;
        }

        /* (non-Javadoc)
         * @see jp.quatenex.common.android.widget.textview.LinkableTextView.SpanContainer#getEndPos()
         */
        @Override
        public int getEndPos() {
            return endPos;
        }

        @Override
        public int compareTo(SpanContainer another) {
            return (another.getStartPos() == getStartPos()) ? 0 :
                (another.getStartPos() > getStartPos()) ? -1 : 1;
        }
    }
}
