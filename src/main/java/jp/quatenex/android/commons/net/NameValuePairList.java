package jp.quatenex.android.commons.net;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * A list of request parameters that takes names and values directly.
 */
public class NameValuePairList extends ArrayList<NameValuePair> {

    private static final long serialVersionUID = 1L;

    public NameValuePairList(int initialCapacity) {
        super(initialCapacity);
    }

    /**
     * A list holding the one parameter given.
     */
    public NameValuePairList(String name, String value) {
        super(1);
        add(name, value);
    }

    /**
     * Repeated names stay as separate entries, since this is a plain list.
     */
    public boolean add(String name, String value) {
        return add(new BasicNameValuePair(name, value));
    }

    /**
     * Adds a parameter and returns this list, so that calls can be chained.
     */
    public NameValuePairList append(String name, String value) {
        // Returns this rather than the add result, which for an ArrayList is always true.
        add(name, value);
        return this;
    }
}
