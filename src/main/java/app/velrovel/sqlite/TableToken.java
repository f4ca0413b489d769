/*
 * Holds the state of one token as int fields with plain accessors: trial count, several
 * timestamps, step ids, active and paused flags, rank, step state, and the accumulated course,
 * reflection, penalty and pause times. With no constructor, every int starts at 0, so an unset
 * field cannot be told apart from a stored zero. No method here derives one field from another;
 * callers keep related fields consistent themselves.
 */
package app.velrovel.sqlite;

public class TableToken {
	//list all columns for the sqlite table


	int KEY_ID;
	/**
	 * The setter takes any int without bounds, so a negative trial count is stored as given.
	 */
	int KEY_TRIALS;
	/**
	 * Dates and times are plain int values with no conversion here, so their unit is whatever the
	 * caller stored.
	 */
	int KEY_START_DATE;
	int KEY_END_DATE;
	int KEY_GO_DATE;
	int KEY_LAST_TIME;
	int KEY_STEP_TIME;
	/**
	 * Last and current step ids are separate fields; moving to a new step needs each one set on
	 * its own.
	 */
	int KEY_LAST_STEP_ID;
	int KEY_CURRENT_STEP_ID;
	/**
	 * Active and paused are int flags rather than booleans; the accessors pass the number through,
	 * so values other than 0 and 1 can be stored.
	 */
	int KEY_IS_ACTIVE;
	int KEY_IS_PAUSED;
	int KEY_GAME_ID;

	/**
	 * Rank, step state and go-next are raw ints whose meanings are not defined in this class.
	 */
	int KEY_CURRENT_RANK;
	int KEY_STEP_STATE;
	int KEY_GO_NEXT;
	//time spent in the course phase
	int KEY_TIME_COURSE;
	//time spent in the reflection phase
	int KEY_TIME_REFLEXION;
	//penalty time
	int KEY_TIME_PENALTIES;
	//time at which the game was paused for the last time
	int KEY_PAUSE_TIME;
	//time the game was paused
	int KEY_PAUSE_DURATION;
	
	/**
	 * The only boolean field; false matches the Java default and is read through isInQuiz.
	 */
	boolean _inQuiz = false;
	
	public boolean isInQuiz() {
		return _inQuiz;
	}

	public void setInQuiz(boolean inQuiz) {
		this._inQuiz = inQuiz;
	}

	public int getKEY_GO_NEXT() {
		return KEY_GO_NEXT;
	}

	public void setKEY_GO_NEXT(int kEY_GO_NEXT) {
		KEY_GO_NEXT = kEY_GO_NEXT;
	}

	public int getKEY_STEP_STATE() {
		return KEY_STEP_STATE;
	}

	public void setKEY_STEP_STATE(int kEY_STEP_STATE) {
		KEY_STEP_STATE = kEY_STEP_STATE;
	}

	public int getKEY_CURRENT_RANK() {
		return KEY_CURRENT_RANK;
	}

	public void setKEY_CURRENT_RANK(int kEY_CURRENT_RANK) {
		KEY_CURRENT_RANK = kEY_CURRENT_RANK;
	}

	public int getKEY_ID() {
		return KEY_ID;
	}

	public void setKEY_ID(int kEY_ID) {
		KEY_ID = kEY_ID;
	}

	public int getKEY_TRIALS() {
		return KEY_TRIALS;
	}

	public void setKEY_TRIALS(int trials) {
		KEY_TRIALS = trials;
	}

	public int getKEY_START_DATE() {
		return KEY_START_DATE;
	}

	public void setKEY_START_DATE(int startDate) {
		KEY_START_DATE = startDate;
	}

	public int getKEY_END_DATE() {
		return KEY_END_DATE;
	}

	public void setKEY_END_DATE(int endDate) {
		KEY_END_DATE = endDate;
	}

	public int getKEY_GO_DATE() {
		return KEY_GO_DATE;
	}

	public void setKEY_GO_DATE(int goDate) {
		KEY_GO_DATE = goDate;
	}

	public int getKEY_LAST_TIME() {
		return KEY_LAST_TIME;
	}

	public void setKEY_LAST_TIME(int lastTime) {
		KEY_LAST_TIME = lastTime;
	}

	public int getKEY_STEP_TIME() {
		return KEY_STEP_TIME;
	}

	public void setKEY_STEP_TIME(int kEy_STEP_TIME) {
		KEY_STEP_TIME = kEy_STEP_TIME;
	}

	public int getKEY_LAST_STEP_ID() {
		return KEY_LAST_STEP_ID;
	}

	public void setKEY_LAST_STEP_ID(int kEY_LAST_STEP_ID) {
		KEY_LAST_STEP_ID = kEY_LAST_STEP_ID;
	}

	public int getKEY_CURRENT_STEP_ID() {
		return KEY_CURRENT_STEP_ID;
	}

	public void setKEY_CURRENT_STEP_ID(int kEY_CURRENT_STEP_ID) {
		KEY_CURRENT_STEP_ID = kEY_CURRENT_STEP_ID;
	}

	public int getKEY_IS_ACTIVE() {
		return KEY_IS_ACTIVE;
	}

	public void setKEY_IS_ACTIVE(int kEY_IS_ACTIVE) {
		KEY_IS_ACTIVE = kEY_IS_ACTIVE;
	}

	public int getKEY_IS_PAUSED() {
		return KEY_IS_PAUSED;
	}

	public void setKEY_IS_PAUSED(int kEY_IS_PAUSED) {
		KEY_IS_PAUSED = kEY_IS_PAUSED;
	}

	public int getKEY_GAME_ID() {
		return KEY_GAME_ID;
	}

	public void setKEY_GAME_ID(int gameId) {
		KEY_GAME_ID = gameId;
	}

	public int getKEY_TIME_COURSE() {
		return KEY_TIME_COURSE;
	}

	public void setKEY_TIME_COURSE(int kEY_TIME_COURSE) {
		KEY_TIME_COURSE = kEY_TIME_COURSE;
	}

	public int getKEY_TIME_REFLEXION() {
		return KEY_TIME_REFLEXION;
	}

	public void setKEY_TIME_REFLEXION(int kEY_TIME_REFLEXION) {
		KEY_TIME_REFLEXION = kEY_TIME_REFLEXION;
	}

	public int getKEY_TIME_PENALTIES() {
		return KEY_TIME_PENALTIES;
	}

	public void setKEY_TIME_PENALTIES(int kEY_TIME_PENALTIES) {
		KEY_TIME_PENALTIES = kEY_TIME_PENALTIES;
	}

	/**
	 * Pause time and pause duration are independent; no method here updates the duration from the
	 * pause time.
	 */
	public int getKEY_PAUSE_TIME() {
		return KEY_PAUSE_TIME;
	}

	public void setKEY_PAUSE_TIME(int kEY_PAUSE_TIME) {
		KEY_PAUSE_TIME = kEY_PAUSE_TIME;
	}

	public int getKEY_PAUSE_DURATION() {
		return KEY_PAUSE_DURATION;
	}

	/**
	 * Stores the length as given with no accumulation: after a 30 pause and a 20 pause, the caller
	 * must read 30, add 20 and write 50 back.
	 */
	public void setKEY_PAUSE_DURATION(int kEY_PAUSE_DURATION) {
		KEY_PAUSE_DURATION = kEY_PAUSE_DURATION;
	}

}
