/*
 * Static file, ini and package helpers shared by the app. getBaseDir picks the external storage
 * directory that holds app data such as oem.ini. makeOemIniFile writes that file once from a
 * resource, and other code reads it back through ini4j, as getIniValue and setIniValue do for any
 * ini file. Text reads go through readAllOfReader, which rebuilds line endings. Apart from
 * readAllOf and readAllOfReader, which propagate IOException, every helper logs and swallows its
 * errors, so callers see an empty string, null, 0 or an untouched file instead of an exception.
 */
package com.brimelio.vendetta;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;

import org.ini4j.Ini;

/**
 * Contains various utility functions used throughout the app.
 *
 */
public class VOUtils
{
	private static final String TAG = "VOUtils";
	private static final Boolean doLogging = false;

	/**
	 * @param path input filepath
	 * @return the contents of the file as a string
	 */
	public static String ReadFileAsString(String path)
	{
		// Returns "" both for a missing file and for any read error, so an empty result does not
		// tell the two apart.
		String str = "";
		try
		{
			File file = new File(path);
			if(file.exists())
			{
				FileReader f = new FileReader(file);
				// Goes through readAllOfReader, so line endings come back as "\n" and a trailing
				// newline is always added.
				str = readAllOfReader(f);
				f.close();
			}
		}
		catch (Exception e)
		{
			Log.e(TAG, e.toString());
		}

		return str;
	}

	/**
	 * Copies all content from the given input stream to the given output stream.
	 * @param in source stream
	 * @param out destination stream
	 */
	public static void copyFile(InputStream in, OutputStream out)
	{
		try {
			// Copies in 2048-byte chunks until read returns -1 and then closes both streams, so
			// after a completed copy the caller must not reuse either stream.
			byte[] buffer = new byte[2048];
			int read;
			while ((read = in.read(buffer, 0, buffer.length)) != -1)
				out.write(buffer, 0, read);
			in.close();
			out.close();
		}
		catch (IOException e) {
			// FIXME proper error reporting
			Log.w(TAG, "IOException! "+e);
		}
	}

	/**
	 * Copies a file.
	 * @param in input path
	 * @param out output path
	 */
	public static void copyFile(String in, String out) {
		try {
			InputStream fis = new FileInputStream(in);
			// FileOutputStream truncates an existing destination, so the copy overwrites it.
			// Failures are only logged, so the caller gets no signal.
			OutputStream fos = new FileOutputStream(out);
			byte[] buffer = new byte[2048];
			int read;
			while ((read = fis.read(buffer, 0, buffer.length)) != -1)
				fos.write(buffer, 0, read);
			fis.close();
			fos.close();
		}
		catch (FileNotFoundException e) {
			// FIXME proper error reporting
			Log.w(TAG, "File not found! "+e);
		}
		catch (IOException e) {
			// FIXME proper error reporting
			Log.w(TAG, "IOException! "+e);
		}
	}

	/**
	 * Returns the path we've deemed the correct 'base dir' of the application on external storage.
	 * Currently: if 'legacy path' exists AND is a directory: the legacy path ("$ExternalStorage/VendettaOnline")
	 *   otherwise: the app's external files dir (or the legacy/demo path if that is unavailable)
	 * @param ctx the context to retrieve said info from
	 * @return the base dir, as a File object.
	 */
	public static File getBaseDir(Context ctx)
	{
		// legacy location on external storage, still honoured if it exists
		File legacy_basedir = null;
		// In demo mode the legacy check is skipped and the fallback becomes the VendettaOnlineDemo
		// directory, so the regular VendettaOnline folder is never returned.
		if(!VODispatcher.forceDemoLoop)
		{
			legacy_basedir = new File(Environment.getExternalStorageDirectory()+"/VendettaOnline");
			// The legacy folder is chosen at this point only if it already exists as a directory.
			if(legacy_basedir.exists() && legacy_basedir.isDirectory())
			{
				if(doLogging)Log.v(TAG, "getBaseDir returning legacy location");
				return legacy_basedir;
			}
		}
		else
		{
            String basedirname = Environment.getExternalStorageDirectory()+"/VendettaOnlineDemo";
            legacy_basedir = new File(basedirname);
		}

		// otherwise use the app's external files dir
		if(doLogging)Log.v(TAG, "getBaseDir returning proper location");
		File aux_ext = ctx.getExternalFilesDir(null);
		if(doLogging)Log.v(TAG, "getExternalFilesDir returned:"+aux_ext);
		// getExternalFilesDir returns null when shared storage is unavailable. The legacy or demo
		// path is used instead and may be created just below.
		if(aux_ext == null)
		{
			if(doLogging)Log.v(TAG, "getBaseDir returning legacy location after all (getExternalFilesDir returned null)");
			aux_ext = legacy_basedir;
		}

		if(!aux_ext.exists())
		{
			// create the base directory if it is missing
			if(doLogging)Log.v(TAG, "getBaseDir calling mkdir");
			// mkdir creates only the last path segment, and its boolean result is not checked.
			aux_ext.mkdir();
		}

		return aux_ext;
	}

