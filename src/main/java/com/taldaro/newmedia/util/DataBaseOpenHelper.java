/*
 * Builds the app's local SQLite schema: tables for followed, custom and general topic and stock
 * lists, recently viewed stocks, saved, loaded and read news, push settings and per-stock alerts,
 * plus unique indexes on their key columns. SQLiteOpenHelper calls onCreate on first open and
 * onUpgrade when the stored version is lower, and onUpgrade just reruns onCreate, so one set of
 * statements serves fresh installs and version bumps. Rerunning is possible because every CREATE
 * is guarded and the customStockAlter cleanup runs before that table's index.
 */
package com.taldaro.newmedia.util;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens "my.db" at version 3. Every statement in onCreate uses IF NOT EXISTS, so running it again
 * only adds missing tables and indexes and leaves existing rows alone.
 */
public class DataBaseOpenHelper extends SQLiteOpenHelper {
	
	/**
	 * The file name in the app's database folder; changing it opens a new, empty database instead
	 * of the existing one.
	 */
	private static final String DBNAME = "my.db";  
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade on devices holding a lower
     * version; setting it below an installed version reaches onDowngrade, which is not overridden
     * here and whose default implementation throws.
     */
    static final int DBVERSION = 3;  
	
	public DataBaseOpenHelper(Context context){ 
		// A null cursor factory makes queries return the default SQLite cursor.
		super(context, DBNAME, null, DBVERSION);  
	} 
	
	//创建表，数据库升级时也会调用
	public void onCreate(SQLiteDatabase db) { 
		/**
		 * 初始化程序需要建立的数据库表如下：
		 * 
		 * 已选专题表：userTopic
		 * 定制专题表：CustomTopic
		 * 通用专题列表：LocalTopic
		 * 已选股票表：userStock
		 * 定制股票表：CustomStock
		 * 通用股票列表：LocalStock
		 * 自选股未关注消息推送表:CustomStockAlter
		 * 应用联网策略：localPushState
		 * 
		 * */
		//关注专题表
		db.execSQL("CREATE TABLE IF NOT EXISTS userTopic(id integer primary key autoincrement," +
					" subjectId int, operateState varchar(20), synchState varchar(20) " +
				")");  
		//专题订制表
		db.execSQL("CREATE TABLE IF NOT EXISTS customTopic(id integer primary key autoincrement," +
				" subjectId int, operateState varchar(20), synchState varchar(20) " +
			")");  
		//专题通用表
		db.execSQL("CREATE TABLE IF NOT EXISTS localTopic(subjectId int, subjectName varchar(100)," +
				" summary varchar(800), secuCodes text, followNum varchar(20), hot varchar(40) " +
			")");
		//关注股票表
		db.execSQL("CREATE TABLE IF NOT EXISTS userStock(id integer primary key autoincrement," +
				" stockId varchar(20), stockCode varchar(10), stockName nvarchar(20), pushState int, operateState varchar(20), synchState varchar(20) " +
			")");  
		//股票订制表
		db.execSQL("CREATE TABLE IF NOT EXISTS customStock(id integer primary key autoincrement," +
				" stockId varchar(20), stockCode varchar(10), stockName nvarchar(20), pushState int, operateState varchar(20), synchState varchar(20) " +
			")");  
		//股票通用表
		db.execSQL("CREATE TABLE IF NOT EXISTS localStock(stockId varchar(20)," +
				" stockCode varchar(10), stockName varchar(20), stockAbbr varchar(10) " +
			")");
		//近期浏览股票表
		db.execSQL("CREATE TABLE IF NOT EXISTS historyStock(id integer primary key autoincrement," +
				" stockId varchar(20), stockCode varchar(10),stockName varchar(20), stockAbbr varchar(10), nowtime TimeStamp NOT NULL DEFAULT (datetime('now','localtime')) " +
			")");
		//自定义收藏夹表
		db.execSQL("CREATE TABLE IF NOT EXISTS favoriteNews(id integer primary key autoincrement," +
				" newsId varchar(20), url varchar(200), modelid int, type int, month varchar(10), day varchar(10), title varchar(200), time varchar(100), bulletinType integer " +
			")");
		//新闻加载过滤表
		db.execSQL("CREATE TABLE IF NOT EXISTS loadedNews(id integer primary key autoincrement," +
				" newsId varchar(50) " +
			")");
		//已读新闻表
		db.execSQL("CREATE TABLE IF NOT EXISTS readNews(id integer primary key autoincrement," +
				" newsId varchar(50) " +
			")");
		//推送状态表
		db.execSQL("CREATE TABLE IF NOT EXISTS localPushState(id integer primary key autoincrement, pushtype int," +
						" operateState varchar(1), asynchState varchar(1))");
		//推送时间段表
		db.execSQL("CREATE TABLE IF NOT EXISTS localPushTime(id integer primary key autoincrement, " +
						" starttime varchar(2),endtime varchar(2),asynchState varchar(1) " +
			")");
		//创建索引
		db.execSQL("CREATE Unique INDEX IF NOT EXISTS localStockIndex ON localStock(stockId)");  
		// Unique on stockId, so historyStock holds at most one row per stock; inserting a stock
		// that is already there fails unless the caller's insert names a conflict rule.
		db.execSQL("CREATE Unique INDEX IF NOT EXISTS historyStockIndex ON historyStock(stockId)");
		db.execSQL("CREATE Unique INDEX IF NOT EXISTS localTopicIndex ON localTopic(subjectId)");
		db.execSQL("CREATE Unique INDEX IF NOT EXISTS customStockIndex ON customStock(stockId)");
		db.execSQL("CREATE Unique INDEX IF NOT EXISTS customTopicIndex ON customTopic(subjectId)");
		db.execSQL("CREATE Unique INDEX IF NOT EXISTS userStockIndex ON userStock(stockId)");
		db.execSQL("CREATE Unique INDEX IF NOT EXISTS userTopicIndex ON userTopic(subjectId)");
		db.execSQL("CREATE Unique INDEX IF NOT EXISTS favoriteIndex ON favoriteNews(newsId)");
		db.execSQL("CREATE Unique INDEX IF NOT EXISTS loadedIndex ON loadedNews(newsId)");
		db.execSQL("CREATE Unique INDEX IF NOT EXISTS readIndex ON readNews(newsId)");
		//自选股消息推送表
		db.execSQL("CREATE TABLE IF NOT EXISTS customStockAlter(id integer primary key autoincrement, stockId varchar(20), " +
				"risePush varchar(10), fallPush varchar(10), ratePush varchar(10), pricePushState int, newsPushState int, ancmPushState int )");
		// One alert row a stock, so the inserts that replace on conflict replace: the newest of earlier duplicates stays.
		db.execSQL("DELETE FROM customStockAlter WHERE id NOT IN (SELECT MAX(id) FROM customStockAlter GROUP BY stockId)");
		// SQLite will not build a unique index over rows that already repeat a stockId, so the
		// DELETE above must stay before this line or onCreate would throw on a database holding
		// duplicates.
		db.execSQL("CREATE Unique INDEX IF NOT EXISTS customStockAlterIndex ON customStockAlter(stockId)");

	}  
      
    /**
     * Ignores oldVersion and newVersion. Because CREATE TABLE IF NOT EXISTS skips tables that
     * already exist, a column added to a statement here reaches only fresh installs, not upgraded
     * ones.
     */
    public void onUpgrade(SQLiteDatabase db, int oldVersion,  
            int newVersion) { 
        onCreate(db);
    } 
	
	
}
