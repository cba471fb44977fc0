package jp.quatenex.pick.android.model.domain.post;

import java.io.Serializable;

import jp.quatenex.android.commons.lang.StringUtils;

public class Location implements Serializable {
    private static final long serialVersionUID = 6606221698567738927L;

    public double latitude;
    public double longitude;
    public String spotTitle;
    public String pmarkAddress; // 상세주소
    public String pmarkCountryname; // 국가명
    public String pmarkAreaname; // 주
    public String pmarkLocalityname; // 시
    public String pmarkDependentlocalityname; // 구
    public String pmarkThoroughfarename; // 나가이동 
    public String locationInListInfo; // 현 사용자 위치와 거리  ex)50m 7.0k 
    private String pmarkShortAddress; // 동주소  // ex) 역삼동123

    /**
     * Picks the first pair of adjacent non-empty levels from finest to coarsest, e.g. locality
     * "Seoul" and district "Gangnam" give "SeoulGangnam" when the thoroughfare is empty. A null
     * name field counts as empty.
     */
    private static String getPmarkShortAddress(Location loc) {
        String pmarkShortAddress = "";

        if (StringUtils.isNotEmpty(loc.pmarkDependentlocalityname) && StringUtils.isNotEmpty(loc.pmarkThoroughfarename)) {
            pmarkShortAddress = loc.pmarkDependentlocalityname + loc.pmarkThoroughfarename;
        } else if (StringUtils.isNotEmpty(loc.pmarkLocalityname) && StringUtils.isNotEmpty(loc.pmarkDependentlocalityname)) {
            pmarkShortAddress = loc.pmarkLocalityname + loc.pmarkDependentlocalityname;
        } else if (StringUtils.isNotEmpty(loc.pmarkAreaname) && StringUtils.isNotEmpty(loc.pmarkLocalityname)) {
            pmarkShortAddress = loc.pmarkAreaname + loc.pmarkLocalityname;
        } else if (StringUtils.isNotEmpty(loc.pmarkCountryname) && StringUtils.isNotEmpty(loc.pmarkAreaname)) {
            pmarkShortAddress = loc.pmarkCountryname + loc.pmarkAreaname;
        } else if (StringUtils.isNotEmpty(loc.pmarkCountryname)) {
            // Country alone is the last resort; if it is empty too, the result is "".
            pmarkShortAddress = loc.pmarkCountryname;
        }

        return pmarkShortAddress;
    }

    public String getPmarkShortAddress() {
        // Computed once and cached; later changes to the name fields are not reflected.
        if (pmarkShortAddress == null) {
            pmarkShortAddress = getPmarkShortAddress(this);
        }

        return pmarkShortAddress;
    }
}
