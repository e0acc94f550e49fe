/*
 * Groups the columns of one row by name, keeping every column added under the same name in
 * insertion order; lookups return the first column added under that name.
 */
package com.velnenor.xperiatransfer.libxt;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

// This is to represent a SQLite row
class XTRow {
	String name;
	Map<String, List<XTColumn>> columns;

	public XTRow() {
		name = null;
		columns = new HashMap<String, List<XTColumn>> ();
	}
	
	public boolean addColumn(XTColumn c) {
		// A null column or one without a name is rejected with false and never stored.
		if (c == null || c.name == null) return false;
		List<XTColumn> entries = columns.get(c.name);
		if (entries == null) {
			entries = new ArrayList<XTColumn>();
			columns.put(c.name, entries);
		}
		entries.add(c);
		return true;
	}
	
	public XTColumn getColumn(String name) {
		if (name != null) {
			List<XTColumn> entries = columns.get(name);
			if (entries != null) {
				if (entries.size() > 0) {
					return entries.get(0);
				}
			}
		}
		return null;
	}
	
	boolean hasColumn(String name) {
		return (getColumn(name) != null);
	}
	
	public String columnString(String name) {
		XTColumn col = getColumn(name);
		return (col != null) ? col.stringValue() : null;
	}
	
	/**
	 * A missing column and a non-Long value both give 0, so the result cannot tell them apart.
	 */
	public long columnInteger(String name) {
		XTColumn col = getColumn(name);
		return (col != null) ? col.integerValue() : 0L;
	}
	
}
