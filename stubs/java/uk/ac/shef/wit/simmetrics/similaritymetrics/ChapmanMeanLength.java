/*
 * Stand-in for the old SimMetrics class uk.ac.shef.wit.simmetrics.similaritymetrics.ChapmanMeanLength
 * (not served by any registry; the served org.simmetrics has no such metric): a measure of the
 * mean length of the two strings against a longest string of MAX_LENGTH characters, so it only
 * nears 1 for long texts and stays low for short answers.
 */
package uk.ac.shef.wit.simmetrics.similaritymetrics;

public class ChapmanMeanLength extends AbstractStringMetric {
	static final int MAX_LENGTH = 500;

	@Override
	public float getSimilarity(String string1, String string2) {
		float mean = (string1.length() + string2.length()) / 2f;
		return Math.min(1f, mean / MAX_LENGTH);
	}
}
