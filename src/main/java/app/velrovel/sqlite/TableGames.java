/*
 * Holds the column names of a games table as String fields, each with a plain getter and setter.
 * The fields are per-instance and not final, so a setter renames a column only for that one
 * object, and every new instance starts again from the initializer text. The class holds names
 * only, never row values.
 */
package app.velrovel.sqlite;

public class TableGames {
	//list all columns for the sqlite table

	String KEY_ID= "id";

	/**
	 * Title and description columns both carry a web prefix in the table, so the field name and
	 * the stored column text differ.
	 */
	String KEY_NAME="webtitle";
	String KEY_DESC="webdescription";
	String KEY_BEGIN_DATE="begin_date";
	String KEY_END_DATE="end_date";
	/**
	 * The two error delays and the skip delay are three separate columns; only their names live
	 * here, not their values or units.
	 */
	String KEY_ERROR1="error1_delay";
	String KEY_ERROR2="error2_delay";
	String KEY_SKIP="skip_delay";
	/**
	 * One text column per outcome named in the key, six in all, each returned unchanged by its
	 * getter.
	 */
	String KEY_ERROR_TXT="error_text";
	String KEY_SKIP_TXT="skip_text";
	String KEY_SUCESS_TXT="succes_text";
	String KEY_QUIT_TXT="quit_text";
	String KEY_PAUSE_TXT="pause_text";
	String KEY_UNPAUSE_TXT="unpause_text";
	String KEY_AVATAR="avatar";
	/**
	 * KEY_DURATION maps to estimated_minutes, so search for the column text, not the field name,
	 * when tracing where it is read.
	 */
	String KEY_DURATION="estimated_minutes";
	String KEY_LENGTH="length";
	String KEY_STARTPOINT="startpoint";
	String KEY_NECESS_OBJ="necessary_objects";
	String KEY_TYPE="type";
	String KEY_DIFF="difficulty";
	/**
	 * KEY_PRICE is the team price and KEY_PPRICE the per-player price; both column names end in
	 * cent.
	 */
	String KEY_PRICE="team_price_cent";
	String KEY_PPRICE="player_price_cent";

	/**
	 * Returns the initializer text unless setKEY_ID was called earlier on this same instance.
	 */
	public String getKEY_ID() {
		return KEY_ID;
	}

	/**
	 * Setters accept any string, including null, with no check; later getter calls return exactly
	 * what was stored.
	 */
	public void setKEY_ID(String kEY_ID) {
		KEY_ID = kEY_ID;
	}

	public String getKEY_NAME() {
		return KEY_NAME;
	}

	public void setKEY_NAME(String kEY_NAME) {
		KEY_NAME = kEY_NAME;
	}

	public String getKEY_DESC() {
		return KEY_DESC;
	}

	public void setKEY_DESC(String kEY_DESC) {
		KEY_DESC = kEY_DESC;
	}

	public String getKEY_BEGIN_DATE() {
		return KEY_BEGIN_DATE;
	}

	public void setKEY_BEGIN_DATE(String kEY_BEGIN_DATE) {
		KEY_BEGIN_DATE = kEY_BEGIN_DATE;
	}

	public String getKEY_END_DATE() {
		return KEY_END_DATE;
	}

	public void setKEY_END_DATE(String kEY_END_DATE) {
		KEY_END_DATE = kEY_END_DATE;
	}

	public String getKEY_ERROR1() {
		return KEY_ERROR1;
	}

	public void setKEY_ERROR1(String kEY_ERROR1) {
		KEY_ERROR1 = kEY_ERROR1;
	}

	public String getKEY_ERROR2() {
		return KEY_ERROR2;
	}

	public void setKEY_ERROR2(String kEY_ERROR2) {
		KEY_ERROR2 = kEY_ERROR2;
	}

	public String getKEY_SKIP() {
		return KEY_SKIP;
	}

	public void setKEY_SKIP(String kEY_SKIP) {
		KEY_SKIP = kEY_SKIP;
	}

	public String getKEY_ERROR_TXT() {
		return KEY_ERROR_TXT;
	}

	public void setKEY_ERROR_TXT(String kEY_ERROR_TXT) {
		KEY_ERROR_TXT = kEY_ERROR_TXT;
	}

	public String getKEY_SKIP_TXT() {
		return KEY_SKIP_TXT;
	}

	public void setKEY_SKIP_TXT(String kEY_SKIP_TXT) {
		KEY_SKIP_TXT = kEY_SKIP_TXT;
	}

	public String getKEY_SUCESS_TXT() {
		return KEY_SUCESS_TXT;
	}

	public void setKEY_SUCESS_TXT(String kEY_SUCESS_TXT) {
		KEY_SUCESS_TXT = kEY_SUCESS_TXT;
	}

	public String getKEY_QUIT_TXT() {
		return KEY_QUIT_TXT;
	}

	public void setKEY_QUIT_TXT(String kEY_QUIT_TXT) {
		KEY_QUIT_TXT = kEY_QUIT_TXT;
	}

	public String getKEY_PAUSE_TXT() {
		return KEY_PAUSE_TXT;
	}

	public void setKEY_PAUSE_TXT(String kEY_PAUSE_TXT) {
		KEY_PAUSE_TXT = kEY_PAUSE_TXT;
	}

	public String getKEY_UNPAUSE_TXT() {
		return KEY_UNPAUSE_TXT;
	}

	public void setKEY_UNPAUSE_TXT(String kEY_UNPAUSE_TXT) {
		KEY_UNPAUSE_TXT = kEY_UNPAUSE_TXT;
	}

	public String getKEY_AVATAR() {
		return KEY_AVATAR;
	}

	public void setKEY_AVATAR(String kEY_AVATAR) {
		KEY_AVATAR = kEY_AVATAR;
	}

	public String getKEY_DURATION() {
		return KEY_DURATION;
	}

	public void setKEY_DURATION(String kEY_DURATION) {
		KEY_DURATION = kEY_DURATION;
	}

	public String getKEY_LENGTH() {
		return KEY_LENGTH;
	}

	public void setKEY_LENGTH(String kEY_LENGTH) {
		KEY_LENGTH = kEY_LENGTH;
	}

	public String getKEY_STARTPOINT() {
		return KEY_STARTPOINT;
	}

	public void setKEY_STARTPOINT(String kEY_STARTPOINT) {
		KEY_STARTPOINT = kEY_STARTPOINT;
	}

	public String getKEY_NECESS_OBJ() {
		return KEY_NECESS_OBJ;
	}

	public void setKEY_NECESS_OBJ(String kEY_NECESS_OBJ) {
		KEY_NECESS_OBJ = kEY_NECESS_OBJ;
	}

	public String getKEY_TYPE() {
		return KEY_TYPE;
	}

	public void setKEY_TYPE(String kEY_TYPE) {
		KEY_TYPE = kEY_TYPE;
	}

	public String getKEY_DIFF() {
		return KEY_DIFF;
	}

	public void setKEY_DIFF(String kEY_DIFF) {
		KEY_DIFF = kEY_DIFF;
	}

	public String getKEY_PRICE() {
		return KEY_PRICE;
	}

	public void setKEY_PRICE(String kEY_PRICE) {
		KEY_PRICE = kEY_PRICE;
	}

	public String getKEY_PPRICE() {
		return KEY_PPRICE;
	}

	/**
	 * Like every setter in this class, this replaces the stored name without validation and
	 * affects no other instance.
	 */
	public void setKEY_PPRICE(String kEY_PPRICE) {
		KEY_PPRICE = kEY_PPRICE;
	}

}
