/*
 * Derives the action, table name and affected row id from an SQL statement, for the audit rows.
 * The action comes from the statement's first word. The table, and for UPDATE/DELETE the row id,
 * are filled only when the whole statement matches a fixed pattern; otherwise the defaults remain.
 */
package kos.dc.server.process;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.ReflectionToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

public class SQLParser {

	public static class Info {
		private String action = "UNKOWN", table = "UNKNOWN";
		private Number rowId = -1;

		public String getAction() {
			return action;
		}

		public String getTable() {
			return table;
		}

		/**
		 * Liefert nur bei UPDATE/DELETE die ID der Zeile zurück. Dann wurde auch nur
		 * dieser Datensatz verändert!
		 */
		public Number getRowId() {
			return rowId;
		}

		@Override
		public String toString() {
			return ReflectionToStringBuilder.toString(this, ToStringStyle.SHORT_PREFIX_STYLE);
		}

	}

	public static Info parse(String sql, Object[] args) {
		Info res = new Info();

		if (StringUtils.startsWithIgnoreCase(sql, "insert")) {
			res.action = "INSERT";
			// The table is the text after "into" up to the next space. For example, "insert ignore
			// into dc_x (a) values (?)" gives dc_x.
			Pattern pattern = Pattern.compile("(insert|insert ignore) into (.+?) .+", Pattern.CASE_INSENSITIVE);
			Matcher matcher = pattern.matcher(sql);
			if (matcher.matches()) {
				res.table = matcher.group(2);
			}
		} else if (StringUtils.startsWithIgnoreCase(sql, "update")) {
			res.action = "UPDATE";
			// matches() requires the statement to end in "where id = ?". The row id is then the
			// last bound argument. For example, "update dc_answer set v = ? where id = ?" with
			// args [7, 42] gives table dc_answer and row 42.
			Pattern pattern = Pattern.compile("update (.*?)\\s+.*? where (id\\s*\\=\\s*\\?)", Pattern.CASE_INSENSITIVE);
			Matcher matcher = pattern.matcher(sql);
			if (matcher.matches()) {
				res.table = matcher.group(1);
				res.rowId = (Number) args[args.length - 1]; // Immer letzte ID
			}
		} else if (StringUtils.startsWithIgnoreCase(sql, "delete")) {
			res.action = "DELETE";
			// Matches only "delete from <table> where id = ?" as the whole statement; other DELETE
			// forms keep table UNKNOWN and row id -1.
			Pattern pattern = Pattern.compile("delete from (.*?)\\s+?where (id\\s*\\=\\s*\\?)",
					Pattern.CASE_INSENSITIVE);
			Matcher matcher = pattern.matcher(sql);
			if (matcher.matches()) {
				res.table = matcher.group(1);
				res.rowId = (Number) args[args.length - 1]; // Immer letzte ID
			}
		}

		return res;
	}

}
