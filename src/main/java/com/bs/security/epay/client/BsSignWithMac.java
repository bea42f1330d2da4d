/*
 * Builds the exact "name=value" strings a client MACs for its pay-order, order-find and order-list
 * requests, and rebuilds the reply strings the server signs so their signatures can be checked.
 * Each crt*Mac method joins its pairs with "&" in a fixed order and passes the result to crtMac.
 * Each verify*Sign method does the same and passes the result to verifySign. The server class in
 * com.bs.security.epay.server builds the same strings, so a change to a key name, the key order or
 * the amount format must be made on both sides.
 */
package com.bs.security.epay.client;

import com.bs.security.mac.BsMacUtils;

import java.math.BigDecimal;
import java.text.DecimalFormat;

public class BsSignWithMac {
	/**
	 * "#.00" always gives two decimals and drops a leading zero: 12.5 formats as "12.50", 0.5 as
	 * ".50". The server must format the same way. DecimalFormat is not thread-safe, so each
	 * thread has its own instance.
	 */
	private static final ThreadLocal<DecimalFormat> decimalFormat = ThreadLocal.withInitial(() -> new DecimalFormat("#.00"));
	
	//生成mac值
	public static final String crtMac(String data,String macKey){
		// The builders below always pass a built string, so only a direct caller can reach this;
		// null data gives an empty MAC rather than an exception.
		if(data==null){
			return "";
		}
		return BsMacUtils.encodeHmacMD5(data, macKey);
	}
	
	public static final String crtPayOrderMac(String appName,String appVersion,String siteCode,String ordNum
			,String ordDate,String feeData
			,String orgURL,String orgPara,String macKey){
		// Field order must match verifyPayOrderMac on the server; StringBuffer appends a null
		// value as the text "null", e.g. appName null gives "appName=null", and the server must
		// see the same text for the MACs to agree.
		StringBuffer sb = new StringBuffer();
		sb.append(new StringBuffer("appName=").append(appName).toString());
		sb.append(new StringBuffer("&appVersion=").append(appVersion).toString());
		sb.append(new StringBuffer("&siteCode=").append(siteCode).toString());
		sb.append(new StringBuffer("&ordNum=").append(ordNum).toString());
		sb.append(new StringBuffer("&ordDate=").append(ordDate).toString());
		sb.append(new StringBuffer("&feeData=").append(feeData).toString());
		sb.append(new StringBuffer("&orgURL=").append(orgURL).toString());
		sb.append(new StringBuffer("&orgPara=").append(orgPara).toString());
		
		return crtMac(sb.toString(), macKey);
	}
	
	public static final String crtPayOrderFindMac(String appName,String appVersion,String siteCode,String ordNum
			,String ordDate,String macKey){
		StringBuffer sb = new StringBuffer();
		sb.append(new StringBuffer("appName=").append(appName).toString());
		sb.append(new StringBuffer("&appVersion=").append(appVersion).toString());
		sb.append(new StringBuffer("&siteCode=").append(siteCode).toString());
		sb.append(new StringBuffer("&ordNum=").append(ordNum).toString());
		sb.append(new StringBuffer("&ordDate=").append(ordDate).toString());
		
		return crtMac(sb.toString(), macKey);
	}
	
	public static final String crtPayOrderFindListMac(String appName,String appVersion,String siteCode
			,String sDate,String eDate,int beginRecNo,int endRecNo
			,String macKey){
		StringBuffer sb = new StringBuffer();
		sb.append(new StringBuffer("appName=").append(appName).toString());
		sb.append(new StringBuffer("&appVersion=").append(appVersion).toString());
		sb.append(new StringBuffer("&siteCode=").append(siteCode).toString());
		sb.append(new StringBuffer("&sDate=").append(sDate).toString());
		sb.append(new StringBuffer("&eDate=").append(eDate).toString());
		// The ints become plain decimal text, e.g. beginRecNo 1 and endRecNo 20 give
		// "&beginRecNo=1&endRecNo=20".
		sb.append(new StringBuffer("&beginRecNo=").append(String.valueOf(beginRecNo)).toString());
		sb.append(new StringBuffer("&endRecNo=").append(String.valueOf(endRecNo)).toString());
		
		return crtMac(sb.toString(), macKey);
	}
		
	/**
	 * 
	 * <一句话功能简述> 使用公钥验证签名
	 * @param data 需要验证的明文，String
	 * @param publicKey 公钥
	 * @param sign 签名
	 * @return boolean
	 */
	public static final boolean verifySign(String data,String publicKey,String sign){
		// A null message fails before the verifier is called; the builders below never pass null.
		if(data==null){
			return false;
		}
		return com.bs.security.sign.BsSign.verifySign(data,publicKey,sign);
	}
	
	//验证支付订单的返回数据
	public static final boolean verifyPayOrderSign(String ordNum,BigDecimal payMent,String success,String orgPara
			,String tranTime
			,String publicKey,String sign){
		// payMent 12.5 appears as "payMent=12.50", the same text the server's crtPayOrderSign
		// signs; a null payMent makes format throw instead of returning false.
		String strPayMent = decimalFormat.get().format(payMent);
		StringBuffer sb = new StringBuffer();
		sb.append(new StringBuffer("ordNum=").append(ordNum).toString());
		sb.append(new StringBuffer("&payMent=").append(strPayMent).toString());
		sb.append(new StringBuffer("&success=").append(success).toString());
		sb.append(new StringBuffer("&orgPara=").append(orgPara).toString());
		sb.append(new StringBuffer("&tranTime=").append(tranTime).toString());
		return verifySign(sb.toString(),publicKey,sign);
	}
	
	//验证支付订单查询的返回数据
	public static final boolean verifyPayOrderFindSign(String ordNum,BigDecimal payMent,String payState,String orgPara
			,String tranTime
			,String publicKey,String sign){
		// Same layout as verifyPayOrderSign except that payState is the third pair, matching the
		// server's crtPayOrderFindSign.
		String strPayMent = decimalFormat.get().format(payMent);
		StringBuffer sb = new StringBuffer();
		sb.append(new StringBuffer("ordNum=").append(ordNum).toString());
		sb.append(new StringBuffer("&payMent=").append(strPayMent).toString());
		sb.append(new StringBuffer("&payState=").append(payState).toString());
		sb.append(new StringBuffer("&orgPara=").append(orgPara).toString());
		sb.append(new StringBuffer("&tranTime=").append(tranTime).toString());
		return verifySign(sb.toString(),publicKey,sign);
	}
	
	//验证支付订单列表查询的返回数据
	public static final boolean verifyPayOrderFindListSign(int count,String feeData
			,String publicKey,String sign){
		// Only the count and the feeData text are covered, e.g. count 3 gives
		// "count=3&feeData=..."; feeData is used verbatim, so it must be passed exactly as
		// received.
		StringBuffer sb = new StringBuffer();
		sb.append(new StringBuffer("count=").append(String.valueOf(count)).toString());
		sb.append(new StringBuffer("&feeData=").append(feeData).toString());
		return verifySign(sb.toString(),publicKey,sign);
	}
}
