/*
 * Pairs the byte values 1 and 0 with true and false, and converts both ways through
 * toPseudoBoolean, where any nonzero byte maps to TRUE.
 */
package jp.quatenex.gallery.android.media;

/**
 * <p>This is the class which has both of Byte class and Boolean class<p>
 */
public enum PseudoBoolean {
	TRUE((byte)1, true),
	FALSE((byte)0, false);
	
	private byte byteValue;
	private boolean booleanValue;
	
	PseudoBoolean(byte byteValue, boolean booleanValue) {
		this.byteValue = byteValue;
		this.booleanValue = booleanValue;
	}

    public byte getByteValue() {
        return byteValue;
    }

    public boolean getBooleanValue() {
        return booleanValue;
    }

    public boolean equals(boolean bVal) {
        if (this.getBooleanValue() == bVal) {
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * Ignores which constant it is called on and tests only whether byteVal is nonzero, so
     * FALSE.equals((byte) 1) returns true.
     */
    public boolean equals(byte byteVal) {
        if (byteVal != 0) {
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * For example, a byte of 5 maps to TRUE and returns true.
     */
    public static boolean toBoolean(byte byteVal) {
        return toPseudoBoolean(byteVal).getBooleanValue();
    }

    public static byte toByte(boolean bVal) {
        return toPseudoBoolean(bVal).getByteValue();
    }

    public static PseudoBoolean toPseudoBoolean(byte byteVal) {
        if (byteVal==0) {
            return FALSE;
        }
        else {
            return TRUE;
        }
    }

    public static PseudoBoolean toPseudoBoolean(boolean bVal) {
        if (!bVal) {
            return FALSE;
        }
        else {
            return TRUE;
        }
    }
}
