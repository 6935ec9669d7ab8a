/*
 * Stores auction tracking records in a local SQLite database with two tables: one row per auction,
 * and any number of item rows that point back to their auction through aucPkId. One shared
 * instance, handed out by getInstance, owns the open helper, and its public instance methods are
 * synchronized on that object. Callers that lock the instance themselves can therefore chain
 * several calls as one step. createAuctionItem finds or creates the parent auction before
 * inserting the item, getAllAuctions rebuilds every auction with its items attached, and
 * deleteAllAuctions empties both tables. Model objects are converted to and from ContentValues
 * keyed by the column names used in the CREATE TABLE statements.
 */
package com.elviza.android.ads;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

final class TrackingDb {
    private static final String TAG = "TrackingDb";

    private static final int DB_VERSION = 1;
    private static final String TABLE_AUCTION = "chocolate_auction";
    private static final String TABLE_AUCTION_ITEM = "chocolate_auction_item";

    /**
     * Owns the underlying connection; closeDb closes it and discards the instance, so the next
     * getInstance builds a fresh helper.
     */
    private DbOpenHelper dbHelper;
    private static TrackingDb instance;

    /**
     * Leaves out aucPkId so SQLite assigns the AUTOINCREMENT key on insert.
     */
    private ContentValues auctionToValues(Auction auction) {
        ContentValues values = new ContentValues();
        values.put("auctionId", auction.auctionId);
        values.put("sdkVersion", auction.sdkVersion);
        return values;
    }

    private TrackingDb(Context context) {
        // The name and factory passed here are not used: DbOpenHelper always opens the file named
        // by getDbName and passes a null factory.
        dbHelper = new DbOpenHelper(context, null, null, DB_VERSION);
    }

    /**
     * Expects values filled from a full auction row; getAsInteger returns null for an absent
     * aucPkId, and unboxing that into the int field would throw.
     */
    private Auction valuesToAuction(ContentValues values) {
        Auction auction = new Auction();
        auction.auctionId = values.getAsString("auctionId");
        auction.pkId = values.getAsInteger("aucPkId");
        auction.sdkVersion = values.getAsString("sdkVersion");
        return auction;
    }

    /**
     * Lazily creates the shared instance; the context given on the first call is the one the
     * helper keeps until closeDb resets it.
     */
    public static synchronized TrackingDb getInstance(Context context) {
        if (instance == null) {
            instance = new TrackingDb(context);
        }
        return instance;
    }

