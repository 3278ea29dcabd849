/*
 * An Android service that owns the download pool and its database, answers resource queries from
 * other apps by broadcast, and queues new downloads one at a time. onCreate builds the DbHelper
 * and DownloadPool on an executor thread, refreshes the server config when it is over a day old,
 * and registers a receiver for screen and Wi-Fi events. That receiver drives the wake lock and the
 * client's network callback. A start intent whose flag is "getbookname" or "getresources" runs
 * getModule, then getModuleData when the cache is missing or stale, then getSubject, getGrade and
 * getNetData, which broadcasts Base64 JSON. Bound clients use StuManBinder to reach the pool and
 * helper and to add downloads through the permission check, the downloadFileList queue and a
 * worker thread.
 */
package com.download.service;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.download.studymanager.AppConfig;
import com.download.studymanager.MainActivity;
import com.download.studymanager.MainApplication;
import com.download.studymanager.R;
import com.download.studymanager.controls.DevicePath;
import com.download.studymanager.controls.StudyManagerCommon;
import com.download.studymanager.controls.Utils;
import com.download.studymanager.download.DbHelper;
import com.download.studymanager.download.DownItem;
import com.download.studymanager.download.DownloadPool;
import com.download.studymanager.download.HttpUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as a started service, where onStart reads request extras, and as a bound one, where onBind
 * returns StuManBinder. Both paths share the same fields, so a query started by intent and a
 * download started through the binder can run side by side.
 */
public class StudyService extends Service {