	/**
	 * Returns the value associated with the given key in the given ini file.
	 * @param path path to ini file
	 * @param section the section to get the value from
	 * @param key the key to retrieve
	 * @return the value
	 */
	public static String getIniValue(String path, String section, String key)
	{
		String ret = null;
		try
		{
			File file = new File(path);
			FileReader reader = new FileReader(file);
			Ini ini = new Ini(reader);
			reader.close();
			// If the file is missing or unreadable, only a catch block runs and ret keeps its
			// initial null.
			ret = ini.get(section, key);
		}
		catch (FileNotFoundException e)
		{
			// FIXME proper error reporting
			Log.w(TAG, "File not found! "+e);
		}
		catch (IOException e)
		{
			// FIXME proper error reporting
			Log.w(TAG, "IOException! "+e);
		}
		return ret;
	}

	/**
	 * Returns the versionCode of this application as per the AndroidManifest.
	 * @param ctx	the context to get the info from
	 * @return the value
	 */
	public static int getVersionCode(Context ctx)
	{
		PackageManager manager = ctx.getPackageManager();
		PackageInfo info;
		try {
			// Flag 0 asks for no extra package details; 0 is returned if the name lookup fails.
			info = manager.getPackageInfo(ctx.getPackageName(), 0);
			return info.versionCode;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			// should not happen!
			return 0;
		}
	}

	/**
	 * Creates the oem.ini file if it does not exist yet.
	 * @param ctx	used to get the app base path as well as the oemid resource
	 */
	public static void makeOemIniFile(Context ctx)
	{
		File file = new File(
				getBaseDir(ctx).getAbsolutePath() + "/oem.ini");
		try
		{
			// createNewFile returns true only when it actually created the file. An existing
			// oem.ini, including an edited one, is therefore never overwritten, and the resource
			// is read only on first creation.
			if(file.createNewFile())
			{
				Resources rsc =  ctx.getResources();				
				int oemid = rsc.getInteger(R.integer.oemid);
				
				FileWriter writer = new FileWriter(file);
				// Writes the [oem] section with the oemid key, the same pair VOUID.getPlatform
				// reads back; e.g. a resource value of 7 produces "[oem]\noemid=7".
				String str = "[oem]\noemid=" + oemid;
				writer.write(str);
				writer.close();			
			}
		}
		catch (IOException e)
		{
			// FIXME proper error reporting
			Log.w(TAG, "IOException! "+e);
		}
		catch (Resources.NotFoundException e)
		{
			// FIXME proper error reporting
			Log.w(TAG, "Resources.NotFoundException! "+e);
		}
	}

	/**
	 * Takes an InputStream and returns a String with its content.
	 * @param in input
	 * @return the string
	 * @throws IOException
	 */
	public static String readAllOf(InputStream in) throws IOException
	{
		// InputStreamReader without a charset argument decodes with the platform default charset.
		return readAllOfReader(new InputStreamReader(in));
	}

	/**
	 * Takes a Reader and returns a String with its content.
	 * @param r input
	 * @return the string
	 * @throws IOException
	 */
	public static String readAllOfReader(Reader r) throws IOException
	{
		String str;
		// Uses an 8096-char read buffer. readLine drops each line terminator and a "\n" is
		// appended, so "a\r\nb" becomes "a\nb\n" and an empty reader gives "".
		BufferedReader reader = new BufferedReader(r, 8096);
		StringBuilder builder = new StringBuilder();

		while ((str = reader.readLine()) != null)
		{
			builder.append(str).append("\n");
		}
		return builder.toString();
	}

	/**
	 * Sets a key-value pair in a ini file
	 * @param path
	 * @param section
	 * @param key
	 * @param value
	 */
	public static void setIniValue(String path, String section, String key, String value)
	{
		File file = new File(path);
		try
		{
			Ini ini;
			// A path with no regular file starts from an empty Ini, so the first call for a new
			// path creates the file.
			if(file.isFile())
			{
				FileReader reader = new FileReader(file);
				ini = new Ini(reader);
				reader.close();
			}
			else
			{
				ini = new Ini();
			}
			ini.put(section, key, value);
			// store rewrites the whole file from the loaded contents, so other sections and keys
			// survive and only this key's value is replaced or added.
			ini.store(file);
		}
		catch (FileNotFoundException e)
		{
			// FIXME proper error reporting
			Log.w(TAG, "File not found! "+e);
		}
		catch (IOException e)
		{
			// FIXME proper error reporting
			Log.w(TAG, "IOException! "+e);
		}
	}
}
