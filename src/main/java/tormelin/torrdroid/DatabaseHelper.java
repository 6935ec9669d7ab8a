/*
 * Owns the SQLite database "torrNotify", which holds a keyword-watch table (data) and a torrent
 * table (torrents). It builds fresh tables in onCreate and migrates old ones in onUpgrade.
 * onUpgrade relies on switch fallthrough: it starts at the stored version and runs every later
 * step in turn, and steps 14 and 16 move data through files and temporary tables. Callers are
 * expected to share one instance through getInstance.
 */
package tormelin.torrdroid;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;
import java.nio.charset.StandardCharsets;

public final class DatabaseHelper extends SQLiteOpenHelper {
	/**
	 * Lazily created shared instance; volatile so other threads see it once it is published.
	 */
	public static volatile DatabaseHelper instance;
	
	public DatabaseHelper(Context context) {
		// The schema version is 17, and raising it makes the framework call onUpgrade with the
		// stored version as oldVersion.
		super(context, "torrNotify", null, 17);
	}
	
	/**
	 * Synchronized so that concurrent first calls cannot build two helpers. It uses the
	 * application context so the singleton does not keep an Activity alive.
	 */
	public static synchronized DatabaseHelper getInstance(Context context) {
		if(instance == null) {
			instance = new DatabaseHelper(context.getApplicationContext());
		}
		
		return instance;
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		// Each column default supplies the value for rows inserted without that column, for
		// example lastUpdated starts as 'Never' and active starts as 1.
		db.execSQL("CREATE TABLE IF NOT EXISTS data (_ID integer primary key,keyword text,updateTime integer DEFAULT 2,lastUpdated text DEFAULT 'Never',active integer DEFAULT 1,autoDownload integer DEFAULT 0,downLimit integer DEFAULT 0,type integer DEFAULT 0,count integer DEFAULT 0,result text DEFAULT '')");
		
		// Must stay identical to the table that step 16 of onUpgrade builds, so fresh installs and
		// upgraded installs end up with the same layout. The UNIQUE constraint on infoHash is what
		// makes CONFLICT_IGNORE inserts drop duplicate torrents.
		db.execSQL("CREATE TABLE IF NOT EXISTS torrents (_ID integer primary key, name text DEFAULT '',directory text DEFAULT '',uploaded integer DEFAULT 0,downloaded integer DEFAULT 0,progress float DEFAULT 0,metinfoName text DEFAULT '',length integer DEFAULT 0,count integer DEFAULT 0,infoHash text DEFAULT '' UNIQUE,fileName text DEFAULT '')");
	}
	
