/*
 * Shared int constants; as interface fields they are implicitly public static final, so gid and
 * token stay 0.
 */
package app.velrovel.library;

public class Statics {

	public interface ActivityConstants {
		int FOR_MY_GAMES = 1;
		int FOR_ALL_GAMES = 2; 
		int gid=0, token=0;
	}
}
