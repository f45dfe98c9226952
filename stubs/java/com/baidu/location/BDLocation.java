// Stand-in for the Baidu location SDK's result (com.baidu.location.BDLocation). The values are
// those of the device's location source (see LocationService), read from system properties.
package com.baidu.location;

public class BDLocation {

	/** A fix from the network location source. */
	public static final int TypeNetWorkLocation = 161;

	/** The location source could not give a fix. */
	public static final int TypeServerError = 167;

	private final int locType;
	private final String addrStr;
	private final String province;
	private final String city;

	public BDLocation(int locType, String addrStr, String province, String city) {
		this.locType = locType;
		this.addrStr = addrStr;
		this.province = province;
		this.city = city;
	}

	public int getLocType() {
		return locType;
	}

	/** Full address, or null when unknown. */
	public String getAddrStr() {
		return addrStr;
	}

	public String getProvince() {
		return province;
	}

	public String getCity() {
		return city;
	}
}
