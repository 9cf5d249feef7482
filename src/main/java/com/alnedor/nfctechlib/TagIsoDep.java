/*
 * Reads a card over IsoDep and fills a new ACard with number, validity, type, a hash in unique and
 * a result message. readTag connects and finds a known AID through NFCID.findAidId. It then picks
 * one of three readers: ReadTmoney or ReadConfigDfCard for the two special AIDs, otherwise
 * readCard on the first AID listed by the PPSE. The readers write straight into the aTargetCard
 * field, so they rely on readTag having created it first. Replies are handled as hex strings and
 * cut either by tag through the parse methods or at fixed character offsets.
 */
package com.alnedor.nfctechlib;

import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.util.Log;

import com.alnedor.bean.ACard;
import com.alnedor.common.SecurityUtil;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;

public class TagIsoDep {

	private final String TAG = this.getClass().getSimpleName();
	/**
	 * Complete READ RECORD command that ReadTmoney sends as is.
	 */
	final String COMMAND_SELECT_READ_RECORD = "00B2011433";
	/**
	 * SELECT header with no Lc or AID, sent by ReadConfigDfCard.
	 */
	final String DF_COMMAND_SELECT_FILE = "00A40400";
	/**
	 * Result of the current readTag call; it is replaced at the start of each call, so one
	 * instance reads one card at a time.
	 */
	ACard aTargetCard;
	

	/**
	 * Sets msg to "Error findAidId" when no AID answers, "Error:CARD_READ_FAIL" on any exception,
	 * "OK" when the chosen reader succeeded and "CARD_NOT_SUPPORT" otherwise. The tag is closed on
	 * every path.
	 */
	public ACard readTag(Tag tag)
	{
		IsoDep nfcATag = IsoDep.get(tag);
boolean bResult = false;	
		aTargetCard = new ACard();
		
		try {
			 nfcATag.connect();
			 
				String sAID = NFCID.findAidId(nfcATag);
				if (sAID == null) {
						aTargetCard.msg = "Error findAidId";			 
						nfcATag.close();
						return aTargetCard;
				}
								
				if(NFCID.isSnapperCard(sAID))
				{
					bResult = ReadTmoney(nfcATag);
					aTargetCard.type= ACard.TYPE_TMONEY_TRANS;
					aTargetCard.unique = SecurityUtil.sha512Base64String(aTargetCard.number + sAID);
				}
				else if(NFCID.isConfigDfCard(sAID))
				{
					bResult = ReadConfigDfCard(nfcATag, sAID);
					aTargetCard.type= ACard.TYPE_TMONEY_TRANS;
					aTargetCard.unique = SecurityUtil.sha512Base64String(aTargetCard.number + sAID);
				}
				else 
				{
					ArrayList<String> aAID = NFCID.getListOfIssuedCardAIDs(nfcATag);
					// Only the first AID from the PPSE is read; a null or empty list leaves
					// bResult false.
					if(aAID!=null && aAID.size() > 0)
					{
						if (readCard(aAID.get(0), nfcATag)) {
							aTargetCard.type= ACard.TYPE_CREDIT_CHECK;
							// For this path unique hashes number with validDate; the two special
							// paths hash number with the AID instead.
							aTargetCard.unique = SecurityUtil.sha512Base64String(aTargetCard.number + aTargetCard.validDate);
							bResult = true;
						}
					}
				}
				 
				 
				 nfcATag.close();
				 
			} catch (Exception e) {
				e.printStackTrace();
				try { nfcATag.close(); } catch (Exception e1) { }
				aTargetCard.msg = "Error:CARD_READ_FAIL";
				return aTargetCard;
			}
		
		if (bResult)
			aTargetCard.msg = "OK";
		else
			aTargetCard.msg = "CARD_NOT_SUPPORT";
		
		return aTargetCard;
	}

	
	 
