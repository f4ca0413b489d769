/*
 * Stand-in for the old SimMetrics class
 * uk.ac.shef.wit.simmetrics.similaritymetrics.AbstractStringMetric (not served by any registry):
 * a similarity of two strings from 0 (unlike) to 1 (alike).
 */
package uk.ac.shef.wit.simmetrics.similaritymetrics;

public abstract class AbstractStringMetric {
	public abstract float getSimilarity(String string1, String string2);

	public String getShortDescriptionString() {
		return getClass().getSimpleName();
	}
}
