/*
 * Reads a Mifare Ultralight tag into a new ACard. The number is the hex of the pages from 4
 * onward, and the unique value hashes the tag id. Every read returns a card, with msg telling
 * success or failure.
 */
package com.alnedor.nfctechlib;

import android.nfc.Tag;
import android.nfc.tech.MifareUltralight;

import com.alnedor.bean.ACard;
import com.alnedor.common.SecurityUtil;

/**
 * Reads the first user pages (4 to 7) of a Mifare Ultralight card into an ACard. Its msg is "OK"
 * or "Error:CARD_READ_FAIL".
 */
public class TagMifareUltralight {

	ACard aTargetCard;

	public ACard readTag(Tag tag)
	{
		MifareUltralight nfcUTag = MifareUltralight.get(tag);
		aTargetCard = new ACard();

		try {
			nfcUTag.connect();
			// readPages returns four pages of four bytes each, so the number is 32 hex characters.
			aTargetCard.number = ByteUtil.changeString(nfcUTag.readPages(4));
			aTargetCard.type = ACard.TYPE_ETC;
			aTargetCard.unique = SecurityUtil.sha512Base64String(ByteUtil.changeString(tag.getId()));
			aTargetCard.msg = "OK";
			nfcUTag.close();
		} catch (Exception e) {
			e.printStackTrace();
			aTargetCard.msg = "Error:CARD_READ_FAIL";
		}
		return aTargetCard;
	}
}
