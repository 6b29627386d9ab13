/*
 * Keeps running totals of total, received and sent bytes; the constructor seeds them and addUsage
 * adds each argument to its matching counter.
 */
package draletro.recarga.model.usage;

public class UsageCounter {
	private long rxUsage;
	private long totalUsage;
	private long txUsage;

	/**
	 * Arguments come in the order total, rx, tx, the same order as addUsage, not the order in
	 * which the fields are declared.
	 */
	public UsageCounter(long totalUsage, long rxUsage, long txUsage) {
		this.totalUsage = totalUsage;
		this.rxUsage = rxUsage;
		this.txUsage = txUsage;
	}

	public void addUsage(long totalUsage, long rxUsage, long txUsage)
	{
		this.totalUsage += totalUsage;
		this.rxUsage += rxUsage;
		this.txUsage += txUsage;
	}

	public long getRxUsage() {
		return rxUsage;
	}

	public long getTotalUsage() {
		return totalUsage;
	}

	public long getTxUsage() {
		return txUsage;
	}

}
