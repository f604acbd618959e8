/*
 * Hashes strings with a MessageDigest algorithm, MD5 by default, and renders the digest as
 * lowercase hex, so an MD5 result has 32 characters.
 */
package de.daltalix.android.idhashlib;

import java.security.MessageDigest;

/** Class to hash a string with md5 algorithm */
final class MD5Hash
{
	/** md5 hash */
	static String md5Hash(String input)
	{
		return md5Hash(input, "MD5");
	}

	static String md5Hash(String input, String algorithm) 
	{
		String ret = "";

		// Null input and an unknown algorithm both give the empty string rather than null.
		if(input==null)
			return ret;

		byte[] hash = md5Hash(input.getBytes(), algorithm);

		if(hash==null)
			return ret;

		try
		{
			StringBuffer hexString = new StringBuffer();
			// Masking with 0xFF turns a signed byte such as -1 into 255, printed as ff.
			for (int i=0;i<hash.length;i++)
				hexString.append(String.format("%02x", 0xFF & hash[i]));
			ret = hexString.toString();
		}
		catch(Exception ex)
		{
			ret = "";
		}
		return ret;
	}

	static byte[] md5Hash(byte[] input, String algorithm)
	{
		try
		{
			MessageDigest md = MessageDigest.getInstance(algorithm);
			md.update(input);
			return md.digest();
		}
		catch(Exception ex)
		{
			return null;
		}
	}
}
