/*
 * Serializable holder for brightness, hue, saturation and transparency slider positions.
 * Brightness, hue and saturation are neutral at DEFAULT_PROGRESS (100), while transparency is
 * neutral at the per-instance defaultTransparency. isPropertiesChanged and resetProperties both
 * measure against those neutral points. getEffectiveProperties turns slider positions into signed
 * offsets and an inverted transparency.
 */
package jp.quatenex.pick.android.camera.deco.model;

import java.io.Serializable;

public class BHSTProperties implements Serializable{

    private static final long serialVersionUID = 9111205382537206269L;
    
    /**
     * Neutral transparency for this instance; isPropertiesChanged compares against it and
     * resetProperties restores it. Only the copy constructor sets it.
     */
    public int defaultTransparency = 0;

    public final static int DEFAULT_PROGRESS = 100;
    public final static int MAX_PROGRESS = 200;
    public final static int DEFAULT_TRANSPARENCY_PROGRESS = 0;
    public final static int MAX_TRANSPARENCY_PROGRESS = 255;
    
    public int brightness = DEFAULT_PROGRESS;
    public int hue = DEFAULT_PROGRESS;
    public int saturation = DEFAULT_PROGRESS;
    /**
     * Evaluated during field initialization while defaultTransparency is still 0, before any
     * constructor body runs.
     */
    public int transparency = defaultTransparency;
    
    public BHSTProperties(int brightness, int hue, int saturation, int transparency) {
        setProperties(brightness, hue, saturation, transparency);
    }
    
    /**
     * A null argument leaves every field at its initializer value: 100, 100, 100 and transparency
     * 0.
     */
    public BHSTProperties(BHSTProperties iBhstProp) {
        if (iBhstProp != null) {
            defaultTransparency = iBhstProp.defaultTransparency;
            setProperties(iBhstProp.brightness, iBhstProp.hue, iBhstProp.saturation, iBhstProp.transparency);
        }
    }
    
    public BHSTProperties() {
        this(DEFAULT_PROGRESS, DEFAULT_PROGRESS, DEFAULT_PROGRESS, DEFAULT_TRANSPARENCY_PROGRESS);
    }
    
    /**
     * True as soon as any one slider leaves its neutral value, e.g. brightness 101 with everything
     * else neutral.
     */
    public boolean isPropertiesChanged(){
        return (brightness != DEFAULT_PROGRESS || hue != DEFAULT_PROGRESS ||
                saturation != DEFAULT_PROGRESS || transparency != defaultTransparency);
    }
    
    /**
     * Stores values as given, with no clamping to MAX_PROGRESS or MAX_TRANSPARENCY_PROGRESS.
     */
    public void setProperties(int brightness, int hue, int saturation, int transparency){
        this.brightness = brightness;
        this.hue = hue;
        this.saturation = saturation;
        this.transparency = transparency;
    }
    
    public void resetProperties() {
        brightness = DEFAULT_PROGRESS;
        hue = DEFAULT_PROGRESS;
        saturation = DEFAULT_PROGRESS;
        transparency = defaultTransparency;
    }
    
    /**
     * Offsets are centered on 100 and transparency is inverted against 255. For example,
     * brightness 150, hue 100, saturation 40 and transparency 55 give 50, 0, -60 and 200. The
     * result's defaultTransparency is 0.
     */
    public BHSTProperties getEffectiveProperties() {
        int brightnessVal = brightness - DEFAULT_PROGRESS;
        int hueVal = hue - DEFAULT_PROGRESS;
        int saturationVal = saturation - DEFAULT_PROGRESS;
        int transparencyVal = MAX_TRANSPARENCY_PROGRESS - transparency;
        return new BHSTProperties(brightnessVal, hueVal, saturationVal, transparencyVal); 
    }
    
    /**
     * Compares only the four slider values; defaultTransparency plays no part.
     */
    @Override
    public boolean equals(Object rhs){
        boolean result = false;
        if(rhs != null && rhs instanceof BHSTProperties){
            BHSTProperties bhst = (BHSTProperties)rhs;
            if (this.brightness == bhst.brightness && this.hue == bhst.hue &&
                    this.saturation == bhst.saturation && this.transparency == bhst.transparency){
                result = true;
            }
        }
        return result;
    }
}
