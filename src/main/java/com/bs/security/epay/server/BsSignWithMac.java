/*
 * Server side of the same exchange: checks the MACs that clients attach to pay-order, order-find
 * and order-list requests, and signs the reply strings that clients verify. Each verify*Mac method
 * rebuilds the request string with the client's keys and order and passes it, with the received
 * value, to verifyMac. Each crt*Sign method builds a reply string and passes it to crtSign. Key
 * names, their order and the "#.00" amount format must stay identical to the client class.
 */
package com.bs.security.epay.server;

import com.bs.security.hsm.sign.BsHsmSign;
import com.bs.security.mac.BsMacUtils;
import com.bs.security.sign.BsSign;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.DecimalFormat;

public class BsSignWithMac {
	/**
	 * Same "#.00" pattern as the client, e.g. 100 formats as "100.00". Amounts below 1 lose the
	 * leading zero. Each thread has its own instance.
	 */
	private static final ThreadLocal<DecimalFormat> decimalFormat = ThreadLocal.withInitial(() -> new DecimalFormat("#.00"));
	
	//验证mac值
	public static final boolean verifyMac(String data,String macKey,String macValue){
		// A null message fails verification outright.
		if(data==null){
			return false;
		}
		// The expected MAC is computed before macValue is checked, so a null macValue still costs
		// one MAC computation before returning false.
		String expected = BsMacUtils.encodeHmacMD5(data, macKey);
		if(macValue==null){
			return false;
		}
		// MessageDigest.isEqual compares the UTF-8 byte arrays without stopping at the first
		// differing byte; arrays of different lengths compare unequal.
		return MessageDigest.isEqual(expected.getBytes(StandardCharsets.UTF_8),
				macValue.getBytes(StandardCharsets.UTF_8));
	}
	
	public static final boolean verifyPayOrderMac(String appName,String appVersion,String siteCode,String ordNum
			,String ordDate,String feeData
			,String orgURL,String orgPara,String macKey,String macValue){
		// Must match the client's crtPayOrderMac character for character, including null fields
		// written as "appName=null", or every check fails.
		StringBuffer sb = new StringBuffer();
		sb.append(new StringBuffer("appName=").append(appName).toString());
		sb.append(new StringBuffer("&appVersion=").append(appVersion).toString());
		sb.append(new StringBuffer("&siteCode=").append(siteCode).toString());
		sb.append(new StringBuffer("&ordNum=").append(ordNum).toString());
		sb.append(new StringBuffer("&ordDate=").append(ordDate).toString());
		sb.append(new StringBuffer("&feeData=").append(feeData).toString());
		sb.append(new StringBuffer("&orgURL=").append(orgURL).toString());
		sb.append(new StringBuffer("&orgPara=").append(orgPara).toString());
		
		return verifyMac(sb.toString(), macKey, macValue);
	}
	
	public static final boolean verifyPayOrderFindMac(String appName,String appVersion,String siteCode,String ordNum
			,String ordDate,String macKey,String macValue){
		StringBuffer sb = new StringBuffer();
		sb.append(new StringBuffer("appName=").append(appName).toString());
		sb.append(new StringBuffer("&appVersion=").append(appVersion).toString());
		sb.append(new StringBuffer("&siteCode=").append(siteCode).toString());
		sb.append(new StringBuffer("&ordNum=").append(ordNum).toString());
		sb.append(new StringBuffer("&ordDate=").append(ordDate).toString());
		
		return verifyMac(sb.toString(), macKey, macValue);
	}
	
	public static final boolean verifyPayOrderFindListMac(String appName,String appVersion,String siteCode
			,String sDate,String eDate,int beginRecNo,int endRecNo
			,String macKey,String macValue){
		StringBuffer sb = new StringBuffer();
		sb.append(new StringBuffer("appName=").append(appName).toString());
		sb.append(new StringBuffer("&appVersion=").append(appVersion).toString());
		sb.append(new StringBuffer("&siteCode=").append(siteCode).toString());
		sb.append(new StringBuffer("&sDate=").append(sDate).toString());
		sb.append(new StringBuffer("&eDate=").append(eDate).toString());
		// 0 and 9 give "&beginRecNo=0&endRecNo=9", exactly as the client writes them.
		sb.append(new StringBuffer("&beginRecNo=").append(String.valueOf(beginRecNo)).toString());
		sb.append(new StringBuffer("&endRecNo=").append(String.valueOf(endRecNo)).toString());
		
		return verifyMac(sb.toString(), macKey, macValue);
	}
		
	/**
	 * 
	 * <一句话功能简述> 使用软私钥生成签名
	 * @param data 需要签名的数据，String
	 * @return String 生成的签名
	 */
	public static final String crtSign(String data) {
		// Null data gives an empty signature without calling the signer; the builders below never
		// pass null.
		if(data==null){
			return "";
		}
		// The private key is fetched through BsHsmSign.decSoftPriKey() on every call, not kept in
		// a field.
		return BsSign.sign(data,BsHsmSign.decSoftPriKey());
	}
	
	//生成支付订单的返回签名
	public static final String crtPayOrderSign(String ordNum,BigDecimal payMent,String success,String orgPara
			,String tranTime){
		// payMent 100 becomes "100.00" and 0.5 becomes ".50", e.g.
		// "ordNum=A1&payMent=100.00&success=..."; a null payMent makes format throw.
		String strPayMent = decimalFormat.get().format(payMent);
		StringBuffer sb = new StringBuffer();
		sb.append(new StringBuffer("ordNum=").append(ordNum).toString());
		sb.append(new StringBuffer("&payMent=").append(strPayMent).toString());
		sb.append(new StringBuffer("&success=").append(success).toString());
		sb.append(new StringBuffer("&orgPara=").append(orgPara).toString());
		sb.append(new StringBuffer("&tranTime=").append(tranTime).toString());
		return crtSign(sb.toString());
	}
	
	//生成支付订单查询的返回签名
	public static final String crtPayOrderFindSign(String ordNum,BigDecimal payMent,String payState,String orgPara
			,String tranTime){
		// Differs from crtPayOrderSign only in carrying payState as the third pair; the client
		// checks it with verifyPayOrderFindSign.
		String strPayMent = decimalFormat.get().format(payMent);
		StringBuffer sb = new StringBuffer();
		sb.append(new StringBuffer("ordNum=").append(ordNum).toString());
		sb.append(new StringBuffer("&payMent=").append(strPayMent).toString());
		sb.append(new StringBuffer("&payState=").append(payState).toString());
		sb.append(new StringBuffer("&orgPara=").append(orgPara).toString());
		sb.append(new StringBuffer("&tranTime=").append(tranTime).toString());
		return crtSign(sb.toString());
	}
	
	public static final String crtPayOrderFindListSign(int count,String feeData){
		StringBuffer sb = new StringBuffer();
		// count is written in plain decimal and feeData verbatim, so the client must pass the same
		// feeData text to verifyPayOrderFindListSign.
		sb.append(new StringBuffer("count=").append(String.valueOf(count)).toString());
		sb.append(new StringBuffer("&feeData=").append(feeData).toString());
		return crtSign(sb.toString());
	}
}
