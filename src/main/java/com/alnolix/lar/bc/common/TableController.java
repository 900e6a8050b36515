package com.alnolix.lar.bc.common;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.alnolix.lar.bc.Pinpad;
import com.alnolix.lar.bc.common.database.BCDatabase;
import com.alnolix.lar.bc.common.database.BCDatabaseContract.AIDEntry;
import com.alnolix.lar.bc.common.database.BCDatabaseContract.AcqTagsEntry;
import com.alnolix.lar.bc.common.database.BCDatabaseContract.PublicKeyEntry;
import com.alnolix.lar.bc.common.database.BCDatabaseContract.RevokedEntry;
import com.alnolix.lar.bc.common.database.BCDatabaseContract.TimeStampEntry;
import com.alnolix.lar.bc.common.database.BCDatabaseHelper;
import com.alnolix.lar.larlib.BytesUtil;
import com.alnolix.lar.larlib.format.DynamicField;
import com.alnolix.lar.larlib.format.FixedField;
import com.alnolix.lar.larlib.format.Format;
import com.alnolix.lar.larlib.format.FormatField;
import com.alnolix.lar.larlib.format.body.DataString;
import com.alnolix.lar.larlib.format.body.bc.DataAlphaNumeric;
import com.alnolix.lar.larlib.format.body.bc.DataHex;
import com.alnolix.lar.larlib.format.body.bc.DataNumber;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The EMV tables of each acquirer (AIDs, CA public keys, revoked certificates) in the parameter
 * database: loaded by TLI, TLR and TLE, and read for every card transaction.
 * <ul>
 * <li>TLI: acquirer N2, table version N10. Starts a load of that acquirer's tables.</li>
 * <li>TLR: record count N2, then for each record its size N3 and the record: type N1 (1 AID, 2 CA
 * public key, 3 revoked certificate), record index N2, then the fields of AID_FIELDS, CAPK_FIELDS
 * or CERTREV_FIELDS in order. Nn is n digits, An n characters, Hn n hex digits; Ln is the size in
 * bytes as n digits followed by twice as many hex digits.</li>
 * <li>TLE: the loaded records replace the acquirer's tables and the table version is stored.</li>
 * </ul>
 * Hex values are kept in upper case, everything as text.
 */
public class TableController {

    private static final Logger LOG = LoggerFactory.getLogger("TableController");

    /**
     * Pairs of column name and format; the pairs follow the order of the fields in a record.
     */
    private static final String[] AID_FIELDS = {
            AIDEntry.COLUMN_AID, "L2",
            AIDEntry.COLUMN_AID_TYPE, "N2",
            AIDEntry.COLUMN_LABEL, "A16",
            AIDEntry.COLUMN_STANDARD, "N2",
            AIDEntry.COLUMN_AVN1, "H4",
            AIDEntry.COLUMN_AVN2, "H4",
            AIDEntry.COLUMN_AVN3, "H4",
            AIDEntry.COLUMN_TERMINALCC, "N3",
            AIDEntry.COLUMN_TRANSACTIONCC, "N3",
            AIDEntry.COLUMN_TRANSACTIONCE, "N1",
            AIDEntry.COLUMN_MI, "A15",
            AIDEntry.COLUMN_MCC, "N4",
            AIDEntry.COLUMN_TI, "A8",
            AIDEntry.COLUMN_TC, "H6",
            AIDEntry.COLUMN_ATC, "H10",
            AIDEntry.COLUMN_TT, "N2",
            AIDEntry.COLUMN_TAC_DEFAULT, "H10",
            AIDEntry.COLUMN_TAC_DENIAL, "H10",
            AIDEntry.COLUMN_TAC_ONLINE, "H10",
            AIDEntry.COLUMN_TFL, "H8",
            AIDEntry.COLUMN_TRANSCATCODE, "A1",
            AIDEntry.COLUMN_CTLSS_NULL_VALUE_ACTION, "N1",
            AIDEntry.COLUMN_CTLSS_KERNEL_MODE, "N1",
            AIDEntry.COLUMN_CTLSS_TL, "H8",
            AIDEntry.COLUMN_CTLSS_FL, "H8",
            AIDEntry.COLUMN_CTLSS_CVM_REQUIRED_LIMIT, "H8",
            AIDEntry.COLUMN_CTLSS_APP_VERSION_NUMBER, "H4",
            AIDEntry.COLUMN_TDOL, "L3",
            AIDEntry.COLUMN_DDOL, "L3",
            AIDEntry.COLUMN_ARC_OFFLINE, "A2",
            AIDEntry.COLUMN_CTLSS_SELECTION_MODE, "N1",
            AIDEntry.COLUMN_CTLSS_TAC_DEFAULT, "H10",
            AIDEntry.COLUMN_CTLSS_TAC_DENIAL, "H10",
            AIDEntry.COLUMN_CTLSS_TAC_ONLINE, "H10"};

