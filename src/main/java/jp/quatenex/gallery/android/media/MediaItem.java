package jp.quatenex.gallery.android.media;

import android.os.Parcel;
import android.os.Parcelable;

import jp.quatenex.gallery.android.enums.MediaType;

public final class MediaItem implements Parcelable {
    /** Content uri of the item */
    public String mContentUri;
    /** Thumbnail uri of the item */
    public String mThumbnailUri;
    /** URI of the edit file */
    public String mEditUri;

    /** ID of database item */
    public long mId = 0;
    /** Caption of database item */
    public String mCaption = "";
    /** GUID of the item */
    public String mGuid;

    /** Mime type of database item */
    public String mMimeType;
    private MediaType mMediaType = MediaType.UNDEFINE;
    /** ID of Bucket of std media album */
    public long mBucketId = 0;

    public double mLatitude;
    public double mLongitude;
    /** Take time in ms (not in sec!)*/
    public long mDateTakenInMs = 0;
    /** Date taken from EXIF data, in ms */
    public long mDateTakenInMsFromExif = 0;
    /** in Seconds*/
    public long mDateModifiedInSec = 0;
    /** DateAdded is always in seconds*/
    public long mDateAddedInSec = 0;
    public int mDurationInSec;
    /** Image rotation */
    public float mRotation;

    /** The full path of media item */
    public String mFilePath;

    private static final String VIDEO = "video/";
    public static final String MEDIA_DELIMITER = "~/.";

    /** The minimum valid date epoch in sec*/
    public static final long MIN_VALID_DATE_IN_SEC = 5 * 365 * 24 * 3600;
    /** The maximum valid date epoch in sec*/
    public static final long MAX_VALID_DATE_IN_SEC = 65 * 365 * 24 * 3600;

    /** The minimum valid date epoch in ms*/
    public static final long MIN_VALID_DATE_IN_MS = 5 * 365 * 24 * 3600 * 1000l;
    /** The maximum valid date epoch in ms*/
    public static final long MAX_VALID_DATE_IN_MS = 65 * 365 * 24 * 3600 * 1000l;

    /**
     * The constructor of MediaItem
     */
    public MediaItem() {
        mCaption = "";
    }

    /**
     * The constructor of MediaItem from a Parcel
     */
    public MediaItem(Parcel in) {
        // Fields are read in exactly the order writeToParcel writes them; adding, removing or
        // reordering a field here without the same change there shifts every later value.
        mId = in.readLong();
        mGuid = in.readString();
        mCaption = in.readString();
        mEditUri = in.readString();
        mContentUri = in.readString();
        mThumbnailUri = in.readString();
        mMimeType = in.readString();
        mMediaType = MediaType.fromValue(in.readString());
        mBucketId = in.readLong();
        mLatitude = in.readDouble();
        mLongitude = in.readDouble();
        mDateTakenInMs = in.readLong();
        mDateModifiedInSec = in.readLong();
        mDateAddedInSec = in.readLong();
        mDurationInSec = in.readInt();
        mRotation = in.readFloat();

        mFilePath = in.readString();

        // Read last to match writeToParcel, which appends it after mFilePath.
        mDateTakenInMsFromExif = in.readLong();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order must stay identical to the Parcel constructor's read order.
        dest.writeLong(mId);
        dest.writeString(mGuid);
        dest.writeString(mCaption);
        dest.writeString(mEditUri);
        dest.writeString(mContentUri);
        dest.writeString(mThumbnailUri);
        dest.writeString(mMimeType);
        // Stored as the enum's string value and restored through MediaType.fromValue.
        dest.writeString(mMediaType.getValue());
        dest.writeLong(mBucketId);
        dest.writeDouble(mLatitude);
        dest.writeDouble(mLongitude);
        dest.writeLong(mDateTakenInMs);
        dest.writeLong(mDateModifiedInSec);
        dest.writeLong(mDateAddedInSec);
        dest.writeInt(mDurationInSec);
        dest.writeFloat(mRotation);

        dest.writeString(mFilePath);

        dest.writeLong(mDateTakenInMsFromExif);
    }

    /**
     * Turns an object of this class to a string<br>
     * If this method is called, it simply returns mCaption.
     */
    @Override
    public String toString() {
        return mCaption;
    }

    /**
     * Checks if a latitude field and a longitude field have valid values.<br> 
     * It means if at least one of the two fields is not zero.
     *
     * @return true if it has valid values
     */
    public boolean isLatLongValid() {
        // Exactly (0, 0) counts as "no location", so a real point at that coordinate is reported
        // invalid.
        return mLatitude != 0 || mLongitude != 0 ? true : false;
    }

