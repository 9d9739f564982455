/*
 * Helpers for splitting delimited text into head or key/value parts with the remainder, and for
 * converting between bytes, hex text, little-endian ints and dotted IPv4 strings.
 */
package com.renrolor.util;

public class XlwString {

	public static class StrRet {
		String key = "";
		String value = "";
		String left = "";

		StrRet() {}
	}

	/**
	 * Splits at the first divid. The remainder starts one character past the match, so divid is
	 * taken as one character. For example, "a,b,c" with "," gives key "a" and left "b,c". With no
	 * match, key is the whole content and left is empty.
	 */
	public static StrRet StrGetHeadAndCut(String content, String divid) {

		StrRet ret = new StrRet();
		int pos = content.indexOf(divid);

		if (pos < 0) {
			ret.left = "";
			ret.key = content;
		} else {
			ret.key = content.substring(0, pos);
			ret.left = content.substring(pos + 1);
		}
		return ret;
	}
	
	/**
	 * Cuts off the first field at divid, then splits that field at equal. For example, "k=v;rest"
	 * gives key "k", value "v" and left "rest". A field without equal becomes the key with an
	 * empty value.
	 */
	public static StrRet StrGetKeyValueAndCut(String content,String equal,String divid) {

		StrRet ret = new StrRet();
		int pos = content.indexOf(divid);

		if (pos < 0) {
			ret.left = "";
		} else {
			ret.left = content.substring(pos + 1);
			content = content.substring(0, pos);
		}
		pos = content.indexOf(equal);
		if(pos<0)
		{
			ret.key = content;
			ret.value = "";
		}
		else
		{
			ret.value = content.substring(pos + 1);
			ret.key = content.substring(0, pos);
		}
		
		return ret;
	}
	
	
	public static String Bin2HexStr(byte[] data,int offset,int length)
	{
		 String ret = "";
		 for(int i=0;i<length;i++)
		 {
			 // Masking with 0xff keeps negative bytes to two digits, so -1 prints "ff", not a
			 // sign-extended value.
			 ret += String.format("%02x", data[i+offset] & 0xff);
		 }
		 return ret;
	}
	
	/**
	 * Each argument is one ASCII hex digit. The first becomes the high nibble, so '4' and '1' give
	 * 0x41.
	 */
	public static byte uniteBytes(byte src0, byte src1) 
	{
		byte _b0 = Byte.decode("0x" + new String(new byte[]{src0}));
		_b0 = (byte) (_b0 << 4);
		byte _b1 = Byte.decode("0x" + new String(new byte[]{src1}));
		return (byte) (_b0 ^ _b1);
	}

	public static void HexString2Bytes(String src,byte[] dst,int offset)
	{
		int iLen = src.length();
		byte[] tmp = src.getBytes();
		// Each output byte consumes two characters, so an odd trailing character is ignored.
		for (int i = 0; i < iLen/2; i++) {
			dst[offset+i] = uniteBytes(tmp[i*2], tmp[i*2+1]);
		}
	}
	
	public static void String2Bytes(String src,byte[] dst,int offset)
	{
		int iLen = src.length();
		byte[] tmp = src.getBytes();
		for (int i = 0; i < iLen; i++) {
			dst[offset+i] = tmp[i];
		}
	}
	/**
	 * Writes little-endian: 0x12345678 becomes 78 56 34 12 at offset..offset+3.
	 */
	public static void Int2Bytes(int src,byte[] dst,int offset)
	{
		dst[offset] = (byte) (src&0xFF);
		dst[offset+1] = (byte) ((src>>8)&0xFF);
		dst[offset+2] = (byte) ((src>>16)&0xFF);
		dst[offset+3] = (byte) ((src>>24)&0xFF);		
	}
	
	
	public static String int2Ip(int intIp) {  
        StringBuilder sb = new StringBuilder();  
          
        sb.append(intIp&0xFF).append(".");  
        sb.append((intIp>>8)&0xFF).append(".");  
        sb.append((intIp>>16)&0xFF).append(".");  
        sb.append((intIp>>24)&0xFF);  
         
        return sb.toString();  
    }  		
}
