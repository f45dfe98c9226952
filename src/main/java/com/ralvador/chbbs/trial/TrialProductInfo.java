/*
 * Holds one trial product parsed from the list reply. It is Serializable so it can travel as the
 * "data" Intent extra to the report screen. Most members are plain fields with getters and
 * setters. setStatus also derives the trial type enum from the raw server status.
 */
package com.ralvador.chbbs.trial;

import com.x.config.XConstants;

import java.io.Serializable;

public class TrialProductInfo implements Serializable {
	private int days;//试用天数
	private String detailUrl;//试用链接
	/**
	 * Stored by setCHCoinPrice and read by getCHCoinePrice.
	 */
	private int extcredits;//试用活动花费的游戏币
	private int applys;//参与试用活动的人数
	private int amount;//试用活动名额
	/**
	 * Set by setId and returned by getId.
	 */
	private int ids;//id
	private int status;//试用产品状态
	/**
	 * Normally derived in setStatus, though setType can overwrite it independently of status.
	 */
	private XConstants.ON_TRIAL_TYPE type;//试用产品状态
	private String title;//试用产品名称
	private String desc;//试用产品描述
	private String detail;//试用产品详细描述
	private String image;//试用产品图片
	private String endDate;//试用结束时间
	private int reportNum;//试用产品报告总数
	private int price;//价格
	private long applyDate;//申请试用的时间

	public void setDays(int days) {
		this.days = days;
	}

	public int getDays() {
		return this.days;
	}

	public void setDetailUrl(String url) {
		this.detailUrl = url;
	}

	public String getDetailUrl() {
		return this.detailUrl;
	}

	public void setCHCoinPrice(int count) {
		this.extcredits = count;
	}

	public int getCHCoinePrice() {
		return this.extcredits;
	}

	public void setApplys(int count) {
		this.applys = count;
	}

	public int getApplys() {
		return this.applys;
	}

	public void setAmount(int amount) {
		this.amount = amount;
	}

	public int getAmount() {
		return this.amount;
	}

	/**
	 * Maps 1 to coming, 2 to applying and 3 to finished. Any other value, such as 0 or 4, is also
	 * treated as finished, while the raw number is still kept in status.
	 */
	public void setStatus(int status) {
		if (status == 1) {
			this.type = XConstants.ON_TRIAL_TYPE.COMING;
		} else if (status == 2) {
			this.type = XConstants.ON_TRIAL_TYPE.APPLYING;
		} else if (status == 3) {
			this.type = XConstants.ON_TRIAL_TYPE.FINISHED;
		} else {
			this.type = XConstants.ON_TRIAL_TYPE.FINISHED;
		}

		this.status = status;
	}

	public int getStatus() {
		return this.status;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public String getDesc() {
		return this.desc;
	}

	public void setImageUrl(String url) {
		this.image = url;
	}

	public void setType(XConstants.ON_TRIAL_TYPE type) {
		this.type = type;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setId(int id) {
		this.ids = id;
	}

	public String getImageUrl() {
		return this.image;
	}

	public String getTitle() {
		return this.title;
	}

	public XConstants.ON_TRIAL_TYPE getType() {
		return this.type;
	}

	public int getId() {
		return this.ids;
	}

	public void setEndTime(String time) {
		this.endDate = time;
	}

	public String getEndTime() {
		return this.endDate;
	}

	public void setReportNum(int num) {
		this.reportNum = num;
	}

	public int getReportNum() {
		return this.reportNum;
	}

	public String getDetail() {
		return detail;
	}

	public void setDetail(String detail) {
		this.detail = detail;
	}
	
	public void setPrice(int price){
		this.price = price;
	}
	
	public int getPrice(){
		return this.price;
	}
	
	public void setApplyDate(long timestamp){
		this.applyDate = timestamp;
	}
	
	public long getApplyDate(){
		return applyDate;
	}
}
