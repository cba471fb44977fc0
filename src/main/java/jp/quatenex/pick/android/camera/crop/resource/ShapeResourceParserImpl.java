/*
 * Reads shape definitions from a raw JSON resource with Gson in run, then serves the parsed
 * container and a lookup by name; run must finish before either getter returns data.
 */
package jp.quatenex.pick.android.camera.crop.resource;

import android.content.Context;

import java.io.InputStreamReader;
import java.io.Reader;
import java.util.HashMap;

import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.common.android.image.HandyProfiler;
import com.google.gson.Gson;

public class ShapeResourceParserImpl implements ShapeResourceParser {
    
    static final LogObject LOG = new LogObject("njapp");
    
    private final Context context;
    private final int rawResourceId;

    ShapeItemContainer container;
    /**
     * Filled only by run, keyed by shape name.
     */
    HashMap<String, ShapeItem> shapeItemMap = new HashMap<String, ShapeItem>();
    
    public ShapeResourceParserImpl(Context context, int rawResourceId) {
        this.context = context;
        this.rawResourceId = rawResourceId;
    }
    
    @Override
    public void run() {
        final HandyProfiler profiler = new HandyProfiler(LOG);
        
        try {
            final Gson gson = new Gson();
            
            final Reader reader = new InputStreamReader(context.getResources().openRawResource(rawResourceId));
            container = gson.fromJson(reader, ShapeItemContainer.class);
            
            for( ShapeItem item : container.shapeList) {
                // A shape whose name matches an earlier one replaces it in the map.
                shapeItemMap.put(item.name, item);
            }
        } finally {
            // The elapsed time is logged even when opening or parsing the resource throws.
            profiler.tockWithDebug("ShapeResourceParser.run");
        }
    }

    @Override
    public ShapeItem getShapeItemByName(final String shapeName) {
        // Returns null for an unknown name, or for any name before run has filled the map.
        return shapeItemMap.get(shapeName);
    }
    
    @Override
    public ShapeItemContainer getShapeItemContainer() {
        // Returns null until run has parsed the resource.
        return container;
    }
}