	/**
	 * Action of the broadcasts sent by sendMessageToActivity, which only sends while a client is
	 * bound.
	 */
	public static final String STUMANACT_ACTION="com.download.eden.action.SENDMESSAGE";
	/**
	 * The three MSG_ codes are the cases handled by handler; worker threads post them so the
	 * toasts and pool calls run on the handler's thread.
	 */
	public static final int MSG_SHOW_SDCARD_TOAST = 3000;
	public static final int MSG_RESUME_ITEM = 3001;
	public static final int MSG_SHOW_MSG = 3002;
	private static final int MY_PERMISSIONS_REQUEST=3003;
	private Context context;
	private Toast toast;
	//下载相关
	private DownloadPool downloadPool;
	/**
	 * Static and replaced on every onCreate; it maps a save mode to a base directory for every
	 * path built in this class.
	 */
	public static DevicePath devicePath;
	private DbHelper helper;
	private DownloadListener listener;
	/**
	 * The single binder instance handed to every client in onBind.
	 */
	private StuManBinder binder=new StuManBinder();
	private StuSerReceiver SerReceiver;
	private JSONObject configJson;
	private Callback callback;
	private String intentName;//外部广播名称
	/**
	 * Gates sendMessageToActivity; set in onBind and onRebind, cleared in onUnbind.
	 */
	private boolean isBinder=false;
	/**
	 * Becomes true only after helperReInit has run on the executor; clients read it through
	 * isGetDbHelperSuccess before touching the helper or the pool.
	 */
	private boolean isGetDbHelper=false;
	private boolean isFirstOpen=false;//是否第一次打开
	/**
	 * The getRe fields hold the latest query parameters from onStart; each new start intent
	 * overwrites them, and the asynchronous query chain reads them when its responses arrive.
	 */
	private String getReFlag=null;//app传递过来的标识
	private String getReLayer=null;//资源层次
	private String getReSubject=null;//资源科目
	private String getReGrade=null;//资源年级
	private String getRePubCompany=null;//出版社
	private String getReBookName=null;//书本名称
	/**
	 * Passed as the page size to the resource request; -1 is the reset value used by
	 * InitGetReData.
	 */
	private int getReCount=-1;//获取的数量
	private String versionCode=null;//版本号
	private String downloadResId="";//需要下载的原生资源id
	private String downloadStringBookId="";//需要下载原生的国标码
	/**
	 * While non-null, addDownloadFileId rejects every new queue entry.
	 */
	private String downloadOtherUrl=null;//需要下载其他资源
	private boolean isUpdataDb=false;//更新数据库
	/**
	 * Stamped with the wall-clock time whenever the pool reports a task start.
	 */
	private long lastTaskStartTime;
	/**
	 * A no-argument Handler binds to the Looper of the thread that builds the service, so toasts
	 * posted from worker threads are shown there.
	 */
	Handler handler= new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_SHOW_SDCARD_TOAST:
				Toast.makeText(context, "应用无存储权限，无法下载，请打开存储权限！", Toast.LENGTH_LONG).show();
				break;
			case MSG_RESUME_ITEM:
				if (downloadPool!=null) {
					// msg.obj must be non-null here; its string form is the key handed to
					// resumeItem.
					downloadPool.resumeItem(msg.obj.toString());
				}
				break;
			case MSG_SHOW_MSG:
				Toast.makeText(context, msg.obj.toString(), Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
			}
		}
	};
	
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Assigned first because the handler, showToast and the wake-lock code all use context.
		context=this;
		downloadResId="";
		downloadStringBookId="";
		//开始下载服务
		devicePath=new DevicePath(this);
		// The database and pool are built off the main thread, so helper, downloadPool and
		// listener stay null for a short time after onCreate returns.
		Utils.getExecutor().execute(new Runnable() {
			@Override
			public void run() {
				// Database
				listener=new DownloadListener();
				helperReInit();
				isGetDbHelper=true;
			}
		});
		//获取配置信息
		long configTime=MainApplication.getInstance().getConfigTime();
		// Config time is in seconds, and 60*60*24 is one day. For example, configTime 1000 and a
		// current time of 88000 differ by 87000, which is over 86400, so getConfig runs.
		if ((System.currentTimeMillis()/1000-configTime)>60*60*24) {
			getConfig();
		}
		
		//注册屏幕与网络状态广播
		SerReceiver=new StuSerReceiver();
		IntentFilter intentFilter=new IntentFilter();
		intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
		intentFilter.addAction(Intent.ACTION_SCREEN_ON);
		intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
		intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
		// Receives screen on/off and Wi-Fi state changes until onDestroy unregisters it.
		registerReceiver(SerReceiver, intentFilter);
	}
	
	/**
	 * Creates the DbHelper and, when none exists, the DownloadPool, but only while helper is null.
	 * On every call it then registers the listener and resumes unfinished downloads. It always
	 * returns true. A DbHelper constructor exception is dropped.
	 */
	private boolean helperReInit(){
		if (helper==null) {
			try {
				helper = new DbHelper(getApplicationContext());
			} catch (Exception e) {}
			if (downloadPool==null) {
				// The pool gets the service's handler, which lets it post MSG_ codes such as
				// MSG_RESUME_ITEM back to this class.
				downloadPool=new DownloadPool(helper, this, handler);
			}
		}
		if (downloadPool!=null) {
			downloadPool.addDownloadListener(listener);
			downloadPool.resumeUnFinishedDownload();
		}
		return true;
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		// The same binder is returned to every client.
		isBinder=true;
		return binder;
	}

	@Override
	public void onRebind(Intent intent) {
		isBinder=true;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		isBinder=false;
		// Returning true makes the system call onRebind for later binds, which restores isBinder.
		return true;
	}
	
	/**
	 * The default onStartCommand forwards here, so every start intent is parsed in this method.
	 * Extras that are absent leave the matching fields as null, or 0 for count.
	 */
	@Override
	public void onStart(Intent intent, int startId) {
		if (intent!=null) {
			isFirstOpen=intent.getBooleanExtra("isFirstOpen", false);
			Bundle bundle=intent.getExtras();
			if (bundle!=null) {
				String flag=bundle.getString("flag");
				if (flag!=null) {
					// "downloadnativeFile" only records the ids and "downloadotherFile" only
					// records the URL. Only the two query flags start network work.
					if (flag.equals("downloadnativeFile")) {
						//原生资源
						downloadResId=intent.getStringExtra("resId");
						downloadStringBookId=intent.getStringExtra("bookId");
					}else if (flag.equals("getbookname")||flag.equals("getresources")) {
						getReFlag=bundle.getString("flag");
						getReLayer=bundle.getString("layer");
						getReSubject=bundle.getString("subject");
						getReGrade=bundle.getString("grade");
						getRePubCompany=bundle.getString("pubCompany");
						getReBookName=bundle.getString("bookName");
						// Bundle.getInt returns 0 when "count" is missing.
						getReCount=bundle.getInt("count");
						// Starts the query chain only after all query fields are set, because the
						// asynchronous callbacks read them later.
						sendResource();
					}else if (flag.equals("downloadotherFile")) {
						downloadOtherUrl=intent.getStringExtra("downloadOtherUrl");
					}
				}
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Returns the superclass's value; the intent itself is handled in onStart.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// Forcing isScreenOn to true makes setWakeLockState release any held lock before teardown.
		isScreenOn=true;
		setWakeLockState();
		// Unregistering only when non-null and then nulling the field keeps a second teardown from
		// unregistering twice.
		if (SerReceiver!=null) {
			unregisterReceiver(SerReceiver);
			SerReceiver=null;
		}
		// Removes the listener so the pool stops calling into this service, then drops the pool.
		// The helper is recycled afterwards.
		if (downloadPool!=null) {
			downloadPool.removeDownloadListener(listener);
			downloadPool=null;
		}
		if (helper!=null) {
			helper.recycle();
			helper=null;
		}
		super.onDestroy();
	}
	
	//*************************唤醒锁************************************************
	private PowerManager.WakeLock wakeLock;
	private boolean isScreenOn=true;
	/**
	 * Called on screen changes, by the pool through DownloadListener.setWakeLock, and from
	 * onDestroy. With the screen on it always releases the lock; with the screen off it holds the
	 * lock only while getTaskState is true.
	 */
	private void setWakeLockState(){
		if (isScreenOn) {
			releaseWakeLock();
		}else {
			boolean isLock=false;
			if (downloadPool!=null) {
				isLock=downloadPool.getTaskState();
			}
			try {
				if (isLock) {//锁屏且正在下载
					acquireWakeLock();
				}else {
					releaseWakeLock();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	@SuppressWarnings("deprecation")
	private void acquireWakeLock(){
		// Only one lock is ever held; repeated acquire calls do nothing while it exists. The lock
		// is tagged with the package name.
		if (null == wakeLock) {
			PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
			wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getPackageName());
			if (null != wakeLock) {
				wakeLock.acquire();
			}
		}
	}
	
	/** 释放设备电源锁 */
	private void releaseWakeLock() {
		if (null != wakeLock) {
			// The field is nulled after release so that the next acquireWakeLock creates a fresh
			// lock.
			wakeLock.release();
			wakeLock = null;
		}
	}
	
	/**
	 * Builds an intent that always carries messageId and leaves out the optional extras: delayTime
	 * when it is 0 or less, a null messageShow or msgId1, and msgId2 when it is -1. Receivers must
	 * read the delay under the key "timeDealy" exactly as spelled here.
	 */
	private void sendMessageToActivity(int messageId, int delayTime, String messageShow, String msgId1, int msgId2) {
		if (isBinder) {
			//绑定了服务
			Intent intent = new Intent(STUMANACT_ACTION);
			intent.putExtra("messageId", messageId);
			if (delayTime > 0) {
				intent.putExtra("timeDealy", delayTime);
			}

			if (messageShow != null) {
				intent.putExtra("messageShow", messageShow);
			}

			if (msgId1 != null) {
				intent.putExtra("msgId1", msgId1);
			}

			if (msgId2 != -1) {
				intent.putExtra("msgId2", msgId2);
			}
			sendBroadcast(intent);
		}
	}

	private void showToast(String toastMsg) {
		try {
			// A single Toast is reused, so each new message replaces the text of the one on
			// screen.
			if (toast == null) {
				toast = Toast.makeText(context, "未知错误", Toast.LENGTH_SHORT);
			}
			toast.setText(toastMsg);
			toast.show();
		} catch (Exception e) {
		}
		// A null toast at this point means Toast creation threw; the text is then broadcast with
		// message id 17, but only while a client is bound.
		if (toast == null) {
			sendMessageToActivity(17, 0, toastMsg, null, -1);//抛给混合层处理
		}
	}
	
	//***********************新应用发资源**********************************
	private String hModule;//学段
	private String hSubject;//学科
	private String hGrade;//年级
	/**
	 * Holds the parsed items of the latest response; it is cleared when each non-null response
	 * arrives.
	 */
	private ArrayList<DownItem> mListItems=new ArrayList<DownItem>();//所有接口资源
	
	//发送书名列表广播
	private void sendResource(){
		// Entry point of the query chain; hModule, hSubject and hGrade are all derived before
		// getNetData runs.
		getModule(getReLayer);
	}
	
	//请求数据网络
	private void getNetData(){
		// Requests page "1" with getReCount items for the current module, grade, subject and book
		// name. On "msg" equal to "success" it turns data.res into DownItems. For "getresources"
		// it merges them with the database tasks and broadcasts the list. For "getbookname" it
		// broadcasts just the names.
		HttpUtils.requesQuanBu("1", getReCount+"", hModule, hGrade, hSubject, "", "", getReBookName,
				new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(final JSONObject response) {
				if (response!=null) {
					mListItems.clear();
					// optString returns "" when "msg" is missing, so the success test is false
					// instead of throwing.
					String code=response.optString("msg");
					boolean mesSuc=code.equals("success");
					try {
						if (mesSuc) {
							JSONObject jData=response.getJSONObject("data");
							JSONArray jRes=jData.getJSONArray("res");
							if (jRes.length()>0) {
								mListItems.clear();
								int length=jRes.length();
								for (int i=0;i<length;i++) {
									JSONObject mObj=jRes.getJSONObject(i);
									JSONObject info=mObj.getJSONObject("file");
									DownItem item=new DownItem();
									// Items built here are not in the database yet: id -1 and
									// status -1 mark them as not downloaded.
									item.id=-1;
									String mid=mObj.getString("_id");
									item.refId=mid;
									item.url=info.getString("bin_url");
									item.machine_url=info.getString("machine_url");//文件夹名称
									item.savePath=info.getString("machine_url");
									String mBookName=mObj.getString("name");
									String mSuffix=info.getString("suffix");
									item.fileName=Utils.formatString(mBookName)+"."+mSuffix;
									// The long size goes through a string into parseInt. A size
									// above 2147483647 throws, and the outer catch then drops the
									// remaining items and the "getresources" broadcast.
									item.fileSize=Integer.parseInt(info.getLong("size")+"");
									item.moduleType=info.getString("module");
									item.status=-1;
									item.startTime=0l;
									item.endTime=0l;
									item.grade=mObj.getString("grade");
									item.edition=mObj.getString("press");
									String editionString=mObj.optString("edition_times");
									// "edition_times" is preferred when it is non-empty; otherwise
									// update_time is converted with Utils.ChangeTime.
									if (editionString!=null&&!editionString.isEmpty()) {
										item.upTime=editionString;
									}else {
										String cString=mObj.getLong("update_time")+"";
										item.upTime=Utils.ChangeTime(cString);
									}
									
									item.edition=mObj.getString("press");
									mListItems.add(item);
								}
								// getReFlag was set in onStart before sendResource, so it is
								// non-null on this path.
								if (getReFlag.equals("getresources")) {
									//发送资源列表广播
									Intent intent=new Intent("com.rb.studymanager.action.sendmsgToAuthMath");
									intent.putExtra("flag", "getresources");
									JSONObject js=new JSONObject();
									// Every database task is compared with every server item by
									// refId to fill in the local status and save path.
									List<DownItem> list=helper.findAllTasks();
									try {
										List<DownItem> finishItem=list;
										js.put("layer", getReLayer);
										JSONArray array=new JSONArray();
										for (int i=0;i<mListItems.size();i++) {
											JSONObject jsTmp=new JSONObject();
											DownItem downItem=mListItems.get(i);
											jsTmp.put("bookName", downItem.fileName);
											jsTmp.put("ClassId",downItem.grade+"年级");
											jsTmp.put("teacher","");
											jsTmp.put("resId",downItem.refId);
											jsTmp.put("fileName",downItem.fileName);
											jsTmp.put("pubInfo",downItem.edition);
											for (DownItem innerItem:finishItem) {
												//比较refId
												if (downItem.refId.equals(innerItem.refId)) {
													String filePath=innerItem.savePath+innerItem.getFileName();
													// A finished file is looked for
													// under its own name. Any other status is looked for
													// with a ".tmp" suffix.
													if (innerItem.status!=DbHelper.STATUS_DOWNLOAD_SUCCESS) {//未下载完成
														filePath=filePath+".tmp";
													}
													File file=new File(filePath);
													// When the local file (or its .tmp) exists, the
													// server item takes the database status and save
													// path. Otherwise it keeps status -1 and its server
													// machine_url as savePath.
													if (file.exists()) {
														downItem.status=innerItem.status;
														downItem.savePath=innerItem.savePath;
													}else {
														if (file.canRead()||file.canWrite()) {
															downloadPool.deleteDownTask(innerItem.url);
														}
													}
												}
											}
											// For items with no local match, this combines the
											// server machine_url with the file name.
											jsTmp.put("savePath", downItem.savePath+downItem.fileName);
											jsTmp.put("status", downItem.status);
											array.put(jsTmp);
										}
										js.put("resources", array);
									} catch (JSONException e) {
										e.printStackTrace();
									}
									String sub_3=js.toString();
									byte[] bytes_3=sub_3.getBytes();
									// Flag 0 is Base64.DEFAULT, which wraps its output with line
									// breaks; receivers must Base64-decode the extra before
									// parsing the JSON.
									sub_3=Base64.encodeToString(bytes_3, 0);
									intent.putExtra("resources", sub_3);
									sendBroadcast(intent);
								}
							}
						}
					} catch (Exception e) {
					}
					// Answered from this query's books.
					if (getReFlag.equals("getbookname")) {
						Intent intent=new Intent("com.rb.studymanager.action.SENDMESSAGE");
						intent.putExtra("flag", "getbookname");
						JSONObject js=new JSONObject();
						try {
							js.put("layer", getReLayer);
							JSONArray array=new JSONArray();
							for (int i=0;i<mListItems.size();i++) {
								JSONObject jsTmp=new JSONObject();
								jsTmp.put("name", mListItems.get(i).fileName);
								array.put(jsTmp);
							}
							js.put("bookNames", array);
						} catch (JSONException e) {
							e.printStackTrace();
						}
						String sub_3=js.toString();
						sub_3=Base64.encodeToString(sub_3.getBytes(), 0);
						intent.putExtra("bookNames", sub_3);
						sendBroadcast(intent);
					}
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError volleyError) {
				// A failed request is only logged; no broadcast is sent, so the requesting app
				// receives no reply.
				volleyError.printStackTrace();
			}
		});
	}
	
	
	//获取年级
	private void getGrade(String refStr) {
		if (refStr!=null&&!refStr.isEmpty()) {
			if (refStr.indexOf("小学")!=-1) {
				if (refStr.indexOf("一年级")!=-1) {
					hGrade="1";
				}else if (refStr.indexOf("二年级")!=-1) {
					hGrade="2";
				}else if (refStr.indexOf("三年级")!=-1) {
					hGrade="3";
				}else if (refStr.indexOf("四年级")!=-1) {
					hGrade="4";
				}else if (refStr.indexOf("五年级")!=-1) {
					hGrade="5";
				}else if (refStr.indexOf("六年级")!=-1) {
					hGrade="6";
				}else {
					hGrade=null;
				}
			}else if (refStr.indexOf("初中")!=-1) {
				if (refStr.indexOf("一年级")!=-1) {
					hGrade="7";
				}else if (refStr.indexOf("二年级")!=-1) {
					hGrade="8";
				}else if (refStr.indexOf("三年级")!=-1) {
					hGrade="9";
				}else {
					hGrade=null;
				}
			}else if (refStr.indexOf("高中")!=-1) {
				if (refStr.indexOf("一年级")!=-1) {
					hGrade="10";
				}else if (refStr.indexOf("二年级")!=-1) {
					hGrade="11";
				}else if (refStr.indexOf("三年级")!=-1) {
					hGrade="12";
				}else {
					hGrade=null;
				}
			}else {
				//年级
				if (refStr.indexOf("一年级")!=-1) {
					hGrade="1";
				}else if (refStr.indexOf("二年级")!=-1) {
					hGrade="2";
				}else if (refStr.indexOf("三年级")!=-1) {
					hGrade="3";
				}else if (refStr.indexOf("四年级")!=-1) {
					hGrade="4";
				}else if (refStr.indexOf("五年级")!=-1) {
					hGrade="5";
				}else if (refStr.indexOf("六年级")!=-1) {
					hGrade="6";
				}else if (refStr.indexOf("七年级")!=-1) {
					hGrade="7";
				}else if (refStr.indexOf("八年级")!=-1) {
					hGrade="8";
				}else if (refStr.indexOf("九年级")!=-1) {
					hGrade="9";
				}else if (refStr.indexOf("高一")!=-1) {
					hGrade="10";
				}else if (refStr.indexOf("高二")!=-1) {
					hGrade="11";
				}else if (refStr.indexOf("高三")!=-1) {
					hGrade="12";
				}else if (refStr.indexOf("未知")!=-1) {
					// Tested only after every grade name, so "未知" gives "0" only when no grade
					// name is present; any text containing "修" gives "20".
					hGrade="0";
				}else if (refStr.indexOf("修")!=-1) {
					hGrade="20";
				}else {
					hGrade=null;
				}
			}
		}else {
			hGrade=null;
		}
	}
	
	//获取科目
	private void getSubject(String refStr){
		if (refStr!=null&&!refStr.isEmpty()) {
			if (refStr.indexOf("语文")!=-1) {
				hSubject="1";
			}else if (refStr.indexOf("数学")!=-1) {
				hSubject="2";
			}else if (refStr.indexOf("英语")!=-1) {
				hSubject="3";
			}else if (refStr.indexOf("物理")!=-1) {
				hSubject="4";
			}else if (refStr.indexOf("化学")!=-1) {
				hSubject="5";
			}else if (refStr.indexOf("生物")!=-1) {
				hSubject="6";
			}else if (refStr.indexOf("政治")!=-1||refStr.indexOf("思")!=-1||refStr.indexOf("品")!=-1) {
				hSubject="7";
			}else if (refStr.indexOf("历史")!=-1) {
				hSubject="8";
			}else if (refStr.indexOf("地理")!=-1) {
				hSubject="9";
			}else if (refStr.indexOf("科学")!=-1) {
				hSubject="10";
			}else if (refStr.indexOf("综合")!=-1) {
				if (refStr.indexOf("文")!=-1) {
					hSubject="12";
				}else if (refStr.indexOf("理")!=-1) {
					hSubject="13";
				}else {
					hSubject="11";
				}
			}else if (refStr.indexOf("未知")!=-1) {
				hSubject="0";
			}else if (refStr.indexOf("全部")!=-1) {
				hSubject=null;
			}else {
				hSubject="20";
			}
		}else {
			hSubject=null;
		}
	}
	
	
	//获取配置信息
	private String private_key=null;
	private String host="";
	private long server_timestamp=0;
	/**
	 * Fetches config from the server. The raw response is saved and the config time is stamped
	 * before "msg" is checked, so even a failed reply restarts the one-day timer used by onCreate
	 * and getModule. On success it stores the key, host and server time.
	 */
	private void getConfig() {
		final ArrayList<String> showMyAPList = new ArrayList<String>();
		final Map<String, String> map = new HashMap<String, String>();
		HttpUtils.requesConfig(new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				Utils.SaveLocal(getApplicationContext(), response.toString());
				long getConfigTime = System.currentTimeMillis() / 1000;
				MainApplication.getInstance().setConfigTime(getConfigTime);
				try {
					boolean mesSuc = response.optString("msg").equals("success");
					if (!mesSuc) {
						if (callback!=null) {
							callback.sendtoActivity(MainActivity.MSG_CONFIG_UPDATE, 0, response.optString("msg"), response.optString("msg"), 0);
						}
					}else {
						configJson = response.getJSONObject("data");
						private_key=configJson.getString("private_key");
						// The stored server time is the reported timestamp plus one day (86400
						// seconds).
						server_timestamp=configJson.getLong("server_timestamp")+60*60*24;
						host=configJson.getString("host");
						
						MainApplication.getInstance().setConfigTime(getConfigTime);
						MainApplication.getInstance().setConfigKey(private_key);
						MainApplication.getInstance().setServerTime(server_timestamp);
						MainApplication.getInstance().setConfigHost(host);
						
						// 获取当前本机的模块
						String myMachineModule = Utils.getMachineModule();
						JSONObject machineModuleJObj = configJson.getJSONObject("machine_module");
						JSONArray myAPJSONArr = machineModuleJObj.getJSONArray(myMachineModule);
						// 所有发布的模块名和模块英文简称
						JSONObject moduleJSONObj = configJson.getJSONObject("module");
						for (Iterator<String> module_iterator = moduleJSONObj.keys(); module_iterator.hasNext();) {
							String key = module_iterator.next();
							String value = moduleJSONObj.optString(key);
							map.put(key, value);
						}
						configJson.getJSONObject("module_version");
						for (int i = 0; i < myAPJSONArr.length(); i++) {
							String str = myAPJSONArr.optString(i);
							showMyAPList.add(str);
						}
					}
				} catch (Exception e) {
				}
			}
		});
	}
	
	//获取各个应用的学段名 map 得到当前应用的学段 获取资源，缓存有效时使用缓存
	private void getModule(String layer){
		ArrayList<String> showMyAPList = new ArrayList<String>();
		Map<String, String> map = new HashMap<String, String>();
		String json = Utils.getCache_Json(getApplicationContext());
		if (json == null) {
			getModuleData(layer);
		} else if (System.currentTimeMillis() / 1000 - MainApplication.getInstance().getConfigTime() < 60*60*24) {
			try {
				JSONObject jobj = new JSONObject(json).getJSONObject("data");
				// 获取当前本机的模块
				String myMachineModule = Utils.getMachineModule();
				JSONObject machineModuleJObj = jobj.getJSONObject("machine_module");
				// A machine module with no entry in "module" makes map.get return null. The
				// resulting exception is caught and logged, and no query is sent.
				JSONArray myAPJSONArr = machineModuleJObj.getJSONArray(myMachineModule);
				// 所有发布的模块名和模块英文简称
				JSONObject moduleJSONObj = jobj.getJSONObject("module");
				for (Iterator<String> module_iterator = moduleJSONObj.keys(); module_iterator.hasNext();) {
					String key = module_iterator.next();
					String value = moduleJSONObj.optString(key);
					map.put(key, value);
				}
				jobj.getJSONObject("module_version");
				for (int i = 0; i < myAPJSONArr.length(); i++) {
					String str = myAPJSONArr.optString(i);
					showMyAPList.add(str);
				}
				ArrayList<String> skipSameModule=new ArrayList<String>();
				for (int i=0;i<showMyAPList.size();i++) {
					String s=showMyAPList.get(i);
					// Matching is by exact equality with layer, so layer must equal a display name
					// in "module".
					if (map.get(s).equals(layer)) {
						skipSameModule.add(s);
					}
				}
				// One, two or more matches all give a comma-joined list, e.g. [a, b, c] gives
				// "a,b,c". With no match hModule keeps the value of the previous query.
				if (skipSameModule.size()==1) {
					hModule=skipSameModule.get(0);
				}else if (skipSameModule.size()>2) {
					hModule=skipSameModule.get(0);
					for (int i=1;i<skipSameModule.size()-1;i++) {
						hModule+=","+skipSameModule.get(i);
					}
					hModule+=","+skipSameModule.get(skipSameModule.size()-1);
				}else if (skipSameModule.size()==2) {
					hModule=skipSameModule.get(0)+","+skipSameModule.get(1);
				}
				
				// These must run before getNetData, which reads hSubject and hGrade.
				getSubject(getReSubject);
				getGrade(getReGrade);
				getNetData();
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			getModuleData(layer);
		}
	}
	
	//从网络获取配置后得到当前应用的学段 获取资源
	private void getModuleData(final String layer){
		final ArrayList<String> showMyAPList = new ArrayList<String>();
		final Map<String, String> map = new HashMap<String, String>();
		HttpUtils.requesConfig(new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				Utils.SaveLocal(getApplicationContext(), response.toString());
				long getConfigTime = System.currentTimeMillis() / 1000;
				MainApplication.getInstance().setConfigTime(getConfigTime);
				boolean mesSuc = response.optString("msg").equals("success");
				if (!mesSuc) {
					if (callback!=null) {
						callback.sendtoActivity(MainActivity.MSG_CONFIG_UPDATE, 0, response.optString("msg"), response.optString("msg"), 0);
					}
				}else {
					try {
						JSONObject data = response.getJSONObject("data");
						//获取学段
						// 获取当前本机的模块
						String myMachineModule = Utils.getMachineModule();
						JSONObject machineModuleJObj = data.getJSONObject("machine_module");
						JSONArray myAPJSONArr = machineModuleJObj.getJSONArray(myMachineModule);
						// 所有发布的模块名和模块英文简称
						JSONObject moduleJSONObj = data.getJSONObject("module");
						for (Iterator<String> module_iterator = moduleJSONObj.keys(); module_iterator.hasNext();) {
							String key = module_iterator.next();
							String value = moduleJSONObj.optString(key);
							map.put(key, value);
						}
						data.getJSONObject("module_version");
						for (int i = 0; i < myAPJSONArr.length(); i++) {
							String str = myAPJSONArr.optString(i);
							showMyAPList.add(str);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					ArrayList<String> skipSameModule=new ArrayList<String>();
					for (int i=0;i<showMyAPList.size();i++) {
						String s=showMyAPList.get(i);
						if (map.get(s).equals(layer)) {
							skipSameModule.add(s);
						}
					}
					if (skipSameModule.size()==1) {
						hModule=skipSameModule.get(0);
					}else if (skipSameModule.size()>2) {
						hModule=skipSameModule.get(0);
						for (int i=1;i<skipSameModule.size()-1;i++) {
							hModule+=","+skipSameModule.get(i);
						}
						hModule+=","+skipSameModule.get(skipSameModule.size()-1);
					}else if (skipSameModule.size()==2) {
						hModule=skipSameModule.get(0)+","+skipSameModule.get(1);
					}
					
					getSubject(getReSubject);
					getGrade(getReGrade);
					getNetData();
				}
			}
		});
	}
	
	/**
	 * Puts every query field back to its initial value, with -1 for the count.
	 */
	private void InitGetReData(){
		getReFlag=null;
		getReLayer=null;
		getReSubject=null;
		getReGrade=null;
		getRePubCompany=null;
		getReCount=-1;
		getReBookName=null;
	}
	
	/**
	 * 服务与应用交互
	 */
	public class StuManBinder extends Binder{
		/**
		 * Gives the client the service instance itself, e.g. for setCallback.
		 */
		public StudyService getService(){
			return StudyService.this;
		}
		
		public long getConfigTime(){
			// getClass() here is the binder's own class, so this preferences file differs from the
			// one getSaveMode reads. It also differs from the config time in MainApplication that
			// onCreate checks.
			SharedPreferences sharedPreferences=getSharedPreferences(getClass().getName(), Context.MODE_PRIVATE);
			long configTime=sharedPreferences.getLong("configTime", 0);
			return configTime;
		}
		
		public void setConfigTime(long configTime){
			SharedPreferences sharedPreferences=getSharedPreferences(getClass().getName(), Context.MODE_PRIVATE);
			SharedPreferences.Editor editor=sharedPreferences.edit();
			editor.putLong("configTime", configTime);
			editor.apply();
		}
		
		/**
		 * Null until a successful getConfig response or a setConfigJson call.
		 */
		public JSONObject getConfigJosn() {
			return configJson;
		}
		
		//设置配置信息
		public void setConfigJson(JSONObject jsONObject) {
			configJson=jsONObject;
		}
		
		public boolean isGetDbHelperSuccess(){
			return isGetDbHelper;
		}
		
		public DbHelper getDbHelper(){
			return helper;
		}
		
		/**
		 * 下载文件
		 */
		public void downloadFileById(DownItem item) {
			// Goes through the storage-permission check before the item can join the queue.
			addDownloadFileIdCheck(item);
		}
		
		/**下载管理器*/
		public DownloadPool getDownloadPool(){
			return downloadPool;
		}
		
		/**重置数据库*/
		public boolean getIsUpdataDb(){
			return isUpdataDb;
		}
		
		/**
		 * True only while a DownLoadUrlFile worker is adding a task to the pool.
		 */
		public boolean getIsCreatFile(){
			return isCreatFile;
		}

		/**做下载处理*/
		public boolean isThreadAlive(boolean isPriorty) {
			boolean isAlive=true;
			if (downThread!=null&&downThread.isAlive()) {
				if (isPriorty) {
					downThread.setPriority(Thread.NORM_PRIORITY);
				}else {
					downThread.setPriority(Thread.MIN_PRIORITY);
				}
			}else {
				isAlive=false;
			}
			return isAlive;
		}
		
		/**释放数据库*/
		public void helperRecycle(){
			if (downloadPool!=null) {
				downloadPool.removeDownloadListener(listener);
				downloadPool=null;
			}
			if (helper!=null) {
				helper.recycle();
				helper=null;
			}
		}
		
		public boolean reInitHelper(){
			return helperReInit();
		}

		/**判断是不是正在创建下载连接是用的*/
		public boolean isDownloadFile() {
			boolean isOver=false;
			//需要判断是不是正在忙
			if (downloadFileList.size()>=max_downloadList) {
				showToast(getString(R.string.Resource_Analysis_Max));
				isOver=true;
			}
			return isOver;
		}

		/**点击添加全部*/
		public void addAlldownload(List<DownItem> allList) {
			List<DownItem> itemList=new ArrayList<DownItem>();
			for (DownItem item:allList) {
				itemList.add(item);
			}
			final int count=itemList.size();
			Utils.getExecutor().execute(new Runnable() {
				@Override
				public void run() {
					int i = 0;
					boolean stoped = false;
					Thread.currentThread().setPriority(Thread.NORM_PRIORITY);
					// The loop ends when i reaches count; each branch checks that right after
					// incrementing.
					while (!stoped && (itemList.size()!=0)) {
						// 当前数据库中已经存在的，则不下载
						if (helper.isTaskExist(itemList.get(i).refId)) {
							i++;
							// 全部处理完，则退出
							if (i==count) {
								stoped=true;
								break;
							}
							continue;
						}
						//判断 SD 卡中是否已有同名文件。
						File file = new File(devicePath.getPathByMode(getSaveMode()) + File.separator + itemList.get(i).machine_url
								+ File.separator + itemList.get(i).fileName);
						if (!file.exists()) {
							binder.downloadFileById(itemList.get(i));
						} else {
							Message msg=new Message();
							msg.what=MSG_SHOW_MSG;
							msg.obj=itemList.get(i).fileName+getString(R.string.Msg_isCoverFile);
							handler.sendMessage(msg);
						}
						i++;
						// 全部处理完，则退出
						if (i==count) {
							stoped=true;
							break;
						}
						try {
							Thread.sleep(1000l);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			});
		}
		
		
	}
	
	/**
	 * 下载完成时添加通知
	 * 
	 * @param filename
	 * @param type
	 */
	public void addNotification(String filename, int type) {
		try {
			NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this);
			if (type == 1) {// 下载完成
				String showIndex = Utils.getStrShowSize(filename);
				String tickerText = getString(R.string.notificationTitle) + "---" + showIndex;
				String title = getString(R.string.app_name) + "---" + getString(R.string.notificationTitle);

				mBuilder.setOnlyAlertOnce(false).setTicker(tickerText).setSmallIcon(R.drawable.icon)
						.setWhen(System.currentTimeMillis()).setAutoCancel(true).setContentTitle(title)
						.setContentText(showIndex).setDefaults(Notification.DEFAULT_ALL);
				mBuilder.setTicker(tickerText);
				Intent intent = new Intent("android.intent.action.MAIN");
				intent.addCategory("android.intent.category.LAUNCHER");
				ComponentName cn = new ComponentName(getPackageName(), getPackageName()+ ".MainActivity");
				intent.setComponent(cn);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | 0x00000002);

				intent.putExtra("showIndex", showIndex);
				// The PendingIntent is requested with code 0 and flags 0.
				PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(), 0, intent, 0);
				mBuilder.setContentIntent(contentIntent);
				mBuilder.setTicker(tickerText);
				NotificationManager mNotificationManager = null;
				if (mNotificationManager == null) {
					mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
				}
				mNotificationManager.notify(4626, mBuilder.build());
			}
		} catch (Exception e) {
			Log.e("addNotifi", "" + e.toString());
		}
	}
	
	/**获取路径模式*/
	private int getSaveMode(){
		SharedPreferences sharedPreferences=getSharedPreferences(getClass().getName(), Context.MODE_PRIVATE);
		int mode=sharedPreferences.getInt("saveMode", AppConfig.savePathMode);
		return mode;
	}
	
	//**********************下载相关******************************
	
	private static int max_downloadList=1;
	/**
	 * Queue of refIds waiting to be added to the pool. It is changed under the service's lock, and
	 * the add thread replaces it with a filtered copy instead of editing it in place.
	 */
	private List<String> downloadFileList= new ArrayList<>(20);
	private boolean isCreatFile=false;
	/**
	 * The most recently started add thread; isThreadAlive adjusts its priority.
	 */
	private Thread downThread=null;
	private String newFilename=null;
	
	//下载回调
	class DownloadListener implements DownloadPool.IDownloadListener {
		long taskTime=0l;
		@Override
		public void onTaskContinue(String refResId, String fileName, int number) { }

		@Override
		public void onTaskFinish(String url, String saveDir, String fileName, String refId, String layer) {
			if (url == null && saveDir == null && fileName == null) {
				//传递给应用下载列表刷新
				sendMessageToActivity(1, 400, null, url, -1);
			} else {
				String fullName = saveDir + fileName;
				if (callback!=null) {
					callback.sendtoActivity(MainActivity.MSG_SHOW_TOAST, 0, "文件："+fileName+" 下载完成...", null, -1);
					callback.sendtoActivity(MainActivity.MSG_UPDATE_RESOURCE_LIST, 0, null, url, DbHelper.STATUS_DOWNLOAD_SUCCESS);
				}
				addNotification(fileName, 1);
				// deleteTaskDownloaded runs only when IsTaskExist reports no task for this refId.
				if(!IsTaskExist(refId)){
					helper.deleteTaskDownloaded(refId);
				}
				File file=new File(fullName);
				if (file.exists()) {
					MediaScannerConnection.scanFile(context, new String[]{file.getAbsolutePath()}, null, null);
				}
			}
		}

		@Override
		public void showMessage(String msg) {
			if (callback!=null) {
				callback.sendtoActivity(MainActivity.MSG_SHOW_TOAST, 0, msg, "", 0);
			}
		}

		@Override
		public void onStateChanged(String url, int state) {
			// A task start stamps both taskTime and the service field lastTaskStartTime.
			if (state==STATUS_TASK_START) {
				taskTime=lastTaskStartTime=System.currentTimeMillis();
			}
			if (callback!=null) {
				callback.sendtoActivity(MainActivity.MSG_UPDATE_RESOURCE_LIST, 0, null, url, state);
			}
		}

		@Override
		public void setWakeLock() {
			setWakeLockState();
		}
		
		//在删除时使用
		public void stateChangedForSkip(String url,int state){
			sendMessageToActivity(77, 0, url, null, state);
		}
		
	}
	
	/**
	 * Set by a bound client through setCallback. Every use in this class checks it for null first,
	 * so events with no callback set are dropped.
	 */
	public interface Callback{
		public abstract void sendtoActivity(int MsgCode,int delayTime,String msgShow,String msgId1,int msgId2);
		public abstract void netWorkChange();
	}
	
	public void setCallback(Callback callback) {
		this.callback=callback;
	}
	
	//获取回调
	public Callback getCallback() {
		return callback;
	}
	
	/**
	 * 屏幕与网络状态广播
	 *
	 */
	public class StuSerReceiver extends BroadcastReceiver{
		/**
		 * Screen events set isScreenOn before re-evaluating the wake lock. Both Wi-Fi actions only
		 * notify the callback; no state is kept here.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			//收到广播
			String action=intent.getAction();
			if (action.equals(Intent.ACTION_SCREEN_ON)) {
				isScreenOn=true;
				//设置锁状态
				setWakeLockState();
			}else if (action.equals(Intent.ACTION_SCREEN_OFF)) {
				//锁屏
				isScreenOn=false;
				setWakeLockState();
			}else if (action.equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
				if (callback!=null) {
					callback.netWorkChange();
				}
			}else if (action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
				if (callback!=null) {
					callback.netWorkChange();
				}
			}
		}
		
	}

	
	/**
	 * 检查存储权限后添加下载连接
	 * 
	 * @param item
	 */
	private void addDownloadFileIdCheck(DownItem item) {
		if (Build.VERSION.SDK_INT >= 23) {
			if (ContextCompat.checkSelfPermission(this,Manifest.permission.WRITE_EXTERNAL_STORAGE)!= PackageManager.PERMISSION_GRANTED) {
				Utils.sendMessageWithDetails(handler, MSG_SHOW_MSG, getString(R.string.tips_no_storage), 0, 0, 0);
				return;
			}// 有存储权限
			else {
				addDownloadFileId(item);
			}
		} else {
			// 判断手机有无存储权限
			try {
				File sdcard = new File(devicePath.getPathByMode(0));
				if (!sdcard.canWrite()) {// 无存储。提示
					Utils.sendMessageWithDetails(handler, MSG_SHOW_MSG, getString(R.string.tips_no_storage), 0, 0, 0);
					return;
				}// 有存储权限
				else {
					addDownloadFileId(item);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/*
	 * 添加urlId 判断集合中是否已经存在，是则不添加，不是则添加
	 */
	private synchronized void addDownloadFileId(DownItem item) {
		if (downloadFileList.size()<max_downloadList&&downloadOtherUrl==null) {
			downloadFileList.add(item.refId);
			// 传递给应用下载列表刷新
			if (downloadFileList.size() == 1) {
				DownLoadUrlFile(item);// 执行正常文件下载
			}
		}else {
			try {
				// When the list is empty because downloadOtherUrl blocked the add, get(0) throws
				// and the catch only logs it, so no message is shown.
				if (!TextUtils.equals(downloadFileList.get(0), item.refId)) {
					// 数据库中是否存在该任务，存在时 显示 资源已存在
					if (!IsTaskExist(item.refId)) {
						//向广播应用发送添加失败
						StudyManagerCommon.sendMessageToFlashOthers(context, "addfail", item.refId);
						showToast(getString(R.string.Resource_Analysis_Max));
					} else {
						showToast(getString(R.string.Resource_alreadyExist));
					}
				} else {
					showToast(getString(R.string.Resource_Analysising));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/*
	 * 下载完成一个任务。移除 downloadFileList。
	 */
	private synchronized void getDownloadFileList() {
		if (downloadFileList.size() > 0) {
			downloadFileList.remove(0);
			if (downloadFileList.size() > 0) {
				// 此得到的是等待下载集合中的第一个 urlFileId
				DownLoadUrlFile(helper.findTask(downloadFileList.get(0)));
			}
		} else {
			downloadFileList.clear();
		}
	}
	
	/**
	 * 下载正常文件
	 */
	private void DownLoadUrlFile(DownItem item) {
		if ((getSaveMode() == 1) && (MainApplication.getInstance().getSaveTf().equals("none"))) {
			handler.obtainMessage(MSG_SHOW_MSG, getString(R.string.NoTFcard)).sendToTarget();
			for (int i = 0; i < downloadFileList.size(); i++) {
				if (downloadFileList.get(i).equals(item.refId)) {
					downloadFileList.remove(i);
					break;
				}
			}
			return;
		}
		if (IsTaskExist(item.refId)) {//已下载
			File oriIn=new File(item.savePath + item.fileName);
			if (oriIn.exists()) {
				showToast(item.getFileName()+":"+getString(R.string.Resource_alreadyExist));
				// 传递给应用下载列表刷新
				sendMessageToOther(2, getString(R.string.Resource_alreadyExist));
				// Pops the queue so that the next entry can start even though nothing was added.
				getDownloadFileList();//完成一个任务
				return;
			}else {
				helper.deleteTaskById(item.refId);
				if (callback!=null) {
					callback.sendtoActivity(MainActivity.MSG_UPDATE_RESOURCE_LIST, 0, null, item.refId, -1);
				}
			}
		}
		// 设置保存路径并传递给下载管理。
		final String baseDir = devicePath.getPathByMode(getSaveMode());
		// machine_url and fileName come from the server response, which is why the resolved path
		// is checked against baseDir next.
		final String savePath = baseDir + File.separator + item.machine_url + File.separator;
		// If the path resolves outside baseDir, for example through "..", the refId is removed
		// from the queue and an "addfail" broadcast is sent. No task is created.
		if (!isInsideFolder(baseDir, savePath + item.fileName)) {
			handler.obtainMessage(MSG_SHOW_MSG, getString(R.string.Msg_AddDownloadUrlFailed)).sendToTarget();
			for (int i = 0; i < downloadFileList.size(); i++) {
				if (downloadFileList.get(i).equals(item.refId)) {
					downloadFileList.remove(i);
					break;
				}
			}
			StudyManagerCommon.sendMessageToFlashOthers(context, "addfail", item.refId);
			return;
		}
		item.savePath=savePath;
		downThread = new Thread(new Runnable() {
			@Override
			public void run() {
				// Clears any earlier record for this refId, so the pool adds the task as a new
				// record.
				helper.deleteTaskById(item.refId);
				isCreatFile = true;
				// The pool stays paused while the task is added; the pause is lifted after the
				// result is reported.
				downloadPool.setPause(true);
				boolean isSuccess=false;
				isSuccess=AddDownloadUrl(item);
				// AddDownloadUrl reports true when downloadPool is null. Either way, every copy of
				// this refId is removed from downloadFileList before the next queued entry is
				// started.
				// 在仍需处理 downloadFileList
				synchronized (StudyService.this) {
					List<String> newlist = new ArrayList<String>();
					for (String str : downloadFileList) {
						if (!item.refId.equals(str)) {
							newlist.add(str);
						}
					}
					downloadFileList = newlist;
				}
				if (!isSuccess) {
					for (String string : downloadFileList) {
						Log.e("StudyService","downloadFileList resId url:"+ string);
					}
					if (callback!=null) {
						callback.sendtoActivity(MainActivity.MSG_UPDATE_RESOURCE_LIST, 0, null, item.url , DbHelper.STATUS_DOWNLOAD_PENDING);
					}
					newFilename = item.getFileName();
					sendMessageToOther(1, newFilename + ":"+getString(R.string.Resource_Added));
					//向广播应用发送添加成功
					StudyManagerCommon.sendMessageToFlashOthers(context,"addsuccess", item.refId);
					} else {
					showToast(getString(R.string.Msg_AddDownloadUrlFailed));
					sendMessageToOther(4, getString(R.string.Msg_AddDownloadUrlFailed));
					//向广播应用发送添加失败
					StudyManagerCommon.sendMessageToFlashOthers(context, "addfail", item.refId);
				}
				// Lifts the pause and clears isCreatFile. A refresh (id 8, 1000 ms delay) goes to
				// a bound client, and then the next queued entry is started.
				downloadPool.setPause(false);
				isCreatFile = false;
				sendMessageToActivity(8, 1000, null, null, -1);// 刷新
				getDownloadFileList();
			}
		});
		downThread.setPriority(Thread.NORM_PRIORITY);
		downThread.start();
	}
	
	/**
	 * Compares canonical paths, which resolve ".." and symbolic links, and requires a separator
	 * after the base. For example, with base "/sdcard/app", "/sdcard/app/x/a.pdf" passes but
	 * "/sdcard/app2/a.pdf" does not. An IOException counts as outside.
	 */
	private boolean isInsideFolder(String base, String path) {
		try {
			String basePath = new File(base).getCanonicalPath();
			String target = new File(path).getCanonicalPath();
			return target.equals(basePath) || target.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator);
		} catch (IOException e) {
			return false;
		}
	}
	
	// *************************供下载服务调用start******************************
	/**
	 * 数据库中是否存在该任务
	 * 
	 * @param refId
	 * @return
	 */
	private boolean IsTaskExist(String refId) {
		boolean isTaskExist = false;
		if (helper != null) {
			isTaskExist = helper.isTaskExist(refId);
		}
		return isTaskExist;
	}

	/**
	 * 添加下载任务到下载管理器
	 * 
	 * @param item
	 */
	private boolean AddDownloadUrl(DownItem item) {
		boolean isSuccess=true;
		if (downloadPool != null) {
			isSuccess=downloadPool.addDownloadUrl(item);
		}
		return isSuccess;
	}
	
	/*
	 * 判断当前网络状况
	 */
	private boolean getNetWorkStatus() {
		boolean newStatus = false;
		ConnectivityManager connectManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectManager != null) {
			NetworkInfo netInfo = connectManager.getActiveNetworkInfo();
			if (netInfo != null) {
				newStatus = netInfo.isAvailable();
			}
		}
		return newStatus;
	}
	
	/**
	 * Sends only when intentName is set, then clears it, so each name receives a single broadcast.
	 */
	private void sendMessageToOther(int messageId, String messageShow) {
		if (intentName!=null) {
			Intent intent = new Intent(intentName);
			intent.putExtra("messageId", messageId);
			if (messageShow != null) {
				intent.putExtra("messageShow", messageShow);
			}
			sendBroadcast(intent);//通知刷新
			intentName=null;
		}
	}
	
}
