/*
 * Holds a time-limited paid grant as an absolute deadline in elapsed milliseconds.
 */
package tv.selnofen.launcher;

final class SupporterLease {
	static final long MAX_SECONDS = 5L * 60L;
	final long deadline;

	private SupporterLease(long deadline) {
		this.deadline = deadline;
	}

	static SupporterLease empty() {
		return new SupporterLease(0);
	}

	/**
	 * A grant is empty unless paid and 1–300 seconds long; an empty deadline of 0 is never valid.
	 */
	static SupporterLease grant(boolean paid, long remainingSeconds, long nowElapsedMs) {
		if (!paid || remainingSeconds <= 0 || remainingSeconds > MAX_SECONDS
			|| nowElapsedMs < 0 || nowElapsedMs > Long.MAX_VALUE - remainingSeconds * 1000L)
			return empty();
		return new SupporterLease(nowElapsedMs + remainingSeconds * 1000L);
	}

	boolean valid(long nowElapsedMs) {
		return nowElapsedMs >= 0 && nowElapsedMs < deadline;
	}
}
