/*
 * Checks, under Robolectric, the identifier string VOUID builds from the VOUpdater preferences and
 * oem.ini, how ReferrerReceiver feeds it and how the game activity sends it, then the VOUtils file
 * and ini helpers. The tests on oem.ini begin by expecting no such file, so they rely on each test
 * getting a fresh application.
 */
package com.brimelio.vendetta;

import static org.junit.Assert.*;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.URLDecoder;

@RunWith(RobolectricTestRunner.class)
public class IdentityFilesTest
{
	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * The one path that getPlatform reads and makeOemIniFile writes, as the tests below show.
	 */
	private final String oemIni = VOUtils.getBaseDir(context) + "/oem.ini";

	/**
	 * The preferences where makeUID keeps guid and reads ouid, and where ReferrerReceiver puts
	 * tp_uid.
	 */
	private SharedPreferences updaterPrefs()
	{
		return context.getSharedPreferences("VOUpdater", Context.MODE_PRIVATE);
	}

	/**
	 * FileOutputStream truncates, so each call replaces the whole file rather than adding to it.
	 */
	private static void write(String path, String text) throws Exception
	{
		VOUtils.copyFile(new ByteArrayInputStream(text.getBytes("UTF-8")), new FileOutputStream(path));
	}

	@Test
	public void uidJoinsFieldsKeepsGuidAndIsScrambledForTheEngine() throws Exception
	{
		VOUID vouid = new VOUID();
		String uid = vouid.makeUID(context);
		// Fields come in the order mac, aid, guid, tp; with no stored tp_uid the tp field reads
		// undefined, and the last digit is the platform, 7 with no oem.ini.
		assertTrue(uid, uid.matches("mac='.*'aid='.*'guid='G-?\\d+'tp='undefined'31337"));
		String guid = updaterPrefs().getString("guid", null);
		assertTrue(vouid.makeUID(context).contains("guid='" + guid + "'"));
		updaterPrefs().edit().putString("ouid", "old").commit();
		// With ouid stored it follows guid directly, and no tp field appears between them.
		assertTrue(vouid.makeUID(context).endsWith("guid='" + guid + "'ouid='old'31337"));

		String sent = URLDecoder.decode(Robolectric.buildActivity(VONativeActivity.class).create().get().getUID(), "UTF-8");
		// getUID sends the sepulchre form of the uid, URL-encoded; decoded it is one character
		// longer than the uid with tp swapped for ouid.
		assertEquals(uid.replace("tp='undefined'", "ouid='old'").length() + 1, sent.length());
		assertTrue(sent.charAt(0) < 127);
	}

	@Test
	public void sepulchreAddsOffsetAndRefusesLongMessages()
	{
		VOUID vouid = new VOUID();
		// sepulchre adds one character: 2 in gives 3 out, 200 in gives 201 out, and 201 in gives
		// the word fail.
		String out = vouid.sepulchre("ab");
		assertEquals(3, out.length());
		assertTrue(out.charAt(0) < 127);
		String max = new String(new char[200]).replace('\0', 'x');
		assertEquals(201, vouid.sepulchre(max).length());
		assertEquals("fail", vouid.sepulchre(max + "x"));
	}

	@Test
	public void platformFromOemIni() throws Exception
	{
		VOUID vouid = new VOUID();
		// getPlatform falls back to 7 when oem.ini is missing, lacks oemid, holds a non-number, or
		// holds 11.
		assertEquals("missing file", 7, vouid.getPlatform(context));
		write(oemIni, "[oem]\noemid=3\n");
		assertEquals(3, vouid.getPlatform(context));
		// 31333 here against 31337 by default.
		assertTrue(vouid.makeUID(context).endsWith("31333"));
		write(oemIni, "[oem]\noemid=11\n");
		assertEquals(7, vouid.getPlatform(context));
		write(oemIni, "[oem]\nother=3\n");
		assertEquals("no oemid", 7, vouid.getPlatform(context));
		write(oemIni, "[oem]\noemid=abc\n");
		assertEquals("not a number", 7, vouid.getPlatform(context));
	}

	@Test
	public void referrerStoresTpUidForTheNextUid()
	{
		// Only the tp_uid parameter of the referrer query string is kept, and the next makeUID
		// reports it as tp.
		new ReferrerReceiver().onReceive(context, new Intent().putExtra("referrer", "utm_source=ads&tp_uid=partner42"));
		assertEquals("partner42", updaterPrefs().getString("tp_uid", null));
		assertTrue(new VOUID().makeUID(context).contains("tp='partner42'"));
	}

	@Test
	public void referrerWithoutTpUidStoresNothing()
	{
		new ReferrerReceiver().onReceive(context, new Intent().putExtra("referrer", "utm_source=ads"));
		assertFalse(updaterPrefs().contains("tp_uid"));
	}

	@Test
	public void iniValuesKeepOtherKeys() throws Exception
	{
		String path = VOUtils.getBaseDir(context) + "/config.ini";
		// setIniValue creates the file; setting a key again replaces only that value and keeps the
		// other key and section.
		assertNull("missing file", VOUtils.getIniValue(path, "Vendetta", "Username"));
		VOUtils.setIniValue(path, "Vendetta", "Username", "pilot");
		VOUtils.setIniValue(path, "Vendetta", "Password", "secret");
		VOUtils.setIniValue(path, "Sound", "Volume", "5");
		VOUtils.setIniValue(path, "Vendetta", "Username", "ace");
		assertEquals("ace", VOUtils.getIniValue(path, "Vendetta", "Username"));
		assertEquals("secret", VOUtils.getIniValue(path, "Vendetta", "Password"));
		assertEquals("5", VOUtils.getIniValue(path, "Sound", "Volume"));
		assertNull(VOUtils.getIniValue(path, "Sound", "Missing"));
	}

	@Test
	public void fileHelpers() throws Exception
	{
		File dir = context.getFilesDir();
		// A missing file reads as empty; lines come back ended by a plain newline, the last one
		// included, so CRLF input gains a trailing newline.
		assertEquals("", VOUtils.ReadFileAsString(dir + "/missing.txt"));
		write(dir + "/a.txt", "one\r\ntwo");
		assertEquals("one\ntwo\n", VOUtils.ReadFileAsString(dir + "/a.txt"));
		VOUtils.copyFile(dir + "/a.txt", dir + "/b.txt");
		assertEquals("one\ntwo\n", VOUtils.ReadFileAsString(dir + "/b.txt"));
		// Copying from a missing source leaves no target file.
		VOUtils.copyFile(dir + "/missing.txt", dir + "/c.txt");
		assertFalse(new File(dir, "c.txt").exists());
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		VOUtils.copyFile(new ByteArrayInputStream(new byte[5000]), out);
		assertEquals(5000, out.size());
		assertEquals("", VOUtils.readAllOf(new ByteArrayInputStream(new byte[0])));
		assertEquals(1, VOUtils.getVersionCode(context));
	}

	/**
	 * The default oemid=7 is written only when no oem.ini exists; an edited one is left alone.
	 */
	@Test
	public void oemIniIsMadeOnceAndNeverOverwritten() throws Exception
	{
		VOUtils.makeOemIniFile(context);
		assertEquals("[oem]\noemid=7\n", VOUtils.ReadFileAsString(oemIni));
		write(oemIni, "[oem]\noemid=4\n");
		VOUtils.makeOemIniFile(context);
		assertEquals("[oem]\noemid=4\n", VOUtils.ReadFileAsString(oemIni));
	}
}
