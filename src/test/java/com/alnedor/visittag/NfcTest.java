/*
 * Tests the tag reader with CardShadow answering card commands. Each test starts with NFC present
 * and enabled and frames paused. Readers are built with whereFrom "Tag", and tags are handed over
 * through onNewIntent. tap waits for the reader to finish and returns the TagResult intent, whose
 * cardResult, cardType and cardUnique extras carry the outcome.
 */
package com.alnedor.visittag;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;

import com.alnedor.common.SecurityUtil;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.HashMap;

@Config(shadows = CardShadow.class)
public class NfcTest extends AppTestBase {

	@Before
	public void nfcOn() {
		// frames come with the clock, so the tap animation takes its own time
		ShadowChoreographer.setPaused(true);
		ShadowChoreographer.setFrameDelay(Duration.ofMillis(100));
		// Both the package feature and the adapter shadow must report NFC, or the reader goes
		// straight to its no-device or NFC-off branch.
		shadowOf(app.getPackageManager()).setSystemFeature("android.hardware.nfc", true);
		ShadowNfcAdapter.setNfcHardwareExists(true);
		shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(true);
	}

	/** Holds the tag to the open reader as the foreground dispatch hands it over; returns the TagResult intent. */
	static Intent tap(final ReadNfc reader, Intent tagIntent) throws Exception {
		reader.onNewIntent(tagIntent);
		waitFor(() -> reader.isFinishing());
		Intent result = next(reader);
		assertEquals(TagResult.class.getName(), result.getComponent().getClassName());
		return result;
	}

	static Intent tech(Tag tag) {
		return new Intent(NfcAdapter.ACTION_TECH_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag);
	}

