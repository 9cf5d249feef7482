/*
 * Checks the hex, TLV and status-word helpers of NFCID, ByteUtil and TagIsoDep on fixed inputs. It
 * also runs TagIsoDep.readTag against the payment card scripted by CardShadow, which answers the
 * reader's commands.
 */
package com.alnedor.nfctechlib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alnedor.bean.ACard;
import com.alnedor.visittag.AppTestBase;
import com.alnedor.visittag.CardShadow;

import org.junit.Test;
import org.robolectric.annotation.Config;

import java.util.HashMap;

/** Rules the card reading rests on: TLV parsing, status words, hex text and the card's record. */
@Config(shadows = CardShadow.class)
public class NfcRulesTest extends AppTestBase {

	/**
	 * Turns hex text into bytes, then into the tag-to-value map that parseResponse builds.
	 */
	static HashMap<String, String> parse(String hex) {
		return NFCID.parseResponse(NFCID.getBytes(hex));
	}

	@Test
	public void tlvParsing() {
		// The FCI answer yields a single entry, tag 84. Neither the 6F wrapper nor the closing
		// status word becomes an entry.
		HashMap<String, String> fci = parse("6F10840E325041592E5359532E44444630319000");
		assertEquals("325041592E5359532E4444463031", fci.get("84"));
		assertEquals(1, fci.size());

		// Inside template 70, two-byte tags such as 9F6B, 5F20 and 5F24 are read as one tag each,
		// with their values as hex.
		HashMap<String, String> nested = parse("701A9F6B02ABCD5F2002414257085A5B5C5D5E5F60615F24032512319000");
		assertEquals("ABCD", nested.get("9F6B"));
		assertEquals("4142", nested.get("5F20"));
		assertEquals("5A5B5C5D5E5F6061", nested.get("57"));
		assertEquals("251231", nested.get("5F24"));

		// Repeated 61 entries under BF0C are kept whole, 4F prefix and all. Both survive with two
		// map entries, so a repeated tag does not overwrite the earlier one.
		HashMap<String, String> entries = parse("BF0C10" + "61064F04A0000001" + "61064F04A0000002" + "9000");
		assertEquals(2, entries.size());
		assertTrue(entries.containsValue("4F04A0000001"));
		assertTrue(entries.containsValue("4F04A0000002"));

		StringBuilder longValue = new StringBuilder();
		// A value of 0x90 bytes needs the long-form length 81 90, because single-byte lengths stop
		// at 127.
		for (int i = 0; i < 0x90; i++) longValue.append("11");
		assertEquals(longValue.toString(), parse("C18190" + longValue + "9000").get("C1"));

		// A value declared longer than the data left is dropped, while earlier complete entries
		// stay. A bare status word gives null, and null input gives an empty map.
		HashMap<String, String> truncated = parse("5A021234" + "5F2008414243");
		assertEquals("1234", truncated.get("5A"));
		assertNull(truncated.get("5F20"));
		assertNull(NFCID.parseResponse(NFCID.getBytes("9000")));
		assertEquals(0, NFCID.parseResponse(null).size());
	}

	@Test
	public void statusWordsAndHexText() {
		assertEquals("9000", NFCID.getStatusWord(NFCID.getBytes("6F009000")));
		assertEquals("611A", NFCID.getStatusWord(NFCID.getBytes("611A")));
		// A response shorter than two bytes, or null, has no status word and gives the marker
		// xxxx.
		assertEquals("xxxx", NFCID.getStatusWord(new byte[] { 0x61 }));
		assertEquals("xxxx", NFCID.getStatusWord(null));
		assertArrayEquals(new byte[] { 0x0A, (byte) 0xFF }, ByteUtil.changeStringToByte("0aff"));
		assertEquals("0AFF", ByteUtil.changeString(new byte[] { 0x0A, (byte) 0xFF }));
		// getHexString stops at the given count or at the array's end, whichever comes first.
		assertEquals("0AFF", NFCID.getHexString(new byte[] { 0x0A, (byte) 0xFF, 0x01 }, 2));
		assertEquals("0AFF01", NFCID.getHexString(new byte[] { 0x0A, (byte) 0xFF, 0x01 }, 9));
		// fromHexString accepts a space between bytes. Odd-length text throws
		// IllegalArgumentException, as the try block below requires.
		assertArrayEquals(new byte[] { 0x0A, (byte) 0xFF }, TagIsoDep.fromHexString("0A FF"));
		assertEquals("VISA Debit/Credit", NFCID.getCardTypeName("A0000000031010"));
		// AID lookups ignore case, and an unmatched AID gives "unknown type".
		assertEquals("Link", NFCID.getCardTypeName("a0000000291010"));
		assertEquals("unknown type", NFCID.getCardTypeName("00"));
		try {
			TagIsoDep.fromHexString("ABC");
			throw new AssertionError("odd length taken");
		} catch (IllegalArgumentException expected) {
		}
	}

	@Test
	public void paymentCardNumberAndExpiryAfterA61Retry() {
		// The card number is the digits before the D separator in the track data, and the four
		// digits after it, 2709, come out as 27/09.
		CardShadow.paymentCard("5412345678901234D27091010000000000", true);
		ACard card = new TagIsoDep().readTag(CardShadow.isoDep());
		assertEquals("OK", card.msg);
		assertEquals("5412345678901234", card.number);
		assertEquals("27/09", card.validDate);

		CardShadow.paymentCard("5412345678901234D27091010000000000", true);
		// Removing every 00B2010C command except 00B2010C00 leaves the reader without the answer
		// it needs, so the result is CARD_NOT_SUPPORT.
		CardShadow.answers.keySet().removeIf(command -> command.startsWith("00B2010C") && !command.equals("00B2010C00"));
		assertEquals("CARD_NOT_SUPPORT", new TagIsoDep().readTag(CardShadow.isoDep()).msg);
	}
}