    private static final String[] CAPK_FIELDS = {
            PublicKeyEntry.COLUMN_RID, "H10",
            PublicKeyEntry.COLUMN_CAPKI, "H2",
            PublicKeyEntry.COLUMN_CAPKE, "L1",
            PublicKeyEntry.COLUMN_CAPKM, "L3",
            PublicKeyEntry.COLUMN_STATUS_CHECKSUM, "N1",
            PublicKeyEntry.COLUMN_CHECKSUM, "H40"};

    private static final String[] CERTREV_FIELDS = {
            RevokedEntry.COLUMN_RID, "H10",
            RevokedEntry.COLUMN_CAPKI, "H2",
            RevokedEntry.COLUMN_CSN, "H6"};

    /**
     * Live and staging table of each record type, in type order.
     */
    private static final String[][] TABLES = {
            {AIDEntry.TABLE_NAME, AIDEntry.TABLE_TMP_NAME},
            {PublicKeyEntry.TABLE_NAME, PublicKeyEntry.TABLE_TMP_NAME},
            {RevokedEntry.TABLE_NAME, RevokedEntry.TABLE_TMP_NAME}};

    /**
     * Application type that selects AIDs of every type.
     */
    private static final int ANY_TYPE = 99;

    private static final String TAG_SEQUENCE_COUNTER = "9F41";

    private final BCDatabaseHelper helper;

    /**
     * Acquirer and version of the load in progress; null when no TLI is pending.
     */
    private String loadAcquirer = null;
    private String loadTimestamp;

    /**
     * The acquirer of the transaction and its AIDs left after filtering.
     */
    private String acquirer = "";
    private List<ContentValues> aids = new ArrayList<>();

    public TableController(Context context) {
        helper = BCDatabase.open(context);
    }

    private static int digits(String s) {
        // Only plain digits are accepted, since Integer.parseInt alone would also take a sign,
        // such as "+5". Too many digits for an int still throw NumberFormatException.
        if (!s.matches("[0-9]+")) {
            throw new NumberFormatException(s);
        }
        return Integer.parseInt(s);
    }

    /**
     * Parses record (after its type) with fields, the acquirer column taken from the load.
     */
    private ContentValues parse(String record, String[] fields) {
        // Slot 0 is the record index, then one slot per column and format pair: CERTREV_FIELDS has
        // 6 entries, so n is 4.
        int n = fields.length / 2 + 1;
        DataString[] data = new DataString[n];
        FormatField[] format = new FormatField[n];
        data[0] = DataNumber.N(2);
        format[0] = FixedField.field(data[0]);
        for (int i = 1; i < n; i++) {
            // Field i has its format at 2i-1 and its column at 2i-2.
            String kind = fields[2 * i - 1];
            int width = digits(kind.substring(1));
            switch (kind.charAt(0)) {
                case 'N':
                    data[i] = DataNumber.N(width);
                    break;
                case 'A':
                    data[i] = DataAlphaNumeric.A(width);
                    break;
                case 'H':
                    data[i] = DataHex.H(width);
                    break;
                default:
                    // Any other letter, L being the only one in the tables: the width is the digit
                    // count of the length prefix, so L3 allows up to 999 bytes. data[i] stays null
                    // and the value is read from the dynamic field after parsing.
                    format[i] = new DynamicField(DataNumber.N(width));
            }
            if (format[i] == null) {
                format[i] = FixedField.field(data[i]);
            }
        }
        // Fills the data objects in place; they are read back below.
        new Format(format).feed(record);

        ContentValues row = new ContentValues();
        row.put(AIDEntry.COLUMN_TABLE_ID, data[0].getString());
        // The acquirer comes from the TLI, not from the record.
        row.put(AIDEntry.COLUMN_ACQUIRER, loadAcquirer);
        for (int i = 1; i < n; i++) {
            DataString value = data[i] != null ? data[i] : ((DynamicField) format[i]).getData();
            // An empty dynamic field is stored as an empty string.
            String text = value == null ? "" : value.getString();
            // A fields keep their case; all others are upper-cased so that the AID, RID and key
            // index lookups, which build upper-case hex, match them.
            row.put(fields[2 * i - 2], fields[2 * i - 1].startsWith("A") ? text : text.toUpperCase(Locale.US));
        }
        return row;
    }

