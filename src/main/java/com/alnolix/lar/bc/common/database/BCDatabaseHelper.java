/*
 * Creates and resets the SQLite database that stores the tables named in BCDatabaseContract.
 * SQLiteOpenHelper calls onCreate when the database file does not exist yet. It calls onUpgrade or
 * onDowngrade when the stored version differs from DATABASE_VERSION, and both of these drop every
 * table and rebuild, so any version change erases all stored data. The AID, CAPK and CERTREV
 * tables each get a staging twin named through tmp, built by the same method so both copies keep
 * identical columns.
 */
package com.alnolix.lar.bc.common.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class BCDatabaseHelper extends SQLiteOpenHelper {
  // If you change the database schema, you must increment the database version.
  public static final int DATABASE_VERSION = 1;
  /**
   * Same text as the acquirer column name used in the contract tables.
   */
  static final String ACQUIRER_ID_DEF = "ACQ";
  public static final String DATABASE_NAME = "BCDatabase.db";

  /**
   * The leading space lets this be appended directly after a column name, giving for example "ACQ
   * TEXT".
   */
  private static final String TEXT_TYPE = " TEXT";
  private static final String COMMA_SEP = ",";
  /**
   * Yields CREATE TABLE ACQINFO (ACQ TEXT PRIMARY KEY,TABVER TEXT ).
   */
  private static final String SQL_CREATE_TIMESTAMP_ENTRIES =
      "CREATE TABLE " + BCDatabaseContract.TimeStampEntry.TABLE_NAME + " (" +
          BCDatabaseContract.TimeStampEntry.COLUMN_NID + " TEXT PRIMARY KEY" + COMMA_SEP +
          BCDatabaseContract.TimeStampEntry.COLUMN_TIMESTAMP + TEXT_TYPE +
          " )";
  /**
   * The composite key (ACQ,TAG) lets many tags per acquirer coexist, while a plain insert of a
   * second row for the same pair is rejected.
   */
  private static final String SQL_CREATE_ACQ_TAGS_ENTRIES =
      "CREATE TABLE " + BCDatabaseContract.AcqTagsEntry.TABLE_NAME + " (" +
          BCDatabaseContract.AcqTagsEntry.COLUMN_ACQUIRER + TEXT_TYPE + COMMA_SEP +
          BCDatabaseContract.AcqTagsEntry.COLUMN_TAG + TEXT_TYPE + COMMA_SEP +
          BCDatabaseContract.AcqTagsEntry.COLUMN_VAL + TEXT_TYPE + ", " +
          "PRIMARY KEY ("+ BCDatabaseContract.AcqTagsEntry.COLUMN_ACQUIRER +
                   COMMA_SEP + BCDatabaseContract.AcqTagsEntry.COLUMN_TAG + ")" +
          " )";

  /**
   * Staging-table naming rule: "CAPK" becomes "CAPKTMP". The contract calls this during its own
   * static initialisation, so it must stay static and must not depend on instance state.
   */
  static String tmp(String tableName) { return tableName + "TMP"; }

  /**
   * IF EXISTS keeps onUpgrade from failing when a table was never created.
   */
  private static String dropTable(String tableName) {
    return "DROP TABLE IF EXISTS " + tableName;
  }

  /**
   * Takes the table name as a parameter so one column list serves both AID and AIDTMP. Every
   * column is TEXT and there is no key, so duplicate rows are accepted.
   */
  private static String createAIDTable(String tableName) {
    return "CREATE TABLE " + tableName + " (" +
        BCDatabaseContract.AIDEntry.COLUMN_TABLE_ID + TEXT_TYPE + COMMA_SEP +
        BCDatabaseContract.AIDEntry.COLUMN_ACQUIRER + TEXT_TYPE + COMMA_SEP +
        BCDatabaseContract.AIDEntry.COLUMN_AID + TEXT_TYPE + COMMA_SEP +
        BCDatabaseContract.AIDEntry.COLUMN_AID_TYPE + TEXT_TYPE + COMMA_SEP +
        BCDatabaseContract.AIDEntry.COLUMN_LABEL + TEXT_TYPE + COMMA_SEP +
        BCDatabaseContract.AIDEntry.COLUMN_STANDARD + TEXT_TYPE + COMMA_SEP +
        BCDatabaseContract.AIDEntry.COLUMN_AVN1 + TEXT_TYPE + COMMA_SEP +
        BCDatabaseContract.AIDEntry.COLUMN_AVN2 + TEXT_TYPE + COMMA_SEP +
        BCDatabaseContract.AIDEntry.COLUMN_AVN3 + TEXT_TYPE + COMMA_SEP +
        BCDatabaseContract.AIDEntry.COLUMN_TERMINALCC + TEXT_TYPE + COMMA_SEP +
        BCDatabaseContract.AIDEntry.COLUMN_TRANSACTIONCC + TEXT_TYPE + COMMA_SEP +
        BCDatabaseContract.AIDEntry.COLUMN_TRANSACTIONCE + TEXT_TYPE + COMMA_SEP +
        BCDatabaseContract.AIDEntry.COLUMN_MI + TEXT_TYPE + COMMA_SEP +
        BCDatabaseContract.AIDEntry.COLUMN_MCC + TEXT_TYPE + COMMA_SEP +
        BCDatabaseContract.AIDEntry.COLUMN_TI + TEXT_TYPE + COMMA_SEP +
        BCDatabaseContract.AIDEntry.COLUMN_TC + TEXT_TYPE + COMMA_SEP +
        BCDatabaseContract.AIDEntry.COLUMN_ATC + TEXT_TYPE + COMMA_SEP +
        BCDatabaseContract.AIDEntry.COLUMN_TT + TEXT_TYPE + COMMA_SEP +
        BCDatabaseContract.AIDEntry.COLUMN_TAC_DEFAULT + TEXT_TYPE + COMMA_SEP +
        BCDatabaseContract.AIDEntry.COLUMN_TAC_DENIAL + TEXT_TYPE + COMMA_SEP +
        BCDatabaseContract.AIDEntry.COLUMN_TAC_ONLINE + TEXT_TYPE + COMMA_SEP +
        BCDatabaseContract.AIDEntry.COLUMN_TFL + TEXT_TYPE + COMMA_SEP +
        BCDatabaseContract.AIDEntry.COLUMN_TRANSCATCODE + TEXT_TYPE + COMMA_SEP +
        BCDatabaseContract.AIDEntry.COLUMN_CTLSS_NULL_VALUE_ACTION + TEXT_TYPE + COMMA_SEP +
        BCDatabaseContract.AIDEntry.COLUMN_CTLSS_KERNEL_MODE + TEXT_TYPE + COMMA_SEP +
        BCDatabaseContract.AIDEntry.COLUMN_CTLSS_TL + TEXT_TYPE + COMMA_SEP +
        BCDatabaseContract.AIDEntry.COLUMN_CTLSS_FL + TEXT_TYPE + COMMA_SEP +
        BCDatabaseContract.AIDEntry.COLUMN_CTLSS_CVM_REQUIRED_LIMIT + TEXT_TYPE + COMMA_SEP +
        BCDatabaseContract.AIDEntry.COLUMN_CTLSS_APP_VERSION_NUMBER + TEXT_TYPE + COMMA_SEP +
        BCDatabaseContract.AIDEntry.COLUMN_TDOL + TEXT_TYPE + COMMA_SEP +
        BCDatabaseContract.AIDEntry.COLUMN_DDOL + TEXT_TYPE + COMMA_SEP +
        BCDatabaseContract.AIDEntry.COLUMN_ARC_OFFLINE + TEXT_TYPE + COMMA_SEP +
        BCDatabaseContract.AIDEntry.COLUMN_CTLSS_SELECTION_MODE + TEXT_TYPE + COMMA_SEP +
        BCDatabaseContract.AIDEntry.COLUMN_CTLSS_TAC_DEFAULT + TEXT_TYPE + COMMA_SEP +
        BCDatabaseContract.AIDEntry.COLUMN_CTLSS_TAC_DENIAL + TEXT_TYPE + COMMA_SEP +
        BCDatabaseContract.AIDEntry.COLUMN_CTLSS_TAC_ONLINE + TEXT_TYPE +
        " )";
  }

  /**
   * Shared by CAPK and CAPKTMP. There is no primary key, so nothing stops two rows with the same
   * RID and CAPKIDX.
   */
  private static String createPKTable(String tableName) {
    return "CREATE TABLE " + tableName + " (" +
        BCDatabaseContract.PublicKeyEntry.COLUMN_TABLE_ID + TEXT_TYPE +
          COMMA_SEP +
        BCDatabaseContract.PublicKeyEntry.COLUMN_ACQUIRER + TEXT_TYPE +
          COMMA_SEP +
        BCDatabaseContract.PublicKeyEntry.COLUMN_RID + TEXT_TYPE +
          COMMA_SEP +
        BCDatabaseContract.PublicKeyEntry.COLUMN_CAPKI + TEXT_TYPE +
          COMMA_SEP +
        BCDatabaseContract.PublicKeyEntry.COLUMN_CAPKE + TEXT_TYPE +
          COMMA_SEP +
        BCDatabaseContract.PublicKeyEntry.COLUMN_CAPKM + TEXT_TYPE +
          COMMA_SEP +
        BCDatabaseContract.PublicKeyEntry.COLUMN_STATUS_CHECKSUM + TEXT_TYPE +
          COMMA_SEP +
        BCDatabaseContract.PublicKeyEntry.COLUMN_CHECKSUM + TEXT_TYPE +
        " )";
  }

  /**
   * Shared by CERTREV and CERTREVTMP, with all five columns as TEXT and no key.
   */
  private static String createRevokeTable(String tableName) {
    return "CREATE TABLE " + tableName + " (" +
        BCDatabaseContract.RevokedEntry.COLUMN_TABLE_ID + TEXT_TYPE +
          COMMA_SEP +
        BCDatabaseContract.RevokedEntry.COLUMN_ACQUIRER + TEXT_TYPE +
          COMMA_SEP +
        BCDatabaseContract.RevokedEntry.COLUMN_RID + TEXT_TYPE +
          COMMA_SEP +
        BCDatabaseContract.RevokedEntry.COLUMN_CAPKI + TEXT_TYPE +
          COMMA_SEP +
        BCDatabaseContract.RevokedEntry.COLUMN_CSN + TEXT_TYPE +
        " )";
  }


  /**
   * Package-private, so instances are created only inside this package. The null factory means
   * cursors use the default implementation, and the file is opened only when a readable or
   * writable database is first requested.
   */
  BCDatabaseHelper(Context context) {
    super(context, DATABASE_NAME, null, DATABASE_VERSION);
  }

  @Override
  public void onCreate(SQLiteDatabase db) {
    // Runs once, for a new file. The order of these statements does not matter because no table
    // refers to another.
    db.execSQL(createAIDTable(BCDatabaseContract.AIDEntry.TABLE_NAME));
    db.execSQL(createPKTable(BCDatabaseContract.PublicKeyEntry.TABLE_NAME));
    db.execSQL(createRevokeTable(BCDatabaseContract.RevokedEntry.TABLE_NAME));
    db.execSQL(createAIDTable(BCDatabaseContract.AIDEntry.TABLE_TMP_NAME));
    db.execSQL(createPKTable(BCDatabaseContract.PublicKeyEntry.TABLE_TMP_NAME));
    db.execSQL(createRevokeTable(BCDatabaseContract.RevokedEntry.TABLE_TMP_NAME));
    db.execSQL(SQL_CREATE_TIMESTAMP_ENTRIES);
    db.execSQL(SQL_CREATE_ACQ_TAGS_ENTRIES);
  }

  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    // Upgrade policy is to simply discard the data and start over
    db.execSQL(dropTable(BCDatabaseContract.AIDEntry.TABLE_NAME));
    db.execSQL(dropTable(BCDatabaseContract.PublicKeyEntry.TABLE_NAME));
    db.execSQL(dropTable(BCDatabaseContract.RevokedEntry.TABLE_NAME));
    db.execSQL(dropTable(BCDatabaseContract.AIDEntry.TABLE_TMP_NAME));
    db.execSQL(dropTable(BCDatabaseContract.PublicKeyEntry.TABLE_TMP_NAME));
    db.execSQL(dropTable(BCDatabaseContract.RevokedEntry.TABLE_TMP_NAME));
    // Every table created in onCreate must appear in this list. If one is left out, onCreate below
    // fails with "table already exists" for that table.
    db.execSQL(dropTable(BCDatabaseContract.TimeStampEntry.TABLE_NAME));
    db.execSQL(dropTable(BCDatabaseContract.AcqTagsEntry.TABLE_NAME));
    // After all tables are dropped, this rebuilds the empty schema at the new version.
    onCreate(db);
  }

  @Override
  public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    // A downgrade is handled the same way, wiping all data instead of letting SQLiteOpenHelper
    // throw for a lower version.
    onUpgrade(db, oldVersion, newVersion);
  }

}