	static Intent ndef(String text) {
		NdefMessage message = new NdefMessage(NdefRecord.createTextRecord("en", text));
		return new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED).putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new NdefMessage[] { message });
	}

	ReadNfc reader() {
		return Robolectric.buildActivity(ReadNfc.class, new Intent(app, ReadNfc.class).putExtra("whereFrom", "Tag")).setup().get();
	}

	@Test
	public void readerWaitsForATagThenCancels() throws Exception {
		ReadNfc reader = reader();
		assertEquals("카드에 태그하세요.", ShadowToast.getTextOfLatestToast());
		// On start, the reader shows a prompt, animates the phone image and claims foreground
		// dispatch for itself.
		assertNotNull(reader.findViewById(R.id.phone2).getAnimation());
		assertEquals(reader, shadowOf(NfcAdapter.getDefaultAdapter(app)).getEnabledActivity());
		// Each check comes before 100 ms of idling, so at step f the clock has advanced f×100 ms.
		// The reader is still open at 10,000 ms and finished by 10,100 ms, then reports CANCEL.
		for (int frame = 0; frame < 110; frame++) {
			assertEquals(frame > 100, reader.isFinishing());
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
		assertEquals("CANCEL", next(reader).getStringExtra("cardResult"));

		final ReadNfc back = reader();
		// The back key cancels the same way.
		back.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		waitFor(() -> back.isFinishing());
		assertEquals("CANCEL", next(back).getStringExtra("cardResult"));
	}

	@Test
	public void noHardwareOrNfcOff() throws Exception {
		// With NFC off, a dialog's left button opens the NFC settings and finishes the reader;
		// with no hardware at all, only a toast is shown.
		shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(false);
		ReadNfc off = reader();
		View dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
		assertEquals("NFC 비활성화 상태입니다.", text(dialog, R.id.title));
		dialog.findViewById(R.id.btnLeft).performClick();
		assertEquals(Settings.ACTION_NFC_SETTINGS, next(off).getAction());
		assertTrue(off.isFinishing());

		ShadowNfcAdapter.setNfcHardwareExists(false);
		shadowOf(app.getPackageManager()).setSystemFeature("android.hardware.nfc", false);
		reader();
		assertEquals("NFC 장치가 없습니다.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void ndefTextRecordsGiveTheCardId() throws Exception {
		// The cardId query value of an NDEF text record becomes cardUnique, with type "03". If it
		// is missing or empty, the result is DENY, and it is found even when it is not the first
		// parameter.
		Intent ok = tap(reader(), ndef("http://card.example/?cardId=ACADEMY-GATE"));
		assertEquals("OK", ok.getStringExtra("cardResult"));
		assertEquals("03", ok.getStringExtra("cardType"));
		assertEquals("ACADEMY-GATE", ok.getStringExtra("cardUnique"));
		assertEquals("DENY", tap(reader(), ndef("http://card.example/")).getStringExtra("cardResult"));
		assertEquals("DENY", tap(reader(), ndef("http://card.example/?cardId=")).getStringExtra("cardResult"));
		assertEquals("CAFE-COUNTER", tap(reader(), ndef("http://card.example/?shop=1&cardId=CAFE-COUNTER")).getStringExtra("cardUnique"));

		// A reader launched directly by the NDEF intent reads it during creation, without
		// onNewIntent.
		final ReadNfc launched = Robolectric.buildActivity(ReadNfc.class, ndef("http://card.example/?cardId=CAFE-COUNTER")).setup().get();
		waitFor(() -> launched.isFinishing());
		assertEquals("CAFE-COUNTER", next(launched).getStringExtra("cardUnique"));
	}

	@Test
	public void isoDepPaymentTransitAndConfigDfCards() throws Exception {
		// The digits before "D" are the card number and the next four are year and month, so
		// cardUnique is the hash of the number followed by "25/12". The number must not appear in
		// aCard's text.
		CardShadow.paymentCard("4111111111111111D2512101000000000F", false);
		ReadNfc paid = reader();
		Intent payment = tap(paid, tech(CardShadow.isoDep()));
		assertEquals("OK", payment.getStringExtra("cardResult"));
		assertFalse(paid.aCard.toString().contains("4111111111111111"));
		assertEquals("01", payment.getStringExtra("cardType"));
		assertEquals(SecurityUtil.sha512Base64String("411111111111111125/12"), payment.getStringExtra("cardUnique"));

		// Answers map command hex to reply hex. A transit card yields type "02", and its unique
		// value is the hash of a 16-digit number from the record reply followed by the selected
		// AID.
		CardShadow.answers = new HashMap<String, String>();
		CardShadow.answers.put("00A4040007D4100000030001", "9000");
		CardShadow.answers.put("00B2011433", "000000000000000010100200012345670000000000202512310000" + "9000");
		Intent transit = tap(reader(), tech(CardShadow.isoDep()));
		assertEquals("02", transit.getStringExtra("cardType"));
		assertEquals(SecurityUtil.sha512Base64String("1010020001234567D4100000030001"), transit.getStringExtra("cardUnique"));

		// Here the number comes from the reply to the general select, again followed by the AID.
		CardShadow.answers = new HashMap<String, String>();
		CardShadow.answers.put("00A4040007A0000004520001", "9000");
		CardShadow.answers.put("00A40400", "6F17A5155004434152445F240225125A0812345678123456789000");
		Intent config = tap(reader(), tech(CardShadow.isoDep()));
		assertEquals("02", config.getStringExtra("cardType"));
		assertEquals(SecurityUtil.sha512Base64String("1234567812345678A0000004520001"), config.getStringExtra("cardUnique"));

		// With no answers at all, the reader reports an AID lookup error. Answering only an
		// unsupported select gives CARD_NOT_SUPPORT, and a null map gives a read failure.
		CardShadow.answers = new HashMap<String, String>();
		assertEquals("Error findAidId", tap(reader(), tech(CardShadow.isoDep())).getStringExtra("cardResult"));
		CardShadow.answers.put("00A4040005A000000003", "9000");
		assertEquals("CARD_NOT_SUPPORT", tap(reader(), tech(CardShadow.isoDep())).getStringExtra("cardResult"));
		CardShadow.answers = null;
		assertEquals("Error:CARD_READ_FAIL", tap(reader(), tech(CardShadow.isoDep())).getStringExtra("cardResult"));
	}

	@Test
	public void mifareCardsAreRefused() throws Exception {
		// A tag with NfcA extras sak 0x08 and ATQA {4, 0} is refused. So are one with sak 0 and
		// ATQA {0x44, 0}, and a single-tech tag with no extras; each gives DENY.
		Bundle nfcA = new Bundle();
		nfcA.putShort("sak", (short) 0x08);
		nfcA.putByteArray("atqa", new byte[] { 4, 0 });
		Tag classic = CardShadow.tag(new byte[] { 1, 2, 3, 4 }, new int[] { 1, 8 }, nfcA);
		assertEquals("DENY", tap(reader(), tech(classic)).getStringExtra("cardResult"));
		Bundle ul = new Bundle();
		ul.putShort("sak", (short) 0);
		ul.putByteArray("atqa", new byte[] { 0x44, 0 });
		Tag ultralight = CardShadow.tag(new byte[] { 4, 2, 3, 4, 5, 6, 7 }, new int[] { 1, 9 }, ul);
		assertEquals("DENY", tap(reader(), tech(ultralight)).getStringExtra("cardResult"));
		assertEquals("DENY", tap(reader(), tech(CardShadow.tag(new byte[] { 1 }, new int[] { 5 }))).getStringExtra("cardResult"));
	}
}