    /**
     * Checks if an item has a valid point in time.<br> 
     * It means if a value of a field, mDateTakenInMs is greater than
     * MIN_VALID_DATE_IN_MS and less than MAX_VALID_DATE_IN_MS
     *
     * @return Returns true if it has valid mDateTakenInMs
     */
    public boolean isDateTakenValid() {
        // Both bounds are exclusive, and a value of 0 (the default) is always invalid.
        return mDateTakenInMs > MediaItem.MIN_VALID_DATE_IN_MS
                && mDateTakenInMs < MediaItem.MAX_VALID_DATE_IN_MS;
    }

    /**
     * Same exclusive millisecond range as isDateTakenValid, applied to the EXIF date.
     */
    public boolean isDateTakenFromExifValid() {
        return mDateTakenInMsFromExif > MediaItem.MIN_VALID_DATE_IN_MS
                && mDateTakenInMsFromExif < MediaItem.MAX_VALID_DATE_IN_MS;
    }

    /**
     * Checks if a value of a field, mDateModified is greater than
     * MIN_VALID_DATE_IN_SEC and less than MAX_VALID_DATE_IN_SEC
     *
     * @return Returns true if it has valid mDateModified
     */
    public boolean isDateModifiedValid() {
        return mDateModifiedInSec > MediaItem.MIN_VALID_DATE_IN_SEC
                && mDateModifiedInSec < MediaItem.MAX_VALID_DATE_IN_SEC;
    }

    /**
     * Checks if a value of a field, mDateAdded is greater than
     * MIN_VALID_DATE_IN_SEC and less than MAX_VALID_DATE_IN_SEC
     *
     * @return Returns true if it has valid mDateAdded
     */
    public boolean isDateAddedValid() {
        return mDateAddedInSec > MediaItem.MIN_VALID_DATE_IN_SEC
                && mDateAddedInSec < MediaItem.MAX_VALID_DATE_IN_SEC;
    }

    /**
     * Returns an item type<br>
     * If the type is undefined, it is derived from the mime type (video or image)
     *
     * @return MediaType item type
     */
    public MediaType getMediaType() {
        // Resolved lazily and cached: once set, later changes to mMimeType no longer affect the
        // result.
        if (mMediaType == MediaType.UNDEFINE) {
            // A null or non-"video/" mime type yields IMAGE.
            mMediaType = mMimeType != null && mMimeType.startsWith(VIDEO) ? MediaType.VIDEO : MediaType.IMAGE;
        }
        return mMediaType;
    }

    public void setMediaType(MediaType mediaType) {
        this.mMediaType = mediaType;
    }

    /**
     * Fields joined by MEDIA_DELIMITER; the third field is the image size type, 0 matching
     * IMAGE_TYPE_SMALL. Null fields appear as the text "null".
     */
    public String getDownloadUrl() {
        return mContentUri + MEDIA_DELIMITER + mDateModifiedInSec + MEDIA_DELIMITER + 0
                + MEDIA_DELIMITER + mId
                + MEDIA_DELIMITER + mRotation
                + MEDIA_DELIMITER + mFilePath;
    }

    /**
     * Same layout as getDownloadUrl but with size type 2, matching IMAGE_TYPE_BIG.
     */
    public String getBigDownloadUrl() {
        return mContentUri + MEDIA_DELIMITER + mDateModifiedInSec + MEDIA_DELIMITER + 2
                + MEDIA_DELIMITER + mId
                + MEDIA_DELIMITER + mRotation
                + MEDIA_DELIMITER + mFilePath;
    }

    public static final int IMAGE_TYPE_SMALL = 0;
    public static final int IMAGE_TYPE_BIG = 2;

    /**
     * Checks if the item is valid or not
     *
     * @return Returns true if it is not valid
     */
    public boolean isEmpty() {
        // An id of 0 marks a placeholder that has not yet been filled from a cursor.
        return mId == 0;
    }

    /**
     * creater of MediaItem objects from a Parcel
     */
    public static final Parcelable.Creator<MediaItem> CREATOR = new Parcelable.Creator<MediaItem>() {
        @Override
        public MediaItem createFromParcel(Parcel in) {
            return new MediaItem(in);
        }

        @Override
        public MediaItem[] newArray(int size) {
            return new MediaItem[size];
        }

    };
}
