/*
 * Computes SHA-512 digests of a string's default-charset bytes and returns them as hex, as raw
 * bytes or as Base64.
 */
package com.alnedor.common;

import android.util.Base64;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class SecurityUtil 
{
	
	/**
	 * 해쉬 SHA512
	 */
	@Deprecated
	public static String sha512Hex(String plainMsg)
	{
		String shaMsg = "";

		try
		{
			MessageDigest md = MessageDigest.getInstance("SHA-512");
			md.update(plainMsg.getBytes());
			byte[] mb = md.digest();
			for (int i = 0; i < mb.length; i++)
			{
				byte temp = mb[i];
				String s = Integer.toHexString(temp);
				while (s.length() < 2)
				{
					s = "0" + s;
				}
				// toHexString sign-extends negative bytes, so -1 gives ffffffff and the last two
				// characters ff are kept; 10 gives a, which is padded to 0a, so each byte yields
				// exactly two digits.
				s = s.substring(s.length() - 2);
				shaMsg += s;
			}
		}
		catch (NoSuchAlgorithmException e)
		{
			e.printStackTrace();
		}

		return shaMsg;
	}
	
	public static byte[] sha512(String plainMsg)
	{
		byte[] mb = null;
		
		try
		{
			MessageDigest md = MessageDigest.getInstance("SHA-512");
			md.update(plainMsg.getBytes());
			mb = md.digest();			
		}
		catch (NoSuchAlgorithmException e)
		{
			e.printStackTrace();
		}
		// Null if SHA-512 is unavailable.
		return mb;
	}
	
	public static String sha512Base64String(String plainMsg)
	{
		byte[] mb = null;
		
		try
		{
			MessageDigest md = MessageDigest.getInstance("SHA-512");
			md.update(plainMsg.getBytes());
			mb = md.digest();			
		}
		catch (NoSuchAlgorithmException e)
		{
			e.printStackTrace();
		}
		
		// NO_WRAP omits line breaks, so the 64-byte digest becomes one 88-character string.
		return Base64.encodeToString(mb, Base64.NO_WRAP);
	}
}