    /**
     * Inner rather than static so that onCreate can reach the enclosing TrackingDb through
     * TrackingDb.this and run its table and index builders.
     */
    public class DbOpenHelper extends SQLiteOpenHelper {
        public DbOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
            super(context, getDbName(), null, version);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            createTablesFor(TrackingDb.this, db);
            createIndexesFor(TrackingDb.this, db);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            db.execSQL("DROP TABLE IF EXISTS chocolate_auction");
            onCreate(db);
        }
    }

    /**
     * Leaves out id so the item's own key is assigned on insert; aucPkId must already hold the
     * parent auction's key, which createAuctionItem sets.
     */
    private ContentValues auctionItemToValues(AuctionItem mItem) {
        ContentValues values = new ContentValues();
        values.put("aucPkId", mItem.aucPkId);
        values.put("auctionId", mItem.auctionId);
        values.put("auctionSecret", mItem.auctionSecret);
        values.put("extra1", mItem.extra1);
        values.put("extra2", mItem.extra2);
        values.put("extra3", mItem.extra3);
        values.put("measure", mItem.measure);
        values.put("partnerId", mItem.partnerId);
        values.put("pri", mItem.pri);
        values.put("responseTime", mItem.responseTime);
        values.put("timestamp", mItem.timestamp);
        values.put("auctionSecret", mItem.auctionSecret);
        values.put("yield", mItem.yieldValue);
        return values;
    }

    /**
     * Reads the id column into rowId; as with aucPkId, an absent integer column comes back null
     * and would fail on unboxing.
     */
    private AuctionItem valuesToAuctionItem(ContentValues values) {
        AuctionItem item = new AuctionItem();
        item.aucPkId = values.getAsInteger("aucPkId");
        item.auctionId = values.getAsString("auctionId");
        item.auctionSecret = values.getAsString("auctionSecret");
        item.rowId = values.getAsInteger("id");
        item.measure = values.getAsString("measure");
        item.partnerId = values.getAsString("partnerId");
        item.pri = values.getAsString("pri");
        item.responseTime = values.getAsString("responseTime");
        item.timestamp = values.getAsString("timestamp");
        item.yieldValue = values.getAsString("yield");

        item.extra1 = values.getAsString("extra1");
        item.extra2 = values.getAsString("extra2");
        item.extra3 = values.getAsString("extra3");
        return item;
    }

    /**
     * Errors are caught and logged rather than thrown, so onCreate still goes on to build the
     * indexes even if a table already exists.
     */
    private void createTables(SQLiteDatabase db) {

        try {
            db.execSQL("CREATE TABLE chocolate_auction ( " +
                    "aucPkId INTEGER PRIMARY KEY AUTOINCREMENT," +
                    "auctionId TEXT, " +
                    "sdkVersion TEXT" + " )");

            db.execSQL("CREATE TABLE chocolate_auction_item ( " +
                    "id INTEGER PRIMARY KEY AUTOINCREMENT," +
                    "aucPkId INTEGER DEFAULT 0, " +
                    "partnerId TEXT, " +
                    "measure TEXT, " +
                    "responseTime TEXT, " +

                    "yield TEXT, " +
                    "pri TEXT, " +
                    "auctionId TEXT, " +
                    "auctionSecret TEXT, " +

                    "timestamp TEXT, " +
                    "extra1 TEXT, " +
                    "extra2 TEXT, " +
                    "extra3 TEXT" + " ); ");
        } catch (Throwable e) {
            ChocolateLogger.e(TAG, "Error creating database.  Very bad: ", e);
        }
    }

    /**
     * Each index is created in its own try block, so a failure on the first does not stop the
     * second.
     */
    private void createIndexes(SQLiteDatabase db) {

        try {
            db.execSQL(String.format("CREATE INDEX %s ON %s(%s);",
                    TABLE_AUCTION + "_" + "auctionIdIndex",
                    TABLE_AUCTION,
                    "auctionId"));
        } catch (Throwable e) {
            ChocolateLogger.e(TAG, "Error creating database index: ", e);
        }

        try {
            db.execSQL(String.format("CREATE INDEX %s ON %s(%s);",
                    TABLE_AUCTION_ITEM + "_" + "aucPkIdIndex",
                    TABLE_AUCTION_ITEM,
                    "aucPkId"));
        } catch (Throwable e) {
            ChocolateLogger.e(TAG, "Error creating database index: ", e);
        }
    }

    /**
     * Index names are built the same way as in createIndexes so that they match the ones created
     * there.
     */
    private void dropIndexes(SQLiteDatabase db) {
        try {
            db.execSQL(String.format("drop INDEX " + TABLE_AUCTION + "_" + "auctionIdIndex"));
        } catch (Throwable e) {
            ChocolateLogger.e(TAG, "Error dropping database index: ", e);
        }
        try {
            db.execSQL(String.format("drop INDEX " + TABLE_AUCTION_ITEM + "_" + "aucPkIdIndex"));
        } catch (Throwable e) {
            ChocolateLogger.e(TAG, "Error dropping database index: ", e);
        }
    }

    /**
     * Closes the helper and clears the shared instance; a later getInstance opens a new helper on
     * the same file.
     */
    public static synchronized void closeDb() {
        if (instance != null && instance.dbHelper != null) {
            instance.dbHelper.close();
            instance = null;
            ChocolateLogger.d(TAG, "database closed");
        }
    }

    /**
     * Not wrapped in a try, so a failure here reaches deleteAllAuctions, which then skips
     * setTransactionSuccessful and rolls everything back.
     */
    private void dropTables(SQLiteDatabase db) {
        db.execSQL("drop table if exists " + TABLE_AUCTION);
        db.execSQL("drop table if exists " + TABLE_AUCTION_ITEM);
    }

    /**
     * Returns the largest auction key currently stored, or 0 when the query throws; on an empty
     * table max() yields NULL, which Cursor.getInt reads as 0.
     */
    private int getCurrentPrimaryKey2(SQLiteDatabase db) {
        int current = 0;
        try {
            Cursor c = db.rawQuery(String.format("select max(aucPkId) from " + TABLE_AUCTION), null);
            if (c != null) {
                c.moveToFirst();
                current = c.getInt(0);
            }
            c.close();
        } catch (Throwable e) {
            ChocolateLogger.e(TAG, "getCurrentPrimaryKey(): ", e);
        }
        return current;
    }

    /**
     * A nonzero pkId means the auction is already stored, so the call does nothing. On success
     * pkId takes the new row id; replace returns -1 on failure, and that value is stored as is.
     */
    public synchronized void createAuction(Auction mAuction) {

        if (mAuction.pkId != 0) {
            return;
        }

        SQLiteDatabase db = null;
        try {

            db = dbHelper.getWritableDatabase();
            db.beginTransaction();

            long rowId = db.replace(TABLE_AUCTION, null, auctionToValues(mAuction));

            db.setTransactionSuccessful();
            mAuction.pkId = (int) rowId;
            ChocolateLogger.i(TAG, "inserted auction: rowId: " + rowId);

        } catch (Throwable ignore) {
            ChocolateLogger.e(TAG, "Error in storing: ", ignore);
        } finally {
            if (db != null) {
                try {
                    db.endTransaction();
                } catch (Exception ignore) {
                }
            }
        }
    }

    /**
     * Inserts one item under the auction with the same auctionId, creating that auction first if
     * none exists. The nested calls are synchronized on this same instance, which is already held
     * here, so they run under this call's lock.
     */
    public synchronized void createAuctionItem(AuctionItem mAuctionItem) {

        if (mAuctionItem.rowId != 0) {
            return;
        }

        Auction auction = getAuctionByAuctionId(mAuctionItem.auctionId);
        if (auction == null) {
            auction = new Auction();
            auction.sdkVersion = "5.0.4";
            auction.auctionId = mAuctionItem.auctionId;
            createAuction(auction);
        }

        //we may need to create a new Auction record
        mAuctionItem.aucPkId = auction.pkId;

        SQLiteDatabase db = null;
        try {

            db = dbHelper.getWritableDatabase();
            db.beginTransaction();

            long rowId = db.replace(TABLE_AUCTION_ITEM, null, auctionItemToValues(mAuctionItem));

            db.setTransactionSuccessful();
            // A nonzero rowId makes a second call with the same object return early instead of
            // inserting again.
            mAuctionItem.rowId = (int) rowId;
            ChocolateLogger.i(TAG, "inserted auction item: rowId: " + rowId);

        } catch (Throwable ignore) {
            ChocolateLogger.e(TAG, "Error in storing: ", ignore);
        } finally {
            if (db != null) {
                try {
                    db.endTransaction();
                } catch (Exception ignore) {
                }
            }
        }
    }

    /**
     * Returns the number of item rows deleted, or 0 if anything threw; in that case the
     * transaction is rolled back and no rows are removed.
     */
    public synchronized int deleteAllAuctions() {
        int count = 0;

        SQLiteDatabase db = null;
        try {
            db = dbHelper.getWritableDatabase();
            db.beginTransaction();
            // Read before the deletes, because afterwards max() would find no rows.
            int pkId = getCurrentPrimaryKey2(db);
            int auctionCount = db.delete(TABLE_AUCTION, "1", null);
            count = db.delete(TABLE_AUCTION_ITEM, "1", null);

            ChocolateLogger.d(TAG, "pk max: " + pkId + " deleted " + auctionCount + " auctions. " + count + " auction items.");

            //recreate the tables once the primary key has grown past 64
            if (pkId > 64) {
                // Dropping a table also drops its AUTOINCREMENT counter, so new keys start low
                // again. For example, a max key of 65 triggers the rebuild, while at 64 the tables
                // stay and the next auction gets 65.
                dropTables(db);
                createTables(db);
                createIndexes(db);
            }

            db.setTransactionSuccessful();

        } catch (Throwable e) {
            ChocolateLogger.e(TAG, "Error in deleting all rss: ", e);
            return 0;
        } finally {
            if (db != null) {
                try {
                    db.endTransaction();
                } catch (Exception e) {
                }
            }
        }
        return count;
    }

    /**
     * Loads every auction, then runs a second query for each one's items, all inside one
     * transaction on the readable database. If an error occurs, whatever was collected before it
     * is returned.
     */
    public synchronized List<Auction> getAllAuctions() {
        List<Auction> mList = new ArrayList<Auction>();
        final String query = "select * from " + TABLE_AUCTION;

        SQLiteDatabase db = null;
        try {

            db = dbHelper.getReadableDatabase();
            String selectQuery = String.format(query);

            db.beginTransaction();
            Cursor c = db.rawQuery(selectQuery, null);
            // One ContentValues is reused for every row; each row writes the same set of columns,
            // so the previous row's values are overwritten.
            ContentValues values = new ContentValues();
            while (c.moveToNext()) {

                DatabaseUtils.cursorRowToContentValues(c, values);

                Auction auction = valuesToAuction(values);
                mList.add(auction);
                // getAuctionItems is not synchronized itself and relies on this method already
                // holding the instance lock.
                auction.items.addAll(getAuctionItems(auction.pkId));
            }
            c.close();
            db.setTransactionSuccessful();

        } catch (Throwable e) {
            ChocolateLogger.e(TAG, "Error in getting all auctions: ", e);
        } finally {
            if (db != null) {
                try {
                    db.endTransaction();
                } catch (Exception e) {
                }
            }
        }

        return mList;
    }

    /**
     * Returns the first matching auction without its items, or null when none matches or the query
     * throws. String.valueOf turns a null auctionId into the text "null", and that text is what
     * gets matched.
     */
    public synchronized Auction getAuctionByAuctionId(String auctionId) {
        Auction mResult = null;
        final String query = "select * from " + TABLE_AUCTION + " where auctionId = ?";

        SQLiteDatabase db = null;
        try {

            db = dbHelper.getReadableDatabase();
            String selectQuery = String.format(query);

            db.beginTransaction();
            Cursor c = db.rawQuery(selectQuery, new String[]{String.valueOf(auctionId)});
            ContentValues values = new ContentValues();
            if (c.moveToNext()) {

                DatabaseUtils.cursorRowToContentValues(c, values);
                mResult = valuesToAuction(values);
            }
            c.close();
            db.setTransactionSuccessful();

        } catch (Throwable e) {
            ChocolateLogger.e(TAG, "Error in getting auction: ", e);
        } finally {
            if (db != null) {
                try {
                    db.endTransaction();
                } catch (Exception e) {
                }
            }
        }

        return mResult;
    }

    /**
     * Returns all item rows for one auction key, or an empty list when there are none or the query
     * throws. The key is an int, so it is placed straight into the SQL text.
     */
    private List<AuctionItem> getAuctionItems(int aucPkId) {

        List<AuctionItem> mList = new ArrayList<AuctionItem>();

        final String query = "select * from " + TABLE_AUCTION_ITEM + " where aucPkId = " + aucPkId;
        SQLiteDatabase db = null;
        try {

            db = dbHelper.getReadableDatabase();
            String selectQuery = String.format(query);

            db.beginTransaction();
            Cursor c = db.rawQuery(selectQuery, null);
            ContentValues values = new ContentValues();
            while (c.moveToNext()) {

                DatabaseUtils.cursorRowToContentValues(c, values);
                mList.add(valuesToAuctionItem(values));
            }
            c.close();
            db.setTransactionSuccessful();

        } catch (Throwable e) {
            ChocolateLogger.e(TAG, "Error in getting auction items: ", e);
        } finally {
            if (db != null) {
                try {
                    db.endTransaction();
                } catch (Exception e) {
                }
            }
        }

        return mList;
    }

    /**
     * Static bridge that lets DbOpenHelper.onCreate run the private table builder on a given
     * TrackingDb.
     */
    public static void createTablesFor(TrackingDb db, SQLiteDatabase sdb) {
        db.createTables(sdb);
    }

    /**
     * Static bridge for the private index builder, used in the same way from onCreate.
     */
    public static void createIndexesFor(TrackingDb db, SQLiteDatabase sdb) {
        db.createIndexes(sdb);
    }

    /**
     * The only file name the open helper ever opens.
     */
    public static final String getDbName() {
        return "chocolate_mediation_history.db";
    }

    /**
     * Holder for one item row; rowId 0 means not yet stored, and extra1 to extra3 hold whatever
     * the builders put there.
     */
    public static class AuctionItem {
        public int rowId;
        public int aucPkId;
        public String partnerId;
        public String measure;
        public String responseTime;

        public String yieldValue;
        public String pri;
        public String auctionId;
        public String auctionSecret;
        public String timestamp;

        public String extra1;
        public String extra2;
        public String extra3;
    }

    /**
     * pkId 0 means not yet stored; items is filled only by getAllAuctions.
     */
    public static class Auction {
        public int pkId;
        public String auctionId;
        public String sdkVersion;
        public List<AuctionItem> items = new ArrayList<AuctionItem>(32);
    }
}
