// Stand-in for the security library's guarded regex matcher (com.zoho.security.api.wrapper.PatternMatcherWrapper),
// over java.util.regex: a match that runs longer than the time limit or reads more characters than the limit
// (catastrophic backtracking) is stopped with an exception.
package com.zoho.security.api.wrapper;

import java.util.regex.Pattern;

public class PatternMatcherWrapper {
	private final Pattern pattern;
	private final long timeoutMillis;
	private final long maxCharReads;

	public PatternMatcherWrapper(String regex, long timeoutMillis, long maxCharReads) {
		this.pattern = Pattern.compile(regex);
		this.timeoutMillis = timeoutMillis;
		this.maxCharReads = maxCharReads;
	}

	/** True when the whole input matches the pattern. */
	public boolean matches(String input) {
		return pattern.matcher(new Guarded(input, System.currentTimeMillis() + timeoutMillis)).matches();
	}

	private class Guarded implements CharSequence {
		private final CharSequence s;
		private final long deadline;
		private long reads;

		Guarded(CharSequence s, long deadline) {
			this.s = s;
			this.deadline = deadline;
		}

		public char charAt(int i) {
			if (++reads > maxCharReads || (reads % 1000 == 0 && System.currentTimeMillis() > deadline)) {
				throw new IllegalStateException("Regex match exceeded its limit (" + timeoutMillis + " ms / " + maxCharReads + " reads): " + pattern);
			}
			return s.charAt(i);
		}

		public int length() {
			return s.length();
		}

		public CharSequence subSequence(int start, int end) {
			return new Guarded(s.subSequence(start, end), deadline);
		}

		public String toString() {
			return s.toString();
		}
	}
}
