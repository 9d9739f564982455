/*
 * Holds a numeric type code whose text form is "android" for 1, "PC" for 2 and empty otherwise.
 */
package com.QUAROTRA;

public class UdpType {
	private int rcuType = 0;

	private UdpType(int _rcuType) {
		rcuType = _rcuType;
	}

	public String toString() {
		if(rcuType == 1)
			return "android";
		else if(rcuType == 2)
			return "PC";
		else
			return "";
	}
}
