/*
 * Turns an SQL-style where-clause string into a Java Predicate that tests any object against that
 * clause.
 */
package kos.dc.netapi.utils;

import java.util.function.Predicate;

import org.joo.libra.PredicateContext;
import org.joo.libra.sql.SqlPredicate;

public class PredicateUtils {

	public static <T> Predicate<T> byWhereClause(String whereClause) {
		// The clause is parsed once. Each test then wraps its object in a new context.
		SqlPredicate predicate = new SqlPredicate(whereClause);

		return (t) -> {
			PredicateContext context = new PredicateContext(t);
			return predicate.satisfiedBy(context);
		};
	}
}
