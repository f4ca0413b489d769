/*
 * Stand-in for the old SimMetrics class uk.ac.shef.wit.simmetrics.similaritymetrics.BlockDistance (not
 * served by any registry): hands on to org.simmetrics' StringMetrics.blockDistance() (block (L1) distance of the word counts).
 */
package uk.ac.shef.wit.simmetrics.similaritymetrics;

import org.simmetrics.StringMetric;
import org.simmetrics.metrics.StringMetrics;

public class BlockDistance extends AbstractStringMetric {
	private final StringMetric mMetric = StringMetrics.blockDistance();

	@Override
	public float getSimilarity(String string1, String string2) {
		return mMetric.compare(string1, string2);
	}
}
