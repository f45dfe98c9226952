/*
 * Holds one mall item's details as parsed from the "mall_info" reply; being Serializable lets it
 * travel as the "data" Intent extra to OrderActivity.
 */
package com.ralvador.chbbs.pointsclub;

import java.io.Serializable;

public class ComodityDetailInfo implements Serializable {
	public String serialNumber;
	public int count;
	public int sortId;
	public String dateline;
	public int credit;
	public String creditId;
	public int isReal;
	public int id;
	public float discount;
	public String extData;
	public String marketPrice;
	public String des;
	public String name;
	public String picUrl;
	public int vipCredit;
	public int soldNum;
	public int viewNum;
	public String hot;
	public int userChCoin;
}
