package app.query;

import java.util.ArrayList;

/**
 * Wraps a clause in brackets, so it stays one condition when joined with others.
 */
public class FilterWrapper extends QueryClauses {

    public FilterWrapper(QueryClauses clause) {
        super("(" + clause.toSql() + ")", new ArrayList<Object>(clause.getArgs()));
    }
}
