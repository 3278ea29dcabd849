/*
 * Opens the download database and keeps two tables in it: a resume table for start, current and
 * end positions, and EdenDownload, one row per downloaded resource. onCreate builds either the
 * 11-column EdenDownload layout (version 1) or the 17-column layout (any other version). onUpgrade
 * moves an older EdenDownload aside, builds the 17-column table, and copies the rows across with
 * the copy method for the old version. Those copy methods read every row into DownItem objects by
 * column position and then insert each one. The result therefore depends on each old table's
 * column order.
 */
package com.download.studymanager.download;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class MyDbHelper  extends SQLiteOpenHelper
{  
	public static final String DATABASE_NAME = "download.db"; // 数据库名称  
	
	/**
	 * Created by onCreate for every version; onUpgrade leaves it as it is.
	 */
	public static final String TABLE_TMP = "downloadTmp";     // 断点续传的临时信息表
	public static final String T_COL_ID = "id";         //数据库自增的id
	public static final String T_COL_REFRID = "refResId";      //关联的资源标识
	public static final String T_COL_STARTPOS = "startPos";    //下载开始位置 
	public static final String T_COL_CURPOS = "curPos";    //当前下载位置
	public static final String T_COL_ENDPOS = "endPos";    //下载结束位置
	
    // 自定义数据表
	public static final String TABLE_ALL = "EdenDownload";      // 表名
	public static final String A_COL_ID = "id";         //数据库自增的id
    public static final String A_COL_REFID = "refId";      //绑定的资源id
    public static final String A_COL_SOURCE = "source";    //下载资源的路径 
    public static final String A_COL_SAVEPATH = "savePath";    //资源存储的目录位置
    public static final String A_COL_FILENAME = "fileName";    //文件名
    public static final String A_COL_MODULE = "module_type";    //模块类型
    public static final String A_COL_FILESIZE = "fileSize";    //文件大小 
    public static final String A_COL_STATUS = "status";     //状态字段
    public static final String A_COL_STARTTIME = "startTime"; //开始下载时间
    public static final String A_COL_ENDTIME = "endTime";   //结束下载时间
    public static final String A_COL_UPTIME = "TaUpTime";   //书籍上传时间
	public static final String A_COL_PubCom = "pubCompany"; // 出版社
	public static final String A_COL_PubInfo = "pubInfo"; // 内容
	public static final String A_COL_TeacherInfo = "teachInfo";
	public static final String A_COL_PrintInfo = "printInfo";   //版次
	public static final String A_COL_MachineUrl = "machine_url";   //机读地址url
	// 高版本版添加字段
	public static final String A_COL_NewUrl = "newUrl";
	
	/**
	 * Holds the version given to the constructor. onCreate reads it to pick the table layout: 1
	 * selects createDownloadTable, any other value selects createDownloadNewTable.
	 */
	private int mVersion; //数据库版本号，版本一是低版本的database
    
    public MyDbHelper(Context context, int version) {
        // SQLiteOpenHelper opens the file on first use. It calls onCreate for a new file and
        // onUpgrade when the stored version is lower than version. A version below 1 makes this
        // constructor throw IllegalArgumentException.
        super(context, DATABASE_NAME, null, version);    
        mVersion = version;
    }  
  
    /**
     * Runs only for a database file that has no tables yet, so both tables are built from scratch
     * and no row copy is needed.
     */
    public void onCreate(SQLiteDatabase db) {
       createDownloadTmp(db);  
       if(mVersion == 1)
       {
    	  createDownloadTable(db);  
       }
       else
       {
    	   createDownloadNewTable(db);  
       }
       

    }  	     
      
    /**
     * Only the branch for oldVersion runs. There is no fall-through and newVersion is not read: a
     * stored version 2 opened with version 5 runs case 2 once. Each branch renames EdenDownload to
     * tmpEdenDownload, builds the 17-column table, copies the rows, then drops the renamed table.
     * An oldVersion of 5 or more changes nothing.
     */
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    	String sql ;
        switch (oldVersion) {
        
            case 1:
            	   // 将下载文件数据表名称先修改，然后创建新数据表
                sql = "alter table " + TABLE_ALL + " rename to tmp"+ TABLE_ALL;
                db.execSQL(sql);
                createDownloadNewTable(db);
                copyDataFromOnetoNew(db);
                // The drop comes after the copy, because the copy reads from tmpEdenDownload. It
                // runs however many rows the copy managed to read.
                sql = "DROP table tmp" + TABLE_ALL;  
                db.execSQL(sql);
                break;
            // Same steps as case 1, but the reader takes 13 columns, positions 0 to 12.
            case 2: 
            	   // 将下载文件数据表名称先修改，然后创建新数据表
                sql = "alter table " + TABLE_ALL + " rename to tmp"+ TABLE_ALL;
                db.execSQL(sql);
                createDownloadNewTable(db);
                copyDataFromTwotoNew(db);
                sql = "DROP table tmp" + TABLE_ALL;  
                db.execSQL(sql);
                break;
            // Same steps and same 13-column reader as case 2.
            case 3: 
            	   // 将下载文件数据表名称先修改，然后创建新数据表
                sql = "alter table " + TABLE_ALL + " rename to tmp"+ TABLE_ALL;
                db.execSQL(sql);
                createDownloadNewTable(db);
                copyDataFromThirdToNew(db);
                sql = "DROP table tmp" + TABLE_ALL;  
                db.execSQL(sql);
                break;
            	// Same steps, but the reader also takes machine_url from position 15.
            	case 4: 
            	   // 将下载文件数据表名称先修改，然后创建新数据表
                sql = "alter table " + TABLE_ALL + " rename to tmp"+ TABLE_ALL;
                db.execSQL(sql);
                createDownloadNewTable(db);
                copyDataFromFourthToNew(db);
                sql = "DROP table tmp" + TABLE_ALL;  
                db.execSQL(sql);
                break;
            default:
        	   break;
        }
    }
    

    /** 
     * 创建临时数据表，用来存断点数据
     */  
    private void  createDownloadTmp(SQLiteDatabase db) {
        // IF NOT EXISTS means a second call does nothing and keeps existing rows.
        StringBuffer sbBuffer = new StringBuffer(200);
        sbBuffer.append("CREATE TABLE IF NOT EXISTS ");
        sbBuffer.append(TABLE_TMP).append(" (");
        sbBuffer.append(T_COL_ID).append(" INTEGER PRIMARY KEY AUTOINCREMENT,");
        sbBuffer.append(T_COL_REFRID).append(" VARCHAR(256), ");
        sbBuffer.append(T_COL_STARTPOS).append(" INTEGER, ");
        sbBuffer.append(T_COL_CURPOS).append(" INTEGER, ");
        sbBuffer.append(T_COL_ENDPOS).append(" INTEGER)");
        db.execSQL(sbBuffer.toString());
    }
    
  
    /** 
     * 创建下载文件的数据表，表名： EdenDownload
     */  
    private void  createDownloadTable(SQLiteDatabase db) {
        // Builds 11 columns in this order, id 0 through TaUpTime 10. copyDataFromOnetoNew reads
        // exactly these positions.
        StringBuffer sbBuffer = new StringBuffer(200);
        sbBuffer.append("CREATE TABLE IF NOT EXISTS ");
        sbBuffer.append(TABLE_ALL).append(" (");
        sbBuffer.append(A_COL_ID).append(" INTEGER PRIMARY KEY AUTOINCREMENT,");
        sbBuffer.append(A_COL_REFID).append(" VARCHAR(256), ");
        sbBuffer.append(A_COL_SOURCE).append(" VARCHAR(256), ");
        sbBuffer.append(A_COL_SAVEPATH).append(" VARCHAR(256), ");
        sbBuffer.append(A_COL_FILENAME).append(" VARCHAR(256), ");
        sbBuffer.append(A_COL_MODULE).append(" VARCHAR(256), ");
        sbBuffer.append(A_COL_FILESIZE).append(" INTEGER, ");
        sbBuffer.append(A_COL_STATUS).append(" INTEGER, ");
        sbBuffer.append(A_COL_STARTTIME).append(" INTEGER, ");
        sbBuffer.append(A_COL_ENDTIME).append(" INTEGER, ");
        sbBuffer.append(A_COL_UPTIME).append(" VARCHAR(256))");      
        db.execSQL(sbBuffer.toString());
    }
    /** 
     * 创建下载文件的数据表，表名： EdenDownload
     */  
    private void  createDownloadNewTable(SQLiteDatabase db) {
        // Column order matters because every copy reader works by position: id 0, refId 1, source
        // 2, savePath 3, fileName 4, module_type 5, fileSize 6, status 7, startTime 8, endTime 9,
        // TaUpTime 10, pubCompany 11, pubInfo 12, teachInfo 13, printInfo 14, machine_url 15,
        // newUrl 16.
        StringBuffer sbBuffer = new StringBuffer(200);
        sbBuffer.append("CREATE TABLE IF NOT EXISTS ");
        sbBuffer.append(TABLE_ALL).append(" (");
        sbBuffer.append(A_COL_ID).append(" INTEGER PRIMARY KEY AUTOINCREMENT,");
        sbBuffer.append(A_COL_REFID).append(" VARCHAR(256), ");
        sbBuffer.append(A_COL_SOURCE).append(" VARCHAR(256), ");
        sbBuffer.append(A_COL_SAVEPATH).append(" VARCHAR(256), ");
        sbBuffer.append(A_COL_FILENAME).append(" VARCHAR(256), ");
        sbBuffer.append(A_COL_MODULE).append(" VARCHAR(256), ");
        sbBuffer.append(A_COL_FILESIZE).append(" INTEGER, ");
        sbBuffer.append(A_COL_STATUS).append(" INTEGER, ");
        sbBuffer.append(A_COL_STARTTIME).append(" INTEGER, ");
        sbBuffer.append(A_COL_ENDTIME).append(" INTEGER, ");
        sbBuffer.append(A_COL_UPTIME).append(" VARCHAR(256), ");  
        // 高版本增加字段，补充自定义属性
        sbBuffer.append(A_COL_PubCom).append(" VARCHAR(256), ");
        sbBuffer.append(A_COL_PubInfo).append(" VARCHAR(256), ");
        sbBuffer.append(A_COL_TeacherInfo).append(" VARCHAR(256), ");
        sbBuffer.append(A_COL_PrintInfo).append(" VARCHAR(256), ");
        sbBuffer.append(A_COL_MachineUrl).append(" VARCHAR(256), ");
        sbBuffer.append(A_COL_NewUrl).append(" VARCHAR(256))");      
        db.execSQL(sbBuffer.toString());
    }
 
    /** 
     * 升级时，拷贝数据到新数据库，从低版本到高版本  
     */  
    private void  copyDataFromOnetoNew(SQLiteDatabase db) {
    	//从旧数据表中查询所有任务
    	List<DownItem> list = new ArrayList<DownItem>();
     	// All rows are read into the list first, and the insert loop starts only after the cursor
     	// is closed.
     	try {
     		StringBuffer sbBuffer = new StringBuffer(400);
     		sbBuffer.append("select ").append(" * ");
     		sbBuffer.append(" from ").append("tmp" + TABLE_ALL);
     		// id is the primary key, so grouping by it keeps one row for each row in the table;
     		// select * returns the columns in table order, which the reads below rely on.
     		sbBuffer.append(" group by ").append(A_COL_ID);
     		Cursor c = db.rawQuery(sbBuffer.toString(), null);
     		while (c.moveToNext()){    
     			int id = 0;
     			DownItem item = new DownItem();
     			// Positions 0 to 10 follow createDownloadTable. The id is read but never inserted,
     			// so the new table gives each row a fresh autoincrement id.
     			item.id = c.getInt(id++);
     			item.refId = c.getString(id++);
     			item.url = c.getString(id++);
     			item.savePath = c.getString(id++);
     			item.fileName = c.getString(id++);
     			item.moduleType = c.getString(id++);
     			item.fileSize = c.getInt(id++);
     			item.status = c.getInt(id++);
     			// getLong reads a null time value as 0, so such a row is copied like the others.
     			item.startTime = c.getLong(id++);
     			item.endTime = c.getLong(id++);
     			item.upTime = c.getString(id++);
     			// The old layout has none of these values, so they stay null and later bind as SQL
     			// NULL.
     			item.edition= null;
     			item.editionTimes= null;
     			item.printingTimes= null;
     			item.machine_url= null;
     			item.newUrl = null;
     			list.add(item);
             }   
       	    c.close();  
     	}
     	catch(Exception e)
    	{
    		// After an exception, the rows read before it remain in the list and are still
    		// inserted below.
    		Log.e(this.getClass().getSimpleName(), "findAllUnfinishTasks :" + e.toString());
    	}
     	
     	// 写入新数据表
     	int num = list.size();
     	for(int i=0; i<num; ++i) {
     		DownItem item = list.get(i);
     		StringBuffer sbBuffer = new StringBuffer(500);
     		sbBuffer.append("insert into ").append(TABLE_ALL);
     		sbBuffer.append("(").append(A_COL_REFID);
    		sbBuffer.append(",").append(A_COL_SOURCE);
    		sbBuffer.append(",").append(A_COL_SAVEPATH);
    		sbBuffer.append(",").append(A_COL_FILENAME);
    		sbBuffer.append(",").append(A_COL_MODULE);
    		sbBuffer.append(", ").append(A_COL_FILESIZE); 
    		sbBuffer.append(", ").append(A_COL_STATUS); 
    		sbBuffer.append(",").append(A_COL_STARTTIME);
    		sbBuffer.append(",").append(A_COL_ENDTIME);
    		sbBuffer.append(", ").append(A_COL_UPTIME); 
    		// 新版本更新的
			sbBuffer.append(",").append(A_COL_PubCom);
			sbBuffer.append(",").append(A_COL_PubInfo);
			sbBuffer.append(",").append(A_COL_TeacherInfo);
			sbBuffer.append(",").append(A_COL_PrintInfo);
			sbBuffer.append(",").append( A_COL_MachineUrl);
			sbBuffer.append(",").append(A_COL_NewUrl);
    		
			// Sixteen placeholders, one for each listed column; id is left out.
			sbBuffer.append(") values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
    		// Bound in column-list order. Numbers go in as decimal text, which INTEGER affinity
    		// stores as integers: fileSize 2048 becomes "2048" and is stored as 2048. getFileName
    		// drops one leading dot, so ".b.pdf" is stored as "b.pdf". Here all six newer columns
    		// get null.
    		db.execSQL(sbBuffer.toString(), new String[]{
				String.valueOf(item.refId),
				item.url,
				item.savePath,
				item.getFileName(),
				item.moduleType,
				String.valueOf(item.fileSize),
				String.valueOf(item.status),
				String.valueOf(item.startTime), 
				String.valueOf(item.endTime),
				item.upTime,
				item.edition, 
				item.editionTimes,
				null, 
				null ,
				null ,
				null
    		});
    		sbBuffer.delete(0, sbBuffer.length());
     	}
    }
    
    /** 
     * 升级时，拷贝数据到新数据库，从第二个版本到高版本  
     */  
    private void  copyDataFromTwotoNew(SQLiteDatabase db) {
    	//从旧数据表中查询所有任务
    	List<DownItem> list = new ArrayList<DownItem>();
     	try {
     		StringBuffer sbBuffer = new StringBuffer(400);
     		sbBuffer.append("select ").append(" * ");
     		sbBuffer.append(" from ").append("tmp" + TABLE_ALL);
     		sbBuffer.append(" group by ").append(A_COL_ID);
     		Cursor c = db.rawQuery(sbBuffer.toString(), null);
     		while (c.moveToNext()){    
     			int id = 0;
     			DownItem item = new DownItem();
     			// Reads positions 0 to 10 as the version-1 reader does, plus edition at 11 and
     			// editionTimes at 12.
     			item.id = c.getInt(id++);
     			item.refId = c.getString(id++);
     			item.url = c.getString(id++);
     			item.savePath = c.getString(id++);
     			item.fileName = c.getString(id++);
     			item.moduleType = c.getString(id++);
     			item.fileSize = c.getInt(id++);
     			item.status = c.getInt(id++);
     			item.startTime = c.getLong(id++);
     			item.endTime = c.getLong(id++);
     			item.upTime = c.getString(id++);
     			item.edition= c.getString(id++);
     			item.editionTimes= c.getString(id++);
     			item.printingTimes= null;
     			item.machine_url= null;
     			item.newUrl = null;
     			list.add(item);
             }   
       	    c.close();  
     	}
     	catch(Exception e)
    	{
    		Log.e(this.getClass().getSimpleName(), "findAllUnfinishTasks :" + e.toString());
    	}
     	
     	// 写入新数据表
     	int num = list.size();
     	for(int i=0; i<num; ++i) {
     		DownItem item = list.get(i);
     		StringBuffer sbBuffer = new StringBuffer(500);
     		sbBuffer.append("insert into ").append(TABLE_ALL);
     		sbBuffer.append("(").append(A_COL_REFID);
    		sbBuffer.append(",").append(A_COL_SOURCE);
    		sbBuffer.append(",").append(A_COL_SAVEPATH);
    		sbBuffer.append(",").append(A_COL_FILENAME);
    		sbBuffer.append(",").append(A_COL_MODULE);
    		sbBuffer.append(", ").append(A_COL_FILESIZE); 
    		sbBuffer.append(", ").append(A_COL_STATUS); 
    		sbBuffer.append(",").append(A_COL_STARTTIME);
    		sbBuffer.append(",").append(A_COL_ENDTIME);
    		sbBuffer.append(", ").append(A_COL_UPTIME); 
    		// 新版本更新的
			sbBuffer.append(",").append(A_COL_PubCom);
			sbBuffer.append(",").append(A_COL_PubInfo);
			sbBuffer.append(",").append(A_COL_TeacherInfo);
			sbBuffer.append(",").append(A_COL_PrintInfo);
			sbBuffer.append(",").append( A_COL_MachineUrl);
			sbBuffer.append(",").append(A_COL_NewUrl);
    		
			sbBuffer.append(") values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
    		// edition and editionTimes take the 11th and 12th value slots, which are pubCompany
    		// and pubInfo. teachInfo, printInfo, machine_url and newUrl get null.
    		db.execSQL(sbBuffer.toString(), new String[]{
				String.valueOf(item.refId),
				item.url,
				item.savePath,
				item.getFileName(),
				item.moduleType,
				String.valueOf(item.fileSize),
				String.valueOf(item.status),
				String.valueOf(item.startTime), 
				String.valueOf(item.endTime),
				item.upTime,
				item.edition, 
				item.editionTimes,
				null, 
				null ,
				null ,
				null
    		});
    		sbBuffer.delete(0, sbBuffer.length());
     	}
    }
    /** 
     * 升级时，拷贝数据到新数据库，从第三个版本到高版本  
     */  
    private void  copyDataFromThirdToNew(SQLiteDatabase db) {
    	//从旧数据表中查询所有任务
    	List<DownItem> list = new ArrayList<DownItem>();
     	try {
     		StringBuffer sbBuffer = new StringBuffer(400);
     		sbBuffer.append("select ").append(" * ");
     		sbBuffer.append(" from ").append("tmp" + TABLE_ALL);
     		sbBuffer.append(" group by ").append(A_COL_ID);
     		Cursor c = db.rawQuery(sbBuffer.toString(), null);
     		// Line for line the same reading and writing as copyDataFromTwotoNew.
     		while (c.moveToNext()){    
     			int id = 0;
     			DownItem item = new DownItem();
     			item.id = c.getInt(id++);
     			item.refId = c.getString(id++);
     			item.url = c.getString(id++);
     			item.savePath = c.getString(id++);
     			item.fileName = c.getString(id++);
     			item.moduleType = c.getString(id++);
     			item.fileSize = c.getInt(id++);
     			item.status = c.getInt(id++);
     			item.startTime = c.getLong(id++);
     			item.endTime = c.getLong(id++);
     			item.upTime = c.getString(id++);
     			item.edition= c.getString(id++);
     			item.editionTimes= c.getString(id++);
     			item.printingTimes= null;
     			item.machine_url= null;
     			item.newUrl = null;
     			list.add(item);
             }   
       	    c.close();  
     	}
     	catch(Exception e)
    	{
    		Log.e(this.getClass().getSimpleName(), "findAllUnfinishTasks :" + e.toString());
    	}
     	
     	// 写入新数据表
     	int num = list.size();
     	for(int i=0; i<num; ++i) {
     		DownItem item = list.get(i);
     		StringBuffer sbBuffer = new StringBuffer(500);
     		sbBuffer.append("insert into ").append(TABLE_ALL);
     		sbBuffer.append("(").append(A_COL_REFID);
    		sbBuffer.append(",").append(A_COL_SOURCE);
    		sbBuffer.append(",").append(A_COL_SAVEPATH);
    		sbBuffer.append(",").append(A_COL_FILENAME);
    		sbBuffer.append(",").append(A_COL_MODULE);
    		sbBuffer.append(", ").append(A_COL_FILESIZE); 
    		sbBuffer.append(", ").append(A_COL_STATUS); 
    		sbBuffer.append(",").append(A_COL_STARTTIME);
    		sbBuffer.append(",").append(A_COL_ENDTIME);
    		sbBuffer.append(", ").append(A_COL_UPTIME); 
    		// 新版本更新的
			sbBuffer.append(",").append(A_COL_PubCom);
			sbBuffer.append(",").append(A_COL_PubInfo);
			sbBuffer.append(",").append(A_COL_TeacherInfo);
			sbBuffer.append(",").append(A_COL_PrintInfo);
			sbBuffer.append(",").append( A_COL_MachineUrl);
			sbBuffer.append(",").append(A_COL_NewUrl);
    		
			sbBuffer.append(") values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
    		db.execSQL(sbBuffer.toString(), new String[]{
				String.valueOf(item.refId),
				item.url,
				item.savePath,
				item.getFileName(),
				item.moduleType,
				String.valueOf(item.fileSize),
				String.valueOf(item.status),
				String.valueOf(item.startTime), 
				String.valueOf(item.endTime),
				item.upTime,
				item.edition, 
				item.editionTimes,
				null, 
				null ,
				null ,
				null
    		});
    		sbBuffer.delete(0, sbBuffer.length());
     	}
    }
    /** 
     * 升级时，拷贝数据到新数据库，从第四个版本到高版本  
     */  
    private void  copyDataFromFourthToNew(SQLiteDatabase db) {
    	//从旧数据表中查询所有任务
    	List<DownItem> list = new ArrayList<DownItem>();
     	try {
     		StringBuffer sbBuffer = new StringBuffer(400);
     		sbBuffer.append("select ").append(" * ");
     		sbBuffer.append(" from ").append("tmp" + TABLE_ALL);
     		sbBuffer.append(" group by ").append(A_COL_ID);
     		Cursor c = db.rawQuery(sbBuffer.toString(), null);
     		while (c.moveToNext()){    
     			int id = 0;
     			DownItem item = new DownItem();
     			// Reads positions 0 to 12 as the version-2 reader does, then takes machine_url
     			// from 15.
     			item.id = c.getInt(id++);
     			item.refId = c.getString(id++);
     			item.url = c.getString(id++);
     			item.savePath = c.getString(id++);
     			item.fileName = c.getString(id++);
     			item.moduleType = c.getString(id++);
     			item.fileSize = c.getInt(id++);
     			item.status = c.getInt(id++);
     			item.startTime = c.getLong(id++);
     			item.endTime = c.getLong(id++);
     			item.upTime = c.getString(id++);
     			item.edition= c.getString(id++);
     			item.editionTimes= c.getString(id++);
     			item.printingTimes= null;
     			// Skips teachInfo and printInfo, so that the next read lands on machine_url (index 15).
     			id += 2; // 跳过两列
     			item.machine_url = c.getString(id++);
     			item.newUrl = null;
     			list.add(item);
             }   
       	    c.close();  
     	}
     	catch(Exception e)
    	{
    		Log.e(this.getClass().getSimpleName(), "findAllUnfinishTasks :" + e.toString());
    	}
     	
     	// 写入新数据表
     	int num = list.size();
     	for(int i=0; i<num; ++i) {
     		DownItem item = list.get(i);
     		StringBuffer sbBuffer = new StringBuffer(500);
     		sbBuffer.append("insert into ").append(TABLE_ALL);
     		sbBuffer.append("(").append(A_COL_REFID);
    		sbBuffer.append(",").append(A_COL_SOURCE);
    		sbBuffer.append(",").append(A_COL_SAVEPATH);
    		sbBuffer.append(",").append(A_COL_FILENAME);
    		sbBuffer.append(",").append(A_COL_MODULE);
    		sbBuffer.append(", ").append(A_COL_FILESIZE); 
    		sbBuffer.append(", ").append(A_COL_STATUS); 
    		sbBuffer.append(",").append(A_COL_STARTTIME);
    		sbBuffer.append(",").append(A_COL_ENDTIME);
    		sbBuffer.append(", ").append(A_COL_UPTIME); 
    		// 新版本更新的
			sbBuffer.append(",").append(A_COL_PubCom);
			sbBuffer.append(",").append(A_COL_PubInfo);
			sbBuffer.append(",").append(A_COL_TeacherInfo);
			sbBuffer.append(",").append(A_COL_PrintInfo);
			sbBuffer.append(",").append( A_COL_MachineUrl);
			sbBuffer.append(",").append(A_COL_NewUrl);
    		
			sbBuffer.append(") values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
    		// Same binding as the version-2 copy, except that the 15th value is machine_url, so
    		// only newUrl is left null among the newer columns.
    		db.execSQL(sbBuffer.toString(), new String[]{
				String.valueOf(item.refId),
				item.url,
				item.savePath,
				item.getFileName(),
				item.moduleType,
				String.valueOf(item.fileSize),
				String.valueOf(item.status),
				String.valueOf(item.startTime), 
				String.valueOf(item.endTime),
				item.upTime,
				item.edition, 
				item.editionTimes,
				null, 
				null ,
				item.machine_url ,
				null
    		});
    		sbBuffer.delete(0, sbBuffer.length());
     	}
    }
}
