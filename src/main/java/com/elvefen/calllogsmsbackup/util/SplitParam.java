/*
 * Splits integer values into chunks of at most sMaxChunkSize query placeholders, each with a
 * comma-joined ? list and the matching values as strings. Example: 850 values give chunks of 400,
 * 400 and 50. A null or empty collection gives an empty list.
 */
package com.elvefen.calllogsmsbackup.util;

import java.util.ArrayList;
import java.util.Collection;

public final class SplitParam {

	public static final class ParamChunk {
		StringBuilder mParameters = new StringBuilder();
		ArrayList<String> mValues = new ArrayList<String>();

		public final String getParameters() {
			return mParameters.toString();
		}

		public final String[] getValues() {
			return mValues.toArray(new String[mValues.size()]);
		}
	}

	public static final ArrayList<ParamChunk> split(Collection<Integer> values) {
		ArrayList<ParamChunk> result = new ArrayList<ParamChunk>();
		if (values != null && values.size() != 0) {
			ParamChunk currentChunk = null;
			for (final int value : values) {
				if (currentChunk == null) {
					currentChunk = new ParamChunk();
					result.add(currentChunk);
				}

				if (currentChunk.mParameters.length() > 0) {
					currentChunk.mParameters.append(",");
				}
				currentChunk.mParameters.append("?");
				currentChunk.mValues.add(String.valueOf(value));
				// A full chunk stops being current, so the next value opens a new one and no empty
				// chunk is ever added.
				if (currentChunk.mValues.size() >= sMaxChunkSize) {
					currentChunk = null;
				}
			}
		}
		return result;
	}

	protected static final int sMaxChunkSize = 400;
}
