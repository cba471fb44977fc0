/*
 * Runs the OAuth flow in order. authorize fetches a request token, getAuthorizationURL gives the
 * page for LoginTwitterActivity, and onTwitterActivityResult trades the returned verifier for an
 * access token. The request token is the state these steps share. It is volatile because authorize
 * runs off the UI thread, while the activity result arrives on it.
 */
package jp.quatenex.android.common.login.sns;

import android.app.Activity;
import android.content.Intent;

import jp.quatenex.android.common.login.R;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;

/**
 * アプリの TWITTER_CONSUMER_KEY / TWITTER_CONSUMER_SECRET / TWITTER_CALLBACK_URL で、twitter4j で OAuth のリクエストトークンを取り、LoginTwitterActivity で得た verifier をアクセストークンに換える。
 */
public class TwitterConnectorImpl implements TwitterConnector {

    /** LoginTwitterActivity が結果に入れる verifier のキー */
    public static final String EXTRA_OAUTH_VERIFIER = "oauth_verifier";

    private final Activity activity;

    private final Twitter twitter;

    private volatile RequestToken requestToken;

    public TwitterConnectorImpl(Activity activity) {
        this.activity = activity;
        this.twitter = new TwitterFactory().getInstance();
        twitter.setOAuthConsumer(activity.getString(R.string.TWITTER_CONSUMER_KEY), activity.getString(R.string.TWITTER_CONSUMER_SECRET));
    }

    @Override
    public boolean authorize() {
        try {
            // If the network call fails, the old token is kept and the error is rethrown
            // unchecked, so this never returns false.
            requestToken = twitter.getOAuthRequestToken(activity.getString(R.string.TWITTER_CALLBACK_URL));
            return true;
        } catch (TwitterException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String getAuthorizationURL() {
        // Null until authorize has succeeded.
        return requestToken == null ? null : requestToken.getAuthorizationURL();
    }

    @Override
    public SnsAccountInfo onTwitterActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancel, a missing intent or no earlier authorize gives null, and so does a missing
        // verifier below.
        if (resultCode != Activity.RESULT_OK || data == null || requestToken == null) {
            return null;
        }
        String verifier = data.getStringExtra(EXTRA_OAUTH_VERIFIER);
        if (verifier == null) {
            return null;
        }
        try {
            AccessToken accessToken = twitter.getOAuthAccessToken(requestToken, verifier);
            return new SnsAccountInfo(accessToken.getToken(), accessToken.getTokenSecret(), accessToken.getScreenName());
        } catch (TwitterException e) {
            throw new IllegalStateException(e);
        }
    }
}
