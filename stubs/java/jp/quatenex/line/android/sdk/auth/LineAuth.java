// Stand-in for the LINE SDK (jp.quatenex.line.android.sdk.auth.LineAuth): the result of a LINE
// login (the user's mid, the channel access token, its expiry and refresh token).
package jp.quatenex.line.android.sdk.auth;

import android.os.Parcel;
import android.os.Parcelable;

import jp.quatenex.line.android.sdk.commons.StringUtils;

public class LineAuth implements Parcelable {

    private String mid;

    private String accessToken;

    private long expire;

    private String refreshToken;

    public LineAuth() {
    }

    public String getMid() {
        return mid;
    }

    public void setMid(String mid) {
        this.mid = mid;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public long getExpire() {
        return expire;
    }

    public void setExpire(long expire) {
        this.expire = expire;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public void setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
    }

    /**
     * A login result is valid when it has a mid, an access token and a refresh token.
     */
    public boolean isValid() {
        return StringUtils.isNotEmpty(mid) && StringUtils.isNotEmpty(accessToken) && StringUtils.isNotEmpty(refreshToken);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mid);
        dest.writeString(accessToken);
        dest.writeLong(expire);
        dest.writeString(refreshToken);
    }

    public static final Parcelable.Creator<LineAuth> CREATOR = new Parcelable.Creator<LineAuth>() {
        @Override
        public LineAuth createFromParcel(Parcel in) {
            LineAuth auth = new LineAuth();
            auth.mid = in.readString();
            auth.accessToken = in.readString();
            auth.expire = in.readLong();
            auth.refreshToken = in.readString();
            return auth;
        }

        @Override
        public LineAuth[] newArray(int size) {
            return new LineAuth[size];
        }
    };

    @Override
    public String toString() {
        return "LineAuth{mid=" + mid + ", expire=" + expire + "}";
    }
}
