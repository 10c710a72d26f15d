/*
 * Gives demo mode its own database file, singleton and usage count while reusing DatabaseHelper's
 * schema and DAOs. The overridden hooks make the inherited close count down and clear this class's
 * instance.
 */
package com.oblato.mytruck.longrangeservice.models;

import android.content.Context;

import java.util.concurrent.atomic.AtomicInteger;

public class DemoModeDatabaseHelper extends DatabaseHelper {
	private static final String DATABASE_NAME = "demo_mytruck.db";
	private static DatabaseHelper helper;
	private static final AtomicInteger usageCounter = new AtomicInteger(0);
	
	public DemoModeDatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}
	/**
	 * Each call must be matched by one close.
	 */
	public static synchronized DatabaseHelper getHelper(Context context) {
		if (helper == null) {
			helper = new DemoModeDatabaseHelper(context);
		}
		usageCounter.incrementAndGet();
		return helper;
	}

	@Override
	AtomicInteger usageCounter() {
		return usageCounter;
	}

	@Override
	void forgetHelper() {
		helper = null;
	}

}
