/*
 * Plain mutable record of an int id, a name and an int upid, with no behaviour.
 */
package com.ralvador.chbbs.entity;

public class DistrictInfo {
	
	public int id;
	public String name;
	public int upid;
}
