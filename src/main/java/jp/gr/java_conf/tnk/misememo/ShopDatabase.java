/*
 * Keeps a shop notebook in a local SQLite database of seven tables: groups, shops, photo blobs,
 * scaled icons, geocoded addresses, dated memos and info entries. The nested record classes
 * convert rows between Cursor, JSONObject and ContentValues forms, using the same column names as
 * JSON keys. The outer class opens one readable and one writable handle in its constructor, runs
 * schema upgrades and any follow-up data migration there, and builds SQL by string concatenation.
 * Shops belong to groups, and many listing queries start from a cached " where ..." group clause
 * that setCurrentGroup and buildGroupFilter maintain. Memos and info rows point to a shop by
 * shopUniq, while shops and memos point to photos through comma separated id lists in their photo
 * column.
 */
package jp.gr.java_conf.tnk.misememo;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class ShopDatabase {
	
	/**
	 * One row of grouptable; selected is stored as 1 or 0 in the sel column, and the cursor
	 * constructor expects the SELECT_GROUPS column order groupid, sel, label, rally.
	 */
	public static class GroupRecord {
		public long groupId;
		public String label;
		public boolean selected;
		public int rally;
		/**
		 * A fresh time based id, selected, with an empty label; findGroup hands this back,
		 * unsaved, when no row matches.
		 */
		GroupRecord() {
			groupId = nextUniqueId();
			selected = true;
			label = "";
			rally = 0;
		}
		/**
		 * groupid, sel and label are required and throw JSONException when absent, while a missing
		 * or non-integer rally falls back to 0.
		 */
		public GroupRecord(JSONObject json) throws JSONException {
			groupId = json.getLong(COL_GROUPID);
			selected = json.getBoolean(COL_SEL);
			label = json.getString(COL_LABEL);
			try {
				rally = json.getInt(COL_RALLY);
			}
			catch(Exception e) {
				rally = 0;
			}
		}
		/**
		 * Column indexes follow SELECT_GROUPS, so any query passed to queryGroups must select the
		 * same four columns in that order.
		 */
		GroupRecord(Cursor cursor) {
			groupId = cursor.getLong(0);
			// sel is read as text and parsed, so only a stored 1 counts as selected and any other
			// number gives false.
			selected = Integer.parseInt(cursor.getString(1)) == 1;
			label = cursor.getString(2);
			rally = cursor.getInt(3);
		}
		public GroupRecord(boolean sel, String lbl) {
			groupId = nextUniqueId();
			selected = sel;
			label = lbl;
			rally = 0;
		}
		/**
		 * Writes the same four keys the JSON constructor reads, so a round trip keeps the group
		 * id; returns null if any put fails.
		 */
		public JSONObject toJson() {
			JSONObject json = new JSONObject();
			try {
				json.put(COL_GROUPID, groupId);
				json.put(COL_SEL, selected);
				json.put(COL_LABEL, label);
				json.put(COL_RALLY, rally);
			} catch (JSONException e) {
				json = null;
			}
			return json;
		}
	}
	
	/**
	 * Last id returned by nextUniqueId, shared by every record type that draws group, shop, memo
	 * and photo ids from it.
	 */
	private static long lastTimeStamp = 0;
	// Uses the current time in milliseconds as an id, waiting until it differs from the last one handed out.
	public static long nextUniqueId() {
		// Spins instead of sleeping, so the result differs from the immediately preceding id: two
		// calls in the same millisecond 1000 return 1000, then 1001 once the clock has moved on.
		while ( true ) {
			long now = System.currentTimeMillis();
			if (now != lastTimeStamp) {
				lastTimeStamp = now;
				return now;
			}
		}
	}
	
	/**
	 * Mirrors one shoptable row. rowId is the SQLite rowid, with -1 meaning not stored yet, and
	 * shopUniq is the id that memos and info rows use to find the shop. photo holds comma
	 * separated photo ids.
	 */
	public static class ShopRecord {
		public long rowId;
		public long groupId;
		public String name;
		public String placeWide;
		public String placeLocal;
		public String genre;
		public String recommend;
		public String address;
		public String tel;
		public String businessHours;
		public String holiday;
		public String dining;
		public String memo;
		public String photo;
		public boolean visited;
		public int rank;
		public long shopUniq;
		public int rally;
		public long date;
		/**
		 * rowId -1 makes saveShop insert, and the empty strings keep isSameContent and formatField
		 * clear of null fields.
		 */
		public ShopRecord() {
			rowId = -1;
			groupId = -1;
			placeWide = "";
			placeLocal = "";
			genre = "";
			name = "";
			address = "";
			tel = "";
			businessHours = "";
			holiday = "";
			memo = "";
			dining = "";
			photo = "";
			visited = false;
			rank = 0;
			shopUniq = nextUniqueId();
			rally = 0;
			date = 0;
			recommend = "";
		}
		/**
		 * Copies rowId and shopUniq too, so saving the copy overwrites the row of the source
		 * rather than adding a new one.
		 */
		public ShopRecord(ShopRecord src) {
			rowId = src.rowId;
			groupId = src.groupId;
			name = src.name;
			placeWide = src.placeWide;
			placeLocal = src.placeLocal;
			genre = src.genre;
			address = src.address;
			tel = src.tel;
			businessHours = src.businessHours;
			holiday = src.holiday;
			dining = src.dining;
			memo = src.memo;
			photo = src.photo;
			visited = src.visited;
			rank = src.rank;
			shopUniq = src.shopUniq;
			rally = src.rally;
			date = src.date;
			recommend = src.recommend;
		}
		/**
		 * Builds a shop from exported JSON. Missing or empty placeWide, placeLocal and genre take
		 * the caller's unknown label, and most other fields get empty or zero defaults. rowId
		 * stays -1 so saveShop inserts a new row, and a missing shopUniq gets a fresh id.
		 */
		public ShopRecord(JSONObject json, String unknown) throws JSONException {
			rowId = -1;
			try {
				groupId = json.getLong(COL_GROUPID);
			}
			catch(Exception e) {
				groupId = 0;
			}
			try {
				String val = json.getString(COL_PLACEWIDE);
				// Throwing here sends an empty string into the same catch as a missing key, so
				// both end up as unknown.
				if ( TextUtils.isEmpty(val) ) {
					throw new NullPointerException();
				}
				placeWide = val;
			}
			catch(Exception e) {
				placeWide = unknown;
			}
			try {
				String val = json.getString(COL_PLACELOCAL);
				if ( TextUtils.isEmpty(val) ) {
					throw new NullPointerException();
				}
				placeLocal = val;
			}
			catch(Exception e) {
				placeLocal = unknown;
			}
			try {
				String val = json.getString(COL_GENRE);
				if ( TextUtils.isEmpty(val) ) {
					throw new NullPointerException();
				}
				genre = val;
			}
			catch(Exception e) {
				genre = unknown;
			}
			// name has no fallback, so a JSON object without it makes the whole constructor throw.
			name = json.getString(COL_NAME);
			try {
				address = json.getString(COL_ADDRESS);
			}
			catch(Exception e) {
				address = "";
			}
			try {
				tel = json.getString(COL_TEL);
			}
			catch(Exception e) {
				tel = "";
			}
			try {
				businessHours = json.getString(COL_BUSINESSHOURS);
			}
			catch(Exception e) {
				businessHours = "";
			}
			try {
				holiday = json.getString(COL_HOLIDAY);
			}
			catch(Exception e) {
				holiday = "";
			}
			try {
				memo = json.getString(COL_MEMO);
			}
			catch(Exception e) {
				memo = "";
			}
			try {
				dining = json.getString(COL_DINING);
			}
			catch(Exception e) {
				dining = "";
			}
			try {
				photo = json.getString(COL_PHOTO);
			}
			catch(Exception e) {
				photo = "";
			}
			try {
				visited = json.getBoolean(COL_VISITED);
			}
			catch(Exception e) {
				visited = false;
			}
			try {
				rank = json.getInt(COL_RANK);
			}
			catch(Exception e) {
				rank = 0;
			}
			try {
				shopUniq = json.getLong(COL_SHOPUNIQ);
			}
			catch(Exception e) {
				shopUniq = nextUniqueId();
			}
			try {
				rally = json.getInt(COL_RALLY);
			}
			catch(Exception e) {
				rally = 0;
			}
			try {
				date = json.getLong(COL_DATE);
			}
			catch(Exception e) {
				date = 0;
			}
			try {
				recommend = json.getString(COL_RECOMMEND);
			}
			catch(Exception e) {
				recommend = "";
			}
		}
		/**
		 * Reads fields by position: index 0 is the name, index 1 is skipped because gid supplies
		 * the group, and indexes 2 to 9 fill the place, genre, contact and dining fields. An array
		 * shorter than ten throws inside the try, and every field from the failing index on stays
		 * null; with five items, address through memo are null.
		 */
		public ShopRecord(long gid, String[] items) {
			rowId = -1;
			try {
				name = items[0];
				groupId = gid;
				placeWide = items[2];
				placeLocal = items[3];
				genre = items[4];
				address = items[5];
				tel = items[6];
				businessHours = items[7];
				holiday = items[8];
				dining = items[9];
				// Only an array of exactly eleven items carries a memo; any other length leaves it
				// empty.
				if ( items.length == 11 ) {
					memo = items[10];
				}
				else {
					memo = "";
				}
			}
			catch(Exception e) {
				e.printStackTrace();
			}
			// These assignments sit after the try, so they run even when the array was too short.
			photo = "";
			visited = false;
			rank = 0;
			shopUniq = nextUniqueId();
			rally = 0;
			date = 0;
			recommend = "";
		}
		/**
		 * Indexes follow SELECT_ALL_SHOPS: rowid at 0, then the shoptable columns in the order of
		 * shopTableSql. Index 18, genrelarge, is skipped and 19 is Recommend; the upgrade steps
		 * append shopuniq, rally, date, genrelarge and Recommend in that same order.
		 */
		ShopRecord(Cursor cursor) {
			rowId = Long.parseLong(cursor.getString(0));
			groupId = cursor.getLong(1);
			placeWide = cursor.getString(2);
			placeLocal = cursor.getString(3);
			genre = cursor.getString(4);
			name = cursor.getString(5);
			address = cursor.getString(6);
			tel = cursor.getString(7);
			businessHours = cursor.getString(8);
			holiday = cursor.getString(9);
			memo = cursor.getString(10);
			dining = cursor.getString(11);
			photo = cursor.getString(12);
			// visit is stored as 1 or 0.
			visited = cursor.getInt(13) == 1;
			rank = cursor.getInt(14);
			shopUniq = cursor.getLong(15);
			rally = cursor.getInt(16);
			date = cursor.getLong(17);
			recommend = cursor.getString(19);
		}
		/**
		 * Uses the keys the JSON constructor reads but leaves out rowId, so an imported copy is
		 * inserted as a new row.
		 */
		public JSONObject toJson() {
			JSONObject json = new JSONObject();
			try {
				json.put(COL_GROUPID, groupId);
				json.put(COL_PLACEWIDE, placeWide);
				json.put(COL_PLACELOCAL, placeLocal);
				json.put(COL_GENRE, genre);
				json.put(COL_NAME, name);
				json.put(COL_ADDRESS, address);
				json.put(COL_TEL, tel);
				json.put(COL_BUSINESSHOURS, businessHours);
				json.put(COL_HOLIDAY, holiday);
				json.put(COL_MEMO, memo);
				json.put(COL_DINING, dining);
				json.put(COL_PHOTO, photo);
				json.put(COL_VISITED, visited);
				json.put(COL_RANK, rank);
				json.put(COL_SHOPUNIQ, shopUniq);
				json.put(COL_RALLY, rally);
				json.put(COL_DATE, date);
				json.put(COL_RECOMMEND, recommend);
			} catch (JSONException e) {
				json = null;
			}
			return json;
		}
		/**
		 * Text for one display slot: 0 gives place and genre, with placeholder values blanked, so
		 * placeLocal equal to unknown and genre "Ramen" yields " Ramen". 1 gives the memo and 2
		 * the business hours. Any other id gives an empty string.
		 */
		public String formatField(int id, String unknown, String unselected) {
			String value = "";
			switch(id) {
			case 0:
				value = (unknown.equals(placeLocal) ? "" : placeLocal) + " "
					+ (unselected.equals(genre) ? "" : genre);
				break;
			case 1:
				value = memo;
				break;
			case 2:
				value = businessHours;
				break;
			}
			return value;
		}
		/**
		 * Compares groupId and nine text fields only; memo, photo, visited, rank, shopUniq, rally,
		 * date and recommend are ignored. The compared strings of this record must be non-null,
		 * since equals is called on them.
		 */
		public boolean isSameContent(ShopRecord other) {
			return groupId == other.groupId
			&& placeWide.equals(other.placeWide)
			&& placeLocal.equals(other.placeLocal)
			&& genre.equals(other.genre)
			&& name.equals(other.name)
			&& address.equals(other.address)
			&& tel.equals(other.tel)
			&& businessHours.equals(other.businessHours)
			&& holiday.equals(other.holiday)
			&& dining.equals(other.dining);
		}
	}
	
	/**
	 * Result of checkDuplicate: SAMEID when the shopUniq is already stored, SAMEGROUP or SAMENAME
	 * when a row with the same name and address exists in the same or another group, and NEW
	 * otherwise.
	 */
	public enum DuplicateCheck {
		NEW,
		SAMENAME,
		SAMEGROUP,
		SAMEID
	}
	
	/**
	 * One memotable row attached to a shop through shopUniq; memoId is stored in the uniqid
	 * column.
	 */
	public static class MemoRecord {
		public long memoId;
		public long shopUniq;
		public long date;
		public String memo;
		public String photo;
		public int rank;
		/**
		 * Ids of -1 mark an empty memo; findMemo returns this when no row matches, and deleteMemo
		 * ignores -1.
		 */
		public MemoRecord() {
			memoId = -1;
			shopUniq = -1;
			date = 0;
			memo = "";
			photo = "";
			rank = 0;
		}
		/**
		 * uniqid is required; every other field falls back to -1, 0 or an empty string.
		 */
		public MemoRecord(JSONObject json) throws JSONException {
			memoId = json.getLong(COL_MEMO_UNIQID);
			try {
				shopUniq = json.getLong(COL_MEMO_SHOPUNIQ);
			}
			catch(Exception e) {
				shopUniq = -1;
			}
			try {
				date = json.getLong(COL_MEMO_DATE);
			}
			catch(Exception e) {
				date = 0;
			}
			try {
				memo = json.getString(COL_MEMO_MEMO);
			}
			catch(Exception e) {
				memo = "";
			}
			try {
				photo = json.getString(COL_MEMO_PHOTO);
			}
			catch(Exception e) {
				photo = "";
			}
			try {
				rank = json.getInt(COL_MEMO_RANK);
			}
			catch(Exception e) {
				rank = 0;
			}
		}
		/**
		 * Indexes follow SELECT_MEMOS: uniqid, shopuniq, date, memo, photo, rank.
		 */
		MemoRecord(Cursor cursor) {
			memoId = cursor.getLong(0);
			shopUniq = cursor.getLong(1);
			date = cursor.getLong(2);
			memo = cursor.getString(3);
			photo = cursor.getString(4);
			rank = cursor.getInt(5);
		}
		/**
		 * A new memo for the given shop, with a fresh id and the current time as its date.
		 */
		public MemoRecord(long shopUniqId) {
			memoId = nextUniqueId();
			shopUniq = shopUniqId;
			date = System.currentTimeMillis();
			memo = "";
			photo = "";
			rank = 0;
		}
		public MemoRecord(MemoRecord src) {
			memoId = src.memoId;
			shopUniq = src.shopUniq;
			date = src.date;
			memo = src.memo;
			photo = src.photo;
			rank = src.rank;
		}
		public JSONObject toJson() {
			JSONObject json = new JSONObject();
			try {
				json.put(COL_MEMO_UNIQID, memoId);
				json.put(COL_MEMO_SHOPUNIQ, shopUniq);
				json.put(COL_MEMO_DATE, date);
				json.put(COL_MEMO_MEMO, memo);
				json.put(COL_MEMO_PHOTO, photo);
				json.put(COL_MEMO_RANK, rank);
			} catch (JSONException e) {
				json = null;
			}
			return json;
		}
	}
	
	/**
	 * One infotable row; the text in memo is joined per shop by concatInfoMemos.
	 */
	public static class InfoRecord {
		public long infoId;
		long shopUniq;
		public long date;
		public String memo;
		/**
		 * uniqid is required; the other fields default to -1, 0 or an empty string.
		 */
		public InfoRecord(JSONObject json) throws JSONException {
			infoId = json.getLong(COL_INFO_UNIQID);
			try {
				shopUniq = json.getLong(COL_INFO_SHOPUNIQ);
			}
			catch(Exception e) {
				shopUniq = -1;
			}
			try {
				date = json.getLong(COL_INFO_DATE);
			}
			catch(Exception e) {
				date = 0;
			}
			try {
				memo = json.getString(COL_INFO_MEMO);
			}
			catch(Exception e) {
				memo = "";
			}
		}
		/**
		 * Indexes follow the infotable column order, which listInfos relies on by selecting *.
		 */
		InfoRecord(Cursor cursor) {
			infoId = cursor.getLong(0);
			shopUniq = cursor.getLong(1);
			date = cursor.getLong(2);
			memo = cursor.getString(3);
		}
		public JSONObject toJson() {
			JSONObject json = new JSONObject();
			try {
				json.put(COL_INFO_UNIQID, infoId);
				json.put(COL_INFO_SHOPUNIQ, shopUniq);
				json.put(COL_INFO_DATE, date);
				json.put(COL_INFO_MEMO, memo);
			} catch (JSONException e) {
				json = null;
			}
			return json;
		}
	}
	
	/**
	 * Cached coordinates for one address in maptable.
	 */
	public static class GeoPlace {
		public String address;
		public double latitude;
		public double longitude;
		GeoPlace(Cursor cursor) {
			address = cursor.getString(0);
			latitude = cursor.getDouble(1);
			longitude = cursor.getDouble(2);
		}
		/**
		 * The address is stripped the same way saveMapPlace and findMapPlace strip it, and the 0,0
		 * coordinates mark the place as not yet located for fixMapPlaces.
		 */
		public GeoPlace(String rawAddress) {
			address = stripControlChars(rawAddress);
			latitude = 0;
			longitude = 0;
		}
		/**
		 * All three keys are required and throw JSONException when absent.
		 */
		public GeoPlace(JSONObject json) throws JSONException {
			address = json.getString(COL_ADDRESS);
			latitude = json.getDouble(COL_LATITUDE);
			longitude = json.getDouble(COL_LONGITUDE);
		}
		public JSONObject toJson() {
			JSONObject json = new JSONObject();
			try {
				json.put(COL_ADDRESS, address);
				json.put(COL_LATITUDE, latitude);
				json.put(COL_LONGITUDE, longitude);
			} catch (JSONException e) {
				json = null;
			}
			return json;
		}
	}

	/**
	 * Table names are used in both the create statements and the generated queries, so each must
	 * match the one in the helper's SQL.
	 */
	private final String dbName = "misememo.db";
	private final static String shopTable = "shoptable";
	private final static String groupTable = "grouptable";
	private final static String photoTable = "phototable";
	private final static String iconTable = "icontable";
	private final static String mapTable = "maptable";
	private final static String memoTable = "memotable";
	private final static String infoTable = "infotable";
	/**
	 * Compared by SQLiteOpenHelper with the stored version; onUpgrade has a case for each older
	 * version from 1 to 5.
	 */
	private final int dbVersion = 6;
	private final static String SEP = ",";
	private final static String SELECT_ = "select ";
	private final static String _FROM_ = " from ";
	private final static String _WHERE_ = " where ";
	private final static String _AND_ = " and ";
	private final static String _OR_ = " or ";
	private final static String _ADD_ = " add ";
	private final static String _EQ_ = "=";
	private final static String _QQ_ = "'";
	private final static String _EQQ_ = "='";
	/**
	 * Column names double as JSON keys in the toJson methods and JSON constructors, so renaming
	 * one changes both the schema and the export format.
	 */
	private final static String COL_GROUPID = "groupid";
	private final static String COL_SEL = "sel";
	private final static String COL_PLACEWIDE = "placewide";
	private final static String COL_PLACELOCAL = "placelocal";
	private final static String COL_GENRE = "genre";
	private final static String COL_RECOMMEND = "Recommend";
	private final static String COL_NAME = "name";
	private final static String COL_ADDRESS = "addless";
	private final static String COL_TEL = "tel";
	private final static String COL_BUSINESSHOURS = "eigyo";
	private final static String COL_HOLIDAY = "teikyu";
	private final static String COL_MEMO = "memo";
	private final static String COL_DINING = "tabe";
	private final static String COL_PHOTO = "photo";
	private final static String COL_LABEL = "label";
	private final static String COL_RANK = "rank";
	private final static String COL_VISITED = "visit";
	private final static String COL_SHOPUNIQ = "shopuniq";
	private final static String COL_RALLY = "rally";
	private final static String COL_DATE = "date";
	private final static String COL_LATITUDE = "latitude";
	private final static String COL_LONGITUDE = "longitude";
	private final static String COL_MEMO_UNIQID = "uniqid";
	/**
	 * The memo and info column names share their values with shop columns, which lets
	 * removePhotoRef use COL_PHOTO on memotable and findRowIdByMemo select COL_SHOPUNIQ from it.
	 */
	private final static String COL_MEMO_SHOPUNIQ = "shopuniq";
	private final static String COL_MEMO_DATE = "date";
	private final static String COL_MEMO_MEMO = "memo";
	private final static String COL_MEMO_PHOTO = "photo";
	private final static String COL_MEMO_RANK = "rank";
	private final static String COL_INFO_UNIQID = "uniqid";
	private final static String COL_INFO_SHOPUNIQ = "shopuniq";
	private final static String COL_INFO_DATE = "date";
	private final static String COL_INFO_MEMO = "memo";
	private final static String _NE0 = "!=0";
	private final static String _EQ0 = "=0";
	/**
	 * Each %% becomes a literal %, so likeClause("abc") yields " like '%abc%'"; the value is
	 * inserted as given, and callers pass it through escapeQuote.
	 */
	private final static String _LIKE_ = " like '%%%s%%'";
	/**
	 * rowid is selected first so the shop columns start at index 1, as ShopRecord(Cursor) expects.
	 */
	private final static String SELECT_ALL_SHOPS = SELECT_ + "rowid," + "*" + _FROM_ + shopTable;
	private final static String SELECT_GROUPS = SELECT_ + COL_GROUPID + SEP + COL_SEL + SEP + COL_LABEL + SEP + COL_RALLY + _FROM_ + groupTable;
	private final static String SELECT_MEMOS = SELECT_ + COL_MEMO_UNIQID + SEP + COL_MEMO_SHOPUNIQ + SEP + COL_MEMO_DATE + SEP + COL_MEMO_MEMO + SEP + COL_MEMO_PHOTO + SEP + COL_MEMO_RANK + _FROM_ + memoTable;
	/**
	 * Creates the full schema on first open and brings older schemas up to date; it writes to the
	 * outer oldVersion and needsRefresh fields so the constructor can migrate data afterwards.
	 */
	private class DatabaseHelper extends SQLiteOpenHelper {
		final String openParen = " (";
		final String closeParen = ")";
		final String intType = " integer";
		final String textType = " text";
		final String intComma = " integer,";
		final String intClose = " integer)";
		final String textComma = " text,";
		final String textClose = " text)";
		final String create = "create table if not exists ";  
		final String defaultZero = " integer default 0";
		final String defaultPre = " default '";
		final String defaultPost = "'";
		final String alter = "alter table ";
		final String blobType = " blob"; 
		final String realType = " real";
		final String groupTableSql = "create table if not exists grouptable (groupid integer,sel integer,label text,rally integer)";
		final String shopTableSql = "create table if not exists shoptable (groupid integer,placewide text,placelocal text,genre text,name text,addless text,tel text,eigyo text,teikyu text,memo text,tabe text,photo text,visit integer,rank integer,shopuniq integer,rally integer,date integer,genrelarge text,Recommend text)";
		final String photoTableSql = "create table if not exists phototable (uniqid integer,photo blob)";
		final String iconTableSql = "create table if not exists icontable (uniqid integer,photo blob)";
		final String mapTableSql = "create table if not exists maptable (addless text,latitude real,longitude real)";
		final String memoTableSql = "create table if not exists memotable (uniqid integer,shopuniq integer,date text,memo text,photo text,rank integer)";
		final String infoTableSql = "create table if not exists infotable (uniqid integer,shopuniq integer,date integer,memo text)";
		DatabaseHelper(Context context) {
			super(context, dbName, null, dbVersion);
		}
		@Override
		public void onCreate(SQLiteDatabase db) {
			// The group table is created first so the default group can be inserted before the
			// other tables exist.
			db.execSQL(groupTableSql);
			// Group 0 is the one defaultGroupId returns and findGroup falls back to.
			db.insert(groupTable, null, defaultGroupValues());
			db.execSQL(shopTableSql);
			db.execSQL(photoTableSql);
			db.execSQL(iconTableSql);
			db.execSQL(mapTableSql);
			db.execSQL(memoTableSql);
			db.execSQL(infoTableSql);
		}
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Stored on the outer object because the data migration runs later in the constructor,
			// after both handles are open.
			ShopDatabase.this.oldVersion = oldVersion;
			// Each case lists every step after its version and ends with break, so an old version
			// runs the whole remaining chain once; from version 3, for example, it adds the memo
			// table, then the date column and info table, then genrelarge and Recommend.
			switch ( oldVersion ) {
			case 1:
				createMapTable(db);
				addRallyAndUniq(db);
				createMemoTable(db);
				addDateInfo(db);
				addGenreLarge(db);
				needsRefresh = true;
				break;
			case 2:
				addRallyAndUniq(db);
				createMemoTable(db);
				addDateInfo(db);
				addGenreLarge(db);
				needsRefresh = true;
				break;
			case 3:
				createMemoTable(db);
				addDateInfo(db);
				addGenreLarge(db);
				break;
			case 4:
				addDateInfo(db);
				addGenreLarge(db);
				break;
			case 5:
				addGenreLarge(db);
				break;
			}
		}
		private void createMapTable(SQLiteDatabase db) {
			db.execSQL(mapTableSql);
		}
		private void addRallyAndUniq(SQLiteDatabase db) {
			// default 0 gives existing rows a value; for shopuniq it is replaced per row by
			// assignShopUniqIds when the constructor migrates.
			db.execSQL(alter + groupTable + _ADD_ + COL_RALLY
					+ defaultZero);
			db.execSQL(alter + shopTable + _ADD_ + COL_SHOPUNIQ
					+ defaultZero);
			db.execSQL(alter + shopTable + _ADD_ + COL_RALLY
					+ defaultZero);
		}
		private void createMemoTable(SQLiteDatabase db) {
			db.execSQL(memoTableSql);
		}
		private void addDateInfo(SQLiteDatabase db) {
			db.execSQL(alter + shopTable + _ADD_ + COL_DATE
					+ defaultZero);
			db.execSQL(infoTableSql);
		}
		private void addGenreLarge(SQLiteDatabase db) {
			// context is the outer field, assigned in the constructor before the helper is
			// created, so it is already set here; existing rows get the localized unknown label as
			// genrelarge and an empty Recommend.
			final String defaultUnknown = defaultPre + context.getString(R.string.unknown) + defaultPost;
			db.execSQL(alter + shopTable + _ADD_ + COL_GENRE + "large"
					+ textType + defaultUnknown);
			db.execSQL(alter + shopTable + _ADD_ + COL_RECOMMEND
					+ textType + defaultPre + defaultPost);
		}
	}
	/**
	 * Row for the default group 0, selected, with the localized label; used by onCreate and
	 * resetDatabase.
	 */
	private ContentValues defaultGroupValues() {
		ContentValues values = new ContentValues();
		values.put(COL_GROUPID, 0L);
		values.put(COL_SEL, 1);
		values.put(COL_LABEL, context.getString(R.string.default_group));
		return values;
	}

	private final Context context;
	/**
	 * Both handles come from one helper opened in the constructor; reads go through readDb and all
	 * changes through writeDb.
	 */
	private final SQLiteDatabase readDb;
	private final SQLiteDatabase writeDb;
	/**
	 * Set only by onUpgrade, so it is meaningful only when needsRefresh is true.
	 */
	private int oldVersion;
	/**
	 * Cached group clause, either empty or starting with " where "; buildGroupFilter refills it
	 * only while it is empty, and setCurrentGroup replaces it.
	 */
	private String sqlFilter;
	/**
	 * -1 means every selected group; any other value limits the filter to that one group.
	 */
	private long currentGroupId;
	/**
	 * Set by onUpgrade for versions 1 and 2 to ask for the data migration.
	 */
	private boolean needsRefresh;
	private void resetFilter() {
		sqlFilter = "";
	}
	
	public ShopDatabase(Context context) {
		// context must be assigned before the helper opens, because onCreate, onUpgrade and
		// defaultGroupValues read it, and needsRefresh is cleared first so only an upgrade during
		// the open can set it.
		this.context = context;
		sqlFilter = "";
		currentGroupId = -1;
		needsRefresh = false;
		DatabaseHelper helper = new DatabaseHelper(context);
		readDb = helper.getReadableDatabase();
		writeDb = helper.getWritableDatabase();
		// onUpgrade may have requested data migration for old schemas
		if ( needsRefresh ) {
			needsRefresh = false;
			// Version 1 data gets map rows for every shop address and then fresh shop ids; version
			// 2 data needs only the ids.
			switch ( oldVersion ) {
			case 1:
				migrateAddresses();
				assignShopUniqIds();
				break;
			case 2:
				assignShopUniqIds();
				break;
			}
		}
	}

	/**
	 * Reads every shop address and stores it as a map place at 0,0; saveMapPlace updates rather
	 * than duplicates, so addresses that strip to the same text share one row.
	 */
	private void migrateAddresses() {
		ArrayList<String> addresses = new ArrayList<>();
		String sql = SELECT_ + COL_ADDRESS + _FROM_ + shopTable;
		try (Cursor cursor = readDb.rawQuery(sql, null)) {
			if ( cursor.moveToFirst() ) {
				do {
					addresses.add(cursor.getString(0));
				} while ( cursor.moveToNext() );
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		// The cursor is closed before any write, since the whole address list is collected first.
		for ( String address : addresses ) {
			saveMapPlace(new GeoPlace(address));
		}
	}

	/**
	 * Gives every shop row its own shopUniq in place of the default 0 left by the upgrade, all
	 * within one write transaction.
	 */
	private void assignShopUniqIds() {
		ArrayList<Integer> rowIds = new ArrayList<>();
		String sql = SELECT_ + "rowid" + _FROM_ + shopTable;
		try (Cursor cursor = readDb.rawQuery(sql, null)) {
			if ( cursor.moveToFirst() ) {
				do {
					rowIds.add(cursor.getInt(0));
				} while ( cursor.moveToNext() );
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		// The rowids were collected and the cursor closed before the transaction opens, so the
		// updates do not run against an open read cursor.
		writeDb.beginTransaction();
		try {
			for ( int rowId : rowIds ) {
				ContentValues values = new ContentValues();
				values.put(COL_SHOPUNIQ, nextUniqueId());
				writeDb.update(shopTable, values, "rowid" + _EQ_ + rowId, null);
			}
			writeDb.setTransactionSuccessful();
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		finally {
			writeDb.endTransaction();
		}
	}
	
	/**
	 * Builds a substring match for the value, which must already have its quotes escaped.
	 */
	private String likeClause(String value) {
		return String.format(_LIKE_, value);
	}
	
	/**
	 * Turns newlines, tabs and single quotes into spaces, so "A\n'B'" becomes "A  B ". The map
	 * methods depend on this, placing the result inside quoted literals without doubling quotes.
	 */
	private static String stripControlChars(String str) {
		return str.replaceAll("\n", " ").replaceAll("\t", " ").replaceAll("'", " ");
	}
	
	/**
	 * Inserts or updates the place keyed by its stripped address, checking for an existing row and
	 * writing in one transaction on writeDb.
	 */
	public void saveMapPlace(GeoPlace pos) {
		ContentValues values = new ContentValues();
		String address = stripControlChars(pos.address);
		values.put(COL_ADDRESS, address);
		values.put(COL_LATITUDE, pos.latitude);
		values.put(COL_LONGITUDE, pos.longitude);
		String filter = _WHERE_ + COL_ADDRESS + "='" + address + "'";
		String sql = SELECT_ + COL_ADDRESS + _FROM_ + mapTable + filter;
		writeDb.beginTransaction();
		try (Cursor cursor = writeDb.rawQuery(sql, null)) {
			if ( cursor.moveToFirst() ) {
				writeDb.update(mapTable, values, COL_ADDRESS + "='" + address + "'", null);
			}
			else {
				writeDb.insert(mapTable, null, values);
			}
			writeDb.setTransactionSuccessful();
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		finally {
			writeDb.endTransaction();
		}
	}

	/**
	 * Returns null when no row matches; the lookup key is stripped as saveMapPlace stripped it, so
	 * "a'b" finds the stored "a b".
	 */
	public GeoPlace findMapPlace(String address) {
		GeoPlace loc = null;
		String filter = _WHERE_ + COL_ADDRESS + _EQQ_ + stripControlChars(address) + _QQ_;
		String sql = SELECT_ + COL_ADDRESS + SEP + COL_LATITUDE + SEP + COL_LONGITUDE + _FROM_ + mapTable + filter;
		try (Cursor cursor = readDb.rawQuery(sql, null)) {
			if ( cursor.moveToFirst() ) {
				loc = new GeoPlace(cursor);
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		return loc;
	}

	/**
	 * Returns every stored place as GeoPlace objects in an untyped list, or an empty list on
	 * error.
	 */
	public List queryMapPlaces() {
		List rows = new ArrayList();
		String sql = SELECT_ + COL_ADDRESS + SEP + COL_LATITUDE + SEP + COL_LONGITUDE + _FROM_ + mapTable;
		try (Cursor cursor = readDb.rawQuery(sql, null)) {
			if ( cursor.moveToFirst() ) {
				do {
					GeoPlace loc = new GeoPlace(cursor);
					rows.add(loc);
				} while ( cursor.moveToNext() );
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		return rows;
	}

	/**
	 * Removes every row with the stripped address.
	 */
	public void deleteMapPlace(String addr) {
		writeDb.beginTransaction();
		try {
			writeDb.delete(mapTable, COL_ADDRESS + "='" + stripControlChars(addr) + "'", null);
			writeDb.setTransactionSuccessful();
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		finally {
			writeDb.endTransaction();
		}
	}

	public long getCurrentGroupId() {
		return currentGroupId;
	}

	/**
	 * The empty filter counts all shops, whatever their group or rally.
	 */
	public boolean hasAnyShop() {
		return hasShops("");
	}

	public boolean hasShopRow(long rowId) {
		String filter = _WHERE_ + "rowid" + _EQ_ + rowId;
		return hasShops(filter);
	}

	/**
	 * filter must be empty or begin with " where ". count(*) always yields exactly one row, so
	 * moveToLast lands on it.
	 */
	private boolean hasShops(String filter) {
		boolean hit = false;
		String sql = SELECT_ + "count(*)" + _FROM_ + shopTable + filter;
		try (Cursor cursor = readDb.rawQuery(sql, null)) {
			cursor.moveToLast();
			long count = cursor.getLong(0);
			hit = count > 0;
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		return hit;
	}

	public boolean hasPhoto(long photoId) {
		boolean hit = false;
		String sql = SELECT_ + "uniqid" + _FROM_ + photoTable + " where uniqid=" + photoId;
		try (Cursor cursor = readDb.rawQuery(sql, null)) {
			hit = cursor.moveToFirst();
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		return hit;
	}

	/**
	 * Substring match, so "Main St" also hits "1 Main St 2"; quotes are doubled, while % and _ in
	 * the address still act as LIKE wildcards.
	 */
	public boolean hasShopAddress(String address) {
		boolean hit = false;
		String sql = SELECT_ + COL_ADDRESS + _FROM_ + shopTable + _WHERE_ + COL_ADDRESS + likeClause(escapeQuote(address));
		try (Cursor cursor = readDb.rawQuery(sql, null)) {
			hit = cursor.moveToFirst();
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		return hit;
	}

	/**
	 * Returns rowids newest first. The filter is appended verbatim and no group or rally condition
	 * is added here.
	 */
	private ArrayList queryShopRowIds(String filter) {
		ArrayList<Long> ids = new ArrayList();
		StringBuilder sql = new StringBuilder(SELECT_ + "rowid" + _FROM_ + shopTable);
		sql.append(filter);
		sql.append(" order by ");
		sql.append("rowid");
		sql.append(" desc");
		try (Cursor cursor = readDb.rawQuery(sql.toString(), null)) {
			if (cursor.moveToFirst()) {
				do {
					ids.add(cursor.getLong(0));
				} while (cursor.moveToNext());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ids;
	}

	/**
	 * Appends the cached group clause and then filter, so filter holds " and ..." conditions that
	 * extend the group clause. Rows come newest first, and shops with a high rally are dropped.
	 */
	private ArrayList queryShops(String filter) {
		ArrayList<ShopRecord> rows = new ArrayList();
		StringBuilder sql = new StringBuilder(SELECT_ALL_SHOPS);
		sql.append(buildGroupFilter());
		sql.append(filter);
		sql.append(" order by ");
		sql.append("rowid");
		sql.append(" desc");
		try (Cursor cursor = readDb.rawQuery(sql.toString(), null)) {
			if ( cursor.moveToFirst() ) {
				do {
					// Index 16 is rally in SELECT_ALL_SHOPS order.
					int rally = cursor.getInt(16);
					if ( ! isRallyHigh(rally) ) {
						ShopRecord shop = new ShopRecord(cursor);
						rows.add(shop);
					}
				} while ( cursor.moveToNext() );
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		return rows;
	}

	public ArrayList queryShopsByRowIds(long[] ids) {
		return queryShopsByColumn(ids, "rowid");
	}

	/**
	 * Runs one query per id, so the result keeps the order of ids, drops ids with no row and takes
	 * only the first row per id. column is inserted into the SQL as given.
	 */
	public ArrayList queryShopsByColumn(long[] ids, String column) {
		ArrayList<ShopRecord> rows = new ArrayList();
		try {
			for ( long id : ids ) {
				String filter = _WHERE_ + column + _EQ_ + id;
				String sql = SELECT_ + "rowid" + SEP + "*" + _FROM_ + shopTable + filter;
				try (Cursor cursor = readDb.rawQuery(sql, null)) {
					if (cursor.moveToFirst()) {
						ShopRecord item = new ShopRecord(cursor);
						rows.add(item);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		return rows;
	}

	/**
	 * Returns null when no shop has this shopUniq.
	 */
	public ShopRecord findShopByUniq(long shopUniq) {
		ShopRecord item = null;
		String filter = _WHERE_ + COL_SHOPUNIQ + _EQ_ + shopUniq;
		String sql = SELECT_ + "rowid" + SEP + "*" + _FROM_ + shopTable + filter;
		try (Cursor cursor = readDb.rawQuery(sql, null)) {
			if (cursor.moveToFirst()) {
				item = new ShopRecord(cursor);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return item;
	}

	/**
	 * Matches the group 0 row that onCreate and resetDatabase insert.
	 */
	public long defaultGroupId() {
		return 0;
	}

	public List listGroups() {
		return queryGroups(SELECT_GROUPS);
	}

	/**
	 * Only groups whose sel flag is 1.
	 */
	public List listVisibleGroups() {
		String filter = _WHERE_ + COL_SEL + _EQ_ + 1;
		return queryGroups(SELECT_GROUPS + filter);
	}

	// Builds a " where (groupid=.. or ..)" clause for the selected groups and caches it.
	public String buildGroupFilter() {
		// Example: selected groups 0 and 5 give " where (groupid=0 or groupid=5)", and a single
		// group gives " where groupid=0" without parentheses. With none selected the result is
		// empty, so the next call queries again and callers run unfiltered.
		if ( TextUtils.isEmpty(sqlFilter) ) {
			StringBuilder filter = new StringBuilder();
			String sql = SELECT_ + COL_GROUPID + _FROM_ + groupTable + _WHERE_ + COL_SEL + _EQ_ + 1;
			try (Cursor cursor = readDb.rawQuery(sql, null)) {
				boolean hit = false;
				if ( cursor.moveToFirst() ) {
					while ( true ) {
						filter.append(COL_GROUPID); filter.append(_EQ_);
						filter.append(cursor.getString(0));
						if ( cursor.moveToNext() ) {
							filter.append(_OR_);
							hit = true;
						}
						else {
							break;
						}
					}
				}
				// The parentheses make any " and ..." condition appended later apply to the whole
				// or-list rather than only its last term.
				if ( filter.length() != 0 ) {
					filter.insert(0, _WHERE_);
					// hit becomes true only once a second row exists, so a one-group clause has no
					// parentheses.
					if ( hit ) {
						filter.insert(_WHERE_.length(), "(").append(")");
					}
				}
			}
			catch(Exception e) {
				e.printStackTrace();
				resetFilter();
			}
			sqlFilter = filter.toString();
		}
		return sqlFilter;
	}

	/**
	 * sql must select the four SELECT_GROUPS columns in order.
	 */
	private List queryGroups(String sql) {
		List<GroupRecord> rows = new ArrayList();
		try (Cursor cursor = readDb.rawQuery(sql, null)) {
			if ( cursor.moveToFirst() ) {
				do {
					GroupRecord item = new GroupRecord(cursor);
					rows.add(item);
				} while ( cursor.moveToNext() );
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		return rows;
	}

	/**
	 * -1 means the default group. An unknown id returns a fresh, unsaved GroupRecord with an empty
	 * label instead of null.
	 */
	public GroupRecord findGroup(long grpId) {
		if ( grpId == -1 ) {
			grpId = defaultGroupId();
		}
		GroupRecord group = new GroupRecord();
		String filter = _WHERE_ + COL_GROUPID + _EQ_ + grpId;
		String sql = SELECT_GROUPS + filter;
		try (Cursor cursor = readDb.rawQuery(sql, null)) {
			if ( cursor.moveToFirst() ) {
				group = new GroupRecord(cursor);
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		return group;
	}

	/**
	 * Exact label match; returns the id of the first matching row, or -1.
	 */
	public long findGroupIdByLabel(String label) {
		long grpId = -1;
		String filter = _WHERE_ + COL_LABEL + _EQ_ + _QQ_ + escapeQuote(label) + _QQ_;
		String sql = SELECT_ + COL_GROUPID + _FROM_ + groupTable + filter;
		try (Cursor cursor = readDb.rawQuery(sql, null)) {
			if ( cursor.moveToFirst() ) {
				grpId = cursor.getLong(0);
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		return grpId;
	}

	/**
	 * Updates the row with this groupId or inserts a new one; only on insert is the label made
	 * unique. The existence check, label scan and write all run in one transaction.
	 */
	public void saveGroup(GroupRecord group) {
		ContentValues values = new ContentValues();
		values.put(COL_GROUPID, group.groupId);
		values.put(COL_SEL, group.selected ? 1 : 0);
		values.put(COL_LABEL, group.label);
		values.put(COL_RALLY, group.rally);
		String sql = SELECT_ + "rowid" + _FROM_ + groupTable + _WHERE_ + COL_GROUPID + _EQ_ + group.groupId;
		writeDb.beginTransaction();
		try (Cursor cursor = writeDb.rawQuery(sql, null)) {
			if ( ! cursor.moveToFirst() ) {
				List<GroupRecord> groups = new ArrayList<>();
				try (Cursor cursor2 = writeDb.rawQuery(SELECT_GROUPS, null)) {
					if ( cursor2.moveToFirst() ) {
						do {
							groups.add(new GroupRecord(cursor2));
						} while ( cursor2.moveToNext() );
					}
				}
				catch(Exception e) {
					e.printStackTrace();
				}
				// append "(n)" until the label differs from every existing group label
				int count = 0;
				String label = group.label;
				boolean duplicated = true;
				// Example: with "Cafe" and "Cafe(1)" stored, a new "Cafe" first hits "Cafe" and
				// becomes "Cafe(1)", rescans, hits again and becomes "Cafe(2)", which is stored.
				while ( duplicated ) {
					duplicated = false;
					for ( GroupRecord other : groups ) {
						if ( label.equals(other.label) ) {
							count++;
							label = group.label + "(" + count + ")";
							duplicated = true;
							break;
						}
					}
				}
				// The group object itself keeps its original label; only the stored row gets the
				// numbered one.
				if ( ! label.equals(group.label) ) {
					values.put(COL_LABEL, label);
				}
				writeDb.insert(groupTable, null, values);
			}
			else {
				writeDb.update(groupTable, values, COL_GROUPID + _EQ_ + group.groupId, null);
			}
			writeDb.setTransactionSuccessful();
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		finally {
			writeDb.endTransaction();
		}
	}

	/**
	 * Deletes only the group row; shops keep their groupid, and moveShopsToGroup can reassign
	 * them.
	 */
	public void deleteGroup(long groupId) {
		writeDb.beginTransaction();
		try {
			writeDb.delete(groupTable, COL_GROUPID + "= " + groupId, null);
			writeDb.setTransactionSuccessful();
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		finally {
			writeDb.endTransaction();
		}
	}

	/**
	 * Returns the shopUniq of every shop in the group, an empty list when there is none, or null
	 * on error.
	 */
	public ArrayList listShopUniqsInGroup(long groupId) {
		ArrayList<Long> shopUniqs = new ArrayList();
		String filter = _WHERE_ + COL_GROUPID + _EQ_ + groupId;
		String sql = SELECT_ + COL_SHOPUNIQ + _FROM_ + shopTable + filter;
		try (Cursor cursor = readDb.rawQuery(sql, null)) {
			if ( cursor.moveToFirst() ) {
				do {
					long shopUniq = cursor.getLong(0);
					shopUniqs.add(shopUniq);
				} while ( cursor.moveToNext() );
			}
		}
		catch(Exception e) {
			e.printStackTrace();
			shopUniqs = null;
		}
		return shopUniqs;
	}

	/**
	 * Searches memo text in memotable and maps each hit to its shop's rowid. No group filter
	 * applies, and a shop with several matching memos appears once per memo.
	 */
	private ArrayList findShopIdsByMemo(String name) {
		ArrayList<Long> shopIds = new ArrayList();
		String filter = _WHERE_ + buildSearchClause(COL_MEMO, name);
		String sql = SELECT_ + COL_SHOPUNIQ + _FROM_ + memoTable + filter;
		try (Cursor cursor = readDb.rawQuery(sql, null)) {
			if ( cursor.moveToFirst() ) {
				do {
					long shopUniq = cursor.getLong(0);
					shopIds.add(shopUniq);
				} while ( cursor.moveToNext() );
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		return toShopRowIds(shopIds);
	}
	 
	/**
	 * One query per shopUniq; ids with no shop are dropped, and each id contributes the first
	 * matching rowid.
	 */
	private ArrayList toShopRowIds(ArrayList shopUniqs) {
		ArrayList<Long> ids = new ArrayList();
		Iterator<Long> it = shopUniqs.iterator();
		while ( it.hasNext() ) {
			long shopUniq = it.next();
			String filter = _WHERE_ + COL_SHOPUNIQ + _EQ_ + shopUniq;
			String sql = SELECT_ + "rowid" + _FROM_ + shopTable + filter;
			try (Cursor cursor = readDb.rawQuery(sql, null)) {
				if ( cursor.moveToFirst() ) {
					ids.add(cursor.getLong(0));
				}
			}
			catch(Exception e) {
				e.printStackTrace();
			}
		}
		return ids;
	}

	/**
	 * Joins shops whose own memo column matches, optionally within the current group, with shops
	 * whose memos match in any group; a shop matching both ways appears twice.
	 */
	public ArrayList listShopIdsByMemo(String memo, boolean current) {
		StringBuilder filter = new StringBuilder(_WHERE_);
		filter.append(buildSearchClause(COL_MEMO, memo));
		if ( current ) {
			String group = buildGroupFilter();
			// Swapping " where " for " and " turns " where (groupid=0 or groupid=5)" into a
			// condition that follows the search clause; an empty group clause adds nothing.
			filter.append(group.replace(_WHERE_, _AND_));
		}
		ArrayList<Long> ids = queryShopRowIds(filter.toString());
		// These come after the newest-first rowids from the shop query, in memo order.
		ids.addAll(findShopIdsByMemo(memo));
		return ids;
	}

	/**
	 * Name search as a rowid list, newest first, optionally limited to the current group.
	 */
	public ArrayList listShopIdsByName(String name, boolean current) {
		StringBuilder filter = new StringBuilder(_WHERE_);
		filter.append(buildSearchClause(COL_NAME, name));
		if ( current ) {
			String group = buildGroupFilter();
			filter.append(group.replace(_WHERE_, _AND_));
		}
		return queryShopRowIds(filter.toString());
	}
	
	// Every space separated term must match; hiragana and katakana spellings of a term are both accepted.
	private String buildSearchClause(String colName, String filter) {
		String refined = escapeQuote(filter).replace("\u3000", " ").trim();
		// Two spaces in a row leave an empty term, whose like '%%' matches every non-null value.
		String[] terms = refined.split(" ");
		StringBuilder cond = new StringBuilder();
		for ( String term : terms ) {
			if ( cond.length() > 0 ) {
				cond.append(_AND_);
			}
			cond.append("(");
			cond.append(colName);
			cond.append(likeClause(term));
			String swappedTerm = swapKana(term);
			if ( ! term.equals(swappedTerm) ) {
				cond.append(_OR_);
				cond.append(colName);
				cond.append(likeClause(swappedTerm));
			}
			cond.append(")");
		}
		return cond.toString();
	}
	
	/**
	 * Shifts each character by the fixed offset between the hiragana and katakana blocks, so "カフェ"
	 * becomes "かふぇ"; characters outside the two ranges, including small ぁ and ァ, stay as they are.
	 */
	private static String swapKana(String src) {
		StringBuilder sb = new StringBuilder(src.length());
		for ( int i = 0 ; i < src.length() ; i++ ) {
			char c = src.charAt(i);
			// The hiragana range starts at あ and the katakana range at ア, so both ranges skip the
			// first small vowel of their block.
			if ( 'あ' <= c && c <= 'ゖ' ) {
				c += 'ァ' - 'ぁ';
				sb.append(c);
			}
			else if ( 'ア' <= c && c <= 'ヶ' ) {
				c -= 'ァ' - 'ぁ';
				sb.append(c);
			}
			else {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * With current, only shops of the cached group clause are read; tokens are split and
	 * deduplicated by queryDistinctTokens.
	 */
	public String[] listGenres(boolean current) {
		StringBuilder filter = new StringBuilder(SELECT_ + COL_GENRE + _FROM_ + shopTable);
		if ( current ) {
			String group = buildGroupFilter();
			filter.append(group);
		}
		return queryDistinctTokens(filter.toString()).toArray(new String[0]);
	}
	
	// Collects the distinct values of the first column, split at the ideographic comma.
	private ArrayList<String> queryDistinctTokens(String sql) {
		ArrayList<String> items = new ArrayList();
		// Adds rally<4 with " and " when the query already has a where clause and " where "
		// otherwise, so "select genre from shoptable" becomes "select genre from shoptable where
		// rally<4".
		sql += (sql.indexOf(_WHERE_) > 0 ? _AND_ : _WHERE_) + COL_RALLY + "<" + 4;
		try (Cursor cursor = readDb.rawQuery(sql, null)) {
			if ( cursor.moveToFirst() ) {
				do {
					String value = cursor.getString(0);
					// Values are split at 、 and kept in order of first appearance; a null value
					// makes split throw, ending the loop with the tokens gathered so far.
					String[] parts = value.split("、");
					for ( String part : parts ) {
						if ( ! TextUtils.isEmpty(part) && ! items.contains(part) ) {
							items.add(part);
						}
					}
				} while ( cursor.moveToNext() );
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		return items;
	}

	/**
	 * Reads genres of shops in the cached group clause, optionally filtered by exact places and a
	 * genre substring, then keeps only tokens that contain genre. Any error gives an empty list.
	 */
	public ArrayList searchGenres(String placeWide, String placeLocal, String genre) {
		ArrayList<String> genres = new ArrayList();
		try {
			StringBuilder filter = new StringBuilder(SELECT_ + COL_GENRE + _FROM_ + shopTable);
			filter.append(buildGroupFilter());
			if ( ! TextUtils.isEmpty(placeWide) ) {
				filter.append(_AND_);
				filter.append(COL_PLACEWIDE);
				filter.append(_EQQ_);
				filter.append(escapeQuote(placeWide));
				filter.append(_QQ_);
			}
			if ( ! TextUtils.isEmpty(placeLocal) ) {
				filter.append(_AND_);
				filter.append(COL_PLACELOCAL);
				filter.append(_EQQ_);
				filter.append(escapeQuote(placeLocal));
				filter.append(_QQ_);
			}
			if ( ! TextUtils.isEmpty(genre) ) {
				filter.append(_AND_);
				filter.append(COL_GENRE);
				filter.append(likeClause(escapeQuote(genre)));
			}
			genres = queryDistinctTokens(filter.toString());
			// The row match only proves some token matched, so each token is checked: a row
			// "ramen、soba、cafe" with genre "so" leaves just "soba".
			if ( genres.size() > 0 && ! TextUtils.isEmpty(genre) ) {
				Iterator<String> iterator = genres.iterator();
				while (iterator.hasNext()) {
					String str = iterator.next();
					if ( ! str.contains(genre) ) {
						iterator.remove();
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			genres = new ArrayList();
		}
		return genres;
	}

	/**
	 * current is a group id as text; empty uses the cached group clause.
	 */
	public String[] listWidePlaces(String current) {
		StringBuilder sql = buildPlaceQuery(current, true);
		return queryDistinctTokens(sql.toString()).toArray(new String[0]);
	}

	/**
	 * Wide places of shops in the cached group clause whose local place contains filter.
	 */
	public String[] listWidePlacesByLocal(String filter) {
		StringBuilder sql = new StringBuilder(SELECT_ + COL_PLACEWIDE + _FROM_ + shopTable);
		sql.append(buildGroupFilter());
		if ( ! TextUtils.isEmpty(filter) ) {
			sql.append(_AND_);
			sql.append(COL_PLACELOCAL);
			sql.append(likeClause(escapeQuote(filter)));
		}
		return queryDistinctTokens(sql.toString()).toArray(new String[0]);
	}

	/**
	 * Local places for the group in current, optionally only those under the exact wide place in
	 * filter.
	 */
	public String[] listLocalPlaces(String current, String filter) {
		StringBuilder sql = buildPlaceQuery(current, false);
		if ( ! TextUtils.isEmpty(filter) ) {
			sql.append(_AND_);
			sql.append(COL_PLACEWIDE);
			sql.append(_EQQ_);
			sql.append(escapeQuote(filter));
			sql.append(_QQ_);
		}
		return queryDistinctTokens(sql.toString()).toArray(new String[0]);
	}

	/**
	 * Starts a query for one place column, limited either to the cached group clause or to the
	 * single group whose id is given as text in current.
	 */
	private StringBuilder buildPlaceQuery(String current, boolean wide) {
		String columnName = wide ? COL_PLACEWIDE : COL_PLACELOCAL;
		StringBuilder sql = new StringBuilder();
		sql.append(SELECT_); sql.append(columnName); sql.append(_FROM_); sql.append(shopTable);
		if ( TextUtils.isEmpty(current) ) {
			sql.append(buildGroupFilter());
		}
		else {
			sql.append(_WHERE_); sql.append(COL_GROUPID); sql.append(_EQQ_); sql.append(escapeQuote(current)); sql.append(_QQ_);
		}
		return sql;
	}

	/**
	 * Returns distinct "wide,local" strings in row order, skipping rows where either part is empty
	 * and shops with a high rally.
	 */
	public ArrayList listPlacePairs(String current) {
	    ArrayList<String> pairs = new ArrayList();
		StringBuilder sql = new StringBuilder(SELECT_ + COL_PLACEWIDE + SEP + COL_PLACELOCAL + _FROM_ + shopTable);
		sql.append(buildGroupFilter());
		if ( ! TextUtils.isEmpty(current) ) {
			sql.append(_AND_);
			sql.append(COL_PLACELOCAL);
			sql.append(likeClause(escapeQuote(current)));
		}
		// rally<4 is added here directly because this query does not go through
		// queryDistinctTokens.
		sql.append(_AND_);
		sql.append(COL_RALLY + "<" + 4);
		try (Cursor cursor = readDb.rawQuery(sql.toString(), null)) {
			if ( cursor.moveToFirst() ) {
				do {
					if ( ! TextUtils.isEmpty(cursor.getString(0)) && ! TextUtils.isEmpty(cursor.getString(1)) ) {
						String pair = cursor.getString(0) + "," + cursor.getString(1);
						if ( ! pairs.contains(pair) ) {
							pairs.add(pair);
						}
					}
				} while ( cursor.moveToNext() );
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	    return pairs;
	}

	/**
	 * Collects shops by exact places, visit state and genre inside the cached group clause. cond
	 * gathers " and ..." conditions that follow the group clause.
	 */
	public ArrayList searchShops(String placeWide, String placeLocal, String genre, MainActivity.VisitFilter filter) {
		StringBuilder cond = new StringBuilder();
		if ( ! TextUtils.isEmpty(placeWide) ) {
			cond.append(_AND_);
			cond.append(COL_PLACEWIDE);
			cond.append(_EQQ_);
			cond.append(escapeQuote(placeWide));
			cond.append(_QQ_);
		}
		if ( ! TextUtils.isEmpty(placeLocal) ) {
			cond.append(_AND_);
			cond.append(COL_PLACELOCAL);
			cond.append(_EQQ_);
			cond.append(escapeQuote(placeLocal));
			cond.append(_QQ_);
		}
		// OTHER adds no visit condition; VISIT asks for visit=1 and any other value for visit=0.
		if ( filter != MainActivity.VisitFilter.OTHER ) {
			cond.append(_AND_);
			cond.append(COL_VISITED);
			cond.append(_EQ_);
			cond.append(filter == MainActivity.VisitFilter.VISIT ? 1 : 0);
		}
		ArrayList<ShopRecord> shops;
		// An empty genre needs no genre condition, a comma separated genre matches any of its
		// words, and a single genre matches as a substring.
		if ( TextUtils.isEmpty(genre) ) {
			shops = queryShops(cond.toString());
		}
		else if ( genre.contains(SEP) ) {
			// queryShopRowIds adds no group clause of its own, so cond goes after the group
			// filter, as in queryShops. For example " where groupid=0 and placewide='X' and genre",
			// and the like clause for each word follows.
			cond.insert(0, buildGroupFilter()).append(_AND_).append(COL_GENRE);
			ArrayList<Long> rowIds = new ArrayList<>();
			// Words are not trimmed, so "ramen, cafe" looks for "ramen" and " cafe".
			String[] words = genre.split(SEP);
			for ( String item : words ) {
				rowIds.addAll(queryShopRowIds(cond + likeClause(escapeQuote(item))));
			}
			// The HashSet merges rows hit by more than one word and loses the rowid order. Unlike
			// queryShops, this path does not apply the rally filter.
			shops = loadShopsByRowIds(new ArrayList<>(new HashSet<>(rowIds)), -1);
		}
		else {
			// Single genre: one substring condition added to cond, read through queryShops with
			// its rally filter and newest-first order.
			shops = queryShops(cond.append(_AND_).append(COL_GENRE).append(likeClause(escapeQuote(genre))).toString());
		}
		return shops;
	}

	/**
	 * Ids of all stored photo blobs, or null on error.
	 */
	public ArrayList listPhotoIds() {
		ArrayList<Long> ids = new ArrayList();
		String sql = SELECT_ + "uniqid" + _FROM_ + photoTable;
		try (Cursor cursor = readDb.rawQuery(sql, null)) {
			if ( cursor.moveToFirst() ) {
				do {
					long id = cursor.getLong(0);
					ids.add(id);
				} while ( cursor.moveToNext() );
			}
		}
		catch(Exception e) {
			e.printStackTrace();
			ids = null;
		}
		return ids;
	}

	/**
	 * max -1 loads every id; otherwise only the first min(size, max) ids are queried, so ten ids
	 * with max 3 query three. Rowids with no row are skipped, so the result can be shorter.
	 */
	public ArrayList loadShopsByRowIds(ArrayList<Long> ids, int max) {
		ArrayList<ShopRecord> shops = new ArrayList();
		int size;
		if (max == -1) {
			size = ids.size();
		} else {
			size = ids.size() < max ? ids.size() : max;
		}
		for (int i = 0; i < size; i++) {
			long id = ids.get(i);
			String sql = SELECT_ + "rowid" + SEP + "*" + _FROM_ + shopTable + _WHERE_ + "rowid" + _EQ_ + id;
			try (Cursor cursor = readDb.rawQuery(sql, null)) {
				if (cursor.moveToFirst()) {
					shops.add(new ShopRecord(cursor));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return shops;
	}

	/**
	 * Returns null when no shop has this shopUniq.
	 */
	public String findShopName(long uniqId) {
		String name = null;
		String sql = SELECT_ + COL_NAME + _FROM_ + shopTable + _WHERE_ + COL_SHOPUNIQ + _EQ_ + uniqId;
		try (Cursor cursor = readDb.rawQuery(sql, null)) {
			if (cursor.moveToFirst()) {
				name = cursor.getString(0);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return name;
	}

	// Removes the given photo id from the comma separated photo lists of the table.
	private void removePhotoRef(String table, Long photoId) {
		ArrayList<String> ids = new ArrayList();
		ArrayList<String> photoString = new ArrayList<>();
		// The LIKE on the id digits also finds lists holding ids that merely contain them, such as
		// 123 for 12; the exact comparison below keeps those ids, so such rows are rewritten
		// unchanged.
		String sql = SELECT_ + "rowid" + SEP + COL_PHOTO + _FROM_ + table + _WHERE_ + COL_PHOTO + likeClause(Long.toString(photoId));
		try (Cursor cursor = readDb.rawQuery(sql, null)) {
			if ( cursor.moveToFirst() ) {
				do {
					ids.add(cursor.getString(0));
					photoString.add(cursor.getString(1));
				} while ( cursor.moveToNext() );
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		if ( ids.size() > 0 ) {
			for ( int i = 0 ; i < ids.size() ; i++ ) {
				String[] photos = photoString.get(i).split(",");
				StringBuilder photo = new StringBuilder();
				for ( String p : photos ) {
					// A non-numeric entry makes parseLong throw out of the method; the updates run
					// one by one with no transaction.
					if ( photoId != Long.parseLong(p) ) {
						if ( ! TextUtils.isEmpty(photo) ) {
							photo.append(",");
						}
						photo.append(p);
					}
				}
				try {
					ContentValues values = new ContentValues();
					values.put(COL_PHOTO, photo.toString());
					writeDb.update(table, values, "rowid" + _EQ_ + ids.get(i), null);
				}
				catch(Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * sql must select the SELECT_MEMOS columns in order.
	 */
	private ArrayList queryMemos(String sql) {
		ArrayList<MemoRecord> memos = new ArrayList();
		try (Cursor cursor = readDb.rawQuery(sql, null)) {
			if ( cursor.moveToFirst() ) {
				do {
					MemoRecord memo = new MemoRecord(cursor);
					memos.add(memo);
				} while ( cursor.moveToNext() );
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		return memos;
	}

	/**
	 * Returns an empty MemoRecord with memoId -1 when no row matches.
	 */
	public MemoRecord findMemo(long uniqId) {
		MemoRecord mem = new MemoRecord();
		String filter = _WHERE_ + COL_MEMO_UNIQID + _EQ_ + uniqId;
		String sql = SELECT_MEMOS + filter;
		try (Cursor cursor = readDb.rawQuery(sql, null)) {
			if ( cursor.moveToFirst() ) {
				mem = new MemoRecord(cursor);
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		return mem;
	}

	/**
	 * Returns each memo's raw comma separated photo list; index 4 is photo in SELECT_MEMOS order,
	 * and empty lists are left out.
	 */
	private ArrayList findMemoPhotosByShop(long shopUniq) {
		ArrayList<String> photos = new ArrayList<>();
		String filter = _WHERE_ + COL_MEMO_SHOPUNIQ + _EQ_ + shopUniq;
		String sql = SELECT_MEMOS + filter;
		try (Cursor cursor = readDb.rawQuery(sql, null)) {
			if ( cursor.moveToFirst() ) {
				do {
					String photo = cursor.getString(4);
					if ( ! TextUtils.isEmpty(photo) ) {
						photos.add(photo);
					}
				} while ( cursor.moveToNext() );
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		return photos;
	}

	/**
	 * Icons are keyed by the uniqid column, whose name equals COL_MEMO_UNIQID.
	 */
	public void deleteIcon(long uniq) {
		writeDb.beginTransaction();
		try {
			writeDb.delete(iconTable, COL_MEMO_UNIQID + _EQ_ + uniq, null);
			writeDb.setTransactionSuccessful();
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		finally {
			writeDb.endTransaction();
		}
	}
	
	/**
	 * Removes the photo blob only; the matching icon is removed separately by deleteIcon.
	 */
	public void deletePhoto(long uniq) {
		writeDb.beginTransaction();
		try {
			writeDb.delete(photoTable, "uniqid" + _EQ_ + uniq, null);
			writeDb.setTransactionSuccessful();
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		finally {
			writeDb.endTransaction();
		}
	}

	// Deletes the photos listed in one comma separated list that do not appear in the other.
	public void deletePhotosNotIn(boolean swap, String first, String second) {
		if ( first == null ) {
			first = "";
		}
		if ( second == null ) {
			second = "";
		}
		// Without swap, ids in first missing from second are deleted: first "1,2,3" and second "2"
		// delete photos 1 and 3. With swap, the roles reverse.
		String[] ids = (swap ? second : first).split(SEP);
		if ( ! swap ) {
			// first is reused to hold whichever list is being kept.
			first = second;
		}
		List<String> kept = Arrays.asList(first.split(SEP));
		if ( ids.length > 0 ) {
			for ( String id : ids ) {
				if ( ! kept.contains(id) ) {
					deletePhoto(MemoArchive.parseId(id));
				}
			}
		}
	}

	/**
	 * -1, the id of an unsaved MemoRecord, deletes nothing.
	 */
	public void deleteMemo(long uniqId) {
		if ( uniqId != - 1 ) {
			writeDb.beginTransaction();
			try {
				writeDb.delete(memoTable, COL_MEMO_UNIQID + _EQ_ + uniqId, null);
				writeDb.setTransactionSuccessful();
			}
			catch(Exception e) {
				e.printStackTrace();
			}
			finally {
				writeDb.endTransaction();
			}
		}
	}

	/**
	 * Deletes every memo of the shop; -1 is ignored.
	 */
	private void deleteMemosOfShop(long shopUniq) {
		if ( shopUniq != -1 ) {
			writeDb.beginTransaction();
			try {
				writeDb.delete(memoTable, COL_MEMO_SHOPUNIQ + _EQ_ + shopUniq, null);
				writeDb.setTransactionSuccessful();
			}
			catch(Exception e) {
				e.printStackTrace();
			}
			finally {
				writeDb.endTransaction();
			}
		}
	}
	
	private void deleteInfoOfShop(long shopUniq) {
		deleteInfo(COL_INFO_SHOPUNIQ + _EQ_ + shopUniq);
	}
	
	/**
	 * cond is a raw where clause passed straight to delete.
	 */
	private void deleteInfo(String cond) {
		writeDb.beginTransaction();
		try {
			writeDb.delete(infoTable, cond, null);
			writeDb.setTransactionSuccessful();
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		finally {
			writeDb.endTransaction();
		}
	}

	/**
	 * Deletes every shop row with this shopUniq; -1 is ignored.
	 */
	public void deleteShopByUniq(long uniqId) {
		if ( uniqId != - 1 ) {
			writeDb.beginTransaction();
			try {
				writeDb.delete(shopTable, COL_SHOPUNIQ + _EQ_ + uniqId, null);
				writeDb.setTransactionSuccessful();
			}
			catch(Exception e) {
				e.printStackTrace();
			}
			finally {
				writeDb.endTransaction();
			}
		}
	}
	
	/**
	 * Returns the rowid of the saved row or -1. rowId -1 inserts under a new rowid, a rowId that
	 * exists is updated, and a rowId that does not exist is inserted under that same rowid.
	 */
	public long saveShop(ShopRecord shop) {
		writeDb.beginTransaction();
		final String rid = "rowid";
		try {
			ContentValues values = new ContentValues();
			values.put(COL_GROUPID, shop.groupId);
			values.put(COL_PLACEWIDE, shop.placeWide);
			values.put(COL_PLACELOCAL, shop.placeLocal);
			values.put(COL_GENRE, shop.genre);
			values.put(COL_NAME, shop.name);
			values.put(COL_ADDRESS, shop.address);
			values.put(COL_TEL, shop.tel);
			values.put(COL_BUSINESSHOURS, shop.businessHours);
			values.put(COL_HOLIDAY, shop.holiday);
			values.put(COL_MEMO, shop.memo);
			values.put(COL_DINING, shop.dining);
			values.put(COL_PHOTO, shop.photo);
			values.put(COL_VISITED, shop.visited ? 1 : 0);
			values.put(COL_RANK, shop.rank);
			values.put(COL_SHOPUNIQ, shop.shopUniq);
			values.put(COL_RALLY, shop.rally);
			values.put(COL_DATE, shop.date);
			values.put(COL_RECOMMEND, shop.recommend);
			long id;
			// insert itself returns -1 when the row cannot be added.
			if ( shop.rowId == -1 ) {
				id = writeDb.insert(shopTable, null, values);
			}
			else {
				String sql = SELECT_ + rid + _FROM_ + shopTable + " where rowid=" + shop.rowId;
				try (Cursor cursor = writeDb.rawQuery(sql, null)) {
					if ( cursor.moveToFirst() ) {
						id = writeDb.update(shopTable, values, rid + _EQ_ + shop.rowId, null);
						// update returns the number of changed rows, so zero becomes -1 and
						// anything else the known rowid.
						if ( id > 0 ) {
							id = shop.rowId;
						}
						else {
							id = -1;
						}
					}
					else {
						// Putting rowid in the values keeps the caller's rowid instead of letting
						// SQLite pick one.
						values.put(rid, shop.rowId);
						id = writeDb.insert(shopTable, null, values);
					}
				}
				catch(Exception e) {
					e.printStackTrace();
					id = -1;
				}
			}
			// The transaction is committed even when the inner block set id to -1.
			writeDb.setTransactionSuccessful();
			return id;
		}
		catch(Exception e) {
			e.printStackTrace();
			return -1;
		}
		finally {
			writeDb.endTransaction();
		}
	}
	
	/**
	 * Inserts or updates keyed by uniqid, with the check and write in one transaction.
	 */
	public void saveMemo(MemoRecord memo) {
		ContentValues values = new ContentValues();
		values.put(COL_MEMO_UNIQID, memo.memoId);
		values.put(COL_MEMO_SHOPUNIQ, memo.shopUniq);
		values.put(COL_MEMO_DATE, memo.date);
		values.put(COL_MEMO_MEMO, memo.memo);
		values.put(COL_MEMO_PHOTO, memo.photo);
		values.put(COL_MEMO_RANK, memo.rank);
		String sql = SELECT_ + COL_MEMO_UNIQID + _FROM_ + memoTable + " where " 
				+ COL_MEMO_UNIQID + "=" + memo.memoId;
		writeDb.beginTransaction();
		try (Cursor cursor = writeDb.rawQuery(sql, null)) {
			if ( cursor.moveToFirst() ) {
				writeDb.update(memoTable, values, COL_MEMO_UNIQID + _EQ_ + memo.memoId, null);
			}
			else {
				writeDb.insert(memoTable, null, values);
			}
			writeDb.setTransactionSuccessful();
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		finally {
			writeDb.endTransaction();
		}
	}

	/**
	 * Matches rows by shop, and by date too unless replaceSame. With a match, all matching rows
	 * are overwritten only when the new id is larger than the first match's id; otherwise nothing
	 * is written. With no match the info is inserted.
	 */
	public void saveInfo(InfoRecord info, boolean replaceSame) {
		ContentValues values = new ContentValues();
		values.put(COL_INFO_UNIQID, info.infoId);
		values.put(COL_INFO_SHOPUNIQ, info.shopUniq);
		values.put(COL_INFO_DATE, info.date);
		values.put(COL_INFO_MEMO, info.memo);
		StringBuilder sql = new StringBuilder();
		sql.append(SELECT_); sql.append(COL_INFO_UNIQID); sql.append(_FROM_); sql.append(infoTable);
		sql.append(_WHERE_); sql.append(COL_INFO_SHOPUNIQ); sql.append(_EQ_); sql.append(info.shopUniq);
		// Without replaceSame a shop can hold one info row per date; with it, one info for the
		// shop replaces the others.
		if ( ! replaceSame ) {
			sql.append(_AND_); sql.append(COL_INFO_DATE); sql.append(_EQ_); sql.append(info.date);
		}
		writeDb.beginTransaction();
		try (Cursor cursor = writeDb.rawQuery(sql.toString(), null)) {
			if ( cursor.moveToFirst() ) {
				long lastId = cursor.getLong(0);
				// Example: stored id 100 and new id 150 overwrite the rows, while new id 90 leaves
				// them as they are.
				if ( info.infoId > lastId ) {
					sql = new StringBuilder();
					sql.append(COL_INFO_SHOPUNIQ); sql.append(_EQ_); sql.append(info.shopUniq);
					if ( ! replaceSame ) {
						sql.append(_AND_); sql.append(COL_INFO_DATE); sql.append(_EQ_); sql.append(info.date);
					}
					writeDb.update(infoTable, values, sql.toString(), null);
				}
			}
			else {
				writeDb.insert(infoTable, null, values);
			}
			writeDb.setTransactionSuccessful();
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		finally {
			writeDb.endTransaction();
		}
	}

	/**
	 * Memos of one shop, newest date first.
	 */
	public ArrayList memosOfShop(long shopUniq) {
		String filter = _WHERE_ + COL_MEMO_SHOPUNIQ + _EQ_ + shopUniq + " order by " + COL_MEMO_DATE + " desc";
		String sql = SELECT_MEMOS + filter;
		return queryMemos(sql);
	}

	public ArrayList queryAllMemos(boolean orderByDate) {
		String sql = SELECT_MEMOS;
		if ( orderByDate ) {
			sql += " order by " + COL_MEMO_DATE + " desc";
		}
		return queryMemos(sql);
	}

	/**
	 * Every info row; select * relies on the infotable column order that InfoRecord(Cursor) reads.
	 */
	public List listInfos() {
		ArrayList<InfoRecord> rows = new ArrayList();
		String sql = SELECT_ + "*" + _FROM_ + infoTable;
		try (Cursor cursor = readDb.rawQuery(sql, null)) {
			if ( cursor.moveToFirst() ) {
				do {
					InfoRecord info = new InfoRecord(cursor);
					rows.add(info);
				} while ( cursor.moveToNext() );
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		return rows;
	}

	/**
	 * Reassigns every shop of one group in a single update, outside any transaction.
	 */
	public void moveShopsToGroup(long groupIdFrom, long groupIdTo) {
		ContentValues values = new ContentValues();
		try {
			values.put(COL_GROUPID, groupIdTo);
			writeDb.update(shopTable, values, COL_GROUPID + _EQ_ + groupIdFrom, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	// Returns photoId when inserted, -1 when the id already exists or on error.
	public long savePhoto(long photoId, byte[] bytes) {
		long id = -1;
		writeDb.beginTransaction();
		String sql = SELECT_ + "uniqid" + _FROM_ + photoTable + " where uniqid=" + photoId;
		try (Cursor cursor = readDb.rawQuery(sql, null)) {
			// The existence check uses readDb while the transaction is open on writeDb, and only
			// the insert branch marks the transaction successful, so an existing id ends it with
			// nothing written.
			if ( ! cursor.moveToFirst() ) {
				ContentValues values = new ContentValues();
				values.put("uniqid", photoId);
				values.put("photo", bytes);
				writeDb.insert(photoTable, null, values);
				writeDb.setTransactionSuccessful();
				id = photoId;
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		finally {
			writeDb.endTransaction();
		}
		return id;
	}

	/**
	 * Returns the new id, or -1 if the insert failed.
	 */
	public long saveNewPhoto(byte[] bytes) {
		return savePhoto(nextUniqueId(), bytes);
	}
	
	/**
	 * Returns null when no photo has this id.
	 */
	public byte[] loadPhoto(long id) {
		byte[] bytes = null;
		String sql = SELECT_ + "photo" + _FROM_ + photoTable + " where uniqid=" + id;
		try (Cursor cursor = readDb.rawQuery(sql, null)) {
			if ( cursor.moveToFirst() ) {
				bytes = cursor.getBlob(0);
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		return bytes;
	}

	// Returns the cached icon, or builds one 56px high from the photo (or the default image) and caches it.
	public Bitmap loadShopBitmap(long uniqId) {
		final int MAXHEIGHT = 56;
		
		BitmapFactory.Options options = new BitmapFactory.Options();
		Bitmap bitmap;
		// A cached icon is returned as stored, with no rescaling.
		byte[] image = loadIcon(uniqId);
		if ( image != null ) {
			bitmap = BitmapFactory.decodeByteArray(image, 0, image.length, options);
		}
		else {
			image = loadPhoto(uniqId);
			if ( image != null ) {
				bitmap = BitmapFactory.decodeByteArray(image, 0, image.length, options);
			}
			else {
				bitmap = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher);
			}
			// Width scales by the same ratio as height: a 112x224 photo gives ratio 4 and a 28x56
			// icon.
			int height = bitmap.getHeight();
			float ratio = (float)height / MAXHEIGHT;
			bitmap = Bitmap.createScaledBitmap(bitmap, (int)(bitmap.getWidth() / ratio), MAXHEIGHT, true);
			ByteArrayOutputStream baos = new ByteArrayOutputStream(); 
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
			// The default image is cached under the id too, so a photo stored later under the same
			// id shows the old icon until deleteIcon removes it.
			saveIcon(uniqId, baos.toByteArray());
		}
		return bitmap;
	}
	
	/**
	 * Inserts without checking for an existing icon; loadShopBitmap calls it only after loadIcon
	 * found none.
	 */
	private void saveIcon(long uniqId, byte[] bytes) {
		writeDb.beginTransaction();
		try {
			ContentValues values = new ContentValues();
			values.put("uniqid", uniqId);
			values.put("photo", bytes);
			writeDb.insert(iconTable, null, values);
			writeDb.setTransactionSuccessful();
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		finally {
			writeDb.endTransaction();
		}
	}

	private byte[] loadIcon(long id) {
		byte[] bytes = null;
		String sql = SELECT_ + "photo" + _FROM_ + iconTable + " where uniqid=" + id;
		try (Cursor cursor = readDb.rawQuery(sql, null)) {
			if ( cursor.moveToFirst() ) {
				bytes = cursor.getBlob(0);
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		return bytes;
	}

	/**
	 * Empty when all groups are shown; an unknown id also gives an empty label, from findGroup's
	 * fresh record.
	 */
	public String currentGroupLabel() {
		return currentGroupId == -1 ? "" : findGroup(currentGroupId).label;
	}

	/**
	 * Counts all shops of the group whatever their rally; count(*) always yields one row.
	 */
	public int countShopsInGroup(long grpId) {
		int count = 0;
		String filter = _WHERE_ + COL_GROUPID + _EQ_ + grpId;
		String sql = SELECT_ + "count(*)" + _FROM_ + shopTable + filter;
		try (Cursor cursor = readDb.rawQuery(sql, null)) {
			cursor.moveToLast();
			count = cursor.getInt(0);
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		return count;
	}

	/**
	 * The shopUniq is checked first; if it is new, the first row with the exact same name and
	 * address decides between SAMEGROUP and SAMENAME by its group.
	 */
	public DuplicateCheck checkDuplicate(ShopRecord record) {
		DuplicateCheck result = DuplicateCheck.NEW;
		String filter = _WHERE_ + COL_SHOPUNIQ + _EQ_ + record.shopUniq;
		String sql = SELECT_ + COL_SHOPUNIQ + _FROM_ + shopTable + filter; 
		try (Cursor cursor = readDb.rawQuery(sql, null)) {
			if ( ! cursor.moveToFirst() ) {
				// Quotes are doubled so names such as "Joe's" stay inside the literal.
				filter = _WHERE_ + COL_NAME + _EQQ_ + escapeQuote(record.name) + _QQ_
						+ _AND_ + COL_ADDRESS + _EQQ_ + escapeQuote(record.address) + _QQ_;
				sql = SELECT_ + COL_GROUPID + _FROM_ + shopTable + filter;
				try (Cursor cursor2 = writeDb.rawQuery(sql, null)) {
					if ( cursor2.moveToFirst() ) {
						long groupId = cursor2.getLong(0);
						result = groupId == record.groupId ? DuplicateCheck.SAMEGROUP : DuplicateCheck.SAMENAME;
					}
				}
				catch(Exception e) {
					e.printStackTrace();
				}
			}
			else {
				result = DuplicateCheck.SAMEID;
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * ids are rowids. Genres are split at 、 and kept in order without deduplicating empty tokens
	 * away; a missing shop throws inside the try and ends the loop with what was gathered.
	 */
	public ArrayList collectGenres(long[] ids) {
		ArrayList<String> all = new ArrayList();
		try {
			for ( long id : ids ) {
				ShopRecord record = findShop(id);
				String[] genres = record.genre.split("、");
				for ( String genre : genres ) {
					if ( ! all.contains(genre) ) {
						all.add(genre);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return all;
	}

	/**
	 * Looks up by rowid and returns null when there is no row.
	 */
	public ShopRecord findShop(long id) {
		long[] ids = new long[1];
		ids[0] = id;
		ArrayList<ShopRecord> shops = queryShopsByRowIds(ids);
		return shops != null && shops.size() > 0 ? shops.get(0) : null;
	}
	
    /**
     * Doubles single quotes for an SQL string literal, so "Joe's" becomes "Joe''s".
     */
    private String escapeQuote(String s) {
        return s.replace(_QQ_, _QQ_ + _QQ_);
    }

	// Drops photo references in shops and memos that have no stored photo.
	public void cleanOrphans() {
		// Only references are removed; photo rows themselves are left as they are.
		ArrayList<Long> photoIds = listPhotoIds();
		
		Set<Long> shopPhotoIds = collectShopPhotoIds();
		for ( Long id : shopPhotoIds ) {
			if ( ! photoIds.contains(id) ) {
				removePhotoRef(shopTable, id);
			}
		}
		Set<Long> memoPhotoIds = memoPhotoIds();
		for ( Long id : memoPhotoIds ) {
			if ( ! photoIds.contains(id) ) {
				removePhotoRef(memoTable, id);
			}
		}
	}

	/**
	 * Union of ids referenced by shops and memos, in no set order; it does not read the photo
	 * table.
	 */
	public ArrayList allPhotoIds() {
		Set<Long> ids = collectShopPhotoIds();
		ids.addAll(memoPhotoIds());
		return new ArrayList<>(ids);
	}
	
	/**
	 * Reads all shops with no group or rally filter; entries that do not parse as numbers are
	 * skipped.
	 */
	private Set<Long> collectShopPhotoIds() {
		Set<Long> photoIds = new HashSet<>();
		List<ShopRecord> shops = queryAllShops();
		for (ShopRecord shop : shops) {
			if (!TextUtils.isEmpty(shop.photo)) {
				String[] photos = shop.photo.split(SEP);
				for (String photo : photos) {
					try {
						long id = Long.parseLong(photo);
						photoIds.add(id);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
		return photoIds;
	}
	
	private Set<Long> memoPhotoIds() {
		Set<Long> photoIds = new HashSet<>();
		List<MemoRecord> memos = queryAllMemos(false);
		for (MemoRecord memo : memos) {
			if (!TextUtils.isEmpty(memo.photo)) {
				String[] photos = memo.photo.split(SEP);
				for (String photo : photos) {
					try {
						long id = Long.parseLong(photo);
						photoIds.add(id);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
		return photoIds;
	}

	/**
	 * Every shop row with no group or rally filter and no order by clause.
	 */
	public ArrayList<ShopRecord> queryAllShops() {
		ArrayList<ShopRecord> rows = new ArrayList();
		try (Cursor cursor = readDb.rawQuery(SELECT_ALL_SHOPS, null)) {
			if ( cursor.moveToFirst() ) {
				do {
					ShopRecord shop = new ShopRecord(cursor);
					rows.add(shop);
				} while ( cursor.moveToNext() );
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		return rows;
	}

	// Returns the numbers after the first comma of the tel field of the last rally shop in the group.
	public String[] splitGroupTel(long groupId) {
		// When several high-rally shops exist, the one met last in cursor order wins.
		String tel = null;
		String filter = _WHERE_ + COL_GROUPID + _EQ_ + groupId;
		String sql = SELECT_ + COL_TEL + SEP + COL_RALLY + _FROM_ + shopTable + filter;
		try (Cursor cursor = readDb.rawQuery(sql, null)) {
			if ( cursor.moveToFirst() ) {
				do {
					if ( isRallyHigh(cursor.getInt(1)) ) {
						tel = cursor.getString(0);
					}
				} while ( cursor.moveToNext() );
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		String[] part = null;
		if ( tel != null ) {
			// Example: tel "03-1234,1,2,3" gives ["1","2","3"]; no comma, or one at index 0, gives
			// null.
			int comma = tel.indexOf(",");
			if ( comma > 0 ) {
				String telDial = tel.substring(comma + 1);
				part = telDial.split(",");
			}
		}
		return part;
	}

	/**
	 * The shop is read first because its photo list is needed after the row is gone; an unknown
	 * uniqId leaves shop null and the photo access throws.
	 */
	public void deleteShop(long uniqId) {
		ShopRecord shop = findShopByUniq(uniqId);
		deleteShopByUniq(uniqId);
		// An empty photo field splits into one empty string, which the next check skips.
		String[] photos = shop.photo.split(",");
		if ( ! TextUtils.isEmpty(photos[0]) ) {
			for ( String photo : photos ) {
				long photoId = MemoArchive.parseId(photo);
				deletePhoto(photoId);
				deleteIcon(photoId);
			}
		}
		// Memo photo lists are collected before the memos are deleted, since they cannot be read
		// afterwards.
		ArrayList<String> photoStrings = findMemoPhotosByShop(uniqId);
		deleteMemosOfShop(uniqId);
		deleteInfoOfShop(uniqId);
		if ( ! photoStrings.isEmpty() ) {
			for ( String s : photoStrings ) {
				String[] ids = s.split(",");
				if ( ids.length > 0 ) {
					for ( String idStr : ids ) {
						long id = MemoArchive.parseId(idStr);
						// Memo photos have their blobs removed but not their icons, and ids that
						// parse to -1 are skipped.
						if ( id != -1 ) {
							deletePhoto(id);
						}
					}
				}
			}
		}
	}

	public Bitmap defaultShopBitmap() {
		return BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher);
	}

	/**
	 * rank holds bit flags. Rows having any mask bit are collected first, then cleared in one
	 * write transaction keyed by keyName; rank 6 with mask 2 becomes 4.
	 */
	public void clearRankBits(int mask, String keyName, String tableName) {
		Map<Long, Integer> map = new HashMap<>();
		readDb.beginTransaction();
		try {
			String sql = SELECT_ + keyName + SEP + COL_RANK + _FROM_ + tableName;
			try (Cursor cursor = readDb.rawQuery(sql, null)) {
				if (cursor.moveToFirst()) {
					do {
						int rank = cursor.getInt(1);
						long key = cursor.getLong(0);
						// Only rows that actually carry a bit of the mask are rewritten.
						if ((rank & mask) != 0) {
							map.put(key, rank);
						}
					} while (cursor.moveToNext());
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		finally {
			readDb.endTransaction();
		}
		writeDb.beginTransaction();
		try {
			Iterator<Long> iterator = map.keySet().iterator(); 
			while (iterator.hasNext()) {
				Long id = iterator.next();
				ContentValues values = new ContentValues();
				int rank = map.get(id);
				rank &= ~mask;
				values.put(COL_RANK, rank);
				writeDb.update(tableName, values, keyName + _EQ_ + id, null);
			}
			writeDb.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			writeDb.endTransaction();
		}
	}

	/**
	 * Clears the bits on shops keyed by shopuniq and on memos keyed by uniqid.
	 */
	public void clearRankFlag(int mask) {
		clearRankBits(mask, COL_SHOPUNIQ, shopTable);
		clearRankBits(mask, COL_MEMO_UNIQID, memoTable);
	}

	/**
	 * For each of visited, memo, photo, rank and rally where shop differs from update, writes
	 * shop's value to the row at shop.rowId. Returns true when something was sent, without
	 * checking how many rows changed.
	 */
	public boolean updateShopFields(ShopRecord shop, ShopRecord update) {
		ContentValues values = new ContentValues();
		if ( shop.visited != update.visited ) {
			values.put(COL_VISITED, shop.visited);
		}
		if ( ! shop.memo.equals(update.memo) ) {
			values.put(COL_MEMO, shop.memo);
		}
		if ( ! shop.photo.equals(update.photo) ) {
			values.put(COL_PHOTO, shop.photo);
		}
		if ( shop.rank != update.rank ) {
			values.put(COL_RANK, shop.rank);
		}
		if ( shop.rally != update.rally ) {
			values.put(COL_RALLY, shop.rally);
		}
		if ( values.size() > 0 ) {
			try {
				writeDb.update(shopTable, values, "rowid" + _EQ_ + shop.rowId, null);
				return true;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return false;
	}

	/**
	 * Applies values to every shop with this shopUniq, only if such a shop exists.
	 */
	public void updateShopsOfShopUniq(long uniqId, ContentValues values) {
		writeDb.beginTransaction();
		try {
			String sql = SELECT_ + "rowid" + _FROM_ + shopTable + _WHERE_ + COL_SHOPUNIQ + _EQ_ + uniqId;
			try (Cursor cursor = writeDb.rawQuery(sql, null)) {
				if ( cursor.moveToFirst() ) {
					writeDb.update(shopTable, values, COL_SHOPUNIQ + _EQ_ + uniqId, null);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			writeDb.setTransactionSuccessful();
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		finally {
			writeDb.endTransaction();
		}
	}

	/**
	 * Shops with rally 4 or more are left out of queryShops and the token and place lists, and are
	 * the ones listHighRallyShops and splitGroupTel look at.
	 */
	public boolean isRallyHigh(int rally) {
		return rally >= 4;
	}

	// Re-saves places without coordinates under their cleaned address when needed.
	public ArrayList fixMapPlaces() {
		ArrayList<GeoPlace> places = new ArrayList<>();
		// Picks places whose latitude is 0 or exactly 10000.0. The result holds the unchanged
		// places and the cleaned replacements, so a stored "A\nB" is deleted and saved again as "A
		// B" at 0,0.
		String sql = SELECT_ + COL_ADDRESS + SEP + COL_LATITUDE + SEP + COL_LONGITUDE + _FROM_ + mapTable
				+ _WHERE_ + COL_LATITUDE + _EQ0 + _OR_ + COL_LATITUDE + "=10000.0";
		try (Cursor cursor = readDb.rawQuery(sql, null)) {
			if ( cursor.moveToFirst() ) {
				do {
					places.add(new GeoPlace(cursor));
				} while ( cursor.moveToNext() );
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		ArrayList<GeoPlace> newPlaces = new ArrayList<>();
		for ( GeoPlace pos : places ) {
			// The stored address is looked up and deleted as it is: findMapPlace and deleteMapPlace
			// strip it, so they would miss a row that still has control characters or quotes.
			String[] stored = { pos.address };
			// A row already gone, for example a duplicate address removed by an earlier pass of
			// this loop, is returned as it is.
			if ( DatabaseUtils.queryNumEntries(readDb, mapTable, COL_ADDRESS + "=?", stored) == 0 ) {
				newPlaces.add(pos);
				continue;
			}
			// An address with nothing to strip needs no rewrite.
			if ( pos.address.equals(stripControlChars(pos.address)) ) {
				newPlaces.add(pos);
				continue;
			}
			writeDb.delete(mapTable, COL_ADDRESS + "=?", stored);
			GeoPlace place = new GeoPlace(stripControlChars(pos.address));
			saveMapPlace(place);
			newPlaces.add(place);
		}
		return newPlaces;
	}

	/**
	 * Empties all seven tables in one transaction and restores the default group.
	 */
	public void resetDatabase() {
		try {
			writeDb.beginTransaction();
			writeDb.execSQL("DELETE FROM " + groupTable);
			writeDb.execSQL("DELETE FROM " + shopTable);
			writeDb.execSQL("DELETE FROM " + photoTable);
			writeDb.execSQL("DELETE FROM " + iconTable);
			writeDb.execSQL("DELETE FROM " + mapTable);
			writeDb.execSQL("DELETE FROM " + memoTable);
			writeDb.execSQL("DELETE FROM " + infoTable);
			ContentValues values = defaultGroupValues();
			writeDb.insert(groupTable, null, values);
			writeDb.setTransactionSuccessful();
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		finally {
			writeDb.endTransaction();
			// VACUUM runs after the transaction has ended, since SQLite does not allow it inside
			// one; it sits in finally, so it also runs when clearing failed.
			writeDb.execSQL("VACUUM");
		}
	}

	/**
	 * Each info text followed by a newline, or an empty string when the shop has none.
	 */
	public String concatInfoMemos(long shopUniq) {
		StringBuilder comment = new StringBuilder();
		String filter = _WHERE_ + COL_INFO_SHOPUNIQ + _EQ_ + shopUniq;
		String sql = SELECT_ + COL_INFO_MEMO + _FROM_ + infoTable + filter;
		try (Cursor cursor = readDb.rawQuery(sql, null)) {
			if ( cursor.moveToFirst() ) {
				do {
					String memo = cursor.getString(0);
					comment.append(memo);
					comment.append("\n");
				} while ( cursor.moveToNext() );
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		return comment.toString();
	}
	
	/**
	 * -1 clears the cache and rebuilds it from the sel flags; any other id limits queries to that
	 * group alone, whatever its sel flag.
	 */
	public void setCurrentGroup(long grpId) {
		currentGroupId = grpId;
		if ( currentGroupId == -1 ) {
			resetFilter();
			sqlFilter = buildGroupFilter();
		}
		else {
			// This replaces the cache, so later buildGroupFilter calls return it unchanged.
			sqlFilter = _WHERE_ + COL_GROUPID + _EQ_ + currentGroupId;
		}
	}

	/**
	 * Reads the rank of each shop, then sets or clears the mask bits in one write transaction;
	 * with on, rank 4 and mask 1 give 5.
	 */
	public void setRankFlags(int mask, ArrayList<Long> shopUniqs, boolean on) {
		Map<Long, Integer> ranks = new HashMap<>();
		final String where = _WHERE_ + COL_SHOPUNIQ + _EQ_ + _QQ_;
		readDb.beginTransaction();
		try {
			for ( Long shopUniq : shopUniqs ) {
				try (Cursor cursor = readDb.rawQuery(SELECT_ + COL_RANK + _FROM_ + shopTable + where + shopUniq.toString() + _QQ_, null)) {
					if ( cursor.moveToFirst() ) {
						ranks.put(shopUniq, cursor.getInt(0));
					}
				}
				catch(Exception e) {
					e.printStackTrace();
				}
			}
		}
		finally {
			readDb.endTransaction();
		}
		writeDb.beginTransaction();
		try {
			for ( Long shopUniq : shopUniqs ) {
				ContentValues values = new ContentValues();
				// A shopUniq with no row has no entry, so unboxing throws, the transaction is not
				// marked successful and no rank is written for any shop.
				int rank = ranks.get(shopUniq);
				values.put(COL_RANK, on ? (rank | mask) : (rank & ~mask));
				writeDb.update(shopTable, values, COL_SHOPUNIQ + _EQ_ + shopUniq, null);
			}
			writeDb.setTransactionSuccessful();
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		finally {
			writeDb.endTransaction();
		}
	}

	/**
	 * Follows memo to shopUniq to shop rowid; -1 when either lookup finds nothing.
	 */
	public long findRowIdByMemo(long memoUniq) {
		long uniq = -1;
		String sql = SELECT_ + COL_SHOPUNIQ + _FROM_ + memoTable + _WHERE_ + COL_MEMO_UNIQID + "=" + memoUniq;
		try (Cursor cursor = readDb.rawQuery(sql, null)) {
			if ( cursor.moveToFirst() ) {
				uniq = cursor.getLong(0);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		long recId = -1;
		// When the memo was not found, uniq is still -1 and this query looks for shopuniq=-1.
		sql = SELECT_ + "rowid" + _FROM_ + shopTable + _WHERE_ + COL_SHOPUNIQ + _EQ_ + uniq;
		try (Cursor cursor = readDb.rawQuery(sql, null)) {
			if ( cursor.moveToFirst() ) {
				recId = cursor.getLong(0);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return recId;
	}

	/**
	 * shopUniq of each high-rally shop, in the given group or, for -1, in the cached group clause.
	 */
	public ArrayList<Long> listHighRallyShops(long groupId) {
		ArrayList<Long> uniqs = new ArrayList<>();
		String sql;
		if ( groupId == -1 ) {
			// rally!=0 narrows the rows read, and isRallyHigh below keeps only values of 4 or
			// more.
			sql = SELECT_ + COL_SHOPUNIQ + SEP + COL_RALLY + _FROM_ + shopTable + buildGroupFilter() + _AND_ + COL_RALLY + _NE0;
		}
		else {
			sql = SELECT_ + COL_SHOPUNIQ + SEP + COL_RALLY + _FROM_ + shopTable + _WHERE_ + COL_GROUPID + _EQ_ + groupId + _AND_ + COL_RALLY + _NE0;
		}
		try (Cursor cursor = readDb.rawQuery(sql, null)) {
			if ( cursor.moveToFirst() ) {
				do {
					int rally = cursor.getInt(1);
					if ( isRallyHigh(rally) ) {
						long shopUniq = cursor.getLong(0);
						uniqs.add(shopUniq);
					}
				} while ( cursor.moveToNext() );
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		return uniqs;
	}

	/**
	 * Visited shops of the group, counted whatever their rally.
	 */
	public int countVisitedShops(long groupId) {
		int count = 0;
		String sql = SELECT_ + "count(*) " + _FROM_ + shopTable + _WHERE_ + COL_GROUPID + _EQ_ + groupId + _AND_ + COL_VISITED + _EQ_ + 1;
		try (Cursor cursor = readDb.rawQuery(sql, null)) {
			cursor.moveToLast();
			count = cursor.getInt(0);
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		return count;
	}

	/**
	 * Number of memo rows across all shops.
	 */
	public int countMemos() {
		int count = 0;
		String sql = SELECT_ + "count(*)" + _FROM_ + memoTable;
		try (Cursor cursor = readDb.rawQuery(sql, null)) {
			cursor.moveToLast();
			count = cursor.getInt(0);
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		return count;
	}
}
