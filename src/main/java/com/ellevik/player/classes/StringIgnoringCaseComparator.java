/*
 * Compares two strings alphabetically with letter case ignored, for use as a Comparator.
 */
package com.ellevik.player.classes;

import java.util.Comparator;

public class StringIgnoringCaseComparator implements Comparator<String> {
	@Override
	public int compare(String p1, String p2) {
		return p1.compareToIgnoreCase(p2);
	}
}
