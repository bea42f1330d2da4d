/*
 * Reads key settings once from the classpath resource hsmpwd.ini and then serves RSA operations on
 * a hardware security module: signing, public-key encryption, private-key decryption and
 * public-key export. Each operation first calls initial so the shared static settings are loaded,
 * opens a new HsmSession from hsm.ini, checks it, makes one HsmApp call and releases the session
 * in finally. Failures reach callers as IllegalAccessError with an operation-specific message
 * prefix. decSoftPriKey builds on hsmRSAPriKeyDec and caches its result in a static field.
 */
package com.bs.security.hsm.sign;

import com.bs.security.base64.BsBase64;
import com.bs.security.hsm.api.HsmApp;
import com.bs.security.hsm.api.HsmSession;
import com.bs.security.hsm.api.WstCoder;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class BsHsmSign{
	/**
	 * Created lazily and used only to reach a class loader for resource lookup.
	 */
	public static BsHsmSign bsHsmSign = null;
	private static short rsa_index = -1;//私钥索引号
	private static short rsa_mode = -1;//密钥加解密方式
	private static String pwd = null; //私钥口令
	private static String softPriKey = ""; //软件环境下的加密私钥
	private static String decSoftPriKey = null;//解密后的私钥
	private static short softLen = -1;//加密的长度
	private static String isHsm = null;//是否使用加密机

	/**
	 * Set only after every property has parsed, so a failed load leaves it false and the next call
	 * retries the whole read.
	 */
	private static boolean init = false;

	public static InputStream getFileInputStream( String fileName ) {
		if (bsHsmSign == null){
			bsHsmSign = new BsHsmSign();
		}
		return bsHsmSign.getFile(fileName);
	}

	public InputStream getFile( String fileName ) {
		// Returns null when the resource is absent; Properties.load then throws, and initial
		// reports that as its configuration error.
		return this.getClass().getClassLoader().getResourceAsStream(fileName);

	}
	/**
	 *  读取私有配置文件信息
	 **/
	private static synchronized void initial(String aProfileFile){
		if(init){
			return;
		}
		try(InputStream in = getFileInputStream(aProfileFile)){
	    Properties pr = new Properties();
	    pr.load(in);
	    // rsa_index, rsa_mode and PWD are stored Base64-encoded, while SOFTPRIKEY, SOFTLEN and
	    // ISHSM are read as plain text.
	    rsa_index = (short)Integer.parseInt( BsBase64.decodeBase64String( pr.getProperty("rsa_index") ));
	    rsa_mode = (short) Integer.parseInt( BsBase64.decodeBase64String( pr.getProperty("rsa_mode") ));
	    pwd = BsBase64.decodeBase64String( pr.getProperty("PWD") );
	    softPriKey = pr.getProperty("SOFTPRIKEY");
	    softLen = (short)Integer.parseInt( pr.getProperty("SOFTLEN") );
	    isHsm = pr.getProperty("ISHSM");
	    init = true;
		}catch(Exception e){
			// Both Exception and Error are turned into the same IllegalAccessError, so callers see
			// one error type for any configuration failure.
			throw new IllegalAccessError("读取加密机连接配置文件["+aProfileFile+"]发生错误??");
		}catch(Error err){
			throw new IllegalAccessError("读取加密机连接配置文件["+aProfileFile+"]发生错误??");
		}
	}

  /**
   * 调用此函数获取签名原文的签名数据，返回签名
   * @param data  签名原文
   * @return 签名后信息
   */
	public static String hsmRSASign(byte[] data){
		initial("hsmpwd.ini");
		int iAlg = 1 ; //签名算法
	  String strSign = null;//签名返回信息
	  String errName="加密机签名的出错信息";
	  // A new session is opened on every call and released in finally, so no session is shared
	  // between calls or threads.
	  HsmSession hSession = new HsmSession("hsm.ini");
	  try
	  {
	    if (hSession.GetLastError() != 0)
	    {
	      // IllegalAccessError is an Error, not an Exception, so the catch below does not rewrap
	      // it and it propagates with this message.
	      throw new IllegalAccessError(errName+":HsmSession操作失败");
	    }
	    //调用加密机生成签名
	    strSign = HsmApp.HSMSign(hSession,iAlg,rsa_index,pwd,data);
	    // The string returned by HSMSign is passed through BsBase64.encodeBase64String before it
	    // is returned.
	    strSign =  BsBase64.encodeBase64String(strSign);
	  }catch(Exception e){
		  throw new IllegalAccessError(errName+":"+e.getMessage());
	  }finally{
	    hSession.ReleaseSession();
	  }
		return strSign;
	}

	public static String hsmRSASign(String data){
		try {
			return hsmRSASign(data.getBytes("GBK"));
		} catch (UnsupportedEncodingException e) {
			throw new IllegalAccessError(e.getMessage());
		}
	}

	public static Map hsmRSAPubKeyEnc(byte[] data,String pubKey){
		initial("hsmpwd.ini");
		// The length is taken before padding, so the device is told the real data length even
		// though it receives a 2000-byte buffer.
		short iDataLen = (short)data.length;
		short[] iCipherLen = new short[1];
		byte[] bCipherData = new byte[1024] ;
		String errName="公钥加密的出错信息";
		Map rslMap = new HashMap();
		HsmSession hSession = new HsmSession("hsm.ini");
		try
		{
			if (hSession.GetLastError() != 0)
			{
				throw new IllegalAccessError(errName+":HsmSession操作失败");
			}
			//调用加密机生成公钥加密
			if(data.length<2000){//不足2000字节时补零到2000字节
				byte[] datas = new byte[2000];
				System.arraycopy(data, 0, datas, 0, data.length);
				data = datas;
			}
			// iCipherLen is a one-element array that the call fills in as an output parameter.
			int nRet = HsmApp.HSMPubilcKeyEnc(hSession,rsa_mode,iDataLen,WstCoder.PubkeyBase64Decoding(pubKey),data,iCipherLen, bCipherData);
			if(nRet!=0){
				// Return codes are matched by their hex text, ignoring case: 194 becomes "c2" and
				// matches "C2".
				if (Integer.toHexString(nRet).equalsIgnoreCase("C2"))
				{
					throw new IllegalAccessError(errName+":数据长度错误!");
				}else{
					throw new IllegalAccessError(errName+":其他错误!");
				}
			}
			// Only the reported length is copied out of the fixed 1024-byte buffer.
			byte[] retDatas = new byte[iCipherLen[0]];
			System.arraycopy(bCipherData, 0, retDatas, 0, iCipherLen[0]);
			rslMap.put("CIPHER", BsBase64.encodeBase64String(retDatas));
			rslMap.put("CIPHERLEN", String.valueOf(iCipherLen[0]));
		}catch(Exception e){
			throw new IllegalAccessError(errName+":"+e.getMessage());
		}finally{
			hSession.ReleaseSession();
		}
		return rslMap;
	}

	public static Map hsmRSAPubKeyEnc(String data,String pubKey){
		try {
			return hsmRSAPubKeyEnc(data.getBytes("GBK"),pubKey);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalAccessError(e.getMessage());
		}
	}

	public static String hsmRSAPriKeyDec(short cipherLen,String cipherData){
		initial("hsmpwd.ini");
		short[] iPlainLen = new short[1];//解密后的明文长度
		byte[] bPlainData  = new byte[1024]; // 解密后的数据
		String errName="私钥解密的出错信息";
		HsmSession hSession = new HsmSession("hsm.ini");
		try
		{
		  if (hSession.GetLastError() != 0)
		  {
		    throw new IllegalAccessError(errName+":HsmSession操作失败");
		  }
		  //调用加密机解密
		  int nRet = HsmApp.HSMPrivateKeyDec(hSession,rsa_mode,rsa_index, pwd.getBytes(), cipherLen , BsBase64.decodeBase64(cipherData), iPlainLen, bPlainData);
		  if(nRet!=0){
		  	if (Integer.toHexString(nRet).equalsIgnoreCase("C2"))
		    {
		    	throw new IllegalAccessError(errName+":数据长度错误!");
		    }else if (Integer.toHexString(nRet).equalsIgnoreCase("C1"))	{
		    	throw new IllegalAccessError(errName+":非法的RSA索引号!");
		    }else if (Integer.toHexString(nRet).equalsIgnoreCase("CB"))	{
		    	throw new IllegalAccessError(errName+":无RSA密钥!");
		    }else if(Integer.toHexString(nRet).equalsIgnoreCase("C4")) {
		    	throw new IllegalAccessError(errName+":RSA口令验证失败!");
		    }else{
		    	throw new IllegalAccessError(errName+":其他错误!");
		    }
		  }
		  byte[] retDatas = new byte[iPlainLen[0]];
		  System.arraycopy(bPlainData, 0, retDatas, 0, retDatas.length);
		  // The plaintext bytes are read as GBK, the same charset the String overloads use to
		  // encode their input.
		  return new String(retDatas,"GBK");
		}catch(Exception e){
			throw new IllegalAccessError(errName+":"+e.getMessage());
		}finally{
		  hSession.ReleaseSession();
		}
	}

	/**
	 * Delegates to the short overload after a cast to short.
	 */
	public static String hsmRSAPriKeyDec(int cipherLen,String cipherData){
		return hsmRSAPriKeyDec((short)cipherLen, cipherData);
	}

	/**
	 * 获得公钥信息
	 */
	public static String getPublicKey(){
		initial("hsmpwd.ini");
		byte[] bPubkey = new byte[512];
		short[] iPubkeyLen = new short[1];
		String errName="导出RSA公钥的出错信息";
		HsmSession hSession = new HsmSession("hsm.ini");
		try
		{
		  if (hSession.GetLastError() != 0)
		  {
		    throw new IllegalAccessError(errName+":HsmSession操作失败");
		  }
		  //调用加密机进行公钥的导出
		  int nRet = HsmApp.HSMExportPublicKey(hSession,rsa_index,iPubkeyLen,bPubkey);
		  if(nRet!=0){
		  	if(Integer.toHexString(nRet).equalsIgnoreCase("C1")){
		  		throw new IllegalAccessError(errName+":非法的RSA索引号!");
		  	}else if (Integer.toHexString(nRet).equalsIgnoreCase("CB"))	{
			    throw new IllegalAccessError(errName+":无RSA密钥!");
			  }else{
			  throw new IllegalAccessError(errName+":其他错误!");
			  }
		  }
		  return WstCoder.PubkeyBase64Encoding(bPubkey);
		}catch(Exception e){
			throw new IllegalAccessError(errName+":"+e.getMessage());
		}finally{
		  hSession.ReleaseSession();
		}
	}
	
	public static String decSoftPriKey(){
		initial("hsmpwd.ini");
		if(decSoftPriKey==null){
			// The check is case-sensitive, so only ISHSM exactly equal to "TRUE" sends SOFTPRIKEY
			// through device decryption with SOFTLEN as its length; any other value returns the
			// stored key as it is.
			if("TRUE".equals(isHsm)){
				// After the first success the result is cached, so later calls make no device
				// call.
				decSoftPriKey = hsmRSAPriKeyDec(softLen,softPriKey);
			}else{
				decSoftPriKey = softPriKey;
			}
		}
		return decSoftPriKey;
	}
	
}
