/*
 * Hashes a string's bytes, taken in the platform default charset, with MD5 and returns the digest
 * as raw bytes or as lowercase hex; any failure, including null content, is printed and yields
 * null.
 */
package util.misc;

import java.security.MessageDigest;

public class MD5 { 

    /**
     * 获取加密串
     * @param content 需要加密字串
     * @return 加密值
     */
    public static String getMD5(String content) { 
        try { 
            MessageDigest digest = MessageDigest.getInstance("MD5"); 
            digest.update(content.getBytes()); 
            return getHashString(digest); 
        } catch (Exception e) { 
            e.printStackTrace(); 
        } 
        return null; 
    } 
    
    public static byte[] getMD5Bytes(String content) { 
    	try { 
            MessageDigest digest = MessageDigest.getInstance("MD5"); 
            digest.update(content.getBytes()); 
            return digest.digest(); 
        } catch (Exception e) { 
            e.printStackTrace(); 
        } 
        return null; 
    } 

     

    /**
     * 转16进制
     */
    private static String getHashString(MessageDigest digest) { 
        StringBuilder builder = new StringBuilder(); 
        // Each byte becomes two hex digits, high nibble first; the 0xf mask removes sign
        // extension, so byte -1 gives "ff", and the 16 digest bytes give 32 characters.
        for (byte b : digest.digest()) { 
            builder.append(Integer.toHexString((b >> 4) & 0xf)); 
            builder.append(Integer.toHexString(b & 0xf)); 
        } 
        return builder.toString(); 
    } 
}
