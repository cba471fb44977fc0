/*
 * Holds the GPS EXIF tags of a photo as EXIF-formatted strings. It is built in one of three ways:
 * converted from a Location, copied unchanged from an ExifInterface, or rebuilt from a Parcel. Any
 * field that could not be filled stays null. writeToParcel and readFromParcel must keep the same
 * nine-field order, or values land in the wrong fields.
 */
package jp.quatenex.pick.android.camera.shooting.model;

import android.location.Location;
import android.media.ExifInterface;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class ExifLocation implements Parcelable {
	/** GPSLatitude */
	public String latitude = null;
	/** GPSLatitudeRef */
	public String latitudeRef = null;
	/** GPSLongitude */
	public String longitude = null;
	/** GPSLongitudeRef */
	public String longitudeRef = null;
	/** GPSAltitude */
	public String altitude = null;
	/** GPSAltitudeRef */
	public String altitudeRef = null;
	/** GPSDateStamp */
	public String dateStamp = null;
	/** GPSTimeStamp */
	public String timeStamp = null;
	/** GPSProcessingMethod */
	public String processingMethod = null;

	public ExifLocation() {}

	/**
	 * A null Location leaves every field null. Otherwise processingMethod takes the provider name
	 * and each part is converted by its own helper.
	 */
	public ExifLocation(Location location) {
		super();
		if (location != null) {
			processingMethod = location.getProvider();
			setLatitude(location);
			setLongitude(location);
			setAltitude(location);
			setDateAndTimeStamp(location);
		}
	}

	/**
	 * Copies tag strings unchanged, with no parsing. The altitude tags are read only on API level
	 * 9 (GINGERBREAD) and later.
	 */
	public ExifLocation(ExifInterface exif) {
		if (exif != null) {
			processingMethod = exif.getAttribute(ExifInterface.TAG_GPS_PROCESSING_METHOD);
			latitude = exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE);
			latitudeRef = exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE_REF);
			longitude = exif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE);
			longitudeRef = exif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
				altitude = exif.getAttribute(ExifInterface.TAG_GPS_ALTITUDE);
				altitudeRef = exif.getAttribute(ExifInterface.TAG_GPS_ALTITUDE_REF);
			}
			dateStamp = exif.getAttribute(ExifInterface.TAG_GPS_DATESTAMP);
			timeStamp = exif.getAttribute(ExifInterface.TAG_GPS_TIMESTAMP);
		}
	}

	private void setLatitude(Location location) {
		double latitude = location.getLatitude();
		// A value of exactly 0, the equator, is treated as no fix, so latitude and latitudeRef
		// stay null.
		if (latitude != 0) {
			// EXIF rationals are unsigned; the hemisphere goes into latitudeRef
			double absLatitude = Math.abs(latitude);
			// Splits the value into degrees, minutes and thousandths of a second. For example
			// -35.5 gives 35, 30 and 0.0, so the string is "35/1,30/1,0.0/1000" and the ref is
			// "S". The seconds part is a double, so its text always has a decimal point.
			int num1Lat = (int) Math.floor(absLatitude);
			int num2Lat = (int) Math.floor((absLatitude - num1Lat) * 60);
			double num3Lat = (absLatitude - ((double) num1Lat + ((double) num2Lat / 60))) * 3600000;
			this.latitude = num1Lat + "/1," + num2Lat + "/1," + num3Lat + "/1000";
			latitudeRef = latitude > 0.0 ? "N" : "S";
		}
	}

	private void setLongitude(Location location) {
		double longitude = location.getLongitude();
		if (longitude != 0) {
			// EXIF rationals are unsigned; the hemisphere goes into longitudeRef
			double absLongitude = Math.abs(longitude);
			// Same split as latitude. For example 139.25 gives "139/1,15/1,0.0/1000" with ref "E".
			// A longitude of exactly 0 leaves both fields null.
			int num1Lon = (int) Math.floor(absLongitude);
			int num2Lon = (int) Math.floor((absLongitude - num1Lon) * 60);
			double num3Lon = (absLongitude - ((double) num1Lon + ((double) num2Lon / 60))) * 3600000;
			this.longitude = num1Lon + "/1," + num2Lon + "/1," + num3Lon + "/1000";
			longitudeRef = longitude > 0.0 ? "E" : "W";
		}
	}

	private void setAltitude(Location location) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			double altitude = location.getAltitude();
			if (altitude != 0) {
				// Stores the size of the value as a plain decimal string. altitudeRef is "0" above
				// sea level and "1" below it, and a zero altitude leaves both fields null.
				this.altitude = Double.toString(Math.abs(altitude));
				altitudeRef = altitude > 0.0 ? "0" : "1";
			}
		}
	}

	private void setDateAndTimeStamp(Location location) {
		// The fix time is read in UTC, and both formatters are also set to UTC so the date and
		// time stay consistent.
		Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		cal.setTimeInMillis(location.getTime());
		Date date = cal.getTime();
		int year = cal.get(Calendar.YEAR);
		// Requires the year to be later than 1970. A Location time of 0 falls in 1970 and leaves
		// both stamps null.
		if ((year - 1900) > 70) {
			SimpleDateFormat dateStampFormat = new SimpleDateFormat("yyyy:MM:dd", Locale.ENGLISH);
			dateStampFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
			dateStamp = dateStampFormat.format(date);
			SimpleDateFormat timeStampFormat = new SimpleDateFormat("HH:mm:ss", Locale.ENGLISH);
			timeStampFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
			timeStamp = timeStampFormat.format(date);
		}
	}

	@Override
	public String toString() {
		// Fields that are null print as the text "null".
		String out = "";
		out += "processingMethod = " + processingMethod + ", ";
		out += "latitude = " + latitude + ", ";
		out += "latitudeRef = " + latitudeRef + ", ";
		out += "longitude = " + longitude + ", ";
		out += "longitudeRef = " + longitudeRef + ", ";
		out += "altitude = " + altitude + ", ";
		out += "altitudeRef = " + altitudeRef + ", ";
		out += "dateStamp = " + dateStamp + ", ";
		out += "timeStamp = " + timeStamp;
		return out;
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Strings are written in this fixed order, and readFromParcel reads them back in the same
		// order.
		dest.writeString(processingMethod);
		dest.writeString(latitude);
		dest.writeString(latitudeRef);
		dest.writeString(longitude);
		dest.writeString(longitudeRef);
		dest.writeString(altitude);
		dest.writeString(altitudeRef);
		dest.writeString(dateStamp);
		dest.writeString(timeStamp);
	}

	public ExifLocation(Parcel parcel) {
		readFromParcel(parcel);
	}
	
	private void readFromParcel(Parcel parcel) {
		processingMethod = parcel.readString();
		latitude = parcel.readString();
		latitudeRef = parcel.readString();
		longitude = parcel.readString();
		longitudeRef = parcel.readString();
		altitude = parcel.readString();
		altitudeRef = parcel.readString();
		dateStamp = parcel.readString();
		timeStamp = parcel.readString();
	}
	
	/**
	 * Rebuilds instances through the Parcel constructor.
	 */
	public static final Parcelable.Creator<ExifLocation> CREATOR = new Parcelable.Creator<ExifLocation>() {
		public ExifLocation createFromParcel(Parcel in) {
			return new ExifLocation(in);
		}

		public ExifLocation[] newArray(int size) {
			return new ExifLocation[size];
		}
	};
	
}
