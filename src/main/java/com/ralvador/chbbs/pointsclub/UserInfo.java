/*
 * Holds the user's profile as plain values with a get and set pair for each field, and no checks.
 * Every field is a String or an int, so default Java serialization carries the whole object
 * between screens.
 */
package com.ralvador.chbbs.pointsclub;

import java.io.Serializable;

/**
 * The signed-in user as the account and points club screens show it: names, contact, address,
 * head picture, points (integral) and coins (HB). Serializable: it travels as the "udata" extra.
 */
public class UserInfo implements Serializable {
	private String userId;
	private String userName;
	private String realName;
	private String phone;
	/**
	 * The address is split into province, city, district, community and a free detail line, each
	 * set on its own; nothing here keeps them consistent.
	 */
	private String email;
	private String province;
	private String city;
	private String district;
	private String community;
	private String detailAddr;
	private String headLogo;
	/**
	 * Points are kept as text while coins are an int, so code that adds or compares points must
	 * parse this string first.
	 */
	private String integral;
	private int hb;

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getUserName() {
		return userName;
	}

	public void setRealName(String realName) {
		this.realName = realName;
	}

	public String getRealName() {
		return realName;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getPhone() {
		return phone;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getEmail() {
		return email;
	}

	public void setProvince(String province) {
		this.province = province;
	}

	public String getProvince() {
		return province;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getCity() {
		return city;
	}

	public void setDistrict(String district) {
		this.district = district;
	}

	public String getDistrict() {
		return district;
	}

	public void setCommunity(String community) {
		this.community = community;
	}

	public String getCommunity() {
		return community;
	}

	public void setDetailAddr(String detailAddr) {
		this.detailAddr = detailAddr;
	}

	public String getDetailAddr() {
		return detailAddr;
	}

	public void setHeadLogo(String headLogo) {
		this.headLogo = headLogo;
	}

	public String getHeadLogo() {
		return headLogo;
	}

	public void setIntegral(String integral) {
		this.integral = integral;
	}

	public String getIntegral() {
		return integral;
	}

	/**
	 * By the JavaBeans naming rules this accessor pair names the property HB, not hb, which
	 * matters to any tool that maps properties by name.
	 */
	public void setHB(int hb) {
		this.hb = hb;
	}

	public int getHB() {
		return hb;
	}
}
