/*
 * Models one search term with optional "only" and "not" prefixes and appended clauses, and renders
 * it as query text; toString reuses format.
 */
package app.search.query;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import app.search.clauses.Clause;

import app.search.core.Query;
import app.search.core.QueryContext;

import app.search.model.QueryBase;

public class TermQuery extends QueryBase implements Query, Serializable {

	/**
	 * The unique ID used for serialization
	 */
	private static final long serialVersionUID = 456776383828897471L;

	private String term;
	private List<Clause> clauses;
	private boolean only;
	private boolean negated;
	
	public TermQuery(String term) {
		this(term, false, false);
	}
	
	public void addClause(Clause clause) {
		clauses.add(clause);
	}
	
	public String getTerm() {
		return term;
	}
	
	@Override
	public String format(QueryContext context) {
		StringBuilder builder = new StringBuilder();
		if (only) {
			builder.append("only ");
		}
		if (negated) {
			builder.append("not ");
		}
		builder.append(getTerm());
		// Each clause is appended as " and (...)", so negated "cat" with one clause gives "not cat
		// and (…)".
		for (Clause clause : clauses) {
			builder.append(" and (");
			builder.append(clause.format(context));
			builder.append(')');
		}
		return builder.toString();
	}
	
	public void setTerm(String term) {
		this.term = term;
	}
	
	/**
	 * @see Object#toString()
	 */
	@Override
	public String toString() {
		// Clauses are formatted with a null context here.
		return format(null);
	}

	public TermQuery(String term,
			boolean only,
			boolean negated) {
		super();
		setTerm(term);
		// The list starts empty; 10 is only an initial capacity.
		clauses = new ArrayList<Clause>(10);
		this.only = only;
		this.negated = negated;
	}

}
