/*
 * Carries one result row: the step and token it belongs to, the answer given, the trial count, a
 * numeric result and a type. The fields are public, so callers may write them directly or through
 * the accessors; both paths reach the same field.
 */
package app.velrovel.sqlite;

public class TableResult {

	public int KEY_ID;
	public int KEY_TOKEN_ID;
	public int KEY_STEP_ID;
	public String KEY_DATETIME;
	public int KEY_TRIALS;
	public String KEY_ANSWER;
	public int KEY_RESULT;
	public String KEY_TYPE;
	
	/**
	 * Leaves every int at 0 and every String field at null until a caller fills them.
	 */
	public TableResult(){
		
	}
	
	
	/**
	 * Sets six of the eight fields; KEY_ID stays 0 and KEY_DATETIME stays null. The step id comes
	 * before the token id in the argument order.
	 */
	public TableResult(int stId, int tkId, String ans, int trials, int res, String type){
		KEY_STEP_ID = stId;
		KEY_TOKEN_ID = tkId;
		KEY_ANSWER = ans;
		KEY_TRIALS = trials;
		KEY_RESULT = res;
		KEY_TYPE = type;
	}
	
	public String getKEY_TYPE() {
		return KEY_TYPE;
	}

	public void setKEY_TYPE(String KEY_TYPE) {
		this.KEY_TYPE = KEY_TYPE;
	}

	public int getKEY_RESULT() {
		return KEY_RESULT;
	}

	public void setKEY_RESULT(int KEY_RESULT) {
		this.KEY_RESULT = KEY_RESULT;
	}

	public int getKEY_ID() {
		return KEY_ID;
	}

	public void setKEY_ID(int kEY_ID) {
		KEY_ID = kEY_ID;
	}

	public int getKEY_TOKEN_ID() {
		return KEY_TOKEN_ID;
	}

	public void setKEY_TOKEN_ID(int kEY_TOKEN_ID) {
		KEY_TOKEN_ID = kEY_TOKEN_ID;
	}

	public int getKEY_STEP_ID() {
		return KEY_STEP_ID;
	}

	public void setKEY_STEP_ID(int kEY_STEP_ID) {
		KEY_STEP_ID = kEY_STEP_ID;
	}

	public String getKEY_DATETIME() {
		return KEY_DATETIME;
	}

	public void setKEY_DATETIME(String kEY_DATETIME) {
		KEY_DATETIME = kEY_DATETIME;
	}

	public String getKEY_ANSWER() {
		return KEY_ANSWER;
	}

	public void setKEY_ANSWER(String kEY_ANSWER) {
		KEY_ANSWER = kEY_ANSWER;
	}

	public int getKEY_TRIALS() {
		return KEY_TRIALS;
	}

	public void setKEY_TRIALS(int KEY_TRIALS) {
		this.KEY_TRIALS = KEY_TRIALS;
	}

}
