/*
 * Builds ISO 7816 command APDUs, sends them over an IsoDep link and turns the replies into maps
 * keyed by tag hex. findAidId probes the card with a SELECT for each entry of aidlist in order.
 * getListOfIssuedCardAIDs selects the PPSE and collects the AIDs listed in its 61 templates.
 * processSelectAPDU and processReadRecordAPDU share one path: build the command bytes, transmit,
 * read the last two bytes as the status word, then run the whole reply through parseResponse.
 * getBytes, getHexString and ByteUtil convert between hex strings and byte arrays.
 */
package com.alnedor.nfctechlib;

import android.nfc.tech.IsoDep;
import android.util.Log;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;

public class NFCID {
	private final static String TAG = "NFCID";
	public static final String STR_USIM_NORMAL = "9000";
	/**
	 * getStatusWord returns this in place of a real status when there is no reply or the reply is
	 * shorter than two bytes, so comparisons with STR_USIM_NORMAL fail.
	 */
	public static final String STR_USIM_ERROR_UNKNOWN = "xxxx";
	public static final String STR_COMMAND_SELECT = "00A40400";
	/**
	 * READ RECORD header for record 1; getReadCommand appends one Le byte to it.
	 */
	static final String STR_COMMAND_READ_RECORD = "00B2010C";
	
	public static final String STR_PSE_AID = "315041592e5359532e4444463031";
	public static final String STR_PPSE_AID = "325041592E5359532E4444463031";
	

    /**
     * Pairs of display name and AID hex string. findAidId tries them top to bottom and stops at
     * the first AID the card accepts, so this order decides which AID a card reports.
     * getCardTypeName also returns the first name whose AID matches.
     */
    private final static String[][] aidlist = {
    		{"MASTERCARD","a0000000041010"},	
    		{"MASTERCARD","a0000000049999"},	
    			
    		{"VISA","a000000003"},	
    		{"VISA Debit/Credit","a0000000031010"},	
    		{"VISA Credit","a000000003101001"},	
    		{"VISA Debit","a000000003101002"},	
    		{"VISA Electron","a0000000032010"},	
    		{"VISA V Pay","a0000000032020"},	
    		{"VISA Interlink","a0000000033010"},	
    		{"VISA Plus","a0000000038010"},	
    		{"VISA ATM","a000000003999910"},	
    		
    		{"Maestro","a0000000043060"},	
    		{"Maestro UK","a0000000050001"},
    		{"Maestro TEST","b012345678"},
    			
    		{"Self Service","a00000002401"},
    		{"American Express","a000000025"},
    		{"ExpressPay","a000000025010701"},	//a000000025010701	ExpressPay
    		{"Link","a0000000291010"},
    		{"Alias AID","a0000000291010"},    
    		{"Cirrus","a0000000046000"},
    		 		
    		{"Snapper Card","D4100000030001"},	
    		{"Config DF","A0000004520001"}, 
    		
    		{"Passport","A0000002471001"}     

	};

    
	
	/**
	 * Returns the first listed AID the card answers with status 9000, or null if none does. A
	 * transceive exception also returns null and ends the whole search. Each AID is sent as SELECT
	 * header + Lc + AID; a 14-digit AID has 7 bytes, so Lc is "07". If the card refuses that, the
	 * same command is sent again with Le 00 appended.
	 */
	public static String findAidId(IsoDep nfcATag)
	{
		String command = STR_COMMAND_SELECT;
		
        for(String[] aids: aidlist){

        	String aid_id = aids[1];
        	byte[] baCmd;
        	
        	String lc = String.format("%02X", aid_id.length()/2);
        	baCmd = getBytes(command+lc+aid_id );
        	
        	byte[] baResult;
			try {
				baResult = nfcATag.transceive(baCmd);
			} catch (IOException e) {
				e.printStackTrace();
				return null;
			}
			// The last two reply bytes are the status word.
			if ((baResult[baResult.length - 2] == (byte) 0x90)
					&& (baResult[baResult.length - 1] == (byte) 0x00)) {

				return aids[1];
			} else {
				// retry the SELECT with a trailing Le byte
				baCmd = getBytes(command + lc + aid_id + "00");
				try {
					baResult = nfcATag.transceive(baCmd);
				} catch (IOException e) {
					e.printStackTrace();
					return null;
				}
				if ((baResult[baResult.length - 2] == (byte) 0x90)
						&& (baResult[baResult.length - 1] == (byte) 0x00)) {
					return aids[1];
				}
			}
        	
	    } 
		return null;
	}
	
