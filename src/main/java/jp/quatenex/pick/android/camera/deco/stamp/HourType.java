/*
 * Half-day marker of a stamp time; DateTimeFontFormat.A only tests AM.
 */
package jp.quatenex.pick.android.camera.deco.stamp;

public enum HourType {
	NONE(""),
	
	AM("AM"),
	
	PM("PM");
	
	String typeStr;
	
	HourType(String typeStr){
		this.typeStr = typeStr;
	}

}
