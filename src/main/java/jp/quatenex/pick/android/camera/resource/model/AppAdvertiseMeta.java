package jp.quatenex.pick.android.camera.resource.model;

import java.io.Serializable;

/**
 * The app a section of sale type APP_ADVERTISEMENT advertises.
 */
public class AppAdvertiseMeta implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * All three start null. AbstractSectionDetail defaults to an empty instance.
     */
    public String appId;
    public String appName;
    public String appDescription;
}