	/**
	 * Case-insensitive exact match against the Snapper Card entry of aidlist; a null AID gives
	 * false.
	 */
	public static boolean isSnapperCard(String AID)
	{
		if (AID==null)
			return false;
		
		if ("D4100000030001".compareToIgnoreCase(AID)==0)
		{
			return true;
		}
		return false;
	}

	/**
	 * Case-insensitive exact match against the Config DF entry; a null AID gives false.
	 */
	public static boolean isConfigDfCard(String AID)
	{
		if (AID==null)
			return false;
		
		if ("A0000004520001".compareToIgnoreCase(AID)==0)
		{
			return true;
		}
		return false;
	}
	
	/**
	 * Returns null for a null AID and the literal "unknown type" when no entry matches.
	 */
	public static String getCardTypeName(String AID)
	{
		if (AID == null)
		{
			return null;
		}

		for (String[] aids : aidlist) {
			//return name if AID matched
			if (aids[1].compareToIgnoreCase(AID) == 0)
			{
				return aids[0];
			}
		}
		
		return "unknown type";
	}
	

	/**
	 * Reads two hex digits per byte, high nibble first, so "00A4" gives {0x00, 0xA4}; the input
	 * needs an even number of digits.
	 */
	public static byte[] getBytes(String s) {
        int len = s.length();
        byte[] data = new byte[len/2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                                 + Character.digit(s.charAt(i+1), 16));
        }
        return data;	
	}
	
	/**
	 * Writes the first limit bytes as two uppercase hex digits each. Masking with 0xFF turns a
	 * negative byte such as -1 into "FF", and single digits are zero-padded, so 0x0A becomes "0A".
	 * A limit above the array length is clamped to that length.
	 */
	public static String getHexString(byte[] bArray, int limit) {
		String sResult = "";
		  
		if (limit > bArray.length)
			limit = bArray.length;
		  
		for (int i = 0; i < limit; i++) {
			String sByte = Integer.toHexString(bArray[i] & 0xFF)
					.toUpperCase();
			if (sByte.length() == 1) {
				sByte = "0" + sByte;
			}
			sResult += sByte;
		}
		  
		return sResult;
	}

	
    /**
     * Returns null when the PPSE SELECT does not end in 9000. Otherwise each value stored under a
     * "61_" key (one per 61 template) is turned back into bytes and parsed again to pick out its
     * 4F entry. The list follows HashMap key order, not the order on the card, and a template
     * without 4F adds a null element.
     */
    public static ArrayList<String> getListOfIssuedCardAIDs (IsoDep nfcATag) {
    	ArrayList<String> aiDs = null;

        //select PPSE
    	APDUResult resultPSE = processSelectAPDU(STR_PPSE_AID, nfcATag);
        //return if no PPSE
        if(!resultPSE.mStatusWord.equals(STR_USIM_NORMAL))
        {
        	return null;	
        }
        aiDs = new ArrayList <String>();

        Enumeration<String> valueKeys = Collections.enumeration(resultPSE.mResponse.keySet());
        System.out.println("Enumerating through Java ArrayList");
        	
        while(valueKeys.hasMoreElements())
        {
        	String sValue = valueKeys.nextElement();
        	if (sValue.startsWith("61_"))
        	{
        		byte[] bb = ByteUtil.changeStringToByte(resultPSE.mResponse.get(sValue));
                        		
        		HashMap<String, String> hmTL = parseResponse(bb);
        		String sAID = hmTL.get("4F");
        		aiDs.add(sAID);
        	}           
        }

        
        return aiDs;
    }
    
    
    
    
    /**
     * A failed transmit gives null, which getStatusWord reports as "xxxx" and parseResponse turns
     * into an empty map.
     */
    public static APDUResult processSelectAPDU(String AID, IsoDep nfcATag){
    	APDUResult result = new APDUResult();
    	
    	byte[] response = transmit(getSelectCommand(AID), nfcATag);
    	result.mStatusWord = getStatusWord(response);
    	result.mResponse = NFCID.parseResponse(response);	
    	return result;
    }
    
    /**
     * size is the Le byte. 0 leaves the length to the card, and readCard retries with the length
     * the card reports.
     */
    public static APDUResult processReadRecordAPDU(int size, IsoDep nfcATag){
    	APDUResult result = new APDUResult();
    	
    	byte[] response = transmit(NFCID.getReadCommand(size), nfcATag);
    	result.mStatusWord = NFCID.getStatusWord(response);
    	result.mResponse = parseResponse(response);	
    	
    	return result;
    }

    

    /**
     * mResponse maps tag hex to value hex as built by parseResponse; mStatusWord holds four hex
     * digits or "xxxx".
     */
    public static class APDUResult{
    	public HashMap<String, String> mResponse;
    	public String mStatusWord;	
    }

    
    
    /**
     * For example, nLC 26 gives 00B2010C1A.
     */
    static byte[] getReadCommand (int nLC) {
		String sCommand = STR_COMMAND_READ_RECORD;
    	byte[] baCommand;		
    	String sLC = String.format("%02X", nLC);
    	sCommand+=sLC;
    	baCommand = ByteUtil.changeStringToByte(sCommand);
    	return baCommand;
    }
    
    /**
     * Lc is the AID's byte count, so the 28-digit PPSE AID gets "0E". With a null or too short
     * AID, only the four header bytes are sent.
     */
    static byte[] getSelectCommand(String AID){
    	String sCommand = STR_COMMAND_SELECT;
    	String lc;

    	if(AID!= null && AID.length() >= 2)
    	{
    		lc = String.format("%02X", AID.length()/2);
        	sCommand += lc + AID;    		
    	}
    	
    	return ByteUtil.changeStringToByte(sCommand);
    }

    
    
    /**
     * Walks BER-TLV data. A tag byte whose low five bits are all set takes one more tag byte, so
     * 9F 6B gives "9F6B"; bit 0x20 marks a constructed tag. Constructed values are parsed
     * recursively and merged, except tag 61, which is kept whole under "61_" plus the offset after
     * it so several templates do not overwrite each other. Primitive values go under their tag,
     * and a later duplicate replaces an earlier one. Null input gives an empty map, two bytes or
     * fewer give null, and an exception keeps what was parsed so far.
     */
    static HashMap<String, String> parseResponse(byte[] response){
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
                	// As coded, bytes 81 10 give (1 << 8) + 16 = 272.
                	tlvL <<= 8;
                	buf = response[i++];
                	tlvL += buf;	
                }
                
                // The trailing status word 90 00 reads as tag 90 with length 0, so a normal
                // reply's parse ends here with what was collected.
                if(tlvL == 0){
                    return returnValues;
                }

                //parse value
                byte[] tlvVdata = new byte[tlvL];
                // Copies exactly tlvL bytes from offset i. If fewer remain, ByteBuffer.get throws
                // and the catch below ends parsing.
                ByteBuffer bb = ByteBuffer.wrap(response, i, tlvL);
                bb.get(tlvVdata);
                i += tlvL;          		

                if(tagFlag){
                	if(tlvT.equals("61")){
                        tlvV = ByteUtil.changeString(tlvVdata);
                        returnValues.put(tlvT + "_" + i, tlvV);                		
                	}else{
                        HashMap<String, String> vals = parseResponse(tlvVdata);
                        returnValues.putAll(vals);	                		
                	}
                	
                }
                else{
                	tlvV = ByteUtil.changeString(tlvVdata);
                    returnValues.put(tlvT, tlvV);                	
                }
            }

        }catch (Exception e){
            Log.e("#N10", "Can't parse response");
        }
        return returnValues;
    }
    

	/**
	 * Any exception, including a lost tag, is logged and turned into null.
	 */
	public static byte[] transmit(byte[] sendUnit, IsoDep nfcATag){
    	byte[] response;

		try {
			response = nfcATag.transceive(sendUnit);
		} catch (Exception e) {
			Log.e(TAG, "Exception!!!" + e);
			return null;
		}
		return response;
	}
    
    /**
     * %02X on a byte prints its unsigned value, so bytes 0x90 0x00 give "9000".
     */
    public static String getStatusWord(byte[] response)
    {
    	 if (response == null)
    		 return STR_USIM_ERROR_UNKNOWN;
    	 
    	 if(response.length < 2)
    		 return STR_USIM_ERROR_UNKNOWN;
    	 
         return String.format("%02X%02X",response[response.length - 2], response[response.length - 1]);
    }

    
}
