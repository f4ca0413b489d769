/*
 * Stand-in for the old SimMetrics class uk.ac.shef.wit.simmetrics.similaritymetrics.JaccardSimilarity (not
 * served by any registry): hands on to org.simmetrics' StringMetrics.jaccard() (Jaccard similarity of the whitespace-separated word sets).
 */
package uk.ac.shef.wit.simmetrics.similaritymetrics;

import org.simmetrics.StringMetric;
import org.simmetrics.metrics.StringMetrics;

public class JaccardSimilarity extends AbstractStringMetric {
	private final StringMetric mMetric = StringMetrics.jaccard();

	@Override
	public float getSimilarity(String string1, String string2) {
		return mMetric.compare(string1, string2);
	}
}
