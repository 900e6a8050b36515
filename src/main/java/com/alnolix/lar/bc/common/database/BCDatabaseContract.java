/*
 * Names the tables and columns of the local database as string constants, with one nested holder
 * per table. BCDatabaseHelper builds its CREATE and DROP statements from these constants, so
 * renaming one here changes the schema itself. Three holders also derive a staging-table name
 * through BCDatabaseHelper.tmp. The acquirer column "ACQ" appears in every table, so rows can be
 * grouped by acquirer.
 */
package com.alnolix.lar.bc.common.database;

import android.provider.BaseColumns;

public class BCDatabaseContract {

  /* Inner class that defines the table contents */
  public static abstract class TimeStampEntry implements BaseColumns {
    /**
     * Holds one row per acquirer. COLUMN_NID is the primary key, so a plain insert of a second row
     * with the same ACQ value is refused, and COLUMN_TIMESTAMP is stored as TEXT.
     */
    public static final String TABLE_NAME = "ACQINFO";
    public static final String COLUMN_NID = "ACQ";
    public static final String COLUMN_TIMESTAMP = "TABVER";
  }

  /* Inner class that defines the table contents */
  public static abstract class AcqTagsEntry implements BaseColumns {
    public static final String TABLE_NAME = "ACQTAG";
    /**
     * Together with COLUMN_TAG this forms the composite primary key, so each acquirer can hold at
     * most one VAL per tag.
     */
    public static final String COLUMN_ACQUIRER = "ACQ";
    public static final String COLUMN_TAG = "TAG";
    public static final String COLUMN_VAL = "VAL";
  }

  /* Inner class that defines the table contents */
  public static abstract class AIDEntry implements BaseColumns {
    public static final String TABLE_NAME = "AID";
    /**
     * Resolves to "AIDTMP". The helper creates it with the same columns as AID, so rows can be
     * copied between the two tables without mapping columns.
     */
    public static final String TABLE_TMP_NAME = BCDatabaseHelper.tmp(TABLE_NAME);
    /**
     * Stored as TEXT like every other column here, so ordering by it is string ordering: "10"
     * sorts before "9".
     */
    public static final String COLUMN_TABLE_ID = "RECIDX";
    public static final String COLUMN_ACQUIRER = "ACQ";
    public static final String COLUMN_AID = "AID";
    public static final String COLUMN_AID_TYPE = "APPTYPE";
    public static final String COLUMN_LABEL = "DEFLABEL";
    public static final String COLUMN_STANDARD = "ICCSTD";
    public static final String COLUMN_AVN1 = "APPVER1";
    public static final String COLUMN_AVN2 = "APPVER2";
    public static final String COLUMN_AVN3 = "APPVER3";
    public static final String COLUMN_TERMINALCC = "TRMCNTRY";
    public static final String COLUMN_TRANSACTIONCC = "TRMCURR";
    public static final String COLUMN_TRANSACTIONCE = "TRMCURREXP";
    public static final String COLUMN_MI = "MERCHID";
    public static final String COLUMN_MCC = "MCC";
    public static final String COLUMN_TI = "TRMID";
    public static final String COLUMN_TC = "TRMCAPAB";
    public static final String COLUMN_ATC = "ADDTRMCP";
    public static final String COLUMN_TT = "TRMTYPE";
    public static final String COLUMN_TAC_DEFAULT = "TACDEF";
    public static final String COLUMN_TAC_DENIAL = "TACDEN";
    public static final String COLUMN_TAC_ONLINE = "TACONL";
    public static final String COLUMN_TFL = "FLRLIMIT";
    public static final String COLUMN_TRANSCATCODE = "TCC";
    public static final String COLUMN_CTLSS_NULL_VALUE_ACTION = "CTLSZEROAM";
    public static final String COLUMN_CTLSS_KERNEL_MODE = "CTLSMODE";
    public static final String COLUMN_CTLSS_TL = "CTLSTRNLIM";
    public static final String COLUMN_CTLSS_FL = "CTLSFLRLIM";
    public static final String COLUMN_CTLSS_CVM_REQUIRED_LIMIT = "CTLSCVMLIM";
    public static final String COLUMN_CTLSS_APP_VERSION_NUMBER = "CTLSAPPVER";
    public static final String COLUMN_TDOL = "TDOLDEF";
    public static final String COLUMN_DDOL = "DDOLDEF";
    public static final String COLUMN_ARC_OFFLINE = "ARCOFFLN";
    public static final String COLUMN_CTLSS_SELECTION_MODE = "CTLSSELMODE";
    public static final String COLUMN_CTLSS_TAC_DEFAULT = "CTLSTACDEF";
    public static final String COLUMN_CTLSS_TAC_DENIAL = "CTLSTACDEN";
    /**
     * This is the last column of the AID layout. A column added to this holder does not exist in
     * the table until createAIDTable lists it and a version change rebuilds the schema.
     */
    public static final String COLUMN_CTLSS_TAC_ONLINE = "CTLSTACONL";
  }

  /* Inner class that defines the table contents */
  public static abstract class PublicKeyEntry implements BaseColumns {
    public static final String TABLE_NAME = "CAPK";
    /**
     * Resolves to "CAPKTMP", which is built with the same columns as CAPK.
     */
    public static final String TABLE_TMP_NAME = BCDatabaseHelper.tmp(TABLE_NAME);
    public static final String COLUMN_TABLE_ID = "RECIDX";
    public static final String COLUMN_ACQUIRER = "ACQ";
    public static final String COLUMN_RID = "RID";
    public static final String COLUMN_CAPKI = "CAPKIDX";
    public static final String COLUMN_CAPKE = "EXP";
    public static final String COLUMN_CAPKM = "MOD";
    public static final String COLUMN_STATUS_CHECKSUM = "CHKSTAT";
    public static final String COLUMN_CHECKSUM = "CHCKSUM";
  }


  /* Inner class that defines the table contents */
  public static abstract class RevokedEntry implements BaseColumns {
    public static final String TABLE_NAME = "CERTREV";
    /**
     * Resolves to "CERTREVTMP", which is built with the same columns as CERTREV.
     */
    public static final String TABLE_TMP_NAME = BCDatabaseHelper.tmp(TABLE_NAME);
    public static final String COLUMN_TABLE_ID = "RECIDX";
    public static final String COLUMN_ACQUIRER = "ACQ";
    public static final String COLUMN_RID = "RID";
    public static final String COLUMN_CAPKI = "CAPKIDX";
    public static final String COLUMN_CSN = "CERTSN";
  }

}
