/*
 * Stand-in for the old SimMetrics class uk.ac.shef.wit.simmetrics.similaritymetrics.Levenshtein (not
 * served by any registry): hands on to org.simmetrics' StringMetrics.levenshtein() (edit distance over the longer length).
 */
package uk.ac.shef.wit.simmetrics.similaritymetrics;

import org.simmetrics.StringMetric;
import org.simmetrics.metrics.StringMetrics;

public class Levenshtein extends AbstractStringMetric {
	private final StringMetric mMetric = StringMetrics.levenshtein();

	@Override
	public float getSimilarity(String string1, String string2) {
		return mMetric.compare(string1, string2);
	}
}
