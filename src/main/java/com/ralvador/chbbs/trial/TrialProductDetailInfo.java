/*
 * Serializable holder for a trial product's detail fields, read and written through getter/setter
 * pairs. Some accessor names differ from their fields: EndTime maps to endline, Id to tid,
 * MyChCoin to mychCoin and CHCoin to chCoin.
 */
package com.ralvador.chbbs.trial;

import java.io.Serializable;

public class TrialProductDetailInfo implements Serializable {
	private String title; 			// 标题
	private long endline; 			// 结束日期
	private String address; 		// 试用报到地址
	private String realPrice; 		// 参考价格
	private String imageUrl; 		// 详情图
	private int tid;
	/**
	 * Stored as a String, not a boolean, so callers compare its text.
	 */
	private String isApplied; 		// 是否已获得试用资格
	private int applied; 			// 申请人数
	private int count; 				// 试用机会
	/**
	 * mychCoin and chCoin are separate values with their own accessor pairs: MyChCoin and CHCoin.
	 */
	private int mychCoin; 			// 创虹币
	private int chCoin; 			// 创虹币

	public void setTitle(String title) {
		this.title = title;
	}
	
	public String getTitle() {
		return title;
	}
	
	public void setRealPrice(String realPrice) {
		this.realPrice = realPrice;
	}
	
	public String getRealPrice() {
		return realPrice;
	}
	
	public void setCount(int count) {
		this.count = count;
	}
	
	public int getCount() {
		return count;
	}
	
	public void setApplied(int applied) {
		this.applied = applied;
	}
	
	public int getApplied() {
		return applied;
	}
	
	public void setEndTime(long endTime) {
		// setEndTime stores into endline, and getEndTime reads it back.
		this.endline = endTime;
	}
	
	public long getEndTime() {
		return endline;
	}
	
	public void setMyChCoin(int chCoin) {
		this.mychCoin = chCoin;
	}
	
	public int getMyChCoin() {
		return mychCoin;
	}
	
	public void setImageUrl(String url) {
		this.imageUrl = url;
	}
	
	public String getImageUrl() {
		return imageUrl;
	}
	
	/**
	 * Stores the given address.
	 */
	public void setAddress(String address) {
		this.address = address;
	}
	
	public String getAddress() {
		return address;
	}
	
	public void setIsApplied(String isApplied) {
		this.isApplied = isApplied;
	}
	
	public String getIsApplied() {
		return isApplied;
	}
	
	/**
	 * setId and getId read and write tid.
	 */
	public void setId(int tid) {
		this.tid = tid;
	}
	
	public int getId() {
		return tid;
	}
	
	public void setCHCoin(int chCoin) {
		this.chCoin = chCoin;
	}
	
	public int getCHCoin() {
		return chCoin;
	}
}
