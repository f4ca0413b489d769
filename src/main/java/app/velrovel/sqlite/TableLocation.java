/*
 * Mutable holder for one position fix, its accuracy and two timestamps.
 */
package app.velrovel.sqlite;

public class TableLocation {

	public int mId;

	public double mLat;
	public double mLng;
	public double mAccuracy;

	public long mPosDate;

	public long mSentDate;

}
