package jp.quatenex.pick.android.common.graphics;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Mutable, with public fields. hashCode follows the coordinates, so changing a point used as a
 * hash key loses it.
 */
public class Point implements Parcelable {
    /**
     * Create a new point with the specified x and y coordinates.
     * 
     * @param x
     *            The x coordinate of the point
     * @param y
     *            The y coordinate of the point
     */
    public Point(int x, int y) {
        xPos = x;
        yPos = y;
    }
    
    /**
     * Create an empty point with zero x and y coordinates.
     */
    public Point() {
    }

    /**
     * Set the point's x and y coordinates
     */
    public void set(int x, int y) {
        xPos = x;
        yPos = y;
    }

    /**
     * Negate the point's coordinates
     */
    public final void negate() {
        xPos = -xPos;
        yPos = -yPos;
    }

    /**
     * Offset the point's coordinates by dx, dy
     */
    public final void offset(int dx, int dy) {
        xPos += dx;
        yPos += dy;
    }

    /**
     * Returns true if the point's coordinates equal (x,y)
     */
    public final boolean equals(int x, int y) {
        return this.xPos == x && this.yPos == y;
    }

    /**
     * Returns true if o is a Point with the same coordinates
     */
    @Override
    public boolean equals(Object o) {
        // Also false for null. A subclass instance with equal coordinates compares equal.
        if (o instanceof Point) {
            Point p = (Point) o;
            return this.xPos == p.xPos && this.yPos == p.yPos;
        }
        return false;
    }

    /**
     * Return the point's x and y coordinates as a hashcode.
     */
    @Override
    public int hashCode() {
        // For example, (1, 2) hashes to 32715. Distinct points can collide, such as (0, 32713) and
        // (1, 0), and large values wrap on overflow.
        return xPos * 32713 + yPos;
    }

    /**
     * Returns a string containing a concise, human-readable description of this object.
     * 
     * @return a printable representation of this object.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(32);
        sb.append("Point(");
        sb.append(xPos);
        sb.append(", ");
        sb.append(yPos);
        sb.append(")");
        return sb.toString();
    }
    
    /**
     * x coordinate
     */
    public int xPos;

    /**
     * y coordinate
     */
    public int yPos;
    
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(xPos);
        out.writeInt(yPos);
    }

    /**
     * Reads x then y, the same order writeToParcel writes.
     */
    public void readFromParcel(Parcel in) {
        xPos = in.readInt();
        yPos = in.readInt();
    }

    public static final Parcelable.Creator<Point> CREATOR = new Parcelable.Creator<Point>() {
        public Point createFromParcel(Parcel in) {
        	Point r = new Point();
            r.readFromParcel(in);
            return r;
        }

        public Point[] newArray(int size) {
            return new Point[size];
        }
    };
    
    /**
     * Copies the values; src must not be null.
     */
    public Point(Point src) {
    	xPos = src.xPos;
    	yPos = src.yPos;
    }
}
