/*
 * Pairs a stamp name with a scale factor, and the scale defaults to 1.0.
 */
package jp.quatenex.pick.android.camera.deco.model;

public class MyScaledStamp {
    public final String name;
    public final float scale;

    public MyScaledStamp(String name, float scale) {
        this.name = name;
        this.scale = scale;
    }

    public MyScaledStamp(String name) {
        this.name = name;
        scale = 1.0f;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof MyScaledStamp)) {
            return false;
        }

        // Equality looks only at the name, so two entries with the same name but different scales
        // are equal.
        return name.equals(((MyScaledStamp) o).name);
    }
}
