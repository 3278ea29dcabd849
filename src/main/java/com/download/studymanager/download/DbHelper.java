/*
 * Keeps the download manager's task records in SQLite: one row per download in the task table,
 * keyed by source URL and by refId, plus zero or more segment rows in the segment table. Each
 * segment row points at its task's refId through refResId and tracks a byte range with startPos,
 * curPos and endPos. Callers add a task with addTask, register its segments with addTaskItems,
 * advance progress with updateDb, and close the task with taskEnd, which drops the segments and
 * marks the task finished; the find methods read tasks back by status for the downloader and the
 * UI. Most public methods build their SQL in a StringBuffer and run it while holding the mlocker
 * monitor, setting isLocked for that time so getMlocker can poll whether the database is busy.
 * Failures are mostly logged and turned into empty lists, -1 or false rather than thrown.
 */
package com.download.studymanager.download;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.util.Log;

import com.download.studymanager.controls.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DbHelper {
	/**
	 * Matches the -1 that getTaskState returns when no row has the URL or the query fails.
	 */
	public final static int INVALIDVALUE = -1;
	static final String LAYER_INDEX = "queryIndex";
	/**
	 * Task table: one row per download; queryDownload and findAllTasks map its rows to DownItem.
	 */
	public static final String TABLE_ALL = "EdenDownload";
	/**
	 * Segment table: the byte ranges of a task, joined to the task table through refResId = refId;
	 * summing curPos - startPos over a task's rows gives its downloaded byte count in
	 * findUnFinishedTasksForUI.
	 */
	public static final String TABLE_TMP = "downloadTmp";
	public static final String A_COL_NewUrl="newUrl";
	public static final String A_COL_ID = "id";
	public static final String A_COL_REFID = "refId";
	public static final String A_COL_SOURCE = "source";
	public static final String A_COL_SAVEPATH = "savePath";
	public static final String A_COL_PrintInfo = "printInfo";
	public static final String A_COL_FILENAME = "fileName";
	public static final String A_COL_MODULE = "module_type";
	public static final String A_COL_FILESIZE = "fileSize";
	public static final String A_COL_STATUS = "status";
	public static final String A_COL_STARTTIME = "startTime";
	public static final String A_COL_ENDTIME = "endTime";
	public static final String A_COL_UPTIME = "TaUpTime";
	public static final String A_COL_PubCom = "pubCompany";
	public static final String A_COL_PubInfo = "pubInfo";
	public static final String A_COL_MachineUrl = "machine_url";

	public static final String T_COL_ID = "id";
	/**
	 * Holds the owning task's refId; every segment lookup, delete and join goes through this
	 * column, not through the task's id.
	 */
	public static final String T_COL_REFRID = "refResId";
	public static final String T_COL_STARTPOS = "startPos";
	public static final String T_COL_CURPOS = "curPos";
	public static final String T_COL_ENDPOS = "endPos";


	/**
	 * Queries group these codes: the finished lists use 4, 10 and 11; findUnFinishedTasks takes
	 * only 0, 1 and 2; the UI list takes everything except 4, 10, 11 and 13; isTaskExist counts a
	 * row in 10 or 11 as absent, so addTask inserts again.
	 */
	public static final int STATUS_NOTSTART = 0; // 未开始
	public static final int STATUS_DOWNLOADING = 1; // 下载中
	public static final int STATUS_DOWNLOAD_PENDING = 2; // 等待下载
	public static final int STATUS_DOWNLOAD_PAUSED = 3;// 下载停止
	public static final int STATUS_DOWNLOAD_SUCCESS = 4;// 下载完成
	public static final int STATUS_DOWNLOAD_ERROR_HTTP = 5; // http错误
	public static final int STATUS_DOWNLOAD_ERROR_UNKNOW = 6;// 未知错误
	public static final int STATUS_DOWNLOAD_ERROR_NOSTORAGE = 7;// 存储空间已满
	public static final int STATUS_DOWNLOAD_ERROR_MAXRETRYTIMES = 8;// 超过最大重试次数
	public static final int STATUS_DOWNLOAD_ERROR_WRITEFILE = 9;// 写文件错误
	public static final int STATUS_HAVE_DELETE = 10;// 删除状态
	public static final int STATUS_HAVE_UPDATA = 11;// 已经被更新
	public static final int STATUS_UPDATAING = 12;// 是更新还没下载的准备状态
	public static final int STATUS_WAITCOVER = 13;// 等待覆盖源
	public static final int STATUS_WAITNETWORK = 14;// 等待网络覆盖
	public static final int STATUS_WAITNETWORKING = 15;// 等待联网过程中

	/**
	 * Set by the constructor and cleared by recycle; queryDownload, updateDb, updateAllSize and
	 * optimizeDb return early when it is null, while the other methods use it directly.
	 */
	SQLiteDatabase db = null;
	/**
	 * 是否初始化失败
	 */
	private boolean initFailed = false;
	private String ResDateName = "G12";
	private String dataBaseName = "";
	/**
	 * Monitor that the reading and writing methods synchronize on, so those methods run their SQL
	 * one at a time; synchronized blocks are reentrant, which lets addTask call isTaskExist while
	 * already holding it.
	 */
	private Object mlocker = new Object();
	/**
	 * True while a method holds mlocker; getMlocker polls this flag instead of taking the monitor.
	 */
	public boolean isLocked = false;
	Handler handler;
	private List<String> downloadServer = null;
	/**
	 * Marks that a getMlocker poll is already running, so a second caller gets true at once
	 * instead of waiting again.
	 */
	boolean isGetMlocker = false;
	private MyDbHelper dbHelper;
	private static final String TAG = "DbHelper";
	/**
	 * Opens the database through MyDbHelper; if opening throws, initFailed is set and db stays
	 * null, so queryDownload and optimizeDb return without touching it.
	 */
	public DbHelper(Context context) {
		dbHelper = new MyDbHelper(context, 5);
		try {
			db = dbHelper.getReadableDatabase();
		} catch (Exception e) {
			initFailed = true;
			Log.e(TAG, "init: " + e.toString());
			if (db != null) {
				db.releaseReference();
				db.close();
				db = null;
			}
		}
	}

	/**
	 * Selects every task-table column, splices in the caller's where and order by fragments as
	 * text, binds only args, and maps each row to a DownItem. Column indexes are looked up by name
	 * on the first row and cached in cols by read position, so later rows skip the lookup. Returns
	 * an empty list when the database is not open, and on any exception returns the items read
	 * before it.
	 */
	private List<DownItem> queryDownload(String queryStr, String orderStr, String[] args) {
		if (db == null || initFailed) {
			return new ArrayList<DownItem>();
		}
		synchronized(mlocker){
			isLocked=true;
		List<DownItem> mItems = new ArrayList<DownItem>();
		Cursor cor = null;

		try {
			StringBuffer stringBuffer = new StringBuffer(300);
			stringBuffer.append(" select ");
			stringBuffer.append(TABLE_ALL);
			stringBuffer.append(".* ");

			stringBuffer.append("from ");
			stringBuffer.append(TABLE_ALL);
			stringBuffer.append(" where ");
			stringBuffer.append(queryStr);
			stringBuffer.append(" order by ");
			stringBuffer.append(orderStr);

			// One slot per read position; -1 marks a position whose column index has not been
			// resolved yet.
			int[] cols = new int[19];
			for (int i = 0; i < cols.length; i++) {
				cols[i] = -1;
			}
			
			cor = db.rawQuery(stringBuffer.toString(), args);

			while (cor.moveToNext()) {
				int count = 0;
				DownItem item = new DownItem();

				if (cols[count] == -1)
					cols[count] = cor.getColumnIndex(A_COL_ID);
				item.id = cor.getInt(cols[count++]);

				if (cols[count] == -1)
					cols[count] = cor.getColumnIndex(A_COL_REFID);
				item.refId = cor.getString(cols[count++]);

				if (cols[count] == -1)
					cols[count] = cor.getColumnIndex(A_COL_SOURCE);
				item.url = cor.getString(cols[count++]);

				if (cols[count] == -1)
					cols[count] = cor.getColumnIndex(A_COL_SAVEPATH);
				item.savePath = cor.getString(cols[count++]);

				if (cols[count] == -1)
					cols[count] = cor.getColumnIndex(A_COL_FILENAME);
				item.fileName = cor.getString(cols[count++]);

				if (cols[count] == -1)
					cols[count] = cor.getColumnIndex(A_COL_MODULE);
				item.moduleType = cor.getString(cols[count++]);

				if (cols[count] == -1)
					cols[count] = cor.getColumnIndex(A_COL_FILESIZE);
				item.fileSize = cor.getInt(cols[count++]);

				if (cols[count] == -1)
					cols[count] = cor.getColumnIndex(A_COL_STATUS);
				item.status = cor.getInt(cols[count++]);

				if (cols[count] == -1)
					cols[count] = cor.getColumnIndex(A_COL_STARTTIME);
				item.startTime = cor.getLong(cols[count++]);

				if (cols[count] == -1)
					cols[count] = cor.getColumnIndex(A_COL_ENDTIME);
				item.endTime = cor.getLong(cols[count++]);

				if (cols[count] == -1)
					cols[count] = cor.getColumnIndex(A_COL_UPTIME);
				item.upTime = cor.getString(cols[count++]);

				if (cols[count] == -1)
					cols[count] = cor.getColumnIndex(A_COL_PubCom);
				// The publisher columns feed edition and editionTimes here, while findAllTasks
				// fills pubCom and pubInfo instead.
				item.edition = cor.getString(cols[count++]);

				if (cols[count] == -1)
					cols[count] = cor.getColumnIndex(A_COL_PubInfo);
				item.editionTimes = cor.getString(cols[count++]);

				// 跳过一个不读取的列位置
				count++;

				if (cols[count] == -1)
					cols[count] = cor.getColumnIndex(A_COL_PrintInfo);
				item.printingTimes = cor.getString(cols[count++]);

				if (cols[count] == -1)
					cols[count] = cor.getColumnIndex(A_COL_MachineUrl);
				item.machine_url = cor.getString(cols[count++]);

				mItems.add(item);
			}	
			
			// Returning from inside try still runs finally, which closes the cursor and clears
			// isLocked before the list reaches the caller.
			return mItems;
		} catch (Exception e) {
			Log.e(TAG, "queryDownload:" + e.toString());
		} finally {
			if (cor != null) {
				cor.close();
			}
			cor = null;
			isLocked=false;
		}
		return mItems;
		}
	}

	/**
	 * When several rows share a URL, ordering by id ascending returns the one with the lowest id.
	 */
	public DownItem findTask(String url) {
		List<DownItem> result = queryDownload(A_COL_SOURCE + " =?", A_COL_ID + " asc ", new String[] { url });
		if (result.isEmpty())
			return null;

		return result.get(0);
	}
	/**
	 * Matches refId as text after converting the number; returns the first match, or null when
	 * none matches.
	 */
	public DownItem getDownloadItemById(int refId) {
		List<DownItem> mList = queryDownload(A_COL_REFID + " = ?", A_COL_REFID + " asc ", new String[] {String.valueOf(refId)});
		if(mList!=null&&mList.size()>0){
			return mList.get(0);
		}
		return null;
	}
	
	/**
	 * Same lookup as getDownloadItemById, but takes the refId already as text, so no number
	 * conversion happens.
	 */
	public DownItem getDownloadItemByResId(String resid) {
		List<DownItem> mList = queryDownload(A_COL_REFID + " = ?", A_COL_REFID + " asc ", new String[] {resid});
		if(mList!=null&&mList.size()>0){
			return mList.get(0);
		}
		return null;
	}
	
	public DownItem getDownloadItemByName(String name) {
		// Matches fileName exactly; returns the first match in name order, or null.
		List<DownItem> mList = queryDownload(A_COL_FILENAME + " = ?", A_COL_FILENAME + " asc ", new String[] {name});
		if(mList!=null&&mList.size()>0){
			return mList.get(0);
		}
		return null;
	}

	// 已经下载的查询服务
	public List<DownItem> findDownloadedTasks(String keyWord) {
		// A null keyword lists every task whose status is 4, 10 or 11, newest endTime first.
		// Otherwise the keyword is wrapped in % so it matches anywhere in fileName or module_type,
		// and any % or _ inside it also acts as a LIKE wildcard.
		if (keyWord == null) {

			return queryDownload(A_COL_STATUS + " in (?,?,?)", A_COL_ENDTIME + " desc ", new String[] {
					String.valueOf(STATUS_DOWNLOAD_SUCCESS), String.valueOf(STATUS_HAVE_DELETE),
					String.valueOf(STATUS_HAVE_UPDATA) });
		}
		String key = "%" + keyWord + "%";
		return queryDownload(A_COL_STATUS + " in (?,?,?) and  ( " + A_COL_FILENAME + " like ? " + " or  "
				+ A_COL_MODULE + " like ? ) ", A_COL_ENDTIME + " desc ", new String[] {
				String.valueOf(STATUS_DOWNLOAD_SUCCESS), String.valueOf(STATUS_HAVE_DELETE),
				String.valueOf(STATUS_HAVE_UPDATA), key, key });

	}
	
	/**
	 * Unlike findDownloadedTasks, only status 4 rows count; deleted or replaced tasks are left
	 * out.
	 */
	public List<DownItem> findDownloadFinishedTasks() {
		return queryDownload(A_COL_STATUS + " in (?)", A_COL_ENDTIME + " desc ", new String[] {String.valueOf(STATUS_DOWNLOAD_SUCCESS)});
	}
	
	// 未下载和下载一部分的查询服务
	public List<DownItem> findUnFinishedTasks() {
		// Paused, error and waiting-for-network rows are left out, and ordering by id ascending
		// puts the lowest id first.
		return queryDownload(A_COL_STATUS + " in (?,?,?)", A_COL_ID + " asc ", new String[] {
			String.valueOf(STATUS_DOWNLOADING), String.valueOf(STATUS_DOWNLOAD_PENDING),
			String.valueOf(STATUS_NOTSTART) });
	}

	/**
	 * Builds one row per task for the in-progress list by left-joining its segments, so a task
	 * with no segment rows still appears. Columns are read by position and must stay in select
	 * order: fileName, module_type, savePath, source, status, TaUpTime, fileSize, the segment byte
	 * sum, refId and one segment id. With no database, the rawQuery call throws inside the try and
	 * an empty list comes back.
	 */
	public List<DownloadingItemForUI> findUnFinishedTasksForUI(String keyWord) {
		synchronized(mlocker){
			isLocked=true;
		List<DownloadingItemForUI> mItems = new ArrayList<DownloadingItemForUI>();
		Cursor cor = null;

		try {

			StringBuffer sBuffer = new StringBuffer(400);
			sBuffer.append("select ");
			sBuffer.append(TABLE_ALL);
			sBuffer.append('.');
			sBuffer.append(A_COL_FILENAME);
			sBuffer.append(", ");

			sBuffer.append(TABLE_ALL);
			sBuffer.append('.');
			sBuffer.append(A_COL_MODULE);
			sBuffer.append(", ");

			sBuffer.append(TABLE_ALL);
			sBuffer.append('.');
			sBuffer.append(A_COL_SAVEPATH);
			sBuffer.append(", ");

			sBuffer.append(TABLE_ALL);
			sBuffer.append('.');
			sBuffer.append(A_COL_SOURCE);
			sBuffer.append(", ");

			sBuffer.append(TABLE_ALL);
			sBuffer.append('.');
			sBuffer.append(A_COL_STATUS);
			sBuffer.append(", ");

			sBuffer.append(TABLE_ALL);
			sBuffer.append('.');
			sBuffer.append(A_COL_UPTIME);
			sBuffer.append(", ");

			sBuffer.append(TABLE_ALL);
			sBuffer.append('.');
			sBuffer.append(A_COL_FILESIZE);
			// Downloaded bytes: for segments 0-100 at curPos 60 and 100-200 at curPos 130, the sum
			// is 60 + 30 = 90.
			sBuffer.append(", sum(");

			sBuffer.append(TABLE_TMP);
			sBuffer.append(".");
			sBuffer.append(T_COL_CURPOS);
			sBuffer.append("-");
			sBuffer.append(TABLE_TMP);
			sBuffer.append(".");
			sBuffer.append(T_COL_STARTPOS);
			sBuffer.append(")");

			sBuffer.append(",");
			sBuffer.append(TABLE_ALL);
			sBuffer.append(".");
			sBuffer.append(A_COL_REFID);

			sBuffer.append(',');
			sBuffer.append(TABLE_TMP);
			sBuffer.append(".");
			sBuffer.append(T_COL_ID);
			sBuffer.append(" from ");

			sBuffer.append(TABLE_ALL);
			sBuffer.append(" left join ");

			sBuffer.append(TABLE_TMP);
			sBuffer.append(" on ");

			sBuffer.append(TABLE_ALL);
			sBuffer.append(".");
			sBuffer.append(A_COL_REFID);

			sBuffer.append(" = ");

			sBuffer.append(TABLE_TMP);
			sBuffer.append(".");
			sBuffer.append(T_COL_REFRID);
			sBuffer.append(" where ");

			sBuffer.append(TABLE_ALL);
			sBuffer.append(".");
			sBuffer.append(A_COL_STATUS);
			// The status codes are inlined as literals; only the keyword is a bound argument.
			sBuffer.append(" not in ");
			sBuffer.append("(");
			sBuffer.append(STATUS_DOWNLOAD_SUCCESS);
			sBuffer.append(" , ");
			sBuffer.append(STATUS_HAVE_DELETE);
			sBuffer.append(" , ");
			sBuffer.append(STATUS_HAVE_UPDATA);
			sBuffer.append(" , ");
			sBuffer.append(STATUS_WAITCOVER);
			sBuffer.append(")");

			String[] args = null;
			if (keyWord != null) {
				String key = "%" + keyWord + "%";
				sBuffer.append(" and ");
				sBuffer.append("(");
				sBuffer.append(TABLE_ALL);
				sBuffer.append('.');
				sBuffer.append(A_COL_FILENAME);
				sBuffer.append(" like ?");
				sBuffer.append(")");
				args = new String[] { key };
			}
			// Grouping by task id collapses the joined segment rows into one row per task; the
			// bare segment id comes from one of that task's rows, as SQLite allows for
			// non-aggregated columns.
			sBuffer.append(" group by ");
			sBuffer.append(TABLE_ALL);
			sBuffer.append(".");
			sBuffer.append(A_COL_ID);

			cor = db.rawQuery(sBuffer.toString(), args);

			while (cor.moveToNext()) {
				int i = 0;

				DownloadingItemForUI b = new DownloadingItemForUI();
				b.fileName = cor.getString(i++);
				b.module_type = cor.getString(i++);
				b.savePath = cor.getString(i++);
				b.source = cor.getString(i++);
				b.status = cor.getInt(i++);
				b.upTime = cor.getString(i++);

				// total is the task's fileSize and downloaded is the segment sum, so progress is
				// downloaded / total.
				b.total = cor.getInt(i++);
				b.downloaded = cor.getInt(i++);
				b.refId = cor.getString(i++);
				b.id = cor.getInt(i++);
				mItems.add(b);

			}
			return mItems;
		} catch (Exception e) {
			Log.e(TAG, "UnFinished queryDownload:" + e.toString());
		} finally {
			if (cor != null) {
				cor.close();
			}
			cor = null;
			isLocked=false;
		}
		return mItems;
		}
	}

	/**
	 * Returns the segment rows of the task whose source equals url; a scalar subquery compared
	 * with = uses only its first row, so if two tasks share a URL, only one task's segments come
	 * back. Errors are logged at info level and whatever was read is returned.
	 */
	public List<DownloadingItem> findItems(String url) {
		synchronized(mlocker){
			isLocked=true;
		Cursor cursor = null;
		List<DownloadingItem> list = new ArrayList<DownloadingItem>();
		try {
			StringBuffer stringBuffer = new StringBuffer(200);
			stringBuffer.append("select * from ");
			stringBuffer.append(TABLE_TMP);
			stringBuffer.append(" where ");
			stringBuffer.append(T_COL_REFRID);
			stringBuffer.append(" = ");
			stringBuffer.append("( select ");
			stringBuffer.append(A_COL_REFID);
			stringBuffer.append(" from ");
			stringBuffer.append(TABLE_ALL);
			stringBuffer.append(" where ");
			stringBuffer.append(A_COL_SOURCE);
			stringBuffer.append(" =?) ");

			// Only the first five slots are used, each resolved by name on the first row.
			int[] cols = new int[10];
			for (int i = 0; i < cols.length; i++)
				cols[i] = -1;

			cursor = db.rawQuery(stringBuffer.toString(), new String[] { url });
			while (cursor.moveToNext()) {
				int count = 0;
				DownloadingItem item = new DownloadingItem();
				if (cols[count] == -1) {
					cols[count] = cursor.getColumnIndex(T_COL_ID);
				}
				item.id = cursor.getInt(cols[count++]);

				if (cols[count] == -1) {
					cols[count] = cursor.getColumnIndex(T_COL_REFRID);
				}
				item.refId = cursor.getString(cols[count++]);

				if (cols[count] == -1) {
					cols[count] = cursor.getColumnIndex(T_COL_STARTPOS);
				}
				item.startPos = cursor.getInt(cols[count++]);

				if (cols[count] == -1) {
					cols[count] = cursor.getColumnIndex(T_COL_CURPOS);
				}
				item.curPos = cursor.getInt(cols[count++]);

				if (cols[count] == -1) {
					cols[count] = cursor.getColumnIndex(T_COL_ENDPOS);
				}
				item.endPos = cursor.getInt(cols[count++]);

				list.add(item);
			}
		} catch (Exception e) {
			Log.i(TAG, "findItems:" + e.toString());
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			cursor = null;
			isLocked=false;
		}
		return list;
		}
	}

	// 删除已经下载的和没下载完的
	public boolean deleteTask(String url, boolean ignorCacheFile) {
		// Always returns true; deleteTaskInHelper logs and swallows its own failures, so the
		// result says nothing about whether rows were removed.
		synchronized(mlocker){
			isLocked=true;
		 deleteTaskInHelper(url, ignorCacheFile);
			isLocked=false;
		 return true;
		}
	}

	/**
	 * Deletes, in one transaction, the segment rows of every task with this source and then those
	 * task rows. It takes no lock itself, so callers must already hold mlocker, as deleteTask and
	 * coverOldFile do. When ignorCacheFile is false, the file at savePath/fileName is removed from
	 * disk; if several tasks share the URL, only the last row's path is used, and nothing is
	 * removed when no row matched.
	 */
	private void deleteTaskInHelper(String url, boolean ignorCacheFile) {
		String deleteRefId = null;
		String localPath = null;
		StringBuffer stringBuffer = new StringBuffer(100);
		stringBuffer.append("select ");
		stringBuffer.append(TABLE_ALL);
		stringBuffer.append(".");
		stringBuffer.append(A_COL_REFID);
		stringBuffer.append(",");
		stringBuffer.append(TABLE_ALL);
		stringBuffer.append(".");
		stringBuffer.append(A_COL_SAVEPATH);
		stringBuffer.append(",");
		stringBuffer.append(TABLE_ALL);
		stringBuffer.append(".");
		stringBuffer.append(A_COL_FILENAME);
		stringBuffer.append(" from ");
		stringBuffer.append(TABLE_ALL);
		stringBuffer.append(" where ");
		stringBuffer.append(A_COL_SOURCE);
		stringBuffer.append(" =? ");
		Cursor cursor = null;
		try {
			// Any exception skips setTransactionSuccessful, so endTransaction in finally rolls
			// back both kinds of delete.
			db.beginTransaction();
			cursor = db.rawQuery(stringBuffer.toString(), new String[] { url });
			while (cursor.moveToNext()) {
				deleteRefId = cursor.getString(0);
				localPath = cursor.getString(1) + "/" + cursor.getString(2);
				// The buffer is reused for the delete; the select text was already passed to
				// rawQuery, so clearing it does not affect the open cursor.
				stringBuffer.delete(0, stringBuffer.length());
				stringBuffer.append(" delete from ");
				stringBuffer.append(TABLE_TMP);
				stringBuffer.append(" where ");
				stringBuffer.append(T_COL_REFRID);
				stringBuffer.append(" =?");
				db.execSQL(stringBuffer.toString(), new Object[] { deleteRefId });
			}

			stringBuffer.delete(0, stringBuffer.length());
			stringBuffer.append("delete from ");
			stringBuffer.append(TABLE_ALL);
			stringBuffer.append(" where ");
			stringBuffer.append(A_COL_SOURCE);
			stringBuffer.append("=?");
			if (!ignorCacheFile && localPath != null) {
				File fi = new File(localPath);
				if (fi.exists()) {
					fi.delete();
				}
			}
			db.execSQL(stringBuffer.toString(), new Object[] { url });

			db.setTransactionSuccessful();
		} catch (Exception e) {
			Log.e(TAG, "deleteTask:" + e.toString());
		} finally {
			db.endTransaction();
			if (cursor != null) {
				cursor.close();
			}
			cursor = null;
		}
	}

	// 删除已下载的任务
	public boolean deleteTaskDownloaded(String refId) {
		 // Removes a task and its segments by refId rather than by URL, in two separate statements
		 // with no transaction and no try block, so a failing statement throws to the caller. The
		 // file on disk is not touched.
		 synchronized(mlocker){
			 isLocked=true;
				StringBuffer stringBuffer = new StringBuffer(100);
				stringBuffer.append(" delete from ");
				stringBuffer.append(TABLE_TMP);
				stringBuffer.append(" where ");
				stringBuffer.append(T_COL_REFRID);
				stringBuffer.append(" =?");
				db.execSQL(stringBuffer.toString(), new Object[] { refId });

				stringBuffer.delete(0, stringBuffer.length());
				stringBuffer.append("delete from ");
				stringBuffer.append(TABLE_ALL);
				stringBuffer.append(" where ");
				stringBuffer.append(A_COL_REFID);
				stringBuffer.append("=?");
				db.execSQL(stringBuffer.toString(), new Object[] { refId });
			 isLocked=false;
			 return true;
		 }
		
	}

    /**
     * Finds the task's URL only when exactly one row carries this refId, then deletes by URL
     * through deleteTask with ignorCacheFile true, which keeps the file. Zero or duplicate rows
     * leave url null, and nothing is deleted. The lock is released before deleteTask takes it
     * again.
     */
    public void deleteTaskById(String refId) {
    	String url = null;
    	synchronized(mlocker){
    		isLocked=true;
    		Cursor cursor = null; 
    		try {  
    			StringBuffer stringBuffer = new StringBuffer(200);
    			stringBuffer.append("select ");
    			stringBuffer.append("count(*)");
    			stringBuffer.append(" , ");
    			stringBuffer.append(TABLE_ALL);
    			stringBuffer.append(".");
    			stringBuffer.append(A_COL_SOURCE);
    			stringBuffer.append(" from ");
    			stringBuffer.append(TABLE_ALL);
    			stringBuffer.append(" where ");
    			stringBuffer.append(A_COL_REFID);
    			stringBuffer.append(" =? ");
    			cursor = db.rawQuery(stringBuffer.toString(), new String[] { refId });

    			// count(*) with a bare source column yields one row even when nothing matches, so
    			// the count decides, not moveToNext.
    			if (cursor.moveToNext() && cursor.getInt(0) == 1) {
    				url = cursor.getString(1);  
    			} 
    		} catch (Exception e) {
    			Log.e(getClass().getSimpleName(), "isTaskExist:" + e.toString());
    		} finally {
    			if (cursor != null) {
    				cursor.close();
    			}
    			cursor = null;
    			isLocked=false;
    		}
    	}
    		
    	if(url != null){
    		deleteTask(url, true);
    	}
	}
	
	/**
	 * Marks a download complete: drops every segment row of the tasks with this URL, sets their
	 * status to 4 and endTime to the current time in milliseconds, then posts message 96 through
	 * Utils.sendMessageWithDetails to handler. The steps run without a transaction, each as its
	 * own statement.
	 */
	public void taskEnd(String url) {
		 synchronized(mlocker){
			 isLocked=true;
			Cursor cursor = null;
			try {
				StringBuffer stringBuffer = new StringBuffer(200);
				String deleteRefId = null;
				stringBuffer.append(" select ");
				stringBuffer.append(A_COL_REFID);
				stringBuffer.append(" from ");
				stringBuffer.append(TABLE_ALL);
				stringBuffer.append(" where ");
				stringBuffer.append(A_COL_SOURCE);
				stringBuffer.append(" =?");
				cursor = db.rawQuery(stringBuffer.toString(), new String[] { url });
				while (cursor.moveToNext()) {
					deleteRefId = cursor.getString(0);
					stringBuffer.delete(0, stringBuffer.length());
					stringBuffer.append("delete from ");
					stringBuffer.append(TABLE_TMP);
					stringBuffer.append(" where ");
					stringBuffer.append(T_COL_REFRID);
					stringBuffer.append(" =?");
					db.execSQL(stringBuffer.toString(), new Object[] { deleteRefId });
				}
				stringBuffer.delete(0, stringBuffer.length());

				stringBuffer.append("update ");
				stringBuffer.append(TABLE_ALL);
				stringBuffer.append(" set ");
				stringBuffer.append(A_COL_STATUS);
				stringBuffer.append("=?, ");
				stringBuffer.append(A_COL_ENDTIME);
				stringBuffer.append(" =? where ");
				stringBuffer.append(A_COL_SOURCE);
				stringBuffer.append(" =?");
				db.execSQL(stringBuffer.toString(), new String[] { String.valueOf(STATUS_DOWNLOAD_SUCCESS),
						String.valueOf(System.currentTimeMillis()), url });
				
				//实时更新UI线程
				Utils.sendMessageWithDetails(handler, 96, null, 0, 0, 0);
			} catch (Exception e) {
				Log.e(TAG, "taskEnd:" + e.toString());
			} finally {
				if (cursor != null) {
					cursor.close();
				}
				cursor = null;
				isLocked=false;
			}
		 }
	}
	 
	/**
	 * Inserts the task with status 0 unless isTaskExist reports it present, then returns the id of
	 * the first row whose source is item.url; returns -1 for a null item, for no matching row or
	 * on any error. Because isTaskExist treats rows in status 10 or 11, or refIds held by more
	 * than one row, as absent, re-adding such a task leaves the old row beside the new one.
	 * Example: a task with the same refId and URL still downloading is not inserted again, and its
	 * existing id is returned.
	 */
	public int addTask(DownItem item) {
		synchronized(mlocker){
			isLocked=true;
		Cursor cursor = null;
		int result = -1;
		try {
			if (item == null)
				return -1;
			StringBuffer stringBuffer = new StringBuffer(200);
			if (!isTaskExist(item.refId)) {
				stringBuffer.append("insert into ");
				stringBuffer.append(TABLE_ALL);
				stringBuffer.append("(");
				stringBuffer.append(A_COL_ENDTIME);
				stringBuffer.append(", ");
				stringBuffer.append(A_COL_FILENAME);
				stringBuffer.append(",");
				stringBuffer.append(A_COL_MODULE);
				stringBuffer.append(", ");
				stringBuffer.append(A_COL_FILESIZE);
				stringBuffer.append(", ");
				stringBuffer.append(A_COL_REFID);
				stringBuffer.append(",");
				stringBuffer.append(A_COL_SAVEPATH);
				stringBuffer.append(",");
				stringBuffer.append(A_COL_SOURCE);
				stringBuffer.append(",");
				stringBuffer.append(A_COL_STARTTIME);
				stringBuffer.append(",");
				stringBuffer.append(A_COL_UPTIME);
				stringBuffer.append(",");
				stringBuffer.append(A_COL_STATUS);
				stringBuffer.append(",");
				stringBuffer.append(A_COL_PubCom);
				stringBuffer.append(",");
				stringBuffer.append(A_COL_PubInfo);
				stringBuffer.append(",");
				stringBuffer.append(A_COL_PrintInfo);
				stringBuffer.append(",");
				stringBuffer.append(A_COL_MachineUrl);
				stringBuffer.append(",");
				stringBuffer.append(A_COL_NewUrl);
				// Fifteen placeholders match the fifteen columns listed and the fifteen values
				// bound below in the same order; edition goes to pubCompany, editionTimes to
				// pubInfo and printingTimes to printInfo, mirroring queryDownload.
				stringBuffer.append(") values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
                
				db.execSQL(stringBuffer.toString(), new String[] { String.valueOf(item.endTime), item.getFileName(), item.moduleType,
						String.valueOf(item.fileSize), String.valueOf(item.refId), item.savePath, item.url,
						String.valueOf(item.startTime), item.upTime, String.valueOf(STATUS_NOTSTART), item.edition,
						item.editionTimes, item.printingTimes, item.machine_url,item.newUrl });
			}
			stringBuffer.delete(0, stringBuffer.length());
			stringBuffer.append("select  ");
			stringBuffer.append(A_COL_ID);
			stringBuffer.append(" from ");
			stringBuffer.append(TABLE_ALL);
			stringBuffer.append(" where ");
			stringBuffer.append(A_COL_SOURCE);
			stringBuffer.append("=?");
			// Looks up by URL, not by refId, so the id returned is the first row for item.url even
			// when the insert was skipped.
			cursor = db.rawQuery(stringBuffer.toString(), new String[] { item.url });
			if (cursor.moveToNext()) {
				result = cursor.getInt(0);
			}
		} catch (Exception e) {
			result = -1;
			Log.e(TAG, "addTask:" + e.toString());
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			isLocked=false;
		}
		return result;
		}
	}

	// 更新插入下载文件段落对应联
	public boolean addTaskItems(List<DownloadingItem> items) {
		// Registers a task's segments in one transaction and writes each new row's generated id
		// back into the caller's DownloadingItem. A segment is identified by refId and startPos:
		// one that already exists is skipped, and its item.id is left as it was. Any exception
		// rolls back every insert and returns false, though ids already written into earlier items
		// stay set.
		synchronized(mlocker){
			isLocked=true;
		boolean success = false;
		Cursor cursor = null;
		try {
			StringBuffer stringBuffer = new StringBuffer(200);
			db.beginTransaction();
			for (DownloadingItem item : items) {
				stringBuffer.delete(0, stringBuffer.length());
				stringBuffer.append(" select ");
				stringBuffer.append(" count (*) ");
				stringBuffer.append(" from ");
				stringBuffer.append(TABLE_TMP);
				stringBuffer.append(" where ");
				stringBuffer.append(T_COL_REFRID);
				stringBuffer.append(" =? and ");
				stringBuffer.append(T_COL_STARTPOS);
				stringBuffer.append(" =?");
				cursor = db.rawQuery(stringBuffer.toString(),
						new String[] { String.valueOf(item.refId), String.valueOf(item.startPos) });
				// A count above zero means this refId and startPos pair is already stored.
				if (cursor.moveToNext()) {
					if (cursor.getInt(0) > 0) {
						cursor.close();
						cursor = null;
						continue;
					}
				}
				stringBuffer.delete(0, stringBuffer.length());
				stringBuffer.append("insert into ");
				stringBuffer.append(TABLE_TMP);
				stringBuffer.append("(");
				stringBuffer.append(T_COL_REFRID);
				stringBuffer.append(", ");
				stringBuffer.append(T_COL_CURPOS);
				stringBuffer.append(", ");
				stringBuffer.append(T_COL_STARTPOS);
				stringBuffer.append(",");
				stringBuffer.append(T_COL_ENDPOS);
				stringBuffer.append(") values(?,?,?,?)");
				db.execSQL(stringBuffer.toString(), new Object[] { item.refId, item.curPos, item.startPos, item.endPos });

				stringBuffer.delete(0, stringBuffer.length());
				stringBuffer.append(" select ");
				stringBuffer.append(T_COL_ID);
				stringBuffer.append(" from ");
				stringBuffer.append(TABLE_TMP);
				stringBuffer.append(" where ");
				stringBuffer.append(T_COL_REFRID);
				stringBuffer.append(" =? and ");
				stringBuffer.append(T_COL_STARTPOS);
				stringBuffer.append(" =?");
				if (cursor != null) {
					cursor.close();
					cursor = null;
				}
				// Reads the id back by the same refId and startPos pair, which the skip check
				// keeps unique for rows inserted here.
				cursor = db.rawQuery(stringBuffer.toString(),
						new String[] { String.valueOf(item.refId), String.valueOf(item.startPos) });
				if (cursor.moveToNext()) {
					item.id = cursor.getInt(0);
				}
				cursor.close();
				cursor = null;
			}
			db.setTransactionSuccessful();
			success = true;
		} catch (Exception e) {
			success = false;
			Log.e(TAG, "addTaskItems:" + e.toString());
		} finally {
			db.endTransaction();
			if (cursor != null) {
				cursor.close();
			}
			isLocked=false;
		}
		return success;
		}
	}


	/**
	 * Saves one segment's progress by its segment id; does nothing once the database is closed or
	 * recycled, and errors are only logged.
	 */
	public void updateDb(int id, int curpos) {
		if (db == null || !db.isOpen()) {
			return ;
		}
		synchronized(mlocker){
			isLocked=true;
			StringBuffer stringBuffer = new StringBuffer(50);
			try {
			stringBuffer.append("update ");
			stringBuffer.append(TABLE_TMP);
			stringBuffer.append(" set ");
			stringBuffer.append(T_COL_CURPOS);
			stringBuffer.append(" =? where ");
			stringBuffer.append(T_COL_ID);
			stringBuffer.append(" =?");
			db.execSQL(stringBuffer.toString(), new Object[] { curpos, id });
			} catch (Exception e) {
				Log.e(TAG, "updateDb:" + e.toString());
			}
			isLocked=false;
		}
	}

	/**
	 * Sets fileSize on every task row with this refId and logs the SQL text; no row changes when
	 * the refId is unknown.
	 */
	public void updateAllSize(String id,int size){
		if (db == null || !db.isOpen()) {
			return ;
		}
		synchronized(mlocker){
			isLocked=true;
			try {
				StringBuffer stringBuffer = new StringBuffer();
				stringBuffer.append("update ");
				stringBuffer.append(TABLE_ALL);
				stringBuffer.append(" set ");
				stringBuffer.append(A_COL_FILESIZE);
				stringBuffer.append(" =? where ");
				stringBuffer.append(A_COL_REFID);
				stringBuffer.append(" =?");
				db.execSQL(stringBuffer.toString(), new Object[] { size, id });
				Log.i(getClass().getSimpleName(), stringBuffer.toString());
			} catch (Exception e) {
				Log.e(getClass().getSimpleName(), "updateAllSize:" + e.toString());
			}
			isLocked=false;
		}
	}

	/**
	 * Returns the status of the first row with this URL, or -1 when none matches or the query
	 * fails, including when db is null.
	 */
	public int getTaskState(String url) {
		int state=-1;
		synchronized(mlocker){
			isLocked=true;
			Cursor cursor = null;
			try {
				StringBuffer stringBuffer = new StringBuffer(200);
				
				stringBuffer.append("select ");
				stringBuffer.append(A_COL_STATUS);
				stringBuffer.append(" from ");
				stringBuffer.append(TABLE_ALL);
				stringBuffer.append(" where ");
				stringBuffer.append(A_COL_SOURCE);
				stringBuffer.append(" =? ");
				cursor = db.rawQuery(stringBuffer.toString(), new String[] {url });
				if (cursor.moveToNext()) {
					state = cursor.getInt(0);
				}
			} catch (Exception e) {
				Log.e(getClass().getSimpleName(), "updateTaskState:" + e.toString());
			} finally {
				if (cursor != null) {
					cursor.close();
				}
				cursor = null;
				isLocked=false;
			}
		}
		return state;
	}
	
	/**
	 * Updates every row with this URL; returns true even when no row matched, and false only when
	 * the statement throws.
	 */
	public boolean updateTaskState(String url, int state) {
		 synchronized(mlocker){
			 isLocked=true;
			try {
			StringBuffer stringBuffer = new StringBuffer(200);
			stringBuffer.append("update ");
			stringBuffer.append(TABLE_ALL);
			stringBuffer.append(" set ");
			stringBuffer.append(A_COL_STATUS);
			stringBuffer.append(" =? ");
			stringBuffer.append(" where ");
			stringBuffer.append(A_COL_SOURCE);
			stringBuffer.append(" =? ");
			db.execSQL(stringBuffer.toString(), new Object[] { state, url });
			} catch (Exception e) {
				Log.e(getClass().getSimpleName(), "updateTaskState:" + e.toString());
				return false;
			}finally{
				isLocked=false;
			}
			return true;
		}
		
	}
	
	/**get refid state
	 * @param refid 参考id
	 * @return 是否已被使用
	 */
	public boolean isRefIdUsed(int refid) {
		// Counts every row with this refId whatever its status, so a deleted or replaced task
		// still counts as used, unlike in isTaskExist.
		boolean ret = false;
		synchronized(mlocker){
			isLocked=true;
			Cursor cursor = null;
			try {
				StringBuffer stringBuffer = new StringBuffer(200);
				stringBuffer.append("select ");
				stringBuffer.append("count(*)");
				stringBuffer.append(" from ");
				stringBuffer.append(TABLE_ALL);
				stringBuffer.append(" where ");
				stringBuffer.append(A_COL_REFID);
				stringBuffer.append(" =? ");
				cursor = db.rawQuery(stringBuffer.toString(), new String[] { String.valueOf(refid) });

				if (cursor.moveToNext() && cursor.getInt(0) >= 1) {
					ret = true;
				} 
			} catch (Exception e) {
				ret = false;
				Log.e(getClass().getSimpleName(), "isTaskExist:" + e.toString());
			} finally {
				if (cursor != null) {
					cursor.close();
				}
				cursor = null;
			}
			isLocked=false;
		}
		
		return ret;
	}
	
	/**
	 * Reports a task as present only when exactly one row has this refId and its status is neither
	 * 10 nor 11. Two rows with the same refId make the count 2 and the answer false, which lets
	 * addTask insert yet another row.
	 */
	public boolean isTaskExist(String ResID) {
		boolean ret = false;
		synchronized(mlocker){
			isLocked=true;
			Cursor cursor = null;
			try {
				StringBuffer stringBuffer = new StringBuffer(200);
				stringBuffer.append("select ");
				stringBuffer.append("count(*)");
				stringBuffer.append(" , ");
				stringBuffer.append(TABLE_ALL);
				stringBuffer.append(".");
				stringBuffer.append(A_COL_STATUS);
				stringBuffer.append(" from ");
				stringBuffer.append(TABLE_ALL);
				stringBuffer.append(" where ");
				stringBuffer.append(A_COL_REFID);
				stringBuffer.append(" =? ");
				cursor = db.rawQuery(stringBuffer.toString(), new String[] { String.valueOf(ResID) });

				if (cursor.moveToNext() && cursor.getInt(0) == 1) {
					int status = cursor.getInt(1);
					if (status == STATUS_HAVE_DELETE || status == STATUS_HAVE_UPDATA) {
						ret = false;
					} else {
						ret = true;
					}
				} else {
					ret = false;
				}
			} catch (Exception e) {
				ret = false;
				Log.e(getClass().getSimpleName(), "isTaskExist:" + e.toString());
			} finally {
				if (cursor != null) {
					cursor.close();
				}
				cursor = null;
			}
			isLocked=false;
		}
		return ret;
	}

	/**
	 * Prunes task rows that share a refId, keeping one TaUpTime value. The kept value starts at
	 * the first row; when Utils.compareTimes(kept, current) is negative, the rows with the kept
	 * value are deleted and the current value is kept; when it is positive, the current value's
	 * rows are deleted; equal values are never deleted. Example with A then B where
	 * compareTimes(A, B) < 0: row A deletes nothing, and at row B the rows with A are deleted and
	 * B is kept.
	 */
	public void checkSameId(String ResId){
		synchronized(mlocker){
			isLocked=true;
			Cursor cursor = null;
			try {
				StringBuffer stringBuffer = new StringBuffer(200);
				stringBuffer.append(" select ");
				stringBuffer.append(TABLE_ALL);
				stringBuffer.append(".");
				stringBuffer.append(A_COL_UPTIME);
				stringBuffer.append(" from ");
				stringBuffer.append(TABLE_ALL);
				stringBuffer.append(" where ");
				stringBuffer.append(TABLE_ALL);
				stringBuffer.append(".");
				stringBuffer.append(A_COL_REFID);
				stringBuffer.append(" = ?");
				cursor = db.rawQuery(stringBuffer.toString(), new String[] { ResId });
				String firsttime=null;
				while (cursor.moveToNext()){
					String deletetime = null;
					String downtime = cursor.getString(0);
					if(firsttime==null)
						firsttime=downtime;
					if(Utils.compareTimes(firsttime, downtime)<0){
						deletetime=firsttime;
						firsttime=downtime;
					}
					else 
						if(Utils.compareTimes(firsttime, downtime)>0){
						deletetime=downtime;
					}
					if(deletetime!=null){
						stringBuffer.delete(0, stringBuffer.length());
						stringBuffer.append("delete from ");
						stringBuffer.append(TABLE_ALL);
						stringBuffer.append(" where ");
						stringBuffer.append(A_COL_REFID);
						stringBuffer.append(" =? and ");
						stringBuffer.append(A_COL_UPTIME);
						stringBuffer.append(" =?");
						// Deletes every row with this refId and that TaUpTime, not just the
						// current cursor row.
						db.execSQL(stringBuffer.toString(), new Object[] { ResId, deletetime });
					}
				}
			} catch (Exception e) {
				Log.e(getClass().getSimpleName(), "findUpdata:" + e.toString());
			} finally {
				if (cursor != null) {
					cursor.close();
				}
				cursor = null;
				isLocked=false;
			}
	}
	}
	/**
	 * Resolves every task in status 13: deletes the file savePath/fileName, then looks in the same
	 * folder for the file named by Utils.formatFileName(fileName). If that file is missing, the
	 * whole task is removed through deleteTaskInHelper; otherwise it is renamed to the old name
	 * and the task's status becomes 4. When the old file cannot be deleted or the rename fails,
	 * the row stays in status 13 for a later call.
	 */
	public void coverOldFile() {
		synchronized(mlocker){
			isLocked=true;
		Cursor cursor = null;
		try {
			StringBuffer stringBuffer = new StringBuffer(200);
			stringBuffer.append(" select ");
			stringBuffer.append(TABLE_ALL);
			stringBuffer.append(".");
			stringBuffer.append(A_COL_REFID);
			stringBuffer.append(" , ");
			stringBuffer.append(TABLE_ALL);
			stringBuffer.append(".");
			stringBuffer.append(A_COL_SAVEPATH);
			stringBuffer.append(" , ");
			stringBuffer.append(TABLE_ALL);
			stringBuffer.append(".");
			stringBuffer.append(A_COL_FILENAME);
			stringBuffer.append(" , ");
			stringBuffer.append(TABLE_ALL);
			stringBuffer.append(".");
			stringBuffer.append(A_COL_MODULE);
			stringBuffer.append(" , ");
			stringBuffer.append(TABLE_ALL);
			stringBuffer.append(".");
			stringBuffer.append(A_COL_SOURCE);
			stringBuffer.append(" from ");
			stringBuffer.append(TABLE_ALL);
			stringBuffer.append(" where ");
			stringBuffer.append(TABLE_ALL);
			stringBuffer.append(".");
			stringBuffer.append(A_COL_STATUS);
			stringBuffer.append(" = ");
			stringBuffer.append(STATUS_WAITCOVER);

			cursor = db.rawQuery(stringBuffer.toString(), null);
			while (cursor.moveToNext()) {
				int refId = cursor.getInt(0);
				String savePath = cursor.getString(1);
				String fileOldName = cursor.getString(2);
				File fi = new File(savePath, fileOldName); // 获得原始文件
				boolean succ = true;
				// A missing old file counts as deleted, so the replacement step still runs.
				if (fi.exists()) {
					succ = fi.delete();
				} // 删除旧文件

				if (succ) {
					String fileNewName = Utils.formatFileName(fileOldName);
					File fi2 = new File(savePath, fileNewName);

					if (!fi2.exists()) {
						String url = cursor.getString(4);
						// Runs while mlocker is already held, as deleteTaskInHelper requires; its
						// own transaction covers only this task.
						deleteTaskInHelper(url, false);
					} // cache文件不存在，删除任务

					else {

						succ = fi2.renameTo(new File(savePath, fileOldName));
						if (succ) {
							stringBuffer.delete(0, stringBuffer.length());
							stringBuffer.append("update ");
							stringBuffer.append(TABLE_ALL);
							stringBuffer.append(" set ");
							stringBuffer.append(A_COL_STATUS);
							stringBuffer.append(" =? where ");
							stringBuffer.append(A_COL_REFID);
							stringBuffer.append(" =? ");
							db.execSQL(stringBuffer.toString(),
									new Object[] { STATUS_DOWNLOAD_SUCCESS, refId });
						}
					}

				}
			}
		} catch (Exception e) {
			Log.e(TAG, "coverOldFile:" + e.toString());
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			cursor = null;
			isLocked=false;
		}
	}
}


	/**
	 * Synchronized on the DbHelper instance, not on mlocker, so it neither waits for the other
	 * methods nor sets isLocked. Rebuilds the segment table's indexes, compacts the database file
	 * and refreshes planner statistics, then logs the elapsed milliseconds at error level whether
	 * or not the statements succeeded.
	 */
	public synchronized void optimizeDb() {
		if (db == null || initFailed) {
			return ;
		}
		long mStart = System.currentTimeMillis();
		try {
			db.execSQL("REINDEX " + TABLE_TMP);
			db.execSQL("VACUUM");
			db.execSQL("ANALYZE");
		} catch (Exception e) {
			Log.e("RunOptimizeDb", e.toString());
		}
		Log.e("RunOptimizeDb", "cost=" + (System.currentTimeMillis() - mStart));
	}

	/**
	 * Polls isLocked up to ten times, sleeping 100 ms between checks, so it waits at most about
	 * one second, and returns whether the flag is still set. It never takes mlocker, so false only
	 * means that no method held it at the last check. A call made while another poll is running
	 * returns true at once.
	 */
	public boolean getMlocker() {
		if (!isGetMlocker) {
			isGetMlocker = true;
			int i = 0;
			while (i < 10) {
				if (isLocked) {
					i++;
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				} else {
					break;
				}
			}
			isGetMlocker = false;
			return isLocked;
		}
		return true;

	}

	/**
	 * Closes the database under mlocker and sets db to null; after this, queryDownload, updateDb,
	 * updateAllSize and optimizeDb return early.
	 */
	public void recycle() {
		if (db != null) {
			synchronized(mlocker){
				isLocked=true;
				// releaseMemory is static and asks SQLite to free memory it does not need, across
				// the process rather than for this database alone.
				SQLiteDatabase.releaseMemory();
				db.releaseReference();
				db.close();
				db = null;
				isLocked=false;
			}
		}

	}
	
	/**
	 * Returns every segment row whatever its task's status, read by position in the select order
	 * id, refResId, startPos, curPos, endPos. Grouping by segment id yields one row per segment.
	 */
	public List<DownloadingItem> findAllUnfinishTasks() {
		synchronized(mlocker){
			isLocked=true;
		List<DownloadingItem> mItems = new ArrayList<DownloadingItem>();
		Cursor cor = null;

		try {

			StringBuffer stringBuffer = new StringBuffer(400);
			stringBuffer.append("select ");
			stringBuffer.append(TABLE_TMP);
			stringBuffer.append('.');
			stringBuffer.append(T_COL_ID);
			stringBuffer.append(", ");

			stringBuffer.append(TABLE_TMP);
			stringBuffer.append('.');
			stringBuffer.append(T_COL_REFRID);
			stringBuffer.append(", ");

			stringBuffer.append(TABLE_TMP);
			stringBuffer.append('.');
			stringBuffer.append(T_COL_STARTPOS);
			stringBuffer.append(", ");

			stringBuffer.append(TABLE_TMP);
			stringBuffer.append('.');
			stringBuffer.append(T_COL_CURPOS);
			stringBuffer.append(", ");

			stringBuffer.append(TABLE_TMP);
			stringBuffer.append('.');
			stringBuffer.append(T_COL_ENDPOS);
			stringBuffer.append(" from ");
			stringBuffer.append(TABLE_TMP);

			stringBuffer.append(" group by ");
			stringBuffer.append(TABLE_TMP);
			stringBuffer.append(".");
			stringBuffer.append(T_COL_ID);
			cor = db.rawQuery(stringBuffer.toString(), null);
			while (cor.moveToNext()) {
				int i = 0;
				DownloadingItem item = new DownloadingItem();
				item.id = cor.getInt(i++);
				item.refId = cor.getString(i++);
				item.startPos = cor.getInt(i++);
				item.curPos = cor.getInt(i++);
				item.endPos = cor.getInt(i++);
				mItems.add(item);
			}
			return mItems;

		} catch (Exception e) {
			Log.e(getClass().getSimpleName(), "findAllUnfinishTasks :" + e.toString());
		} finally {
			if (cor != null) {
				cor.close();
			}
			cor = null;
			isLocked=false;
		}

		return mItems;
		}
	}
	
	/**
	 * Reads columns by position from "select *". This relies on the table's physical column order
	 * matching the order of the reads below.
	 */
	public List<DownItem> findAllTasks() {
		// Maps every task row in any status; unlike queryDownload, it fills pubCom, pubInfo and
		// teachInfo rather than edition, editionTimes and printingTimes. It has no db null check,
		// so with no database the exception is logged and an empty list is returned.
		synchronized(mlocker){
			isLocked=true;
		List<DownItem> mItems = new ArrayList<DownItem>();
		Cursor cor = null;
		
		try {
			
			StringBuffer stringBuffer = new StringBuffer(400);
			stringBuffer.append("select ");
			stringBuffer.append(" * ");
			stringBuffer.append(" from ");
			stringBuffer.append(TABLE_ALL);
			
			stringBuffer.append(" group by ");
			stringBuffer.append(TABLE_ALL);
			stringBuffer.append(".");
			stringBuffer.append(A_COL_ID);
			cor = db.rawQuery(stringBuffer.toString(), null);
			while (cor.moveToNext()) {
				int i = 0;
				DownItem item = new DownItem();
				item.id = cor.getInt(i++);
				item.refId = cor.getString(i++);
				item.url = cor.getString(i++);
				item.savePath = cor.getString(i++);
				item.fileName = cor.getString(i++);
				item.moduleType = cor.getString(i++);
				item.fileSize = cor.getInt(i++);
				item.status = cor.getInt(i++);
				item.startTime = cor.getLong(i++);
				item.endTime = cor.getLong(i++);
				item.upTime = cor.getString(i++);
				item.pubCom = cor.getString(i++);
				item.pubInfo = cor.getString(i++);
				item.teachInfo = cor.getString(i++);
				item.machine_url = cor.getString(i++);
				mItems.add(item);
			}
			return mItems;
			
		} catch (Exception e) {
			Log.e(TAG, "findAllUnfinishTasks :" + e.toString());
		} finally {
			if (cor != null) {
				cor.close();
			}
			cor = null;
			isLocked=false;
		}
		
		return mItems;
	}
	}
}
