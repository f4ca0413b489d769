/*
 * Holds a public list of TableResult entries that starts out null.
 */
package app.velrovel.sqlite;

import java.util.ArrayList;

public class Results {
	public ArrayList<TableResult> results;
}
