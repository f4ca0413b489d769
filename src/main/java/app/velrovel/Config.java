/*
 * Holds shared constants: request codes, preference keys and server paths that callers such as the
 * game list append to the base URL from UtilitiesFunctions.getUrlBase.
 */
package app.velrovel;

public class Config {
	// globals
	public static final int REQUEST_OK = 1;
	public static final int REQUEST_PAY = 934;
	/**
	 * Equals REQUEST_OK (both are 1), so the two codes cannot be told apart by value alone.
	 */
	public static final int LOGIN_REQUEST = 1;
	// preferences
	public static final String PREF_KEY_USER_ID = "user_id";
	public static final String PREF_KEY_USER_FIRSTNAME = "user_firstname";
	public static final String PREF_KEY_USER_LASTNAME = "user_lastname";		
	
	public static final String END_URL_EMAIL_EXIST = "/appandroid/user/email_exists";
	
	public static final String END_URL_USER_LOGGED_IN = "/appandroid/user/logged_in";
	public static final String END_URL_USER_LOGIN = "/appandroid/user/login";
	public static final String END_URL_USER_LOGIN_FB = "/appandroid/user/login_fb";
	public static final String END_URL_REGISTER = "/appandroid/user/register";
	public static final String END_URL_USER_LOGOUT = "/appandroid/user/logout";
	
	/**
	 * The game paths carry a v001 segment that the user and info paths do not have.
	 */
	public static final String END_URL_GAME_LIST = "/appandroid/v001/game/list";
	public static final String END_URL_GAME_SELECT = "/appandroid/v001/game/select";
	public static final String END_URL_GAME_VIEW = "/appandroid/v001/game/view";
	
	public static final String END_URL_GET_MESSAGE = "/appandroid/info/message";
}