	@Override
	@SuppressWarnings("fallthrough")
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// There are no breaks until case 16, so an upgrade from 8 runs every step below it. Stored
		// versions that have no case, such as 9 or 13, go straight to default and lose all data.
		switch(oldVersion) {
			case 8:
				if(newVersion >= 9) {
					db.execSQL("ALTER TABLE data ADD COLUMN count integer DEFAULT 0");
				}
			case 10:
				if(newVersion >= 11) {
					Cursor cursor = null;
					try {
					// Columns are read by position, so this code depends on the pre-11 column
					// order of torrents, with metinfoName at index 6.
					cursor = db.query("torrents", null, null, null, null, null, null, null);
					db.execSQL("CREATE TABLE IF NOT EXISTS torrents_temp (_ID integer primary key, name text DEFAULT '',keyword text DEFAULT '',directory text DEFAULT '',uploaded integer DEFAULT 0, downloaded integer DEFAULT 0,metinfoName text DEFAULT '',bitfield text DEFAULT '',length integer DEFAULT 0,count integer DEFAULT 0,infoHash text default '',resumeFile text default '')");
					db.execSQL("create unique index if not exists unique_infoHash_temp on torrents_temp(infoHash)");
					ContentValues values;
					String metinfo;
					while(cursor.moveToNext()) {
						values = new ContentValues();
						values.put("name", cursor.getString(1));
						values.put("keyword", cursor.getString(2));
						values.put("directory", cursor.getString(3));
						values.put("uploaded", cursor.getString(4));
						values.put("downloaded", cursor.getString(5));
						metinfo = cursor.getString(6);
						values.put("metinfoName", metinfo);
						values.put("bitfield", cursor.getString(7));
						values.put("length", cursor.getString(8));
						values.put("count", cursor.getString(9));
						
						try {
							String infoHash;
							
							if(metinfo.startsWith("magnet")) {
								int index = metinfo.indexOf("btih:");
								// For a magnet link it takes the 40 characters after "btih:" as
								// the hash. Any failure to derive a hash is printed and that row
								// is skipped.
								infoHash = metinfo.substring(index + 5, index + 45);
							} else {
								infoHash = Bencode.infoHash(new File(metinfo));
							}
							
							// Rows with no hash are left out, so they are lost when the old table
							// is dropped.
							if(infoHash != null && !infoHash.isEmpty()) {
								values.put("infoHash", infoHash);
								db.insertWithOnConflict("torrents_temp", null, values, SQLiteDatabase.CONFLICT_IGNORE);
							}
						} catch(Exception e) {
							e.printStackTrace();
						}
					}
					
					// The old table is replaced by one with the same column list as torrents_temp,
					// so the positional INSERT ... SELECT * copies each row column for column.
					db.execSQL("DROP TABLE IF EXISTS torrents");
					db.execSQL("CREATE TABLE IF NOT EXISTS torrents (_ID integer primary key, name text DEFAULT '',keyword text DEFAULT '',directory text DEFAULT '',uploaded integer DEFAULT 0, downloaded integer DEFAULT 0,metinfoName text DEFAULT '',bitfield text DEFAULT '',length integer DEFAULT 0,count integer DEFAULT 0,infoHash text default '',resumeFile text default '')");
					db.execSQL("create unique index if not exists unique_infoHash on torrents(infoHash)");
					db.execSQL("INSERT INTO torrents SELECT * FROM torrents_temp");
					db.execSQL("DROP index unique_infoHash_temp");
					db.execSQL("DROP TABLE IF EXISTS torrents_temp");
					} finally {
						if(cursor != null) {
							cursor.close();
						}
					}
				}
			case 11:
				if(newVersion >= 12) {
					db.execSQL("ALTER TABLE torrents ADD COLUMN extraInfo text default ''");
				}
			case 12:
				if(newVersion > 12) {
					db.execSQL("DROP index unique_keyword");
				}
			case 14:
				if(newVersion > 14) {
					// Selects only rows whose extraInfo holds inline text; this step moves that
					// text into files.
					Cursor cursor = db.query("torrents", new String[]{"_ID", "infoHash", "resumeFile", "extraInfo"}, "extraInfo != ?", new String[]{""}, null, null, null);
					ContentValues values = new ContentValues();
					if(cursor != null) {
						String dir = null;
						while(cursor.moveToNext()) {
							values.clear();
							if(dir == null) {
								String resumeFile = cursor.getString(2);
								// The directory is taken once, from the first row's resumeFile up
								// to its last separator, and every row writes its settings file
								// there. For example, /x/res/abc.resume gives /x/res.
								dir = resumeFile.substring(0, resumeFile.lastIndexOf(File.separator));
							}
							
							File extraInfo = new File(dir, cursor.getString(1) + ".settings");
							// The settings file is named after the info hash, and the column is
							// switched to hold its absolute path. If the write fails the column is
							// set to empty.
							if(AppUtils.writeText(extraInfo, cursor.getString(3))) {
								values.put("extraInfo", extraInfo.getAbsolutePath());
							} else {
								values.put("extraInfo", "");
							}
							
							db.update("torrents", values, "_ID = ?", new String[]{cursor.getString(0)});
						}
						cursor.close();
					}
				}
			case 15:
				// This step has no version guard, so it runs for every upgrade that starts at 15
				// or lower.
				db.execSQL("ALTER TABLE torrents ADD COLUMN fileName text default ''");
			case 16:
				// Creates torrents_temp with the 14-column layout of the old torrents table by
				// renaming the table in the DDL string, so that SELECT * can copy the old rows
				// unchanged.
				db.execSQL("CREATE TABLE IF NOT EXISTS torrents (_ID integer primary key,name text DEFAULT '',keyword text DEFAULT '',directory text DEFAULT '',uploaded integer DEFAULT 0,downloaded integer DEFAULT 0,metinfoName text DEFAULT '',bitfield text DEFAULT '',length integer DEFAULT 0,count integer DEFAULT 0,infoHash text DEFAULT '',resumeFile text DEFAULT '',extraInfo text DEFAULT '',fileName text DEFAULT '')".replace("torrents", "torrents_temp"));
				db.execSQL("INSERT INTO torrents_temp SELECT * FROM torrents");
				db.execSQL("DROP TABLE IF EXISTS torrents");
				// In the new layout keyword, bitfield, resumeFile and extraInfo are gone, progress
				// is added, and infoHash is UNIQUE.
				db.execSQL("CREATE TABLE IF NOT EXISTS torrents (_ID integer primary key, name text DEFAULT '',directory text DEFAULT '',uploaded integer DEFAULT 0,downloaded integer DEFAULT 0,progress float DEFAULT 0,metinfoName text DEFAULT '',length integer DEFAULT 0,count integer DEFAULT 0,infoHash text DEFAULT '' UNIQUE,fileName text DEFAULT '')");
				Cursor cursor = db.query("torrents_temp", null, null, null, null, null, null);
				if(cursor != null) {
					ContentValues values = new ContentValues();
					while(cursor.moveToNext()) {
						// The indices follow the temp layout: 1 name, 3 directory, 4 uploaded, 5
						// downloaded, 6 metinfoName, 8 length, 9 count, 10 infoHash, 13 fileName.
						values.put("name", cursor.getString(1));
						values.put("directory", cursor.getString(3));
						values.put("uploaded", cursor.getLong(4));
						long downloaded = cursor.getLong(5);
						values.put("downloaded", downloaded);
						values.put("metinfoName", cursor.getString(6));
						long size = cursor.getLong(8);
						values.put("length", size);
						values.put("count", cursor.getInt(9));
						values.put("infoHash", cursor.getString(10));
						values.put("fileName", cursor.getString(13));
						
						float progress;
						// The zero-size case avoids a NaN or infinite progress value. For example,
						// 250 bytes downloaded of 1000 gives 0.25.
						if(size == 0) {
							progress = 0;
						} else {
							progress = (float) downloaded / size;
						}
						
						values.put("progress", progress);
						
						// Rows that repeat an infoHash already copied are silently dropped.
						db.insertWithOnConflict("torrents", null, values, SQLiteDatabase.CONFLICT_IGNORE);
						
						values.clear();
					}
					cursor.close();
					db.execSQL("DROP TABLE torrents_temp");
				}
				// Stops the fallthrough so that a completed migration does not reach default and
				// wipe the tables.
				break;
			default:
				db.execSQL("DROP TABLE IF EXISTS data");
				db.execSQL("DROP TABLE IF EXISTS torrents");
				onCreate(db);
		}
	}
	
	@Override
	public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Only a downgrade from 15 is kept. It reads each settings file back into extraInfo as
		// ISO-8859-1 text, which maps the bytes one to one, or stores null when the file cannot be
		// read. Any other version rebuilds both tables empty.
		switch(oldVersion) {
			case 15:
				Cursor cursor = db.query("torrents", new String[]{"_ID", "extraInfo"}, "extraInfo != ?", new String[]{""}, null, null, null);
				ContentValues values = new ContentValues();
				if(cursor != null) {
					while(cursor.moveToNext()) {
						values.clear();
						
						byte[] bytes = AppUtils.readBytes(new File(cursor.getString(1)));
						values.put("extraInfo", bytes == null ? null : new String(bytes, StandardCharsets.ISO_8859_1));
						
						db.update("torrents", values, "_ID = ?", new String[]{cursor.getString(0)});
					}
					cursor.close();
				}
				break;
			default:
				db.execSQL("DROP TABLE IF EXISTS data");
				db.execSQL("DROP TABLE IF EXISTS torrents");
				onCreate(db);
		}
	}
}
