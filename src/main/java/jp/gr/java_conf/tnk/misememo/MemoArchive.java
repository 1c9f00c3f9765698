/*
 * Moves shop memo data between ShopDatabase and external files: ZIP archives holding one JSON
 * entry plus JPEG photo entries, and comma-separated text. Export builds a list whose first
 * element is the JSON text and whose later elements are photo ids; writeZipEntries turns that list
 * into a deflated "MiseMemo.json" entry followed by stored "<id>.jpg" entries. Import reads the
 * whole ZIP first, saving photos as their entries arrive, then importJson restores groups, shops,
 * coordinates, memos, info records and tags in that order. ImportResult carries counts, duplicate
 * name lists, title and message back to the caller.
 */
package jp.gr.java_conf.tnk.misememo;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import androidx.exifinterface.media.ExifInterface;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class MemoArchive {

	/**
	 * Counts from one import: totalCount is rows or shops seen, addedCount those saved,
	 * duplicateCount those skipped as SAMEID or SAMEGROUP. The two name strings are built by
	 * appendName, and tagWords stays null unless the archive held a non-empty tag array.
	 */
	public static class ImportResult {
		public int addedCount = 0;
		public int totalCount = 0;
		public int duplicateCount = 0;
		public String title = "";
		public String message = "";
		public String sameNames = "";
		public String sameGroupNames = "";
		public String tagWords;
		public ImportResult(){}
		public ImportResult(String title, String message){
			this.title = title;
			this.message = message;
		}
	}

	/**
	 * Photo entries are written to the database while the ZIP is read, before any JSON is parsed;
	 * an unreadable ZIP yields an empty string and so an all-zero result.
	 */
	public static ImportResult importFromZipUri(Context ctx, ShopDatabase repo, Uri uri, String currentTags){
		String jsonString = readZipFromUri(ctx, repo, uri);
		return importJson(repo, jsonString, currentTags);
	}

	/**
	 * The path may be a local file or, when absent, a download address; see readZipFromPath.
	 */
	public static ImportResult importFromPath(ShopDatabase repo, String sdPath, String currentTags){
		String jsonString = readZipFromPath(repo, sdPath);
		return importJson(repo, jsonString, currentTags);
	}

	/**
	 * A missing first line throws on readLine and lands in the outer catch, returning an empty
	 * result. Rows that throw inside the loop are skipped but still counted in totalCount.
	 */
	public static ImportResult importCsv(Context ctx, ShopDatabase repo, Uri uri, boolean withGroup){
		ImportResult ret = new ImportResult();
		try (InputStream openStream = ctx.getContentResolver().openInputStream(uri);
			 InputStreamReader streamReader = new InputStreamReader(openStream);
			 BufferedReader input = new BufferedReader(streamReader))
		{
			String line;
			String data[];
			// Spaces are stripped from both sides and contains is used, so a header written by
			// writeCsvHeader, which adds a memo column after the same prefix, is accepted too.
			if(input.readLine().replace(" ", "").contains(buildCsvHeader(ctx, false).replace(" ", ""))){
				StringBuilder sameNames = new StringBuilder();
				StringBuilder sameGroupNames = new StringBuilder();
				while ((line = input.readLine()) != null) {
					try {
						data = line.split(",");
						long gid = 0;
						// Column 1 is the group label; a label not yet in the database gets a new
						// group, whose id is read from the record after saveGroup. Without
						// withGroup, or with an empty or "none" label, the shop goes to group 0.
						if(withGroup && !TextUtils.isEmpty(data[1].trim()) && !data[1].trim().equals(ctx.getString(R.string.none))){
							gid = repo.findGroupIdByLabel(data[1].trim());
							if(gid == -1){
								ShopDatabase.GroupRecord group = new ShopDatabase.GroupRecord(true, data[1].trim());
								repo.saveGroup(group);
								gid = group.groupId;
							}
						}
						// Fields are trimmed after the group lookup, because exportCsv writes " ,"
						// between columns and leaves a trailing space on each value.
						for(int i = 0 ; i < data.length ; i++) data[i] = data[i].trim();
						ShopDatabase.ShopRecord record = new ShopDatabase.ShopRecord(gid, data);
						// Reverses exportCsv, which writes commas inside dining as the full-width
						// slash so they do not split the row.
						record.dining = record.dining.replace("／", ",");
						// SAMEID and SAMEGROUP rows are not saved and are counted as duplicates;
						// SAMENAME rows are listed by name and then saved like NEW ones. Only
						// saves that do not return -1 raise addedCount.
						switch (repo.checkDuplicate(record)) {
							case SAMEID:
							case SAMEGROUP: ret.duplicateCount++; appendName(sameGroupNames, record.name); break;
							case SAMENAME: appendName(sameNames, record.name);
								// fall through
							case NEW:
								if(repo.saveShop(record) != -1)
									ret.addedCount++;
								break;
						}
					}
					catch (Exception e) { e.printStackTrace(); }
					ret.totalCount++;
				}
				ret.sameNames = sameNames.toString();
				ret.sameGroupNames = sameGroupNames.toString();
			}
			else ret.message = ctx.getString(R.string.miss_csv_format);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * 先頭にJSON文字列、続けて写真IDを並べたリストを作る
	 */
	private static ArrayList buildExportEntries(ShopDatabase repo, ImportResult result, String currentTags, boolean jsonOnly) {
		// Returns an empty list when there are no shops, and then no other table is read.
		ArrayList arFileName = new ArrayList<String>();
		ArrayList arShop = repo.queryAllShops();
		if (arShop.size() > 0) {
			// Called only when shops exist, and before the other tables are queried.
			repo.cleanOrphans();
			List arGroup = repo.listGroups();
			List arCoord = repo.queryMapPlaces();
			List arMemo = repo.queryAllMemos(false);
			List arNewInfo = repo.listInfos();
			JSONArray jsGroup = new JSONArray();
			if(arGroup.size() > 0) for(ShopDatabase.GroupRecord header : (List<ShopDatabase.GroupRecord>)arGroup) jsGroup.put(header.toJson());
			JSONArray jsShop = new JSONArray();
			for(ShopDatabase.ShopRecord record : (ArrayList<ShopDatabase.ShopRecord>)arShop) jsShop.put(record.toJson());
			JSONArray jsCoord = new JSONArray();
			if(arCoord.size() > 0) for(ShopDatabase.GeoPlace place : (List<ShopDatabase.GeoPlace>)arCoord) jsCoord.put(place.toJson());
			JSONArray jsMemo = new JSONArray();
			if(arMemo.size() > 0) for(ShopDatabase.MemoRecord memo : (List<ShopDatabase.MemoRecord>)arMemo) jsMemo.put(memo.toJson());
			JSONArray jsNewInfo = new JSONArray();
			if(arNewInfo.size() > 0) for(ShopDatabase.InfoRecord info : (List<ShopDatabase.InfoRecord>)arNewInfo) jsNewInfo.put(info.toJson());
			// "group" and "shop" are always written, while "coordinate", "dailymemo" and "newinfo"
			// appear only when non-empty; importJson reads these same keys and tolerates the
			// optional ones being absent.
			JSONObject jsRoot = new JSONObject();
			try {
				jsRoot.put("group", jsGroup);
				jsRoot.put("shop", jsShop);
				if(jsCoord.length() > 0) jsRoot.put("coordinate", jsCoord);
				if(jsMemo.length() > 0) jsRoot.put("dailymemo", jsMemo);
				if(jsNewInfo.length() > 0) jsRoot.put("newinfo", jsNewInfo);
				jsRoot.put("title", result.title);
				jsRoot.put("mess", result.message);
				// currentTags must be JSON array text; if parsing fails the exception is caught
				// here and only the tag key is lost, since it is the last one put.
				if(currentTags.length() > 0) jsRoot.put("tagwords", new JSONArray(currentTags));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			arFileName.add(jsRoot.toString());
			// With jsonOnly true the list holds only the JSON, so no photos are archived.
			if(!jsonOnly) {
				// Every stored photo id is listed, not only those referenced by shops.
				List arId = repo.allPhotoIds();
				for (Long id : (ArrayList<Long>) arId)
					arFileName.add(Long.toString(id));
			}
		}
		return arFileName;
	}

	/**
	 * The output stream comes from the application instance's resolver, and the ZIP is closed by
	 * the try block whether or not writing succeeds.
	 */
	public static boolean exportZipToUri(ShopDatabase repo, Uri uri, ArrayList arFileName, boolean withPhotos){
		Context ctx = MiseApp.getInstance();
		try (ZipOutputStream zout = new ZipOutputStream(ctx.getContentResolver().openOutputStream(uri))) {
			return writeZipEntries(repo, zout, arFileName, withPhotos);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Returns false without touching the file when external storage is not mounted; an existing
	 * file at the path is deleted before writing.
	 */
	public static boolean exportZipToFile(ShopDatabase repo, String path, ArrayList arFileName, boolean withPhotos){
		boolean bln = false;
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			File file = new File(path);
			if (file.exists()) file.delete();
			try(ZipOutputStream zout = new ZipOutputStream(new FileOutputStream(path))) {
				bln = writeZipEntries(repo, zout, arFileName, withPhotos);
			} catch (Exception e) {
				bln = false;
				e.printStackTrace();
			}
		}
		return bln;
	}

	/**
	 * Exports a chosen set of shops: groups are added once per group id, and a coordinate is added
	 * for each shop whose address has a map place. Photo ids are appended as they are found and
	 * the JSON is inserted at index 0 last, giving the same layout as buildExportEntries; an empty
	 * shop list gives an empty list.
	 */
	public static ArrayList buildShopJson(ShopDatabase repo, ArrayList arShop, boolean withTags, boolean hasMemo, boolean hasMemoRec, boolean hasPhoto){
		ArrayList arFileName = new ArrayList();
		JSONArray jsGroup = new JSONArray();
		JSONArray jsCoord = new JSONArray();
		List listGroup = new ArrayList();
		for(ShopDatabase.ShopRecord record : (ArrayList<ShopDatabase.ShopRecord>)arShop){
			ShopDatabase.GroupRecord header = repo.findGroup(record.groupId);
			if(!listGroup.contains(header.groupId)){
				jsGroup.put(header.toJson());
				listGroup.add(header.groupId);
			}
			// Looked up per shop, so two shops at one address add the same place twice.
			ShopDatabase.GeoPlace place = repo.findMapPlace(record.address);
			if(place != null) jsCoord.put(place.toJson());
		}
		if (arShop.size() > 0) {
			JSONArray jsShop = new JSONArray();
			JSONArray jsMemo = new JSONArray();
			for (ShopDatabase.ShopRecord record : (ArrayList<ShopDatabase.ShopRecord>) arShop) {
				// All edits below go to the object built by ShopRecord(record), not to the list
				// element itself.
				ShopDatabase.ShopRecord shallow = new ShopDatabase.ShopRecord(record);
				// withTags keeps only the low 16 bits of rank, e.g. 0x12345 becomes 0x2345. Otherwise
				// rank is cleared.
				if (withTags) shallow.rank &= 0xffff;
				else shallow.rank = 0;
				if (!hasMemo) shallow.memo = "";
				if (!hasPhoto) {
					shallow.photo = "";
				}
				// Splitting an empty string gives one empty element, which the check on photos[0]
				// uses to skip shops without photos.
				String photos[] = shallow.photo.split(",");
				StringBuilder photoRef = new StringBuilder();
				if (!TextUtils.isEmpty(photos[0])) {
					for (String photo : photos) {
						arFileName.add(photo);
						ShopTextUtils.appendCsvItem(photoRef, photo);
					}
				}
				shallow.photo = photoRef.toString();
				jsShop.put(shallow.toJson());
				// Memo ranks are masked to the low 16 bits whatever withTags says, and memo photo
				// ids are added to the list while the memo's own photo field is left as is.
				if(hasMemoRec) {
					List recMemo = repo.memosOfShop(shallow.shopUniq);
					if (recMemo.size() > 0) {
						for(ShopDatabase.MemoRecord memoRec : (List<ShopDatabase.MemoRecord>)recMemo) {
							ShopDatabase.MemoRecord shallowMemo = new ShopDatabase.MemoRecord(memoRec);
							shallowMemo.rank &= 0xffff;
							jsMemo.put(shallowMemo.toJson());
							String recPhotos[] = shallowMemo.photo.split(",");
							if (!TextUtils.isEmpty(recPhotos[0]))
								arFileName.addAll(Arrays.asList(recPhotos));
						}
					}
				}
			}
			JSONObject jsRoot = new JSONObject();
			try {
				jsRoot.put("group", jsGroup);
				jsRoot.put("shop", jsShop);
				if(jsCoord.length() > 0) jsRoot.put("coordinate", jsCoord);
				if(jsMemo.length() > 0) jsRoot.put("dailymemo", jsMemo);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			arFileName.add(0, jsRoot.toString());
		}
		return arFileName;
	}

	/**
	 * Columns follow buildCsvHeader's order, joined by " ,". Address, hours, holiday and memo go
	 * through quoteCsvField, and the memo column is added only when withMemo is set and the memo
	 * is non-empty, so rows may have 10 or 11 fields. Returns writeString's result, or false if
	 * opening or writing throws.
	 */
	public static boolean exportCsv(Context ctx, ShopDatabase repo, Uri uri, ArrayList arExport, boolean withMemo){
		StringBuilder sbBuffer = new StringBuilder();
		try(OutputStream os = ctx.getContentResolver().openOutputStream(uri)){
			for(ShopDatabase.ShopRecord record : (ArrayList<ShopDatabase.ShopRecord>)arExport){
				sbBuffer.append(record.name).append(" ,")
						.append(repo.findGroup(record.groupId).label).append(" ,")
						.append(record.placeWide).append(" ,")
						.append(record.placeLocal).append(" ,")
						.append(record.genre).append(" ,")
						.append(ShopTextUtils.quoteCsvField(record.address)).append(" ,")
						.append(record.tel).append(" ,")
						.append(ShopTextUtils.quoteCsvField(record.businessHours)).append(" ,")
						.append(ShopTextUtils.quoteCsvField(record.holiday)).append(" ,")
						.append(record.dining.replace(",", "／"));
				if(withMemo && !TextUtils.isEmpty(record.memo))
					sbBuffer.append(" ,").append(ShopTextUtils.quoteCsvField(record.memo));
				sbBuffer.append("\n");
			}
			return writeString(os, sbBuffer.toString());
		} catch (Exception e) { e.printStackTrace(); }
		return false;
	}

	/**
	 * Writes the header that includes the memo column, through its own output stream opened on the
	 * same Uri.
	 */
	public static void writeCsvHeader(Context ctx, Uri uri) {
		try(OutputStream os = ctx.getContentResolver().openOutputStream(uri)) {
			writeString(os, buildCsvHeader(ctx, true));
		} catch (Exception e) { e.printStackTrace(); }
	}

	/**
	 * Element 0 must be the JSON text. Failures inside writeImageEntry are swallowed, so true only
	 * means the loop finished, not that every photo was written.
	 */
	public static boolean writeZipEntries(ShopDatabase repo, ZipOutputStream zout, ArrayList arFileName, boolean withPhotos){
		boolean bln = false;
		try {
			// 先頭のJSONをエントリとして書き込む
			writeJsonEntry(zout, (String)arFileName.get(0));
			// Photos are written only when withPhotos is set, and only that branch returns true.
			if(withPhotos) {
				for (int i = 1; i < arFileName.size(); i++)
					writeImageEntry(repo, zout, (String) arFileName.get(i));
				bln = true;
			}
		} catch (IOException e) {
			e.printStackTrace();
			bln = false;
		}
		return bln;
	}

	/**
	 * Column order here must match exportCsv and the index importCsv uses for the group label
	 * (column 1).
	 */
	private static String buildCsvHeader(Context ctx, boolean withMemo) {
		StringBuilder ret = new StringBuilder(ctx.getString(R.string.item_name));
		ret.append(" ,").append(ctx.getString(R.string.item_group))
				.append(" ,").append(ctx.getString(R.string.item_placewide))
				.append(" ,").append(ctx.getString(R.string.item_placelocal))
				.append(" ,").append(ctx.getString(R.string.item_genre))
				.append(" ,").append(ctx.getString(R.string.item_address))
				.append(" ,").append(ctx.getString(R.string.item_tel))
				.append(" ,").append(ctx.getString(R.string.item_businesshours))
				.append(" ,").append(ctx.getString(R.string.item_holiday))
				.append(" ,").append(ctx.getString(R.string.item_dining));
		if(withMemo) ret.append(" ,").append(ctx.getString(R.string.memo));
		return ret.toString();
	}

	/**
	 * The first name is prefixed with "＞" and later ones joined with "、". The separators already
	 * present are counted: for example, after 11 names there are 10, so the 12th adds "、他" instead
	 * of its name and every later call adds nothing. A name that itself contains "、" also counts
	 * toward the limit.
	 */
	private static void appendName(StringBuilder sbNames, String name){
		if(TextUtils.isEmpty(sbNames))
			sbNames.append("＞").append(name);
		else {
			int count = 0;
			for(int i = 0 ; i < sbNames.length() ; i++) if(sbNames.charAt(i) == '、') count++;
			if(count < 10)
				sbNames.append("、").append(name);
			else if(count == 10)
				sbNames.append("、他");
		}
	}

	/**
	 * The method must be set before putNextEntry because an entry with no method of its own takes
	 * the stream's current one. The entry is left open; the next putNextEntry or closing the
	 * stream finishes it.
	 */
	private static void writeJsonEntry(ZipOutputStream zout, String json) throws IOException {
		byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
		zout.setMethod(ZipOutputStream.DEFLATED);
		zout.putNextEntry(new ZipEntry("MiseMemo.json"));
		zout.write(bytes, 0, bytes.length);
	}

	/**
	 * Ids that do not parse, missing photos and any exception all skip the photo silently. The
	 * entry name "<id>.jpg" is what readJsonFromZip parses back into an id.
	 */
	private static void writeImageEntry(ShopDatabase repo, ZipOutputStream zout, String photoId) {
		long id = parseId(photoId);
		if (id != -1) {
			try {
				byte[] photo = repo.loadPhoto(id);
				if (photo != null) {
					zout.setMethod(ZipOutputStream.STORED);
					// STOREDではサイズとCRCを先に設定しておく
					ZipEntry entry = new ZipEntry(id + ".jpg");
					CRC32 crc = new CRC32();
					crc.update(photo);
					entry.setSize(photo.length);
					entry.setCrc(crc.getValue());
					zout.putNextEntry(entry);
					zout.write(photo, 0, photo.length);
				}
			} catch (Exception e) { }
		}
	}

	/**
	 * Returns -1 for null or non-numeric text, e.g. "42" gives 42 and "a" gives -1.
	 */
	public static long parseId(String str){
		long l = -1;
		try { l = Long.parseLong(str); }
		catch (Exception e) { }
		return l;
	}

	/**
	 * withPhotos is always passed as true, so success returns true; jsonOnly only decides whether
	 * photo ids were listed. Tags come from the application's tag array as JSON text.
	 */
	public static Boolean exportArchiveToUri(Context ctx, ShopDatabase repo, Uri uri, ImportResult result, boolean jsonOnly) {
		String currentTags = ((MiseApp)ctx.getApplicationContext()).loadTagArray().toString();
		ArrayList arModel = buildExportEntries(repo, result, currentTags, jsonOnly);
		return arModel != null ? exportZipToUri(repo, uri, arModel, true) : false;
	}

	/**
	 * Always includes photos, and asks the media scanner to index the path after the write
	 * attempt, whether or not it succeeded.
	 */
	public static Boolean exportArchiveToFile(Context ctx, ShopDatabase repo, String path, ImportResult result) {
		String currentTags = ((MiseApp)ctx.getApplicationContext()).loadTagArray().toString();
		boolean bln = false;
		ArrayList arModel = buildExportEntries(repo, result, currentTags, false);
		if(arModel != null) {
			bln = exportZipToFile(repo, path, arModel, true);
			scanMediaFile(ctx, path);
		}
		return bln;
	}

	/**
	 * Overwrites the file at path; the input stream is not closed here and stays with the caller.
	 */
	public static void copyStreamToFile(InputStream is, String path) throws IOException {
		byte[] buffer = new byte[1024];
		try(FileOutputStream output = new FileOutputStream(path)) {
			int length;
			while ((length = is.read(buffer)) >= 0) {
				output.write(buffer, 0, length);
			}
		}
	}

	public static void scanMediaFile(Context context, String path) {
		String fileType = "*/*";
		if(path.contains(".txt")) fileType = "text/plain";
		else if(path.contains(".zip")) fileType = "application/zip";
		else if(path.contains(".jpg")) fileType = "image/jpeg";
		MediaScannerConnection.scanFile(context, new String[]{path}, new String[]{fileType}, MemoArchive::onScanCompleted);
	}

	/**
	 * Scan completion needs no handling.
	 */
	private static void onScanCompleted(String path, Uri uri) {
	}

	/**
	 * An empty or unparsable string returns an all-zero result with empty title and message. Shops
	 * saved before a failure in the group or shop section stay saved even though the counts are
	 * reset.
	 */
	public static ImportResult importJson(ShopDatabase repo, String jsonString, String currentTags) {
		ImportResult ret = new ImportResult();
		if (!TextUtils.isEmpty(jsonString)) {
			try {
				JSONObject jsRoot = new JSONObject(jsonString);
				try {
					JSONArray jsGroup = jsRoot.getJSONArray("group");
					for(int i = 0 ; i < jsGroup.length() ; i++) {
						JSONObject jsHeader = jsGroup.getJSONObject(i);
						repo.saveGroup(new ShopDatabase.GroupRecord(jsHeader));
					}
					JSONArray jsShop = jsRoot.getJSONArray("shop");
					int expected = 0;
					ret.totalCount = jsShop.length();
					StringBuilder sameNames = new StringBuilder();
					StringBuilder sameGroupNames = new StringBuilder();
					for(int i = 0; i < ret.totalCount; i++){
						JSONObject jsShopItem = jsShop.getJSONObject(i);
						ShopDatabase.ShopRecord record = new ShopDatabase.ShopRecord(jsShopItem, currentTags);
						ShopDatabase.DuplicateCheck dupResult = ShopDatabase.DuplicateCheck.NEW;
						// A record without a unique id gets a fresh one and is treated as NEW
						// without any duplicate check.
						if(record.shopUniq == 0) record.shopUniq = ShopDatabase.nextUniqueId();
						else dupResult = repo.checkDuplicate(record);
						// High-rally records are saved only when NEW and never counted as added or
						// duplicate; they are removed from totalCount afterwards, e.g. 10 shops
						// with 3 such records report totalCount 7.
						if(repo.isRallyHigh(record.rally)) {
							expected++;
							if (dupResult == ShopDatabase.DuplicateCheck.NEW)
								repo.saveShop(record);
							continue;
						}
						switch (dupResult) {
							case SAMEID:
							case SAMEGROUP: ret.duplicateCount++; appendName(sameGroupNames, record.name); break;
							case SAMENAME: appendName(sameNames, record.name);
								// fall through
							case NEW:
								if(repo.saveShop(record) != -1)
									ret.addedCount++;
								break;
						}
					}
					ret.totalCount -= expected;
					ret.sameNames = sameNames.toString();
					ret.sameGroupNames = sameGroupNames.toString();
					// Each optional section has its own catch, so a missing "coordinate" key does
					// not stop memos, info records or tags from being read.
					try {
						JSONArray jsCoord = jsRoot.getJSONArray("coordinate");
						for(int i = 0 ; i < jsCoord.length() ; i++){
							JSONObject jsPlace = jsCoord.getJSONObject(i);
							repo.saveMapPlace(new ShopDatabase.GeoPlace(jsPlace));
						}
					} catch (JSONException e) { e.printStackTrace(); }
					try {
						JSONArray jsMemo = jsRoot.getJSONArray("dailymemo");
						for(int i = 0 ; i < jsMemo.length() ; i++){
							JSONObject jsMemoItem = jsMemo.getJSONObject(i);
							repo.saveMemo(new ShopDatabase.MemoRecord(jsMemoItem));
						}
					} catch (JSONException e) { e.printStackTrace(); }
					try {
						JSONArray jsNewInfo = jsRoot.getJSONArray("newinfo");
						for(int i = 0 ; i < jsNewInfo.length() ; i++){
							JSONObject jsInfo = jsNewInfo.getJSONObject(i);
							repo.saveInfo(new ShopDatabase.InfoRecord(jsInfo), false);
						}
					} catch (JSONException e) { e.printStackTrace(); }
					try {
						JSONArray jsTag = jsRoot.getJSONArray("tagwords");
						// tagWords stays null when the key is missing or the array is empty, so
						// callers can tell there is nothing to merge.
						if(jsTag.length() > 0) ret.tagWords = jsTag.toString();
					} catch (JSONException e) { e.printStackTrace(); }
				} catch (JSONException e) {
					// グループ・店の読み込みに失敗したら件数を戻し、残りの項目は読まない
					ret.addedCount = 0;
					ret.totalCount = 0;
					ret.duplicateCount = 0;
				}
				// Title and message are read even when the group or shop section failed; a missing
				// key gives "".
				try {
					ret.title = jsRoot.getString("title");
				} catch (Exception e) {
					ret.title = "";
				}
				try {
					ret.message = jsRoot.getString("mess");
				} catch (Exception e) {
					ret.message = "";
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return ret;
	}

	/**
	 * Each Uri is scaled and rotated, compressed, and saved as a new photo; ids are joined with
	 * appendCsvItem in input order. Any exception for one Uri drops that photo only.
	 */
	public static String collectImageIds(ShopDatabase repo, Uri[] photoUris) {
		StringBuilder ret = new StringBuilder();
		for(Uri uri : photoUris) {
			try {
				Bitmap bitmap = loadRotatedBitmap(uri);
				byte[] bytes = ShopTextUtils.compressBitmap(bitmap);
				bitmap.recycle();
				if(bytes != null){
					long id = repo.saveNewPhoto(bytes);
					ShopTextUtils.appendCsvItem(ret, Long.toString(id));
				}
			} catch (Exception e) { e.printStackTrace(); }
		}
		return ret.toString();
	}

	/**
	 * The Uri is opened twice: the stream feeds ExifInterface and the descriptor feeds the
	 * decoder. fScale starts as min(width, 1280) and is divided by the side that becomes the
	 * output width, e.g. a 4000x3000 image with normal orientation scales by 1280/4000 = 0.32 to
	 * 1280x960. Returns null on IOException.
	 */
	private static Bitmap loadRotatedBitmap(Uri uri) {
		ContentResolver cr = MiseApp.getInstance().getContentResolver();
		try(InputStream is = cr.openInputStream(uri);
			ParcelFileDescriptor pfd = cr.openFileDescriptor(uri, "r"); )
		{
			ExifInterface exif = new ExifInterface(is);
			int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
			Bitmap bitSrc = BitmapFactory.decodeFileDescriptor(pfd.getFileDescriptor());
			float fScale = Math.min(bitSrc.getWidth(), 1280);
			Matrix matrix = new Matrix();
			matrix.reset();
			switch (orientation) {
				case ExifInterface.ORIENTATION_UNDEFINED:
					fScale /= bitSrc.getWidth();
					matrix.preScale(fScale, fScale);
					break;
				// Unknown orientation values fall into the NORMAL branch and are only scaled.
				default:
				case ExifInterface.ORIENTATION_NORMAL:
					fScale /= bitSrc.getWidth();
					matrix.preScale(fScale, fScale);
					break;
				// Rotating 90 degrees about the origin maps x into negative values; the
				// translation by the scaled height shifts the image back to non-negative
				// coordinates. With 4000x3000, fScale is 1280/3000, so the rotated width is
				// exactly 1280.
				case ExifInterface.ORIENTATION_ROTATE_90:
					fScale /= bitSrc.getHeight();
					matrix.postRotate(90, 0, 0);
					matrix.postScale(fScale, fScale);
					matrix.postTranslate(bitSrc.getHeight() * fScale, 0);
					break;
				case ExifInterface.ORIENTATION_ROTATE_180:
					fScale /= bitSrc.getWidth();
					matrix.postRotate(180, bitSrc.getWidth() / 2f, bitSrc.getHeight() / 2f);
					matrix.postScale(fScale, fScale);
					break;
				case ExifInterface.ORIENTATION_ROTATE_270:
					fScale /= bitSrc.getHeight();
					matrix.postRotate(270, 0, 0);
					matrix.postScale(fScale, fScale);
					matrix.postTranslate(0, bitSrc.getWidth() * fScale);
					break;
				case ExifInterface.ORIENTATION_FLIP_VERTICAL:
					fScale /= bitSrc.getWidth();
					matrix.postScale(fScale, -fScale);
					matrix.postTranslate(0, bitSrc.getHeight() * fScale);
					break;
				case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
					fScale /= bitSrc.getWidth();
					matrix.setScale(-fScale, fScale);
					matrix.postTranslate(bitSrc.getWidth() * fScale, 0);
					break;
				case ExifInterface.ORIENTATION_TRANSPOSE:
					fScale /= bitSrc.getHeight();
					matrix.postRotate(270, 0, 0);
					matrix.postScale(fScale, -fScale);
					break;
				case ExifInterface.ORIENTATION_TRANSVERSE:
					fScale /= bitSrc.getHeight();
					matrix.postRotate(90, 0, 0);
					matrix.postScale(fScale, -fScale);
					matrix.postTranslate(bitSrc.getHeight() * fScale, bitSrc.getWidth() * fScale);
					break;
			}
			// filter true smooths the scaled pixels; the source bitmap is not recycled here.
			return Bitmap.createBitmap(bitSrc, 0, 0, bitSrc.getWidth(), bitSrc.getHeight(), matrix, true);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Returns "" when the Uri cannot be opened or read.
	 */
	private static String readZipFromUri(Context ctx, ShopDatabase repo, Uri uri){
		try(ZipInputStream zin = new ZipInputStream(ctx.getContentResolver().openInputStream(uri))) {
			return readJsonFromZip(repo, zin);
		}catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}

	/**
	 * When the file is missing and the path lacks "mmdata", zin stays null and readJsonFromZip
	 * catches the resulting exception, so "" is returned. A download is read fully into memory
	 * before parsing.
	 */
	private static String readZipFromPath(ShopDatabase repo, String sdPath) {
		ZipInputStream zin = null;
		try {
			File file = new File(sdPath);
			if(file.exists())
				zin = new ZipInputStream(new FileInputStream(sdPath));
			else if(sdPath.contains("mmdata"))
				// ファイルが無ければ、mmdataをhttpに置き換えたアドレスから取得する
				zin = new ZipInputStream(new ByteArrayInputStream(downloadBytes(sdPath.replace("mmdata", "http"))));
			return readJsonFromZip(repo, zin);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if(zin != null) {
				try { zin.close(); } catch (Exception e) { e.printStackTrace(); }
			}
		}
		return "";
	}

	/**
	 * Each entry is buffered whole. Names containing ".json" replace jsonString, so the last such
	 * entry wins; names containing ".jpg" are saved at once as photos, and any other entry is read
	 * and dropped. The stream is closed here as well as by the callers.
	 */
	private static String readJsonFromZip(ShopDatabase repo, ZipInputStream zin){
		String jsonString = "";
		try {
			ZipEntry entry;
			while ((entry = zin.getNextEntry()) != null) {
				ByteArrayOutputStream byteArray = new ByteArrayOutputStream();
				byte[] buffer = new byte[16 * 1024];
				while (true) {
					int read = zin.read(buffer);
					if (read == -1) break;
					byteArray.write(buffer, 0, read);
				}
				zin.closeEntry();
				if (entry.getName().contains(".json")) {
					jsonString = byteArray.toString();
				}
				else if (entry.getName().contains(".jpg")) {
					// The id is the text before the first dot, e.g. "123.jpg" gives 123; an
					// unparsable name stays 0 and is skipped.
					String filename = entry.getName().substring(0, entry.getName().indexOf("."));
					long id = 0;
					try { id = Long.valueOf(filename); }
					catch (Exception e) { }
					if (id != 0) {
						repo.savePhoto(id, byteArray.toByteArray());
					}
				}
				byteArray.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if(zin != null){ try { zin.close(); } catch (IOException e) { e.printStackTrace(); } }
		}
		return jsonString;
	}

	/**
	 * Returns false for a null stream or a failed write; the stream is not closed here. getBytes
	 * uses the platform default charset.
	 */
	public static boolean writeString(OutputStream os, String content){
		boolean bln = false;
		if(os != null) {
			try {
				os.write(content.getBytes());
				bln = true;
			} catch (Exception e) { e.printStackTrace(); }
		}
		return bln;
	}

	/**
	 * Sends a plain GET and reads the whole body into memory, stopping when read returns 0 or -1.
	 * An HTTP error status makes getInputStream throw IOException, and the connection is
	 * disconnected in every case.
	 */
	private static byte[] downloadBytes(String strUrl) throws IOException {
		byte[] ret;
		byte[] buffer = new byte[1024];
		HttpURLConnection conn = (HttpURLConnection) new URL(strUrl).openConnection();
		conn.setRequestMethod("GET");
		conn.connect();
		try(InputStream is = conn.getInputStream();
			ByteArrayOutputStream stream = new ByteArrayOutputStream()){
			while (true) {
				int length = is.read(buffer);
				if (length <= 0) break;
				stream.write(buffer, 0, length);
			}
			ret = stream.toByteArray();
		} finally {
			conn.disconnect();
		}
		return ret;
	}
}
