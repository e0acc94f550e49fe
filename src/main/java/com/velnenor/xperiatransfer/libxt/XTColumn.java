/*
 * Holds a column name and a value stored as a String or a Long; each typed getter returns null or
 * 0 when the value is of the other type.
 */
package com.velnenor.xperiatransfer.libxt;

// This class is used to represent a SQLite column
class XTColumn {
	public String name;
	public Object value;
	
	public XTColumn() {
		name = null;
		value = null;
	}
	
	public void setStringValue(String v) { value = (Object)v; }
	public void setLongValue(long i) { value = (Object)(new Long(i)); }

	public String stringValue() {
		return (value instanceof String) ? (String)value : null;
	}
	
	public long integerValue() {
		return (value instanceof Long) ? ((Long)value).longValue() : 0L;
	}
}