    /**
     * TLI: starts loading the tables of an acquirer.
     */
    public synchronized int loadInit(String input) {
        DataNumber acq = DataNumber.N(2);
        DataNumber version = DataNumber.N(10);
        try {
            new Format(FixedField.field(acq), FixedField.field(version)).feed(input);
        } catch (Exception e) {
            LOG.error("loadInit (param problems): ", e);
            return Pinpad.PP_INVPARM;
        }
        try {
            SQLiteDatabase db = helper.getWritableDatabase();
            // Emptying the staging tables drops the records of an earlier load that never got its
            // TLE.
            for (String[] table : TABLES) {
                db.delete(table[1], null, null);
            }
        } catch (SQLException e) {
            LOG.error("loadInit: ", e);
            return Pinpad.PP_TABERR;
        }
        // Set only once the input is valid and staging is empty.
        loadAcquirer = acq.getString();
        loadTimestamp = version.getString();
        return Pinpad.PP_OK;
    }

    /**
     * TLR: stages the records; nothing is staged when one of them is invalid.
     */
    public synchronized int loadRecords(String input) {
        if (loadAcquirer == null) {
            return Pinpad.PP_INVCALL;
        }
        List<String> tables = new ArrayList<>();
        List<ContentValues> rows = new ArrayList<>();
        try {
            // N2, so at most 99 records per TLR.
            int count = digits(input.substring(0, 2));
            int pos = 2;
            for (int i = 0; i < count; i++) {
                // A size running past the input makes substring throw, which ends as PP_INVPARM.
                int size = digits(input.substring(pos, pos + 3));
                String record = input.substring(pos + 3, pos + 3 + size);
                pos += 3 + size;
                int type = digits(record.substring(0, 1));
                String[] fields = type == 1 ? AID_FIELDS : type == 2 ? CAPK_FIELDS : type == 3 ? CERTREV_FIELDS : null;
                if (fields == null) {
                    throw new IllegalArgumentException("record type " + type);
                }
                rows.add(parse(record.substring(1), fields));
                // Type 1 to 3 picks the staging table in TABLES[type - 1].
                tables.add(TABLES[type - 1][1]);
            }
            // The records must use up the input exactly; trailing characters reject the whole
            // message.
            if (pos != input.length()) {
                throw new IllegalArgumentException("data after the last record");
            }
        } catch (Exception e) {
            LOG.error("loadRecords (param problems): ", e);
            return Pinpad.PP_INVPARM;
        }
        // Parsing ends before the database is touched, and all inserts share one transaction, so a
        // failed insert stages none of this message's records.
        SQLiteDatabase db = helper.getWritableDatabase();
        db.beginTransaction();
        try {
            for (int i = 0; i < rows.size(); i++) {
                db.insertOrThrow(tables.get(i), null, rows.get(i));
            }
            db.setTransactionSuccessful();
        } catch (SQLException e) {
            LOG.error("loadRecords: ", e);
            return Pinpad.PP_TABERR;
        } finally {
            db.endTransaction();
        }
        return Pinpad.PP_OK;
    }

