/*
 * Holds one delivery address: contact, region names, region codes and flags. It is Parcelable so
 * lists of it can travel in intents between activities. getAddress builds the display text from
 * the region name fields, and the four code getters each split regionCodes on "-" and pick one
 * part by index.
 */
package com.ralvador.chbbs.pointsclub;

import android.os.Parcel;
import android.os.Parcelable;

public class AddressItemInfo implements Parcelable {
	private String name;
	private String tel;
	private String phone;

	/**
	 * Kept as a string; AddressListActivity compares it with the curId extra to find the caller's
	 * current address.
	 */
	private String id;
	private String regionCodes;
	private int isDefault;
	private String postCode;
	private String alias;
	private String email;
	private String provice;
	private String city;
	private String district;
	private String street;
	private String addrDetail;
	private int mark;

	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void setTel(String tel) {
		this.tel = tel;
	}

	public String getTel() {
		return tel;
	}

	/**
	 * Joins province, city, district, street and detail in that order, with no separator.
	 */
	public String getAddress() {
		return provice + city + district + street + addrDetail;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getPhone() {
		return phone;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}

	// regionCodes holds province, city, district and street codes joined by "-"
	public void setRegionCodes(String code) {
		this.regionCodes = code;
	}

	public String getRegionCode() {
		return regionCodes;
	}

	public void setIsDefault(int defaultFlag) {
		this.isDefault = defaultFlag;
	}

	public int getIsDefault() {
		return isDefault;
	}

	public void setPostCode(String code) {
		this.postCode = code;
	}

	public String getPostCode() {
		return postCode;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	public String getAlias() {
		return alias;
	}

	public void setEmail(String mail) {
		this.email = mail;
	}

	public String getEmail() {
		return email;
	}

	public void setProvice(String province) {
		this.provice = province;
	}

	public String getProvince() {
		return provice;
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

	public void setStreet(String street) {
		this.street = street;
	}

	public String getStreet() {
		return street;
	}

	public void setAddrDetail(String addr) {
		this.addrDetail = addr;
	}

	public String getAddrDetail() {
		return addrDetail;
	}

	public void setMark(int mark) {
		this.mark = mark;
	}

	public int getMark() {
		return mark;
	}

	/**
	 * Takes part 0 of the "-" split. Example: "11-1101-110105" gives "11" here, "1101" from
	 * getCityCode, "110105" from getDistrictCode and null from getStreetCode, because that split
	 * has only three parts.
	 */
	public String getProvinceCode() {
		String code = null;
		if (regionCodes != null) {
			String[] codes = regionCodes.split("-");
			if (codes != null && codes.length > 0) {
				code = codes[0];
			}
		}

		return code;
	}

	public String getCityCode() {
		String code = null;
		if (regionCodes != null) {
			String[] codes = regionCodes.split("-");
			if (codes != null && codes.length > 1) {
				code = codes[1];
			}
		}

		return code;
	}

	public String getDistrictCode() {
		String code = null;
		if (regionCodes != null) {
			String[] codes = regionCodes.split("-");
			if (codes != null && codes.length > 2) {
				code = codes[2];
			}
		}

		return code;
	}

	public String getStreetCode() {
		String code = null;
		if (regionCodes != null) {
			String[] codes = regionCodes.split("-");
			if (codes != null && codes.length > 3) {
				code = codes[3];
			}
		}

		return code;
	}

	/**
	 * Reads fields in exactly the order writeToParcel writes them, with tel last; a change to one
	 * method needs the same change in the other, or every later field is read into the wrong slot.
	 */
	public static final Parcelable.Creator<AddressItemInfo> CREATOR = new Parcelable.Creator<AddressItemInfo>() {

		@Override
		public AddressItemInfo createFromParcel(Parcel source) {
			AddressItemInfo p = new AddressItemInfo();
			p.setName(source.readString());

			p.setPhone(source.readString());
			p.setId(source.readString());
			p.setRegionCodes(source.readString());

			p.setIsDefault(source.readInt());
			p.setPostCode(source.readString());
			p.setAlias(source.readString());

			p.setEmail(source.readString());
			p.setProvice(source.readString());
			p.setCity(source.readString());

			p.setDistrict(source.readString());
			p.setStreet(source.readString());
			p.setAddrDetail(source.readString());

			p.setMark(source.readInt());
			p.setTel(source.readString());

			return p;
		}

		@Override
		public AddressItemInfo[] newArray(int size) {
			return new AddressItemInfo[size];
		}

	};

	@Override
	public int describeContents() {
		// No file descriptors are written, so no special contents are reported.
		return 0;
	}

	/**
	 * Writes the field order that CREATOR reads back.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(name);
		dest.writeString(phone);
		dest.writeString(id);
		dest.writeString(regionCodes);
		dest.writeInt(isDefault);
		dest.writeString(postCode);
		dest.writeString(alias);
		dest.writeString(email);
		dest.writeString(provice);
		dest.writeString(city);
		dest.writeString(district);
		dest.writeString(street);
		dest.writeString(addrDetail);
		dest.writeInt(mark);
		dest.writeString(tel);
	}
}
