// Stand-in for the LINE SDK's commons (jp.quatenex.line.android.sdk.commons.NameValuePairList): a
// list of form fields built by chained appends.
package jp.quatenex.line.android.sdk.commons;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class NameValuePairList extends ArrayList<NameValuePair> {

    private static final long serialVersionUID = 1L;

    public NameValuePairList(int capacity) {
        super(capacity);
    }

    public NameValuePairList(String name, String value) {
        super(1);
        append(name, value);
    }

    public NameValuePairList append(String name, String value) {
        add(new BasicNameValuePair(name, value));
        return this;
    }
}
