/*
 * Holds one area as plain values filled through setters, with no checks. Only id, name and code
 * can be read back here; sort, region, parentId and parentCode have setters alone, so a parent
 * link set on an area can't be read through this class.
 */
package com.ralvador.chbbs.pointsclub;

/**
 * One area (province, city, district or street) of the address service, ordered by id with
 * AddrComparator.
 */
public class OFCAddressInfo {
	private int id;
	private String name;
	private int sort;
	private String region;
	private String code;
	private int parentId;
	private String parentCode;

	public void setId(int id) {
		this.id = id;
	}

	public int getId() {
		return id;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void setSort(int sort) {
		this.sort = sort;
	}

	public void setRegion(String region) {
		this.region = region;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getCode() {
		return code;
	}

	public void setParentId(int parentId) {
		this.parentId = parentId;
	}

	public void setParentCode(String parentCode) {
		this.parentCode = parentCode;
	}
}
