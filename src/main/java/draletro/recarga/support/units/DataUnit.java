package draletro.recarga.support.units;

import java.text.DecimalFormat;

/**
 * Units of data sizes, with their factor in bytes (1024-based).
 */
public enum DataUnit {
	B(1L), KB(1024L), MB(1024L * 1024), GB(1024L * 1024 * 1024), TB(1024L * 1024 * 1024 * 1024);

	private final long factor;

	DataUnit(long factor) {
		this.factor = factor;
	}

	public long getFactor() {
		return factor;
	}

	// The largest unit that fits in bytes; B for values under one KB.
	public static DataUnit fromValue(long bytes) {
		DataUnit unit = B;
		for (DataUnit u : values()) {
			if (Math.abs(bytes) >= u.factor)
				unit = u;
		}
		return unit;
	}

	public static String format(long bytes) {
		DataUnit unit = fromValue(bytes);
		DecimalFormat f = new DecimalFormat();
		f.setMaximumFractionDigits(2);
		return f.format(bytes / (double)unit.getFactor()) + " " + unit.name();
	}
}
