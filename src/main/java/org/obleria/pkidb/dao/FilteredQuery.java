/*
 * Default methods that extend a caller's base SQL with WHERE, ORDER BY, LIMIT and OFFSET text,
 * then bind each filter's value by position, so any SqlObject DAO can build a filtered, paged
 * query on a handle.
 */
package org.obleria.pkidb.dao;

import java.util.List;

import org.jdbi.v3.core.Handle;
import org.jdbi.v3.core.statement.Query;
import org.jdbi.v3.sqlobject.SqlObject;
import org.obleria.pkidb.Filter;
import org.obleria.pkidb.Order;

public interface FilteredQuery extends SqlObject {

	/**
	 * Joins filter fragments with AND: two filters a and b give WHERE a AND b, while a null or
	 * empty list gives an empty string.
	 */
	default String getWhereClauseFromFilter(final List<Filter> filters) {
		String where="";
		
		if (filters==null) return where;
		
		if (!filters.isEmpty()) {
			where=" WHERE";
			
			for (int i=0; i < filters.size(); i++) {
				where+=" "+filters.get(i).getFilter();
				if (i<filters.size()-1) where+=" AND";
			}
		}
		
		return where;		
	}
	
	default String getOrderByClause(final List<Order> order) {
		String orderBy="";
		
		if (order==null) return orderBy;
		
		if (!order.isEmpty()) {
			orderBy=" ORDER BY";
			
			for (int i=0; i < order.size(); i++) {
				orderBy+=" "+order.get(i).getValue();
				if (i<order.size()-1) orderBy+=",";
			}
		}

		return orderBy;
	}	
	
	default Query getQuery (final Handle handle, String sql, List<Filter> filters, List<Order> order, Long limit, Long offset) {
		
		if (filters!=null) sql = sql + getWhereClauseFromFilter (filters);
		if (order != null) sql = sql + getOrderByClause (order);
		if (limit != null) sql = sql+" LIMIT "+limit;
		if (offset != null) sql = sql+" OFFSET "+offset;

		Query query = handle.createQuery (sql);
		int i=0;

		// Values are bound in list order from index 0, so each filter fragment must hold exactly
		// one positional parameter for the indexes to line up.
		if (filters != null) {
			for (final Filter f : filters) {
				query.bind(i++, f.getValue());
			}
		}
		
		return query;
	}
}
