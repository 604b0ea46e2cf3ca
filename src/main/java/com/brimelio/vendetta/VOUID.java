/*
 * Builds a per-install identifier string by joining the Wi-Fi MAC address, the Android ID, a
 * generated guid kept in the "VOUpdater" shared preferences, a stored tp_uid or ouid value, and a
 * platform number read from oem.ini. makeUID calls makeGUID only when no guid is stored yet. It
 * calls getPlatform on every build, so oem.ini must already exist under the base dir for a
 * non-default platform to appear. sepulchre separately scrambles a short message by XOR against a
 * fixed key string, starting at a random offset, using one Random shared by all instances.
 */
package com.brimelio.vendetta;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.util.Log;

import java.io.File;
import java.io.FileReader;
import java.util.Random;

import org.ini4j.Ini;
import org.ini4j.Profile;

/**
 * Helper class for generating a Unique Identifier to identify this user,
 * device, and installation.
 */
public class VOUID
{
	private static final String TAG = "VOUID";
	private static final Boolean doLogging = false;
	/**
	 * Created on the first sepulchre call and shared by every instance afterwards.
	 */
	private static Random rng;

	/**
	 * @return a System.nanoTime()-based globally unique ID.
	 */
	private String makeGUID()
	{
		// Prefixes G to the nanosecond clock times 43, e.g. a clock reading of 1000 gives
		// "G43000"; uniqueness rests only on the clock value at the moment of the call.
		return "G"+(System.nanoTime() * 43);
	}

	/**
	 * @param context	used for loading resources and the oem.ini file
	 * @return Which platform are we running on? (the oemid from oem.ini, 7 by default)
	 */
	public int getPlatform(Context context)
	{
		// Stays 7 when oem.ini is missing or unreadable, lacks an [oem] oemid entry, or holds a
		// non-integer, since every such failure is swallowed by the catch below.
		int oemID = 7;

		Resources resources = context.getResources();
		try
		{
			resources.getBoolean(R.bool.market_origin);
		}
		catch(NullPointerException e){}

		try {
			FileReader oemReader = new FileReader(
					new File(VOUtils.getBaseDir(context)+"/oem.ini"));
			Ini ini = new Ini(oemReader);
			oemReader.close();
			Profile.Section oemSection = ini.get("oem");
			if (oemSection != null) {
				String val = oemSection.get("oemid");
				if (val != null) {
					oemID = Integer.parseInt(val);
				}
			}
		} catch (Exception e) {}

		if (oemID == 11) // oemid 11 is reported as 7
			oemID = 7;

		return oemID;
	}

	/**
	 * Builds the UID string, creating and storing a new guid if none exists yet.
	 *
	 * @param context	used for loading shared preferences
	 */
	public String makeUID(Context context)
	{
		String uid = "";

		// ---- retrieve/collect the information needed to generate the uid

		// get the mac address, if available (wifi only)
		WifiManager wm;
		wm = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
		String macAddress = wm.getConnectionInfo().getMacAddress();
		
		// get the android id (device specific)
		String deviceId = Settings.Secure.getString(context.getContentResolver(),
				Settings.Secure.ANDROID_ID);
		if(doLogging)Log.i(TAG, "aid:"+deviceId);

		// get the default shared preferences
		SharedPreferences prefs = context.getSharedPreferences("VOUpdater",
				Context.MODE_PRIVATE);
		
		// get "globally" unique ID (not very ad-hoc)
		String globalID = prefs.getString("guid", "undefined");
		if(doLogging)Log.i(TAG, "guid:"+globalID);

		String tpuid = prefs.getString("tp_uid", "undefined");

		// create and store a guid if there is none yet
		if(globalID.equals("undefined"))
		{
			// The guid is saved with a synchronous commit so later calls and restarts read it back
			// instead of minting a new one; "undefined" is the missing-value sentinel for every
			// preference read here.
			globalID = makeGUID();
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString("guid", globalID);
			editor.commit();
		}

		// ---- generate the unique identifier
		String platformID = Integer.toString(getPlatform(context));			

		// A stored ouid takes the place of the tp field. In both forms the string ends with the
		// literal 3133 followed directly by the platform digits, with no separator.
		String olduid = prefs.getString("ouid", "undefined");
		if(olduid.equals("undefined"))
		{
			// no old uid: include the tp entry
			uid = "mac='" + macAddress + "'" + "aid='" + deviceId + "'"
					+ "guid='" + globalID + "'" + "tp='" + tpuid	+ "'"
					+ "3133" + platformID;
		}
		else
		{
			// old uid present: include it instead
			uid = "mac='" + macAddress + "'" + "aid='" + deviceId + "'"
					+ "guid='" + globalID + "'" + "ouid='" + olduid + "'"
					+ "3133" + platformID;
		}

		// finished
		return uid;
	}

	/**
	 * sepulchre:n. a place for lost or forgotten things
	 * @param msg0 the message to "obfuscate"
	 * @return the obfuscated message
	 */
	public String sepulchre(String msg0)
	{
		String aa = "#$I2g2W91~53DEr,P2865l-|erp98~34#Asdf@*987erH*34>aj2$08DLX=d@$:"+
				"V29#2a%a%$:0O1K74I*$)JV*@d82eC#S(()DE*^aF$]d43F^&6<(V*#JDCB2l"+
				"d&*7%((&S@Na*!S!|1!!sd\\f!*#&#:LKS*M:JFVEsS:VS:DF#*#)*!@1ng0n"+
				"37dckz*3JVB;2@:mcv1|\\/Ep4d887::LE<SMF5765IU*9O3485289#$%&*7"+
				"642293Z845u98vsvD:FK#Jsed98s*&#$v28347m;aslSA$@(JGdiHoP3)7(h)"+
				"1O501#$0S158O6DES:%#%78981l6660Ng3no#@!jJ(*^aU38415965358979383"+
				"8Ghn~0w";
		char[] s = aa.toCharArray();
		char[] t = msg0.toCharArray();
		char[] ret = new char[t.length+1];
		int i;
		int l;
		int n;
		
		// Messages over 200 chars are refused, and the literal "fail" is returned instead of a
		// scrambled string.
		if(t.length > 200)
		{
			if(doLogging)Log.i(TAG, "pt>200");
			return "fail";
		}

		if(rng == null)
		{
			rng = new Random();
			rng.setSeed(System.nanoTime());
		}
		// The offset n is drawn from 0 to 126 and selects where in the key string the XOR begins.
		n = rng.nextInt(127);
		l = t.length;
		for(i=0; i<l; i++)
		{
			// Each output char is the low byte of input char i XORed with the low byte of key char
			// i+n, stored one slot to the right so slot 0 can hold the offset. Because XOR undoes
			// itself, repeating it with the key from offset ret[0] restores those low bytes. The
			// output is always one char longer than the input, so "ab" yields three chars.
			ret[i+1] = (char)( ((byte)t[i]) ^ ((byte)s[i+n]) ); 
		}

		// store the random offset as the head char
		ret[0] = (char)n;

		// cast it to a string and return it
		return new String(ret);
	}
}