    /**
     * TLE: the staged records replace the acquirer's tables, and its table version is stored.
     */
    public synchronized int loadEnd() {
        if (loadAcquirer == null) {
            return Pinpad.PP_INVCALL;
        }
        SQLiteDatabase db = helper.getWritableDatabase();
        db.beginTransaction();
        try {
            for (String[] table : TABLES) {
                // Only the loading acquirer's rows are replaced; other acquirers keep theirs.
                // SELECT * needs the live and staging tables to have the same columns in the same
                // order.
                db.delete(table[0], AIDEntry.COLUMN_ACQUIRER + " = ?", new String[]{loadAcquirer});
                db.execSQL("INSERT INTO " + table[0] + " SELECT * FROM " + table[1]);
                db.delete(table[1], null, null);
            }
            ContentValues version = new ContentValues();
            version.put(TimeStampEntry.COLUMN_NID, loadAcquirer);
            version.put(TimeStampEntry.COLUMN_TIMESTAMP, loadTimestamp);
            // Replaces the acquirer's earlier version row when it conflicts.
            db.insertWithOnConflict(TimeStampEntry.TABLE_NAME, null, version, SQLiteDatabase.CONFLICT_REPLACE);
            db.setTransactionSuccessful();
        } catch (SQLException e) {
            LOG.error("loadEnd: ", e);
            return Pinpad.PP_TABERR;
        } finally {
            db.endTransaction();
            // The load ends even when it fails: the transaction is rolled back, the live tables
            // are unchanged, and a new TLI is needed.
            loadAcquirer = null;
        }
        return Pinpad.PP_OK;
    }

    private List<ContentValues> query(String table, String selection, String... args) {
        List<ContentValues> rows = new ArrayList<>();
        Cursor c = helper.getReadableDatabase().query(table, null, selection, args, null, null, null);
        try {
            while (c.moveToNext()) {
                ContentValues row = new ContentValues();
                DatabaseUtils.cursorRowToContentValues(c, row);
                rows.add(row);
            }
        } finally {
            c.close();
        }
        return rows;
    }

    /**
     * The stored table version of the acquirer (10 digits), or null when none was loaded.
     */
    public synchronized String timestamp(String acquirerId) {
        List<ContentValues> rows = query(TimeStampEntry.TABLE_NAME, TimeStampEntry.COLUMN_NID + " = ?", acquirerId);
        return rows.isEmpty() ? null : rows.get(0).getAsString(TimeStampEntry.COLUMN_TIMESTAMP);
    }

    public boolean compareTableTimestamp(String timestamp, String acquirerId) {
        // False when the acquirer has no stored version; timestamp must not be null.
        return timestamp.equals(timestamp(acquirerId));
    }

    /**
     * Selects the AIDs of the acquirer for the next transaction.
     */
    public synchronized void prepare(String acquirerId) {
        acquirer = acquirerId;
        // Replaces any earlier selection, filters included.
        aids = query(AIDEntry.TABLE_NAME, AIDEntry.COLUMN_ACQUIRER + " = ?", acquirerId);
    }

    /**
     * Keeps the AIDs of application type (99 keeps all types) and, when filter has entries, those
     * whose acquirer and record index it lists.
     */
    public synchronized void filterApplicationIdentifiers(Integer type, Map<Integer, ? extends Set<Integer>> filter) {
        List<ContentValues> kept = new ArrayList<>();
        for (ContentValues row : aids) {
            // Compared as numbers, so a stored acquirer "01" matches key 1; a value that is not
            // all digits throws NumberFormatException.
            int acq = digits(row.getAsString(AIDEntry.COLUMN_ACQUIRER));
            boolean listed = filter.isEmpty() || (filter.containsKey(acq)
                    && filter.get(acq).contains(digits(row.getAsString(AIDEntry.COLUMN_TABLE_ID))));
            // type is unboxed here, so it must not be null.
            if (listed && (type == ANY_TYPE || type == digits(row.getAsString(AIDEntry.COLUMN_AID_TYPE)))) {
                kept.add(row);
            }
        }
        aids = kept;
    }

    /**
     * The selected AIDs for the contact EMV kernel.
     */
    public synchronized List<ContentValues> emvApplicationIdentifiers() {
        // A copy of the list; the rows themselves are shared with the selection.
        return new ArrayList<>(aids);
    }

    public List<ContentValues> applicationIdentifiers() {
        return emvApplicationIdentifiers();
    }

