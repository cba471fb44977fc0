/*
 * Serializable request body describing an image write. It carries fixed version, type and file
 * name defaults, and the constructor sets the quality string to "95".
 */
package jp.quatenex.pick.android.model.domain.obs;

import java.io.Serializable;

public class ObsImageWrite implements Serializable {

    private static final long serialVersionUID = 9200454388974011608L;
    public String ver = "2.0";
    public String type = "image";
    public String name = "attached_file.jpg";
    public String quality;

    public ObsImageWrite() {
        this.quality = String.valueOf(95);
    }
}
