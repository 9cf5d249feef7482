/*
 * Replaces IsoDep's connect and transceive under Robolectric. transceive turns each command into
 * hex and looks it up in the static answers map, and connect fails when that map is null. tag and
 * isoDep build mock tags to hand to the screen under test, and paymentCard fills the map for one
 * card before the tag is presented. answers is shared by all tags, so each test has to set it
 * before use.
 */
package com.alnedor.visittag;

import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.os.Bundle;

import com.alnedor.nfctechlib.NFCID;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowIsoDep;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The card held to the phone (the device's part): it answers each APDU from its table, and any
 * command it doesn't know with 6A82 (file not found). With no table the card is gone.
 */
@Implements(IsoDep.class)
public class CardShadow extends ShadowIsoDep {
	/**
	 * Keys must be spelled the way NFCID.getHexString writes a command, or the lookup misses and
	 * the card answers 6A82.
	 */
	public static Map<String, String> answers = new HashMap<String, String>();

	@Implementation
	protected void connect() throws IOException {
		if (answers == null) throw new IOException("Tag was lost.");
	}

	@Implementation
	protected byte[] transceive(byte[] data) throws IOException {
		String answer = answers.get(NFCID.getHexString(data, data.length));
		return NFCID.getBytes(answer == null ? "6A82" : answer);
	}

	/** A tag with the given technologies (TagTechnology numbers), each with its extras. */
	public static Tag tag(byte[] id, int[] techs, Bundle... extras) {
		Bundle[] all = new Bundle[techs.length];
		// createMockTag needs one Bundle per technology, so technologies without extras get an
		// empty Bundle.
		for (int i = 0; i < techs.length; i++) all[i] = i < extras.length ? extras[i] : new Bundle();
		return Tag.createMockTag(id, techs, all, 0);
	}

	public static Tag isoDep() {
		// Technology 3 is TagTechnology.ISO_DEP, with no extras.
		return tag(new byte[] { 1, 2, 3, 4 }, new int[] { 3 });
	}

	/** A payment card: VISA selected, its PPSE lists one AID, whose record holds track 2 data. */
	public static void paymentCard(String track2, boolean retry61) {
		answers = new HashMap<String, String>();
		answers.put("00A4040005A000000003", "9000");
		answers.put("00A404000E325041592E5359532E4444463031",
				"6F23D88B2D61F6C36146A790FC7BB84D0A639EE44E039FC3AC09901E271C33529A69D95F72968C");
		answers.put("00A4040007A0000000031010", "6F098407A00000000310109000");
		// A 70 template wraps one 57 element. A 38-digit track2 is 19 bytes and gives "7015" then
		// "5713". Each length takes two hex digits only below 256, and track2 needs an even number
		// of digits.
		String record = "70" + String.format("%02X", track2.length() / 2 + 2) + "57" + String.format("%02X", track2.length() / 2) + track2;
		// With retry61 the first read gets only 61 and the record's byte length. The full record
		// answers only the read that sends that length back.
		if (retry61) {
			answers.put("00B2010C00", "61" + String.format("%02X", record.length() / 2));
			answers.put("00B2010C" + String.format("%02X", record.length() / 2), record + "9000");
		} else {
			answers.put("00B2010C00", record + "9000");
		}
	}
}
