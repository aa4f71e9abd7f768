package app.query;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * One where or having condition of a content query: its SQL text with '?' placeholders and the
 * values for them, in order. Built with the static factories and joined with and/or.
 */
public class QueryClauses {

    private final String sql;
    private final List<Object> args;

    protected QueryClauses(String sql, List<Object> args) {
        this.sql = sql;
        this.args = args;
    }

    private static QueryClauses of(String sql, Object... args) {
        return new QueryClauses(sql, new ArrayList<Object>(Arrays.asList(args)));
    }

    public String toSql() {
        return sql;
    }

    public List<Object> getArgs() {
        return Collections.unmodifiableList(args);
    }

    public QueryClauses and(QueryClauses other) {
        return new CompoundFilter(this, " AND ", other);
    }

    public QueryClauses or(QueryClauses other) {
        return new CompoundFilter(this, " OR ", other);
    }

    public static QueryClauses equalTo(String column, Object value) {
        return of(column + " = ?", value);
    }

    public static QueryClauses equal(String column, Object value) {
        return equalTo(column, value);
    }

    public static QueryClauses equalToInt(String column, int value) {
        return equalTo(column, value);
    }

    public static QueryClauses intEqual(String column, int value) {
        return equalTo(column, value);
    }

    public static QueryClauses equalToLong(String column, long value) {
        return equalTo(column, value);
    }

    public static QueryClauses compare(String column, Object value) {
        return equalTo(column, value);
    }

    public static QueryClauses numericEquals(String column, Object value) {
        return equalTo(column, value);
    }

    public static QueryClauses textEquals(String column, String value) {
        return equalTo(column, value);
    }

    public static QueryClauses notEqualTo(String column, Object value) {
        return of(column + " != ?", value);
    }

    /** Greater than the value, compared as a number. */
    public static QueryClauses greaterThan(String column, long value) {
        return of(column + " > CAST(? AS INTEGER)", value);
    }

    public static QueryClauses like(String column, String text) {
        return of(column + " LIKE ?", "%" + text + "%");
    }

    public static QueryClauses notContaining(String column, String text) {
        return of(column + " NOT LIKE ?", "%" + text + "%");
    }

    public static QueryClauses startsWith(String column, String text) {
        return of(column + " LIKE ?", text + "%");
    }

    public static QueryClauses in(String column, Collection<?> values) {
        return in(column, values == null ? new Object[0] : values.toArray());
    }

    public static QueryClauses in(String column, Object[] values) {
        return list(column, " IN (", values);
    }

    public static QueryClauses inList(String column, Collection<?> values) {
        return in(column, values);
    }

    public static QueryClauses notIn(String column, Object[] values) {
        return list(column, " NOT IN (", values);
    }

    private static QueryClauses list(String column, String op, Object[] values) {
        StringBuilder builder = new StringBuilder(column).append(op);
        for (int i = 0; i < values.length; i++) {
            builder.append(i == 0 ? "?" : ", ?");
        }
        return of(builder.append(")").toString(), values);
    }

    /** Every bit of the mask is set. */
    public static QueryClauses hasBits(String column, long mask) {
        return maskedEqualTo(column, mask, mask);
    }

    public static QueryClauses hasAllBits(String column, long mask) {
        return hasBits(column, mask);
    }

    public static QueryClauses bitsSet(String column, long mask) {
        return hasBits(column, mask);
    }

    public static QueryClauses hasFlag(String column, long mask) {
        return hasBits(column, mask);
    }

    public static QueryClauses equalToFlags(String column, long mask) {
        return hasBits(column, mask);
    }

    /** At least one bit of the mask is set. */
    public static QueryClauses hasAnyBits(String column, long mask) {
        return maskedNotEqualTo(column, mask, 0L);
    }

    /** No bit of the mask is set. */
    public static QueryClauses lacksBits(String column, long mask) {
        return maskedEqualTo(column, mask, 0L);
    }

    public static QueryClauses hasNoFlag(String column, long mask) {
        return lacksBits(column, mask);
    }

    public static QueryClauses withoutBits(String column, long mask) {
        return lacksBits(column, mask);
    }

    // Selection arguments reach the provider as text; CAST keeps the bit tests numeric.
    public static QueryClauses maskedEqualTo(String column, long mask, long value) {
        return of("(" + column + " & CAST(? AS INTEGER)) = CAST(? AS INTEGER)", mask, value);
    }

    public static QueryClauses maskedEquals(String column, long mask, long value) {
        return maskedEqualTo(column, mask, value);
    }

    public static QueryClauses maskedNotEqualTo(String column, long mask, long value) {
        return of("(" + column + " & CAST(? AS INTEGER)) != CAST(? AS INTEGER)", mask, value);
    }

    public static QueryClauses maskedContains(String column, long mask, long value) {
        return maskedNotEqualTo(column, mask, value);
    }
}
