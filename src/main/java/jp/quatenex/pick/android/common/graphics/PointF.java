package jp.quatenex.pick.android.common.graphics;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.FloatMath;

/**
 * Mutable, with public fields. Instances are not tied to android.graphics.PointF.
 */
public class PointF implements Parcelable {
	/**
	 * Create a new point with the specified x and y coordinates.
	 * 
	 * @param x
	 *            The x coordinate of the point
	 * @param y
	 *            The y coordinate of the point
	 */
	public PointF(float x, float y) {
		xPos = x;
		yPos = y;
	}

	/**
	 * Create an empty point with zero x and y coordinates.
	 */
	public PointF() {
	}

	/**
	 * Create a copy of the given point.
	 */
	public PointF(PointF p) {
		set(p.xPos, p.yPos);
	}

	/**
	 * Set the point's x and y coordinates
	 */
	final public void set(float x, float y) {
		xPos = x;
		yPos = y;
	}

	/**
	 * Set the point's x and y coordinates
	 */
	final public void set(PointF point) {
		xPos = point.xPos;
		yPos = point.yPos;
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
	public final void offset(float dx, float dy) {
		xPos += dx;
		yPos += dy;
	}

	/**
	 * Returns true if o is a PointF with the same coordinates
	 */
	@Override
	public boolean equals(Object o) {
		// Compares with float ==, so NaN never equals itself and 0.0f equals -0.0f.
		if (o == null || !(o instanceof PointF))
			return false;
		PointF p = (PointF) o;
		return equals(p.xPos, p.yPos);
	}
	
	/**
	 * Returns true if the point's int coordinates equal obj's
	 */
	public boolean equalsInt(Object obj) {
		if (obj == null || !(obj instanceof PointF)) {
			return false;
		}
		PointF p = (PointF)obj;
		// The casts truncate toward zero, so 1.2 and 1.9 match, and so do -0.5 and 0.5.
		return ((int)this.xPos) == ((int)p.xPos) && ((int)this.yPos) == ((int)p.yPos);
	}

	/**
	 * Returns true if the point's coordinates equal (x,y)
	 */
	final public boolean equals(float x, float y) {
		return this.xPos == x && this.yPos == y;
	}

	/**
	 * Distance of the point from the origin
	 */
	final public float length() {
		return length(xPos, yPos);
	}

	/**
	 * Length of the vector (x,y)
	 */
	static public float length(float x, float y) {
		// For example, (3, 4) gives 5. Squares above about 3.4e38 overflow to infinity before the
		// root.
		return FloatMath.sqrt(x * x + y * y);
	}

	public float xPos;
	public float yPos;
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeFloat(xPos);
		out.writeFloat(yPos);
	}

	/**
	 * Reads x then y, the same order writeToParcel writes.
	 */
	public void readFromParcel(Parcel in) {
		xPos = in.readFloat();
		yPos = in.readFloat();
	}

	public static final Parcelable.Creator<PointF> CREATOR = new Parcelable.Creator<PointF>() {
		public PointF createFromParcel(Parcel in) {
			PointF r = new PointF();
			r.readFromParcel(in);
			return r;
		}

		public PointF[] newArray(int size) {
			return new PointF[size];
		}
	};
	
	/**
	 * The int coordinates convert exactly only up to 2^24 in magnitude.
	 */
	public PointF(android.graphics.Point p) {
		xPos = p.x;
		yPos = p.y;
	}
	
    /**
     * Returns a string containing a concise, human-readable description of this object.
     * 
     * @return a printable representation of this object.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(32);
        sb.append("PointF(");
        sb.append(xPos);
        sb.append(", ");
        sb.append(yPos);
        sb.append(")");
        return sb.toString();
    }
}
