/*
 * Orders OFCAddressInfo objects by ascending id, returning the difference of their ids as the
 * comparison result.
 */
package com.ralvador.chbbs.pointsclub;

import java.util.Comparator;

public class AddrComparator implements Comparator{

	public int compare(Object object1, Object object2) {
		OFCAddressInfo e1 = (OFCAddressInfo) object1;  
		OFCAddressInfo e2 = (OFCAddressInfo) object2;  
		return (e1.getId() - e2.getId());  
	}
}
