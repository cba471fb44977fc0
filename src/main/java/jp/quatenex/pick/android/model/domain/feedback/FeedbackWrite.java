/*
 * Serializable payload for posting feedback on a post. The constructors fix feedbackType: the two
 * without a parent id write "COMMENT" and leave parentFeedbackId at 0, while the one taking a
 * parent id writes "REPLY".
 */
package jp.quatenex.pick.android.model.domain.feedback;

import java.io.Serializable;

public class FeedbackWrite implements Serializable {

    private static final long serialVersionUID = -8753057173184144017L;

    public long targetPostId;

    public long parentFeedbackId;

    public String content;

    public boolean decomment;

    public String stampImage;

    public String stampImageOid;

    public int stampImageWidth;

    public int stampImageHeight;

    public String feedbackType;

    public FeedbackWrite(long targetPostId, String content, String stampImage, int stampImageWidth, int stampImageHeight) {
        // Shorthand that delegates with decomment set to false.
        this(targetPostId, content, false, stampImage, stampImageWidth, stampImageHeight);
    }

    public FeedbackWrite(long targetPostId, String content, boolean decomment, String stampImage, int stampImageWidth, int stampImageHeight) {
        this.targetPostId = targetPostId;
        this.content = content;
        this.decomment = decomment;
        this.stampImage = stampImage;
        this.stampImageWidth = stampImageWidth;
        this.stampImageHeight = stampImageHeight;

        // The type is fixed by the constructor; stampImageOid is set by no constructor and stays
        // null until assigned.
        this.feedbackType = "COMMENT";
    }

    public FeedbackWrite(long targetPostId, long parentFeedbackId, String content, boolean decomment, String stampImage, int stampImageWidth, int stampImageHeight) {
        this.targetPostId = targetPostId;
        this.parentFeedbackId = parentFeedbackId;
        this.content = content;
        this.decomment = decomment;
        this.stampImage = stampImage;
        this.stampImageWidth = stampImageWidth;
        this.stampImageHeight = stampImageHeight;

        // Marks a reply to parentFeedbackId, the value Feedback.isReply checks for.
        this.feedbackType = "REPLY";
    }
}