	/**
	 * Selects AID, reads record 1, and fills number and validDate from tag 57, or from 9F6B when
	 * 57 is missing. The holder name comes from tag 56 when present. Returns false if either
	 * command fails or neither tag is found.
	 */
	public boolean readCard(String AID, IsoDep nfcATag)
	{
		boolean bResult=false;
		 
		String mCardNumber = "";
		//select specify AID
		
		NFCID.APDUResult resultAID = NFCID.processSelectAPDU(AID, nfcATag);
		 
		// Any status other than 9000 ends the read.
		if(!resultAID.mStatusWord.equals(NFCID.STR_USIM_NORMAL)){
			return false;
		}
		 
		String sCVV = resultAID.mResponse.get("C4");
		if (sCVV != null && sCVV.length() > 0) {
		    // The first hex digit is dropped.
		    sCVV = sCVV.substring(1);
		} else {
			sCVV = resultAID.mResponse.get("C2");
			if (sCVV != null && sCVV.length() > 0) {
			    sCVV = sCVV.substring(1);
		    } else {
		    	Log.i("#T02", "No CVV tag...");
		    }
		} // end else

		// Le 00 is tried first. A 61xx or 6Cxx status gives the length in SW2, e.g. "611A" or
		// "6C1A" retries with 26.
		resultAID = NFCID.processReadRecordAPDU(0, nfcATag);
		if(!resultAID.mStatusWord.equals(NFCID.STR_USIM_NORMAL))
		{
			if(resultAID.mStatusWord.startsWith("61") || resultAID.mStatusWord.startsWith("6C"))
			{
				// SW2 of a 61xx or 6Cxx status holds the length in hex
				int nLen = Integer.parseInt(resultAID.mStatusWord.substring(2), 16);
			
				resultAID = NFCID.processReadRecordAPDU(nLen, nfcATag);
				if(!resultAID.mStatusWord.equals(NFCID.STR_USIM_NORMAL))
				{
					return false;
				}						
			}else{
				return false;
			}		
		}
		mCardNumber = resultAID.mResponse.get("57");			
		if(mCardNumber!=null && mCardNumber.length() > 0)
		{
			bResult = true;
			// The value is hex text. The part before the first "D" is the number, and the first
			// four digits after it give the date: "1234567812345678D2512" sets validDate to
			// "25/12".
			String[] sArray = mCardNumber.split("D");
			mCardNumber = sArray[0];
			aTargetCard.number = sArray[0];
			aTargetCard.validDate = sArray[1].substring(0, 4);
			aTargetCard.validDate =  sArray[1].substring(0, 2) + "/"+sArray[1].substring(2, 4);
		}else
		{
			mCardNumber = resultAID.mResponse.get("9F6B");			
			if(mCardNumber!=null && mCardNumber.length() > 0)
			{
				bResult = true;
				String[] sArray = mCardNumber.split("D");
				mCardNumber = sArray[0];
				aTargetCard.number = sArray[0];
				aTargetCard.validDate = sArray[1].substring(0, 4);
				aTargetCard.validDate =  sArray[1].substring(0, 2) + "/"+sArray[1].substring(2, 4);
			}else
			{							
				return false;
			}					
		}

		
		String sLinkHolderName = resultAID.mResponse.get("56");
		if(sLinkHolderName!=null && sLinkHolderName.length() > 0)
		{
			// The hex value is split on "5E", and the second piece is decoded as UTF-8 into
			// holderName.
			String sNameArray[] = sLinkHolderName.split("5E");			
			byte[] strTemp = fromHexString(sNameArray[1]);
			try {
				String sName = new String(strTemp, "UTF-8");
				aTargetCard.holderName = sName;
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}

		return bResult;
	}
	

	/**
	 * Parses by fixed position in the reply's hex. The status is its last four digits, the number
	 * is digits 16 to 31 (reply bytes 8 to 15), and validDate is seven digits from digit 42. A
	 * short reply throws inside the try and gives false.
	 */
	private boolean ReadTmoney(IsoDep nfcATag)
	{
	    boolean bResult = false;
		try {
			byte[] baCmd = NFCID.getBytes(COMMAND_SELECT_READ_RECORD);
			 
			byte[] baResult = nfcATag.transceive(baCmd);
			String sResult = NFCID.getHexString(baResult, baResult.length);
			 
			String sStatus = sResult.substring(sResult.length() - 4);

			if(!sStatus.equals(NFCID.STR_USIM_NORMAL))
			{
				return false;
			}
			 
			aTargetCard.number = sResult.substring(16, 32);
			aTargetCard.validDate = sResult.substring(42, 42+7);

			bResult = true;
		 
		} catch (Exception e) {
			return bResult;
		}
		
		return bResult;
	}
	
	
	/**
	 * Returns true whenever the reply ends in 9000 and nothing throws, even if no value matched.
	 * Each parsed value containing "50" is split on "5F2402". In the part after it, digits 0-1 and
	 * 2-3 make validDate with no separator, and digits 8-23 make the number. Map order is
	 * unspecified, so with several matches the last one visited wins.
	 */
	boolean ReadConfigDfCard(IsoDep nfcATag, String AID) {
		boolean bResult = false;
		 
		try {
			byte[] baCmd = NFCID.getBytes(DF_COMMAND_SELECT_FILE);
			byte[] baResult = nfcATag.transceive(baCmd);
			String sResult = NFCID.getHexString(baResult, baResult.length);

			String sStatus = sResult.substring(sResult.length() - 4);

			if (!sStatus.equals(NFCID.STR_USIM_NORMAL)) {
				return false;
			}

			 HashMap<String, String> mResponse = parseDfResponse(baResult);
			String mCardYear="";
			String mCardMonth="";
			for (String val : mResponse.values()) {
				if (val.contains("50"))// LOCAL Tag for Card name
				{
					  String[] sArray = val.split("5F2402");
					  mCardYear = sArray[1].substring(0, 2);				
					  mCardMonth = sArray[1].substring(2, 4);				
					  String mCardNumber = sArray[1].substring(8, 24); 
					  
						aTargetCard.number = mCardNumber;
						aTargetCard.validDate =  mCardYear+ mCardMonth;
				}
			}	
			
		} catch (Exception e) {
			return bResult;
		}

		bResult = true;
		return bResult;
	}

	
	/**
	 * Same walk as NFCID.parseResponse, except that A5 is the constructed tag kept whole, under
	 * "A5_" plus the offset after it, so ReadConfigDfCard can search its raw hex.
	 */
	private HashMap<String, String> parseDfResponse(byte[] response){
        HashMap<String, String> returnValues = new HashMap<>();
        String tlvT;
        String tlvV;
        if (response == null)
        	return returnValues;

        if(response.length <= 2){
            return null;
        }
        try{
            byte buf;
            boolean tagFlag = false;
            int i=0;
            while(i < response.length)
            {
            	 //parse tag
            	buf = response[i++];
                
            	tlvT = String.format("%02X", buf);            	
            	tagFlag = (buf & 0x20) != 0;
            	
            	if((buf & 0x1F) == 0x1F)
                {
            		buf = response[i++];
            		tlvT += String.format("%02X", buf);
                }
            	
                //parse length
            	buf = response[i++];
                int tlvL;
                if((buf & 0x80) == 0)
                {
                    tlvL = buf;
                }
                else
                {
                    //high bit set: length is built from this byte and the next one
                	tlvL = (buf & 0x7f);
                	tlvL <<= 8;
                	buf = response[i++];
                	tlvL += buf;	
                }
                
                // As in NFCID.parseResponse, a zero length stops parsing; a trailing 90 00 status
                // word ends the walk here.
                if(tlvL == 0){
                    return returnValues;
                }

                //parse value
                byte[] tlvVdata = new byte[tlvL];
                ByteBuffer bb = ByteBuffer.wrap(response, i, tlvL);
                bb.get(tlvVdata);
                i += tlvL;          		

                if(tagFlag){
                	if(tlvT.equals("A5")){
                        tlvV = ByteUtil.changeString(tlvVdata);
                        returnValues.put(tlvT + "_" + i, tlvV);                		
                	}else{
                        HashMap<String, String> vals = parseDfResponse(tlvVdata);
                        returnValues.putAll(vals);	                		
                	}
                	
                }
                else{
                	tlvV = ByteUtil.changeString(tlvVdata);
                    returnValues.put(tlvT, tlvV);                	
                }
            }

        }catch (Exception e){
            Log.e("#T40", "Can't parse response");
        }
        return returnValues;
    }
	
	
	
	//hex string to bytes
	public static String removeSpaces(String s) {

		// Only plain spaces are removed, not tabs or newlines.
		return s.replaceAll(" ", "");
	}

	/**
	 * Empty input gives an empty array and an odd digit count throws IllegalArgumentException.
	 * Each pair is parsed base 16, so "4A 6F" gives {0x4A, 0x6F}; a non-hex pair throws
	 * NumberFormatException.
	 */
	public static byte[] fromHexString(String encoded) {
	    String s = removeSpaces(encoded);
	    byte[] result;
	    if (s.length() == 0) {
	        result = new byte[0];
	    } else {
	        if (s.length() % 2 != 0)
	            throw new IllegalArgumentException(
	                "Input string must contain an even number of characters: "+s);
	        result = new byte[s.length() / 2];
	        final char[] enc = s.toCharArray();
	        for (int i = 0; i < enc.length; i += 2) {
	            StringBuilder curr = new StringBuilder(2);
	            curr.append(enc[i]).append(enc[i + 1]);
	            result[i / 2] = (byte) Integer.parseInt(curr.toString(), 16);
	        }
	    }
	    return result;
	}
	

}
