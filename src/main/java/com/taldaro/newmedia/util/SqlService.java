/*
 * Keeps the app's local SQLite data for followed topics, watchlist stocks and their alert
 * settings, stock browsing history, favourite, loaded and read news markers, and push-notification
 * preferences. Most methods open a database through the shared DataBaseOpenHelper, run one query
 * or one transaction, and close the handle before returning. Whether Constant.getUserID is empty
 * decides between the guest tables customTopic/customStock and the logged-in tables
 * userTopic/userStock, so the same call reads or writes different rows after login. Following and
 * unfollowing are soft: rows carry operateState 'add' or 'delete' and synchState '1' while not yet
 * uploaded. The upload methods collect those pending ids as comma-separated strings, and the
 * synchronized methods set synchState back to '0' once the caller passes the same string back.
 */
package com.taldaro.newmedia.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.taldaro.newmedia.bean.BulletinBean;
import com.taldaro.newmedia.bean.LocalPushStateBean;
import com.taldaro.newmedia.bean.LocalPushTimeBean;
import com.taldaro.newmedia.bean.LocalStockBean;
import com.taldaro.newmedia.bean.TopicBean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SqlService {
	/**
	 * Every SQLiteDatabase handle used below comes from this helper; the methods ask it for a
	 * readable or writable database and close that handle themselves when done.
	 */
	private DataBaseOpenHelper dbOpenHelper;
	/**
	 * Kept so Constant.getUserID can be read on each call; the login check is repeated per method
	 * and never cached, so a login switches tables from the next call on.
	 */
	private Context context;

	public SqlService(Context context) {
		this.context = context;
		this.dbOpenHelper = new DataBaseOpenHelper(context);
	}

	/**
	 * 清空用户主题数据表
	 */
	public void clearUserTopic() {
		// Only userTopic is cleared; the guest table customTopic keeps its rows.
		SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
		db.beginTransaction();
		// Resetting the userTopic entry in SQLite's sqlite_sequence table makes AUTOINCREMENT
		// numbering restart after the delete, and both statements share one transaction so neither
		// lands alone.
		db.execSQL("update sqlite_sequence set seq=0 where name='userTopic'");// 主要是这行
		db.execSQL("delete from userTopic");
		db.setTransactionSuccessful();
		db.endTransaction();
		db.close();
	}

	/**
	 * 根据主题Id判断是否已经追踪
	 * 
	 * @return
	 * @throws SQLException
	 */
	public boolean findTopic(String subjectId) throws SQLException {
		// A row marked 'delete' does not count, so an unfollowed topic reads false even though its
		// row is still in the table.
		SQLiteDatabase db = dbOpenHelper.getReadableDatabase();
		String sql = "";
		if (TextUtils.isEmpty(Constant.getUserID(context))) {
			sql = "select subjectId from customTopic where subjectId = ? and operateState='add'";
		} else {
			sql = "select subjectId from userTopic where subjectId = ? and operateState='add'";
		}
		Cursor cursor = db.rawQuery(sql, new String[] { subjectId });
		if (cursor.moveToNext()) {
			cursor.close();
			db.close();
			return true;
		}
		cursor.close();
		db.close();
		return false;
	}

	/**
	 * 添加追踪的主题
	 * 
	 * @param tb
	 * @throws SQLException
	 */
	public void addTopic(TopicBean tb) throws SQLException {
		// Wraps the single topic in a list so the batch overload does the write inside its one
		// transaction.
		List<TopicBean> tbL = new ArrayList<TopicBean>();
		tbL.add(tb);
		addTopic(tbL);
	}

	/**
	 * 加入用户主题
	 * 
	 * @param tbL
	 * @throws SQLException
	 */
	public void addTopic(List<TopicBean> tbL) throws SQLException {
		// Each row gets operateState 'add' and synchState '1', which marks it followed and not yet
		// uploaded; that pair is exactly what uploadAddTopic selects later.
		SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
		db.beginTransaction();
		for (TopicBean tb : tbL) {
			ContentValues values = new ContentValues(3);
			values.put("subjectId", tb.getId());
			values.put("operateState", "add");
			values.put("synchState", "1");
			if (TextUtils.isEmpty(Constant.getUserID(context))) {
				// On a clash with a unique constraint, CONFLICT_REPLACE deletes the old row and
				// inserts this one, so if subjectId is the key, re-following a topic marked
				// 'delete' turns that row back to 'add'.
				db.insertWithOnConflict("customTopic", null, values,
						SQLiteDatabase.CONFLICT_REPLACE);
			} else {
				db.insertWithOnConflict("userTopic", null, values,
						SQLiteDatabase.CONFLICT_REPLACE);
			}
		}
		db.setTransactionSuccessful();
		db.endTransaction();
		db.close();
	}

	/**
	 * 将本地追踪的主题与给定的主题一起加入用户主题
	 * 
	 * @param subjectIds
	 * @throws SQLException
	 */
	public void joinTopic(String subjectIds) throws SQLException {
		// Merges the guest's followed topics into the logged-in table: every customTopic id still
		// marked 'add' is prepended to the given list, then each id is written to userTopic as
		// pending. It writes userTopic whatever the login state, and customTopic is not cleared
		// here.
		SQLiteDatabase db = dbOpenHelper.getReadableDatabase();
		String sql = "select subjectId from customTopic where operateState = 'add'";
		Cursor cursor = db.rawQuery(sql, null);
		while (cursor.moveToNext()) {
			// Example: subjectIds "7" with guest rows 3 then 5 becomes "3,7" and then "5,3,7". If
			// subjectIds starts empty, the first pass gives "3," and the trailing comma is cut
			// just below.
			subjectIds = cursor.getString(0) + "," + subjectIds;
		}
		if (subjectIds.endsWith(","))
			subjectIds = subjectIds.substring(0, subjectIds.length() - 1);
		cursor.close();
		db.close();

		// The read handle is closed before the write handle is opened, so all inserts run in their
		// own single transaction.
		db = dbOpenHelper.getWritableDatabase();
		db.beginTransaction();
		// String.split drops trailing empty parts, so "5,3,7" yields three ids; a repeated id is
		// inserted again and settled by CONFLICT_REPLACE like any other clash.
		String[] ids = subjectIds.split(",");
		for (String id : ids) {
			ContentValues values = new ContentValues(3);
			values.put("subjectId", id);
			values.put("operateState", "add");
			values.put("synchState", "1");
			db.insertWithOnConflict("userTopic", null, values,
					SQLiteDatabase.CONFLICT_REPLACE);
		}
		db.setTransactionSuccessful();
		db.endTransaction();
		db.close();
	}

	/**
	 * 删除追踪的主题
	 * 
	 * @param tb
	 */
	public boolean deleteTopic(TopicBean tb) {
		// Unfollowing rewrites the row with operateState 'delete' and synchState '1' rather than
		// removing it, so uploadDelTopic can still report it while every reader that filters on
		// 'add' stops seeing it. Returns false only when an SQLException is thrown and caught.
		try {
			SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
			db.beginTransaction();

			ContentValues values = new ContentValues(3);
			values.put("subjectId", tb.getId());
			values.put("operateState", "delete");
			values.put("synchState", "1");
			if (TextUtils.isEmpty(Constant.getUserID(context))) {
				db.insertWithOnConflict("customTopic", null, values,
						SQLiteDatabase.CONFLICT_REPLACE);
			} else {
				db.insertWithOnConflict("userTopic", null, values,
						SQLiteDatabase.CONFLICT_REPLACE);
			}
			db.setTransactionSuccessful();
			db.endTransaction();
			db.close();
			return true;
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * 同步主题
	 * 
	 * @param subjectIds
	 */
	public void synchronizedTopic(String subjectIds) {
		// Takes the comma list an upload method produced and sets synchState to '0' for each id,
		// so the next upload leaves it out. operateState is untouched, so a 'delete' row stays
		// deleted but is no longer pending.
		SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
		db.beginTransaction();
		String[] ids = subjectIds.split(",");
		for (String subjectId : ids) {
			// A failure on one id is printed and skipped, so the remaining ids are still marked
			// and the transaction still commits.
			try {
				ContentValues values = new ContentValues(1);
				values.put("synchState", "0");
				if (TextUtils.isEmpty(Constant.getUserID(context))) {
					db.update("customTopic", values, "subjectId=?",
							new String[] { subjectId });
				} else {
					db.update("userTopic", values, "subjectId=?",
							new String[] { subjectId });
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		db.setTransactionSuccessful();
		db.endTransaction();
		db.close();
	}

	/**
	 * 上传新增的追踪主题id
	 * 
	 * @return
	 * @throws SQLException
	 */
	public String uploadAddTopic() throws SQLException {
		// Collects ids that are followed but not yet uploaded into one comma-separated string for
		// the caller to send.
		SQLiteDatabase db = dbOpenHelper.getReadableDatabase();
		String sql = "", topic = "";
		if (TextUtils.isEmpty(Constant.getUserID(context))) {
			sql = "select subjectId from customTopic where synchState = '1' and operateState = 'add'";
		} else {
			sql = "select subjectId from userTopic where synchState = '1' and operateState = 'add'";
		}
		Cursor cursor = db.rawQuery(sql, null);
		while (cursor.moveToNext()) {
			// Example: rows 3 and 5 give "3,5," which the trim below turns into "3,5"; no rows
			// give an empty string, never null.
			topic += cursor.getString(0) + ",";
		}
		if (topic.endsWith(","))
			topic = topic.substring(0, topic.length() - 1);
		cursor.close();
		db.close();
		return topic;
	}

	/**
	 * 上传删了的追踪主题id
	 * 
	 * @return
	 * @throws SQLException
	 */
	public String uploadDelTopic() throws SQLException {
		// Same as uploadAddTopic but for rows marked 'delete', so unfollows can be sent apart from
		// follows.
		SQLiteDatabase db = dbOpenHelper.getReadableDatabase();
		String sql = "", topic = "";
		if (TextUtils.isEmpty(Constant.getUserID(context))) {
			sql = "select subjectId from customTopic where synchState = '1' and operateState = 'delete'";
		} else {
			sql = "select subjectId from userTopic where synchState = '1' and operateState = 'delete'";
		}
		Cursor cursor = db.rawQuery(sql, null);
		while (cursor.moveToNext()) {
			topic += cursor.getString(0) + ",";
		}
		if (topic.endsWith(","))
			topic = topic.substring(0, topic.length() - 1);
		cursor.close();
		db.close();
		return topic;
	}

	/**
	 * 查找所有主题
	 * 
	 * @return
	 * @throws SQLException
	 */
	public List<TopicBean> findAllTopic() throws SQLException {
		// Reads the whole topic catalogue from localTopic, the same for guests and logged-in
		// users.
		List<TopicBean> tbL = new ArrayList<TopicBean>();
		SQLiteDatabase db = dbOpenHelper.getReadableDatabase();
		// order by random() shuffles the rows on each call, so the returned order is not stable
		// between calls.
		String sql = "select subjectId, subjectName, summary, secuCodes, hot, followNum from localTopic order by random()";
		Cursor cursor = db.rawQuery(sql, null);
		while (cursor.moveToNext()) {
			TopicBean tb = new TopicBean();
			// Columns are read by position in the order the select names them: secuCodes fills the
			// stocks field and followNum fills follow_num.
			tb.setId(cursor.getString(0));
			tb.setName(cursor.getString(1));
			tb.setSummary(cursor.getString(2));
			tb.setStocks(cursor.getString(3));
			tb.setHot(cursor.getString(4));
			tb.setFollow_num(cursor.getString(5));
			tbL.add(tb);
		}
		cursor.close();
		db.close();
		return tbL;
	}

	/**
	 * 查找已经追踪的主题
	 * 
	 * @return
	 * @throws SQLException
	 */
	public List<TopicBean> findMyTopic() throws SQLException {
		// Joins followed ids with localTopic to fill in name, summary and counts; as an inner join
		// it drops any followed id with no localTopic row, and 'delete' rows are filtered out.
		List<TopicBean> tbL = new ArrayList<TopicBean>();
		SQLiteDatabase db = dbOpenHelper.getReadableDatabase();
		String sql = "";
		if (TextUtils.isEmpty(Constant.getUserID(context))) {
			sql = "select a.subjectId, b.subjectName, b.summary, b.secuCodes, b.hot, b.followNum from customTopic a, localTopic b where a.subjectId = b.subjectId and a.operateState = 'add'";
		} else {
			sql = "select a.subjectId, b.subjectName, b.summary, b.secuCodes, b.hot, b.followNum from userTopic a, localTopic b where a.subjectId = b.subjectId and a.operateState = 'add'";
		}
		Cursor cursor = db.rawQuery(sql, null);
		while (cursor.moveToNext()) {
			TopicBean tb = new TopicBean();
			tb.setId(cursor.getString(0));
			tb.setName(cursor.getString(1));
			tb.setSummary(cursor.getString(2));
			tb.setStocks(cursor.getString(3));
			tb.setHot(cursor.getString(4));
			tb.setFollow_num(cursor.getString(5));
			tbL.add(tb);
		}
		cursor.close();
		db.close();
		return tbL;
	}

	/**
	 * 清空用户自选股的数据表
	 */
	public void clearUserStocks() {
		// Empties userStock and restarts its AUTOINCREMENT counter in one transaction; customStock
		// and the alert rows in customStockAlter are left in place.
		SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
		db.beginTransaction();
		db.execSQL("update sqlite_sequence set seq=0 where name='userStock'");// 主要是这行
		db.execSQL("delete from userStock");
		db.setTransactionSuccessful();
		db.endTransaction();
		db.close();
	}

	/**
	 * 根据关键字匹配出相关股票
	 * 
	 * @param keyword
	 * @return
	 */
	public List<LocalStockBean> matchStocks(String keyword) throws SQLException {
		// Substring match on code, name or abbreviation, capped at 20 rows. keyword is bound as a
		// parameter but sits inside the LIKE pattern, so any % or _ in it act as wildcards; "600"
		// becomes "%600%".
		List<LocalStockBean> sbl = new ArrayList<LocalStockBean>();
		SQLiteDatabase db = dbOpenHelper.getReadableDatabase();
		String sql = "select stockCode, stockName, stockAbbr, stockId"
				+ " from localStock"
				+ " where stockCode like ?"
				+ " or stockName like ?"
				+ " or stockAbbr like ?"
				+ " limit 20";
		String pattern = "%" + keyword + "%";
		// The same pattern is bound once per LIKE placeholder; with no order by, which 20 rows
		// come back is up to SQLite.
		Cursor cursor = db.rawQuery(sql, new String[] { pattern, pattern, pattern });
		while (cursor.moveToNext()) {
			LocalStockBean sb = new LocalStockBean();
			sb.setCode(cursor.getString(0));
			sb.setName(cursor.getString(1));
			sb.setAbbr(cursor.getString(2));
			sb.setFullId(cursor.getString(3));
			sbl.add(sb);
		}
		cursor.close();
		db.close();
		return sbl;
	}

	/**
	 * 根据要素匹配出相关股票
	 * 
	 * @param keyword
	 * @return
	 */
	public LocalStockBean matchStock(String keyword) {
		try {
			// Exact lookup: keyword is compared for equality with code, name, abbreviation and
			// full id, and the first matching row is returned. Null means no match or a caught
			// SQLException.
			SQLiteDatabase db = dbOpenHelper.getReadableDatabase();
			String sql = "select stockCode, stockName, stockAbbr, stockId"
					+ " from localStock"
					+ " where stockCode = ?"
					+ " or stockName = ?" + " or stockAbbr = ?"
					+ " or stockId = ?";
			Cursor cursor = db.rawQuery(
					sql,
					new String[] { keyword, keyword, keyword, keyword });
			// The loop body returns on its first pass, so at most one row is ever read.
			while (cursor.moveToNext()) {
				LocalStockBean sb = new LocalStockBean();
				sb.setCode(cursor.getString(0));
				sb.setName(cursor.getString(1));
				sb.setAbbr(cursor.getString(2));
				sb.setFullId(cursor.getString(3));
				cursor.close();
				db.close();
				return sb;
			}
			cursor.close();
			db.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * 查出股票数据表全部股票
	 * 
	 * @return
	 */
	public List<LocalStockBean> getAllStocks() {
		// Loads every localStock row with no limit or order. The select lists stockId first,
		// unlike matchStocks, so the column indexes differ between the two.
		List<LocalStockBean> slb = new ArrayList<LocalStockBean>();
		SQLiteDatabase db = dbOpenHelper.getReadableDatabase();
		String sql = "select stockId, stockCode, stockName, stockAbbr from localStock";
		Cursor cursor = db.rawQuery(sql, null);
		while (cursor.moveToNext()) {
			LocalStockBean lsb = new LocalStockBean();
			lsb.setFullId(cursor.getString(0));
			lsb.setCode(cursor.getString(1));
			lsb.setName(cursor.getString(2));
			lsb.setAbbr(cursor.getString(3));
			slb.add(lsb);
		}
		cursor.close();
		db.close();
		return slb;
	}

	/**
	 * 根据股票Id判断是否是我的自选股
	 * 
	 * @param stockId
	 * @return
	 * @throws SQLException
	 */
	public boolean findStock(String stockId) throws SQLException {
		// True only when the current table holds a row for stockId still marked 'add';
		// soft-deleted stocks return false.
		SQLiteDatabase db = dbOpenHelper.getReadableDatabase();
		String sql = "";
		if (TextUtils.isEmpty(Constant.getUserID(context))) {
			sql = "select * from customStock where stockId = ? and operateState = 'add'";
		} else {
			sql = "select * from userStock where stockId = ? and operateState = 'add'";
		}
		Cursor cursor = db.rawQuery(
				sql,
				new String[] { stockId });
		boolean flag = cursor.moveToNext();
		cursor.close();
		db.close();
		return flag;
	}

	/**
	 * 查出本地自选股需要上传的
	 * 
	 * @return
	 * @throws SQLException
	 */
	public String uploadAddStocks() throws SQLException {
		// Returns pending added stocks as stockCode values, not stockId. synchronizedStocks
		// matches on stockCode, so the same string can be passed back to it after upload.
		SQLiteDatabase db = dbOpenHelper.getReadableDatabase();
		String sql = "", stocks = "";
		if (TextUtils.isEmpty(Constant.getUserID(context))) {
			sql = "select stockCode from customStock where synchState = '1' and operateState = 'add'";
		} else {
			sql = "select stockCode from userStock where synchState = '1' and operateState = 'add'";
		}
		Cursor cursor = db.rawQuery(sql, null);
		while (cursor.moveToNext()) {
			// Example: codes a and b give "a,b," and the trim below makes "a,b"; with no rows the
			// result is an empty string.
			stocks += cursor.getString(0) + ",";
		}
		if (stocks.endsWith(",")) {
			stocks = stocks.substring(0, stocks.length() - 1);
		}
		cursor.close();
		db.close();
		return stocks;
	}

	/**
	 * 查出本地自选股需要删除的
	 * 
	 * @return
	 * @throws SQLException
	 */
	public String uploadDelStocks() throws SQLException {
		// Same as uploadAddStocks for rows marked 'delete'; only column 0, stockCode, is read even
		// though operateState is selected too.
		SQLiteDatabase db = dbOpenHelper.getReadableDatabase();
		String sql = "", stocks = "";
		if (TextUtils.isEmpty(Constant.getUserID(context))) {
			sql = "select stockCode, operateState from customStock where synchState = '1' and operateState = 'delete'";
		} else {
			sql = "select stockCode, operateState from userStock where synchState = '1' and operateState = 'delete'";
		}
		Cursor cursor = db.rawQuery(sql, null);
		while (cursor.moveToNext()) {
			stocks += cursor.getString(0) + ",";
		}
		if (stocks.endsWith(",")) {
			stocks = stocks.substring(0, stocks.length() - 1);
		}
		cursor.close();
		db.close();
		return stocks;
	}

	/**
	 * 将已经同步过的股票状态设置为不需要同步
	 * 
	 * @param codes
	 * @throws SQLException
	 */
	public void synchronizedStocks(String codes) throws SQLException {
		// Sets synchState to '0' for each stockCode in the current table. A failing code is
		// printed and skipped so the rest still commit together.
		SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
		db.beginTransaction();
		String[] cds = codes.split(",");
		for (String code : cds) {
			try {
				ContentValues values = new ContentValues(1);
				values.put("synchState", "0");
				if (TextUtils.isEmpty(Constant.getUserID(context))) {
					db.update("customStock", values, "stockCode=?",
							new String[] { code });
				} else {
					db.update("userStock", values, "stockCode=?",
							new String[] { code });
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		db.setTransactionSuccessful();
		db.endTransaction();
		db.close();
	}

	/**
	 * 添加自选股
	 * 
	 * @param sb
	 * @throws SQLException
	 */
	public void addStock(LocalStockBean sb) throws SQLException {
		// Single-stock form; delegates to addStocks so the alert row is created too.
		List<LocalStockBean> sbL = new ArrayList<LocalStockBean>();
		sbL.add(sb);
		addStocks(sbL);
	}

	/**
	 * 添加自选股
	 * 
	 * @param sbL
	 * @throws SQLException
	 */
	public void addStocks(List<LocalStockBean> sbL) throws SQLException {
		// For each stock, writes a followed, pending row with pushState 0 to the current stock
		// table and a fresh customStockAlter row with price, news and announcement alerts off, all
		// in one transaction. customStockAlter is shared by the guest and logged-in tables.
		SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
		db.beginTransaction();
		for (LocalStockBean sb : sbL) {
			ContentValues values = new ContentValues(6);
			values.put("stockId", sb.getFullId());
			values.put("stockCode", sb.getCode());
			values.put("stockName", sb.getName());
			values.put("pushState", 0);
			values.put("operateState", "add");
			values.put("synchState", "1");
			if (TextUtils.isEmpty(Constant.getUserID(context))) {
				db.insertWithOnConflict("customStock", null, values,
						SQLiteDatabase.CONFLICT_REPLACE);

			} else {
				db.insertWithOnConflict("userStock", null, values,
						SQLiteDatabase.CONFLICT_REPLACE);
			}

			// 初始化该股票的提醒设置
			ContentValues value2 = new ContentValues(4);
			value2.put("stockId", sb.getFullId());
			value2.put("pricePushState", 0);
			value2.put("newsPushState", 0);
			value2.put("ancmPushState", 0);
			// If an alert row for this stock clashes on a unique key, CONFLICT_REPLACE swaps in a
			// whole new row, so columns not put here, such as risePush, fallPush and ratePush, are
			// not carried over from the old one.
			db.insertWithOnConflict("customStockAlter", null, value2,
					SQLiteDatabase.CONFLICT_REPLACE);
		}
		db.setTransactionSuccessful();
		db.endTransaction();
		db.close();
	}

	/**
	 * 将后台的自选股加入到本地
	 * 
	 * @param stockCodes
	 * @throws SQLException
	 */
	public void joinStocks(String stockCodes) throws SQLException {
		// Merges server watchlist codes into userStock in three steps: snapshot the userStock rows
		// marked 'add' with names from localStock and alert settings from customStockAlter,
		// prepend a bean for each server code, then rewrite every bean into userStock and
		// customStockAlter as pending. It reads userStock only, never customStock.
		SQLiteDatabase db = dbOpenHelper.getReadableDatabase();
		List<LocalStockBean> lslist = new ArrayList<LocalStockBean>();
		
		// group by a.stockId collapses the join back to one row per stock, since either left join
		// can match more than one row.
		String sql = " SELECT b.stockCode, b.stockName, a.stockId, a.pushState,  c.risePush," +
				" c.fallPush, c.ratePush, c.pricePushState, c.newsPushState, c.ancmPushState " +
				" FROM userStock a LEFT JOIN localStock b on a.stockId = b.stockId " +
				" LEFT JOIN customStockAlter c on a.stockId = c.stockId where a.operateState = 'add' group by a.stockId";

		Cursor cursor = db.rawQuery(sql, null);
		while (cursor.moveToNext()) {
			LocalStockBean lsb = new LocalStockBean();
			lsb.setCode(cursor.getString(0));
			lsb.setName(cursor.getString(1));
			lsb.setFullId(cursor.getString(2));
			lsb.setPushState(cursor.getInt(3));
			lsb.setRisePush(cursor.getString(4));
			lsb.setFallPush(cursor.getString(5));
			lsb.setRatePush(cursor.getString(6));
			lsb.setPricePushState(cursor.getInt(7));
			lsb.setNewsPushState(cursor.getInt(8));
			lsb.setAncmPushState(cursor.getInt(9));
			lslist.add(lsb);
		}
		// Only the database is closed here; getStock below opens and closes its own handle for
		// each code.
		db.close();

		if (!TextUtils.isEmpty(stockCodes)) {
			String[] cds = stockCodes.split(",");
			for (String code : cds) {
				try {
					// getStock returns null for a code missing from localStock; the setter call
					// then throws and the catch skips that code, so unknown codes are dropped.
					LocalStockBean lsb = getStock(code);
					lsb.setPushState(0);
					lsb.setPricePushState(0);
					lsb.setNewsPushState(0);
					lsb.setAncmPushState(0);
					// Each server bean goes to index 0, so server codes "a,b" end up ordered b, a,
					// ahead of the local snapshot. Server beans start with every push flag at 0.
					lslist.add(0, lsb);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		// Beans are written in list order, so if stockId is a unique key, a stock both on the
		// server and already local is written twice and the later local copy, with its saved push
		// settings, wins.
		db = dbOpenHelper.getWritableDatabase();
		db.beginTransaction();

		for (LocalStockBean sb : lslist) {
			if(null != sb) {
				ContentValues values = new ContentValues(6);
				values.put("stockId", sb.getFullId());
				values.put("stockCode", sb.getCode());
				values.put("stockName", sb.getName());
				values.put("operateState", "add");
				values.put("synchState", 1);
				values.put("pushState", sb.getPushState());
				db.insertWithOnConflict("userStock", null, values,
						SQLiteDatabase.CONFLICT_REPLACE);

				ContentValues values2 = new ContentValues(7);
				values2.put("stockId", sb.getFullId());
				values2.put("risePush", sb.getRisePush());
				values2.put("fallPush", sb.getFallPush());
				values2.put("ratePush", sb.getRatePush());
				values2.put("pricePushState", sb.getPricePushState());
				values2.put("newsPushState", sb.getNewsPushState());
				values2.put("ancmPushState", sb.getAncmPushState());
				db.insertWithOnConflict("customStockAlter", null, values2,
						SQLiteDatabase.CONFLICT_REPLACE);
				
			}
		}
		db.setTransactionSuccessful();
		db.endTransaction();
		db.close();
	}

	/**
	 * 根据股票code查找股票
	 * 
	 * @param stockCode
	 * @return
	 * @throws SQLException
	 */
	public LocalStockBean getStock(String stockCode) throws SQLException {
		// This matches stockCode. select * is read by position,
		// assuming localStock's columns start stockId, stockCode, stockName, stockAbbr. Returns
		// null when no row matches.
		SQLiteDatabase db = dbOpenHelper.getReadableDatabase();
		Cursor cursor = db.rawQuery("select * from localStock where stockCode = ? limit 1",
				new String[] { stockCode });
		LocalStockBean sb;
		if (cursor.moveToNext()) {
			sb = new LocalStockBean();
			sb.setFullId(cursor.getString(0));
			sb.setCode(cursor.getString(1));
			sb.setName(cursor.getString(2));
			sb.setAbbr(cursor.getString(3));
			cursor.close();
			db.close();
			
			return sb;
		} else {
			cursor.close();
			db.close();
			return null;
		}
	}
	

	/**
	 * 删除自选股
	 * 
	 * @param sb
	 * @throws SQLException
	 */
	public void delStock(LocalStockBean sb) throws SQLException {
		// Soft-deletes the stock in the current table with operateState 'delete', synchState '1'
		// and pushState 0 so uploadDelStocks reports it, but removes its customStockAlter row
		// outright; re-adding through addStocks recreates that row with alerts off.
		SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
		db.beginTransaction();

		ContentValues values = new ContentValues(6);
		values.put("stockId", sb.getFullId());
		values.put("stockCode", sb.getCode());
		values.put("stockName", sb.getName());
		values.put("pushState", 0);
		values.put("operateState", "delete");
		values.put("synchState", "1");
		if (TextUtils.isEmpty(Constant.getUserID(context))) {
			db.insertWithOnConflict("customStock", null, values,
					SQLiteDatabase.CONFLICT_REPLACE);
		} else {
			db.insertWithOnConflict("userStock", null, values,
					SQLiteDatabase.CONFLICT_REPLACE);
		}

		// 删除专门表里面的信息
		db.execSQL("delete from customStockAlter where stockId=?", new Object[] {sb.getFullId()});
		db.setTransactionSuccessful();
		db.endTransaction();
		db.close();
	}

	/**
	 * 保存股票的推送设置，并标记为需要同步
	 * 
	 * @param sb
	 */
	public void pushStock(LocalStockBean sb) {
		// Saves a stock's push settings and marks it pending. The two branches differ: for a
		// guest, update only changes an existing customStock row and creates nothing, while for a
		// logged-in user insertWithOnConflict creates or replaces the userStock row.
		SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
		db.beginTransaction();
		// 同步状态：不需要同步 0，需要同步 1
		ContentValues values = new ContentValues(6);
		values.put("stockId", sb.getFullId());
		values.put("stockCode", sb.getCode());
		values.put("stockName", sb.getName());
		values.put("pushState", sb.getPushState());
		// operateState 1 maps to 'add' and any other value to 'delete'; findMyStocks sets 1 on
		// every bean it returns, so beans taken from there keep the stock followed.
		values.put("operateState", sb.getOperateState() == 1 ? "add" : "delete");
		values.put("synchState", "1");
		if (TextUtils.isEmpty(Constant.getUserID(context))) {
			db.update("customStock", values, "stockId=?",
					new String[] { sb.getFullId() });
		} else {
			db.insertWithOnConflict("userStock", null, values,
					SQLiteDatabase.CONFLICT_REPLACE);
		}

		ContentValues values2 = new ContentValues(7);
		values2.put("stockId", sb.getFullId());
		values2.put("pricePushState", sb.getPricePushState());
		values2.put("risePush", sb.getRisePush());
		values2.put("fallPush", sb.getFallPush());
		values2.put("ratePush", sb.getRatePush());
		values2.put("newsPushState", sb.getNewsPushState());
		values2.put("ancmPushState", sb.getAncmPushState());
		// The alert row is updated in place when it exists, which keeps any columns not listed,
		// and inserted otherwise; the check runs inside the same transaction as the write.
		String sql = "select * from customStockAlter where stockId = ? ";
		Cursor cursor  = db.rawQuery(sql,new String[] { sb.getFullId()});
		boolean result = cursor.moveToNext();
		cursor.close();
		if(result) {
			db.update("customStockAlter", values2, "stockId=?",
					new String[] { sb.getFullId() });
		} else {
			db.insertWithOnConflict("customStockAlter", null, values2,
					SQLiteDatabase.CONFLICT_REPLACE);
		}

		db.setTransactionSuccessful();
		db.endTransaction();
		db.close();
	}

	/**
	 * 查找我追踪的自选股
	 * 
	 * @return
	 * @throws SQLException
	 */
	public List<LocalStockBean> findMyStocks() throws SQLException {
		// Builds the watchlist with names from localStock and alert settings from
		// customStockAlter. Both are left joins, so a followed stock still appears when its
		// localStock or alert row is missing, with those fields read from NULL.
		List<LocalStockBean> lsl = new ArrayList<LocalStockBean>();
		SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
		String sql = "";
		if (TextUtils.isEmpty(Constant.getUserID(context))) {
			sql = " SELECT a.stockId, a.pushState, b.stockCode, b.stockName, b.stockAbbr, "
					+ " c.risePush, c.fallPush, c.ratePush, c.pricePushState, c.newsPushState, c.ancmPushState "
					+ " FROM  customStock a LEFT JOIN  localStock b on a.stockId = b.stockId "
					+ " LEFT JOIN customStockAlter c on a.stockId = c.stockId where a.operateState = 'add'";
		} else {
			sql = " SELECT a.stockId, a.pushState, b.stockCode, b.stockName, b.stockAbbr, "
					+ " c.risePush, c.fallPush, c.ratePush, c.pricePushState, c.newsPushState, c.ancmPushState "
					+ " FROM userStock a LEFT JOIN localStock b on a.stockId = b.stockId "
					+ " LEFT JOIN customStockAlter c on a.stockId = c.stockId where a.operateState = 'add'";
		}
		Cursor cursor = db.rawQuery(sql, null);
		if (cursor != null) {
			while (cursor.moveToNext()) {
				String stockId = cursor.getString(0);
				String code = cursor.getString(2);
				String name = cursor.getString(3);
				String abbr = cursor.getString(4);
				int pushState = cursor.getInt(1);
				String risePush = cursor.getString(5);
				String fallPush = cursor.getString(6);
				String ratePush = cursor.getString(7);
				int pricePushState = cursor.getInt(8);
				int newsPushState = cursor.getInt(9);
				int ancmPushState = cursor.getInt(10);
				LocalStockBean sb = new LocalStockBean();
				sb.setFullId(stockId);
				sb.setCode(code);
				sb.setName(name);
				sb.setAbbr(abbr);
				sb.setPushState(pushState);
				sb.setOperateState(1);
				sb.setRisePush(risePush);
				sb.setFallPush(fallPush);
				sb.setRatePush(ratePush);
				sb.setPricePushState(pricePushState);
				sb.setNewsPushState(newsPushState);
				sb.setAncmPushState(ancmPushState);
				// Inserting at index 0 reverses the cursor order. orderStock writes its list back
				// to front, so when rows come back in insertion order, a saved list A, B, C is
				// written C, B, A and read back as A, B, C.
				lsl.add(0, sb);
			}
		}
		cursor.close();
		db.close();
		return lsl;
	}

	/**
	 * 保存拖动排序后的自选股
	 * 
	 * @param list
	 * @return
	 */
	public boolean orderStock(List<LocalStockBean> list) {
		// Replaces the whole current stock table with the given order: it deletes every row,
		// resets the AUTOINCREMENT counter, then reinserts each stock as followed and pending with
		// its pushState. customStockAlter is not touched.
		boolean flag = false;
		SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
		db.beginTransaction();
		try {
			if (TextUtils.isEmpty(Constant.getUserID(context))) {
				db.execSQL("update sqlite_sequence set seq=0 where name='customStock'");// 主要是这行
				db.execSQL("delete from customStock");
			} else {
				db.execSQL("update sqlite_sequence set seq=0 where name='userStock'");// 主要是这行
				db.execSQL("delete from userStock");
			}

			// Going from the last element down is what lets findMyStocks, which prepends, return
			// the list in the order given here.
			for (int i = list.size() - 1; i >= 0; i--) {
				LocalStockBean sb = list.get(i);
				if (TextUtils.isEmpty(Constant.getUserID(context))) {
					db.execSQL(
							"insert into customStock"
									+ "(stockId,stockCode,stockName,pushState,operateState,synchState)"
									+ " values(?,?,?,?,?,?)",
							new Object[] { sb.getFullId(), sb.getCode(),
									sb.getName(), sb.getPushState(), "add", "1" });
				} else {
					db.execSQL(
							"insert into userStock"
									+ "(stockId,stockCode,stockName,pushState,operateState,synchState)"
									+ " values(?,?,?,?,?,?)",
							new Object[] { sb.getFullId(), sb.getCode(),
									sb.getName(), sb.getPushState(), "add", "1" });
				}

			}
			// An exception skips setTransactionSuccessful, so endTransaction in finally rolls back
			// the delete and all inserts together and false is returned with the old rows intact.
			db.setTransactionSuccessful();
			flag = true;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			db.endTransaction();
			db.close();
		}
		return flag;
	}

	/**
	 * 查询历史股票数据
	 * 
	 * @param {number} n 查询前n条
	 * @return [] 股票列表
	 */
	public List<LocalStockBean> queryHistoryStocks(int n) {
		// Returns the n most recent history entries by nowtime, newest first. n is concatenated as
		// an int; in SQLite a negative limit means no limit and 0 returns no rows.
		List<LocalStockBean> sbl = new ArrayList<LocalStockBean>();
		SQLiteDatabase db = dbOpenHelper.getReadableDatabase();
		String sql = "select stockCode, stockName, stockAbbr, stockId"
				+ " from historyStock order by nowtime desc limit " + n;
		Cursor cursor = db.rawQuery(sql, null);
		while (cursor.moveToNext()) {
			LocalStockBean sb = new LocalStockBean();
			sb.setCode(cursor.getString(0));
			sb.setName(cursor.getString(1));
			sb.setAbbr(cursor.getString(2));
			sb.setFullId(cursor.getString(3));
			sbl.add(sb);
		}
		cursor.close();
		db.close();
		return sbl;
	}

	/**
	 * 删除全部历史股票记录
	 * 
	 * @return
	 * @throws SQLException
	 */
	public boolean deleteAllHistory() throws SQLException {
		// Empties historyStock and restarts its AUTOINCREMENT counter. It returns true whenever it
		// returns at all; failures surface as exceptions instead.
		SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
		db.beginTransaction();
		db.execSQL("update sqlite_sequence set seq=0 where name='historyStock'");
		db.execSQL("delete from historyStock");
		db.setTransactionSuccessful();
		db.endTransaction();
		db.close();
		return true;
	}

	/**
	 * 保存股票（进入股票详情）
	 * 
	 * @param sb
	 * @return
	 */
	public boolean saveStockHistory(LocalStockBean sb) {
		// insert or replace keeps one entry per stock when stockId is unique; nowtime is not set
		// by this statement.
		SQLiteDatabase db = null;
		try {
			db = dbOpenHelper.getWritableDatabase();
			db.beginTransaction();
			db.execSQL("insert or replace into historyStock(stockId,stockCode,stockName) "
					+ "values(?,?,?)", new Object[] { sb.getFullId(),
					sb.getCode(), sb.getName() });
			db.setTransactionSuccessful();
			// Returning inside try still runs finally, whose endTransaction commits because the
			// transaction was marked successful. On an exception it rolls back and false is
			// returned; db stays null if opening fails, so finally then skips.
			return true;
		} catch (Exception e) {
			return false;
		} finally {
			if (db != null) {
				db.endTransaction();
				db.close();
			}

		}
	}

	/**
	 * A favourite is matched on newsId together with bulletinType, so the same id saved under
	 * another type does not count. Appending the int to "" binds it as a string.
	 */
	public boolean isFavorite(String newsId, int bulletinType) {
		SQLiteDatabase db = dbOpenHelper.getReadableDatabase();
		String sql = "select * from favoriteNews where newsId = ? and bulletinType = ?";
		Cursor cursor = db.rawQuery(sql, new String[] { newsId, bulletinType + "" });
		boolean f = cursor.moveToNext();
		cursor.close();
		db.close();
		return f;
	}

	/**
	 * 条件查找收藏的文档
	 * 
	 * @return
	 * @throws SQLException
	 */
	public List<BulletinBean> searchFavor(String title) throws SQLException {
		// Substring search on favourite titles: "abc" becomes "%abc%", and any % or _ in title act
		// as wildcards. There is no order by.
		List<BulletinBean> bbL = new ArrayList<BulletinBean>();
		SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
		String sql = "select newsId, type, title, time, month, day, bulletinType, url, modelid from favoriteNews where title like ?";
		Cursor cursor = db.rawQuery(sql, new String[] { "%" + title + "%" });
		if (cursor != null) {
			while (cursor.moveToNext()) {
				String newsId = cursor.getString(0);
				String type = cursor.getString(1);
				String t = cursor.getString(2);
				// Indexes follow the select list; the time column fills the bean's pubtime field.
				String time = cursor.getString(3);
				String month = cursor.getString(4);
				String day = cursor.getString(5);
				int bulletinType = cursor.getInt(6);
				String url = cursor.getString(7);
				int modelid = cursor.getInt(8);
				BulletinBean bb = new BulletinBean();
				bb.setId(newsId);
				bb.setType(type);
				bb.setTitle(t);
				bb.setPubtime(time);
				bb.setMonth(month);
				bb.setDay(day);
				bb.setBulletinType(bulletinType);
				bb.setUrl(url);
				bb.setModelid(modelid);
				bbL.add(bb);
			}
		}
		cursor.close();
		db.close();
		return bbL;
	}

	/**
	 * 查找所有收藏的文档
	 * 
	 * @return
	 * @throws SQLException
	 */
	public List<BulletinBean> findMyFavor() throws SQLException {
		// Same mapping as searchFavor without the title filter, so every saved favourite is
		// returned.
		List<BulletinBean> bbL = new ArrayList<BulletinBean>();
		SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
		String sql = "select newsId, type, title, time, month, day, bulletinType, url, modelid from favoriteNews";
		Cursor cursor = db.rawQuery(sql, null);
		if (cursor != null) {
			while (cursor.moveToNext()) {
				String newsId = cursor.getString(0);
				String type = cursor.getString(1);
				String title = cursor.getString(2);
				String time = cursor.getString(3);
				String month = cursor.getString(4);
				String day = cursor.getString(5);
				int bulletinType = cursor.getInt(6);
				String url = cursor.getString(7);
				int modelid = cursor.getInt(8);
				BulletinBean bb = new BulletinBean();
				bb.setId(newsId);
				bb.setType(type);
				bb.setTitle(title);
				bb.setPubtime(time);
				bb.setMonth(month);
				bb.setDay(day);
				bb.setBulletinType(bulletinType);
				bb.setUrl(url);
				bb.setModelid(modelid);
				bbL.add(bb);
			}
		}
		cursor.close();
		db.close();
		return bbL;
	}

	/**
	 * bulletinType comes from the argument, not from the bean; with CONFLICT_REPLACE, saving an
	 * entry that clashes on a unique key replaces the stored one.
	 */
	public void addFavor(BulletinBean bb, int bulletinType)
			throws SQLException {
		SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
		db.beginTransaction();
		ContentValues values = new ContentValues(7);
		values.put("newsId", bb.getId());
		values.put("type", bb.getType());
		values.put("title", bb.getTitle());
		values.put("time", bb.getPubtime());
		values.put("month", bb.getMonth());
		values.put("day", bb.getDay());
		values.put("url", bb.getUrl());
		values.put("modelid", bb.getModelid());
		values.put("bulletinType", bulletinType);
		db.insertWithOnConflict("favoriteNews", null, values,
				SQLiteDatabase.CONFLICT_REPLACE);
		db.setTransactionSuccessful();
		db.endTransaction();
		db.close();
	}

	/**
	 * Deletes by newsId alone, so every favourite row with that id goes, whatever its
	 * bulletinType.
	 */
	public void cancelFavor(String newsId) throws SQLException {
		SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
		db.beginTransaction();
		db.execSQL("delete from favoriteNews where newsId=?", new Object[] { newsId });
		db.setTransactionSuccessful();
		db.endTransaction();
		db.close();
	}

	/**
	 * loadedNews is a marker table: a row for newsId means loaded. setLoaded adds it and nothing
	 * here removes it.
	 */
	public boolean isLoaded(String newsId){
		SQLiteDatabase db = dbOpenHelper.getReadableDatabase();
		String sql = "select * from loadedNews where newsId = ?";
		Cursor cursor = db.rawQuery(sql, new String[]{newsId});
		boolean f = cursor.moveToNext();
		cursor.close();
		db.close();
		return f;
	}

	/**
	 * Inserting an id already present is settled by CONFLICT_REPLACE if newsId is unique, so
	 * repeated calls leave a single marker.
	 */
	public void setLoaded(String newsId){
		SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
		db.beginTransaction();
		ContentValues values = new ContentValues(1);
		values.put("newsId", newsId);
		db.insertWithOnConflict("loadedNews", null, values,
				SQLiteDatabase.CONFLICT_REPLACE);
		db.setTransactionSuccessful();
		db.endTransaction();
		db.close();
	}
	
	
	/**
	 * 根据资讯id判断该资讯是否已读
	 * @param newsId
	 * @return
	 */
	public boolean isRead(String newsId){
		// Same marker scheme as isLoaded, on the readNews table.
		SQLiteDatabase db = dbOpenHelper.getReadableDatabase();
		String sql = "select * from readNews where newsId = ?";
		Cursor cursor = db.rawQuery(sql, new String[]{newsId});
		boolean f = cursor.moveToNext();
		cursor.close();
		db.close();
		return f;
	}
	
	/**
	 * 更新未读资讯的状态
	 * @param newsId
	 */
	public void setRead(String newsId){
		// Marks newsId read by inserting it into readNews; no method here marks it unread again.
		SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
		db.beginTransaction();
		ContentValues values = new ContentValues(1);
		values.put("newsId", newsId);
		db.insertWithOnConflict("readNews", null, values,
				SQLiteDatabase.CONFLICT_REPLACE);
		db.setTransactionSuccessful();
		db.endTransaction();
		db.close();
	}
	
	/**查询 推送状态 本地数据  缓存*/
	public HashMap<String,LocalPushStateBean> findLocalPushStateBeanList() throws SQLException{
		// Returns the cached push preferences keyed by pushtype; if two rows share a pushtype, the
		// one read later overwrites the earlier in the map. The id column lands in the bean's
		// autoincrement field.
		HashMap<String,LocalPushStateBean> map = new HashMap<String,LocalPushStateBean>();
		SQLiteDatabase db = dbOpenHelper.getReadableDatabase();
		String sql = " select id, pushtype, operateState, asynchState from localPushState ";
		Cursor cursor = db.rawQuery(sql, null);
		while (cursor.moveToNext()) {
			LocalPushStateBean bean = new LocalPushStateBean();
			bean.setAutoincrement(cursor.getString(0));
			bean.setPushtype(cursor.getString(1));
			bean.setOperateState(cursor.getString(2));
			bean.setAsynchState(cursor.getString(3));
			map.put(cursor.getString(1), bean);
		}
		cursor.close();
		db.close();
		return map;
	}
	
	/**查询 推送状态 本地数据  同步服务端失败的*/
	public List<LocalPushStateBean> findAsynchStateFailedList() throws SQLException{
		// Lists push types whose asynchState is '0', the value insertLocalPushState writes for new
		// rows, so the caller can send them to the server again.
		List<LocalPushStateBean> list = new ArrayList<LocalPushStateBean>();
		SQLiteDatabase db = dbOpenHelper.getReadableDatabase();
		String sql = " select id, pushtype, operateState, asynchState  from localPushState where asynchState='0' ";
		Cursor cursor = db.rawQuery(sql, null);
		while (cursor.moveToNext()) {
			LocalPushStateBean bean = new LocalPushStateBean();
			bean.setAutoincrement(cursor.getString(0));
			bean.setPushtype(cursor.getString(1));
			bean.setOperateState(cursor.getString(2));
			bean.setAsynchState(cursor.getString(3));
			list.add(bean);
		}
		cursor.close();
		db.close();
		
		return list;
	}
	
	/**更新消息推送 本地数据  根据推送类型*/
	public boolean updateLocalPushStateByPushtype(String pushtype,String operatetype,String value) {
		// operatetype '0' writes value to operateState and '1' to asynchState for that pushtype;
		// any other code changes nothing yet still returns true. A null operatetype throws inside
		// the try, so the transaction rolls back and false is returned.
		boolean flag = false;
		SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
		db.beginTransaction();
		try {
			if(operatetype.equals("0")){
				db.execSQL("update localPushState set operateState=? where pushtype=? ", new String[] { value,pushtype });
			} else if(operatetype.equals("1")){
				db.execSQL("update localPushState set asynchState=? where pushtype=? ", new String[] { value,pushtype });
			}
			db.setTransactionSuccessful();
			flag = true;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			db.endTransaction();
			db.close();
		}
		return flag;
	}
	/**添加消息推送 本地数据*/
	public boolean insertLocalPushState(String[] pushtypelist ) {
		// Deleting before inserting leaves exactly one row per listed pushtype, reset to
		// operateState '1' and asynchState '0'. A null array skips the loop and still returns
		// true; any failure rolls back every type.
		boolean flag = false;
		SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
		db.beginTransaction();
		try {
			for(int i=0;pushtypelist!=null&&i<pushtypelist.length;i++){
				db.execSQL("delete from localPushState where pushtype=? ", new String[] { pushtypelist[i] });
				db.execSQL("insert into localPushState( pushtype, operateState,asynchState) values(?,'1','0')", new String[] { pushtypelist[i] });
			}
			db.setTransactionSuccessful();
			flag = true;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			db.endTransaction();
			db.close();
		}
		return flag;
	}
	
	/**查询 消息推送时间  缓存*/
	public LocalPushTimeBean findLocalPushTimeBean() throws SQLException{
		// Reads only the first row of localPushTime, which insertLocalPushTime keeps to one row;
		// returns null when the table is empty.
		LocalPushTimeBean bean = null;
		SQLiteDatabase db = dbOpenHelper.getReadableDatabase();
		String sql = "select id, starttime, endtime, asynchState from localPushTime ";
		Cursor cursor = db.rawQuery(sql, null);
		if (cursor.moveToNext()) {
			bean = new LocalPushTimeBean();
			bean.setAutoincrement(cursor.getString(0));
			bean.setStarttime(cursor.getString(1));
			bean.setEndtime(cursor.getString(2));
			bean.setAsynchState(cursor.getString(3));
		}
		cursor.close();
		db.close();
		return bean;
	}
	
	/**查询 消息推送时间  本地数据  同步服务端失败的*/
	public LocalPushTimeBean findAsynchStateFailed() throws SQLException{
		// Same read filtered to asynchState '0', so a non-null result means the stored times still
		// need sending.
		LocalPushTimeBean bean = null;
		SQLiteDatabase db = dbOpenHelper.getReadableDatabase();
		String sql = " select id, starttime, endtime, asynchState  from localPushTime where asynchState='0' ";
		Cursor cursor = db.rawQuery(sql, null);
		if (cursor.moveToNext()) {
			bean = new LocalPushTimeBean();
			bean.setAutoincrement(cursor.getString(0));
			bean.setStarttime(cursor.getString(1));
			bean.setEndtime(cursor.getString(2));
			bean.setAsynchState(cursor.getString(3));
		}
		cursor.close();
		db.close();
		return bean;
	}
	
	/**更新消息推送时间 本地数据*/
	public boolean updateLocalPushTime(String operatetype,String value) {
		// There is no where clause, so the chosen column changes on every row: '0' sets
		// asynchState, '1' starttime and '2' endtime. Other codes change nothing but still return
		// true.
		boolean flag = false;
		SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
		db.beginTransaction();
		try {
			if(operatetype.equals("0")){
				db.execSQL("update localPushTime set asynchState=? ", new String[] { value });
			} else if(operatetype.equals("1")){
				db.execSQL("update localPushTime set starttime=? ", new String[] { value });
			} else if(operatetype.equals("2")){
				db.execSQL("update localPushTime set endtime=? ", new String[] { value });
			}
			db.setTransactionSuccessful();
			flag = true;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			db.endTransaction();
			db.close();
		}
		return flag;
	}

	/**添加消息推送时间 本地数据*/
	public boolean insertLocalPushTime() {
		// Resets localPushTime to a single row with starttime '08', endtime '22' and asynchState
		// '0'. Clearing first keeps the table to one row for the first-row reads above, and a
		// failure rolls both statements back.
		boolean flag = false;
		SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
		db.beginTransaction();
		try {
			db.execSQL(" delete from localPushTime  ");
			db.execSQL("insert into localPushTime( asynchState,starttime,endtime) values('0','08','22')");
			db.setTransactionSuccessful();
			flag = true;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			db.endTransaction();
			db.close();
		}
		return flag;
	}

}
