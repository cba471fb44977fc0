package jp.quatenex.android.commons.net;

import java.util.ArrayList;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;

/**
 * A list of HTTP headers that takes names and values directly.
 */
public class HeaderList extends ArrayList<Header> {

    private static final long serialVersionUID = 1L;

    public HeaderList(int initialCapacity) {
        super(initialCapacity);
    }

    /**
     * A list holding the one header given.
     */
    public HeaderList(String name, String value) {
        // Capacity 1, since the list starts with exactly one header.
        super(1);
        add(name, value);
    }

    /**
     * Duplicate names stay as separate entries, since this is a plain list.
     */
    public boolean add(String name, String value) {
        return add(new BasicHeader(name, value));
    }
}
