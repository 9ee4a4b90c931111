package kos.dc.server.service.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Verweis auf eine Zeile (Tabelle und id) als ein Optionswert, z.B. "ref:org:12".
 */
public class Ref {

	private static final Pattern PATTERN = Pattern.compile("ref:([\\w.]+):(\\d+)");

	private String table;
	private int id;

	public Ref(String table, int id) {
		this.table = table;
		this.id = id;
	}

	/**
	 * @return den Verweis, den value darstellt, oder null, wenn value kein Verweis ist
	 */
	public static Ref of(String value) {
		Matcher m = PATTERN.matcher(String.valueOf(value));
		return m.matches() ? new Ref(m.group(1), Integer.parseInt(m.group(2))) : null;
	}

	public String getTable() {
		return table;
	}

	public int getId() {
		return id;
	}

	@Override
	public String toString() {
		return "ref:" + table + ":" + id;
	}
}
