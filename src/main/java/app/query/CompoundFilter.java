package app.query;

import java.util.ArrayList;
import java.util.List;

/**
 * Two clauses joined by an operator (" AND ", " OR "), in parentheses; the values follow the
 * order of the text.
 */
public class CompoundFilter extends QueryClauses {

    public CompoundFilter(QueryClauses left, String operator, QueryClauses right) {
        super("(" + left.toSql() + operator + right.toSql() + ")", join(left, right));
    }

    private static List<Object> join(QueryClauses left, QueryClauses right) {
        List<Object> args = new ArrayList<Object>(left.getArgs());
        args.addAll(right.getArgs());
        return args;
    }
}
