/*
 * Damages an app database file in place by prepending a fixed ASCII prefix, so the file no longer
 * starts with SQLite's header and won't open as a database.
 */
package com.oblato.mytruck.longrangeservice.models;

import android.content.Context;
import android.util.Log;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class DatabaseCorrupter {
	public static void corruptDatabase(String dbName, Context context) {
		try {
			String path = context.getDatabasePath(dbName).getPath();
			FileInputStream dbInputStream = new FileInputStream(path);

			StringBuffer stringBuffer = new StringBuffer();
			int i;
			// Reads byte by byte, each byte becoming one char from 0 to 255.
			while ((i = dbInputStream.read()) != -1) {
				stringBuffer.append((char) i);
			}
			dbInputStream.close();

			final String corruption = "asdfhsahdf asdfjhasdkfh fbgnidrfd";
			String corruptedDB = corruption + stringBuffer.toString();

			FileOutputStream dbOutputStream = new FileOutputStream(path);
			dbOutputStream.write(corruptedDB.getBytes("US-ASCII"));
			dbOutputStream.close();
		} catch (IOException e) {
			Log.e("DatabaseCorrupter", "Can't corrupt the database", e);
		}
	}
}
