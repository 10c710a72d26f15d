package com.oblato.mytruck.longrangeservice.models;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.support.DatabaseConnection;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * ORMLite helper for the app database. One shared instance is reference-counted: each getHelper
 * call must be balanced by one close call.
 */
public class DatabaseHelper extends OrmLiteSqliteOpenHelper {
  private static final String TAG = DatabaseHelper.class.getName();

  private static DatabaseHelper helper = null;
  private static final AtomicInteger usageCounter = new AtomicInteger(0);

  /**
   * Changing the schema needs a higher DATABASE_VERSION, otherwise onUpgrade never runs.
   */
  private static final String DATABASE_NAME = "mytruck.db";
  // any time you make changes to your database objects, you may have to increase the database version
  static final int DATABASE_VERSION = 6;
  // the DAO object we use to access the pairing table
  private RuntimeExceptionDao<Pairing, String> mPairingDao = null;
  private RuntimeExceptionDao<Pairing.LocalSettings, String> mPairingLocalSettingsDao = null;
  private RuntimeExceptionDao<Notification, String> mNotificationDao = null;
  private RuntimeExceptionDao<ParkingClimateTimer, String> mParkingClimateTimerDao = null;

  public DatabaseHelper(Context context) {
    this(context, DATABASE_NAME, null, DATABASE_VERSION);
  }

  public DatabaseHelper(Context context, String databaseName, SQLiteDatabase.CursorFactory factory, int databaseVersion) {
    super(context, databaseName, factory, databaseVersion);
  }

  /**
   * Synchronized so that concurrent first calls do not create two helpers. Every call adds one to
   * the usage count, including the first.
   */
  public static synchronized DatabaseHelper getHelper(Context context) {
    if (helper == null) {
      helper = new DatabaseHelper(context);
    }
    usageCounter.incrementAndGet();
    return helper;
  }


  @Override
  public void onCreate(SQLiteDatabase db, ConnectionSource connectionSource) {
    try {
      Log.i(TAG, "onCreate");
      // Every table listed here must also be dropped in onUpgrade, so the two lists must be kept
      // in step.
      TableUtils.createTable(connectionSource, Pairing.class);
      TableUtils.createTable(connectionSource, Pairing.LocalSettings.class);
      TableUtils.createTable(connectionSource, Notification.class);
      TableUtils.createTable(connectionSource, ParkingClimateTimer.class);

    } catch (SQLException e) {
      Log.e(TAG, "Can't create database", e);
      throw new RuntimeException(e);
    }

  }

  @Override
  public void onUpgrade(SQLiteDatabase db, ConnectionSource connectionSource, int oldVer, int newVer) {
    try {
      Log.i(TAG, "onUpgrade");
      // The true argument ignores errors, so tables that do not exist yet are skipped.
      TableUtils.dropTable(connectionSource, Pairing.class, true);
      TableUtils.dropTable(connectionSource, Pairing.LocalSettings.class, true);
      TableUtils.dropTable(connectionSource, Notification.class, true);
      TableUtils.dropTable(connectionSource, ParkingClimateTimer.class, true);
      onCreate(db, connectionSource);
    } catch (SQLException e) {
      Log.e(TAG, "Can't drop databases", e);
      throw new RuntimeException(e);
    }
  }

  /**
   * Returns the RuntimeExceptionDao (Database Access Object) version of a Dao for our Pairing class. It will
   * create it or just give the cached value.
   */
  public RuntimeExceptionDao<Pairing, String> getPairingDao() {
    // The DAO is cached until the last close clears it.
    if (mPairingDao == null) {
      mPairingDao = getRuntimeExceptionDao(Pairing.class);
    }
    return mPairingDao;
  }

  /**
   * See documentation on {@link #getPairingDao()}
   */
  public RuntimeExceptionDao<Pairing.LocalSettings, String> getPairingLocalSettingsDao() {
    if (mPairingLocalSettingsDao == null) {
      mPairingLocalSettingsDao = getRuntimeExceptionDao(Pairing.LocalSettings.class);
    }
    return mPairingLocalSettingsDao;
  }

  /**
   * See documentation on {@link #getPairingDao()}
   */
  public RuntimeExceptionDao<Notification, String> getNotificationDao() {
    if (mNotificationDao == null) {
      mNotificationDao = getRuntimeExceptionDao(Notification.class);
    }
    return mNotificationDao;
  }

  /**
   * See documentation on {@link #getPairingDao()}
   */
  public RuntimeExceptionDao<ParkingClimateTimer, String> getParkingClimateTimerDao() {
    if (mParkingClimateTimerDao == null) {
      mParkingClimateTimerDao = getRuntimeExceptionDao(ParkingClimateTimer.class);
    }
    return mParkingClimateTimerDao;
  }

  /**
   * Close the database connections and clear any cached DAOs.
   */
  @Override
  public void close() {
    // Only the final balancing close releases the connection and clears the DAO caches. Earlier
    // calls just decrement the count.
    if (usageCounter().decrementAndGet() == 0) {
      try {
        DatabaseConnection dbConn = getConnectionSource().getReadWriteConnection();
        getConnectionSource().releaseConnection(dbConn);
      } catch (SQLException e) {
        Log.e(TAG, "Error releasing the connection.", e);
      }
      super.close();
      // Cleared so that the next user after a reopen gets DAOs created against the new connection.
      mPairingDao = null;
      mPairingLocalSettingsDao = null;
      mNotificationDao = null;
      mParkingClimateTimerDao = null;
      // A closed helper can't be opened again, so the next getHelper makes a new one.
      forgetHelper();
    }
  }

  /** The usage count that this class's getHelper raises. */
  AtomicInteger usageCounter() {
    return usageCounter;
  }

  /** Drops this class's shared instance. */
  void forgetHelper() {
    helper = null;
  }
}
