/*
 * Reads a Mifare Classic tag into a new ACard. After sector 0 is authenticated with the default
 * key A, block 0 becomes the card number as hex, and a SHA-512 Base64 hash of the tag id becomes
 * its unique value. Every outcome is reported through msg, and a card is always returned.
 */
package com.alnedor.nfctechlib;

import android.nfc.Tag;
import android.nfc.tech.MifareClassic;

import com.alnedor.bean.ACard;
import com.alnedor.common.SecurityUtil;

/**
 * Reads the first block of a Mifare Classic card into an ACard. Its msg is "OK",
 * "CARD_NOT_SUPPORT" (sector 0 not readable with the default key) or "Error:CARD_READ_FAIL".
 */
public class TagMifareClassic {

	ACard aTargetCard;

	public ACard readTag(Tag tag)
	{
		MifareClassic nfcMTag = MifareClassic.get(tag);
		aTargetCard = new ACard();

		try {
			nfcMTag.connect();
			// Block 0 lies in sector 0, so this authentication must succeed before readBlock(0)
			// may be called.
			if (nfcMTag.authenticateSectorWithKeyA(0, MifareClassic.KEY_DEFAULT)) {
				aTargetCard.number = ByteUtil.changeString(nfcMTag.readBlock(0));
				aTargetCard.type = ACard.TYPE_ETC;
				aTargetCard.unique = SecurityUtil.sha512Base64String(ByteUtil.changeString(tag.getId()));
				aTargetCard.msg = "OK";
			} else {
				aTargetCard.msg = "CARD_NOT_SUPPORT";
			}
			nfcMTag.close();
		} catch (Exception e) {
			e.printStackTrace();
			aTargetCard.msg = "Error:CARD_READ_FAIL";
		}
		return aTargetCard;
	}
}
