/*
 * Adds a flip flag to the slider values. Flipping alone counts as a change, reset clears it, and
 * equality requires it to match.
 */
package jp.quatenex.pick.android.camera.deco.model;

public class DecoImageProperties extends BHSTProperties {

    private static final long serialVersionUID = 4652756733082720216L;
    
    public boolean isFliped = false;
    
    /**
     * Sets the fields directly through setProperties; the parent's four-argument constructor is
     * not used.
     */
    public DecoImageProperties(int iBrightness, int iHue, int iSaturation, int iTransparency, boolean iFliped) {
        super.setProperties(iBrightness, iHue, iSaturation, iTransparency);
        isFliped = iFliped;
    }
    
    /**
     * A null argument leaves the initializer defaults (100, 100, 100, 0, not flipped).
     */
    public DecoImageProperties(DecoImageProperties iFilterProp) {
        if (iFilterProp != null) {
            super.setProperties(iFilterProp.brightness, iFilterProp.hue, iFilterProp.saturation, iFilterProp.transparency);
            isFliped = iFilterProp.isFliped;
        }
    }
    
    /**
     * The values match BHSTProperties' DEFAULT_PROGRESS and DEFAULT_TRANSPARENCY_PROGRESS.
     */
    public DecoImageProperties() {
        this(100, 100, 100, 0, false);
    }
    
    public DecoImageProperties(int iBrightness, int iHue, int iSaturation, int iTransparency) {
        this(iBrightness, iHue, iSaturation, iTransparency, false);
    }

    @Override
    public boolean isPropertiesChanged(){
        return (super.isPropertiesChanged() || isFliped);
    }
    
    /**
     * Also true when nothing has changed but defaultTransparency is nonzero.
     */
    public boolean needToApplyBHST() {
        return isPropertiesChanged() || defaultTransparency != 0;
    }
    
    @Override
    public void resetProperties() {
        super.resetProperties();
        isFliped = false;
    }
    
    @Override
    public boolean equals(Object rhs){
        boolean result = false;
        if(rhs != null && rhs instanceof DecoImageProperties){
            DecoImageProperties filterProp = (DecoImageProperties)rhs;
            if (super.equals(filterProp) && isFliped == filterProp.isFliped){
                result = true;
            }
        }
        return result;
    }
    
}
