/*
 * Pairs a selection string with its argument list for a query.
 */
package jp.quavirel.xit.common;

import java.util.List;

/**
 * 検索条件(selection と引数)
 */
public class QueryClause {

	private String selection = null;
	private List<String> params = null;

	public QueryClause(String selection, List<String> params) {
		this.selection = selection;
		this.params = params;
	}

	public String getSelection() {
		return this.selection;
	}

	public String[] getSelectionArgs() {
		// Copies the list into a new array on each call, in list order, so changing the array
		// leaves the stored list as it was.
		return this.params.toArray(new String[this.params.size()]);
	}
}