    /**
     * True when the AID has a contactless kernel mode and the amount is below its contactless
     * transaction limit.
     */
    public boolean isValidCless(ContentValues aid, long amount) {
        String mode = aid.getAsString(AIDEntry.COLUMN_CTLSS_KERNEL_MODE);
        // The limit is hex: "00001388" is 5000, so amount 4999 passes and 5000 does not. A missing
        // or "0" kernel mode rules the AID out.
        return mode != null && !mode.equals("0")
                && amount < Long.parseLong(aid.getAsString(AIDEntry.COLUMN_CTLSS_TL), 16);
    }

    public synchronized List<ContentValues> clessApplicationIdentifiers(long amount) {
        List<ContentValues> cless = new ArrayList<>();
        for (ContentValues row : aids) {
            if (isValidCless(row, amount)) {
                cless.add(row);
            }
        }
        return cless;
    }

    public boolean canEnableCless(long amount) {
        return !clessApplicationIdentifiers(amount).isEmpty();
    }

    /**
     * The selected AID row that is the longest prefix of aid, or null.
     */
    public synchronized ContentValues parameters(byte[] aid) {
        String hex = BytesUtil.bytes2HexString(aid).toUpperCase(Locale.US);
        ContentValues found = null;
        for (ContentValues row : aids) {
            String rowAid = row.getAsString(AIDEntry.COLUMN_AID);
            // The longest prefix wins whatever the row order: with rows A000000003 and
            // A0000000031010, the card AID A0000000031010 picks the second.
            if (hex.startsWith(rowAid) && (found == null
                    || rowAid.length() > found.getAsString(AIDEntry.COLUMN_AID).length())) {
                found = row;
            }
        }
        return found;
    }

    /**
     * The acquirer's CA public key of the AID's RID (its first 5 bytes) and index, or null.
     */
    public synchronized ContentValues publicKey(byte index, byte[] aid) {
        String rid = BytesUtil.bytes2HexString(aid).toUpperCase(Locale.US);
        // The RID is the first 10 hex digits; a shorter AID is used whole.
        rid = rid.substring(0, Math.min(10, rid.length()));
        List<ContentValues> rows = query(PublicKeyEntry.TABLE_NAME,
                PublicKeyEntry.COLUMN_ACQUIRER + " = ? AND " + PublicKeyEntry.COLUMN_RID + " = ? AND "
                        + PublicKeyEntry.COLUMN_CAPKI + " = ?",
                acquirer, rid, String.format(Locale.US, "%02X", index & 0xFF));
        return rows.isEmpty() ? null : rows.get(0);
    }

    public synchronized List<ContentValues> revokedCertificates() {
        // Uses the acquirer of the last prepare.
        return query(RevokedEntry.TABLE_NAME, RevokedEntry.COLUMN_ACQUIRER + " = ?", acquirer);
    }

    /**
     * The acquirer's next transaction sequence counter (9F41), 8 digits, from 00000001.
     */
    public synchronized String nextTransSeqCounter(String acquirerId) {
        List<ContentValues> rows = query(AcqTagsEntry.TABLE_NAME,
                AcqTagsEntry.COLUMN_ACQUIRER + " = ? AND " + AcqTagsEntry.COLUMN_TAG + " = ?",
                acquirerId, TAG_SEQUENCE_COUNTER);
        long last = rows.isEmpty() ? 0 : Long.parseLong(rows.get(0).getAsString(AcqTagsEntry.COLUMN_VAL));
        // Wraps after 99999999: last 41 gives "00000042", last 99999999 gives "00000001". Nothing
        // is stored here; storeTransSeqCounter advances the counter.
        return String.format(Locale.US, "%08d", last % 99999999 + 1);
    }

    public synchronized void storeTransSeqCounter(String acquirerId, String counter) {
        ContentValues row = new ContentValues();
        row.put(AcqTagsEntry.COLUMN_ACQUIRER, acquirerId);
        row.put(AcqTagsEntry.COLUMN_TAG, TAG_SEQUENCE_COUNTER);
        row.put(AcqTagsEntry.COLUMN_VAL, counter);
        // Replaces the acquirer's earlier counter when it conflicts.
        helper.getWritableDatabase().insertWithOnConflict(AcqTagsEntry.TABLE_NAME, null, row, SQLiteDatabase.CONFLICT_REPLACE);
    }
}
