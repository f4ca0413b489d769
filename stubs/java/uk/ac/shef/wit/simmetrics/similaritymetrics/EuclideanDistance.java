/*
 * Stand-in for the old SimMetrics class uk.ac.shef.wit.simmetrics.similaritymetrics.EuclideanDistance (not
 * served by any registry): hands on to org.simmetrics' StringMetrics.euclideanDistance() (Euclidean distance of the word counts).
 */
package uk.ac.shef.wit.simmetrics.similaritymetrics;

import org.simmetrics.StringMetric;
import org.simmetrics.metrics.StringMetrics;

public class EuclideanDistance extends AbstractStringMetric {
	private final StringMetric mMetric = StringMetrics.euclideanDistance();

	@Override
	public float getSimilarity(String string1, String string2) {
		return mMetric.compare(string1, string2);
	}
}
