/*
 * Defines the kinds of brush command and a single doCommand method that acts on a given Canvas
 * with a Context.
 */
package jp.quatenex.pick.android.camera.deco.brush;

import android.content.Context;
import android.graphics.Canvas;

public interface BrushCommand {

    public enum CommandType {
        NONE,
        PAINT,
        ERASER,
        CLEAR
    }

    public abstract void doCommand(Context context, Canvas canvas);

}
