package com.meldaria.util;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Implementação simétrica da Cifra AES.
 */
public class SymmetricKeyAES{
	/**
	 * Chave padrão.
	 */
	private final static String SPECIAL_KEY = "";
	
	/**
	 * Nome do parâmetro da chave especial.
	 */
	private final static String PARAM_SPECIAL_KEY = "";
	
	/**
	 * Recebe uma mensagem (encrypted) e a decrypta
	 * @param {String} messageEncrypted
	 * @return String
	 * @access public
	 */
    public static String decrypting(String messageEncrypted) throws Exception {
    	String decrypted = null;
    	Cipher decrypt = null;
    	SecretKeySpec keySpec = null;
    	try {
    		byte[] bytes = stringToByte(messageEncrypted);
    		decrypt = Cipher.getInstance("AES/CBC/PKCS5Padding", "");

    		keySpec = new SecretKeySpec(SPECIAL_KEY.getBytes("ISO-8859-1"), "AES");
    		decrypt.init(Cipher.DECRYPT_MODE, keySpec, new IvParameterSpec(SPECIAL_KEY.getBytes("ISO-8859-1")));
    		
    		decrypted =  new String(decrypt.doFinal(bytes),"ISO-8859-1");
    	} catch (Exception ex){
 	    	throw ex;
     	} finally {
 	        decrypt = null;
     		keySpec = null;
     	}
    	return decrypted;
    }

	/**
	 * Recebe uma mensagem (de texto) e a encrypta
	 * @param  {String} message
	 * @return String
	 * @access public
	 */
	public static String encrypting(String message) throws Exception {
		String encrypted = null;
		Cipher encrypt = null;
		SecretKeySpec keySpec = null;
		try {
	        encrypt = Cipher.getInstance("AES/CBC/PKCS5Padding", "");

	        keySpec = new SecretKeySpec(SPECIAL_KEY.getBytes("ISO-8859-1"), "AES");
	        encrypt.init(Cipher.ENCRYPT_MODE, keySpec, new IvParameterSpec(SPECIAL_KEY.getBytes("ISO-8859-1")));
	        
	        encrypted = byteToString(encrypt.doFinal(message.getBytes("ISO-8859-1")));
		} catch (Exception ex){
	    	throw ex;
	    } finally {
	        encrypt = null;
	        keySpec = null;
	    }
		return encrypted;
	}
	
	/**
	 * Converte um byte[] em string
	 * @param  {byte[]} bytes
	 * @return String
	 * @access private
	 */
	private static String byteToString(byte[] bytes){
        return Base64Impl.encode(bytes);
	}

	/**
	 * Converte uma string em byte[]
	 * @param  {String} encoded
	 * @return byte[]
	 * @access private
	 */
	private static byte[] stringToByte(String encoded){
        return Base64Impl.decode(encoded);
	}
	

}
