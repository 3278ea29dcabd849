/*
 * Runs the download center screen. It swaps four fragments (coach home, search, downloading and
 * local) in the skipView container, and routes most UI work through the handler's message codes,
 * so worker threads and the bound StudyService post messages instead of touching views. Startup
 * goes onCreate → checkPermission → init, either at once or from onRequestPermissionsResult.
 * bindDownloadService then waits on a worker for the bind; success posts MSG_GETSERVICEDATA, which
 * caches the service's DbHelper and DownloadPool and chains through MSG_SETVERHELP to addTab,
 * which shows the coach fragment. The save mode (0 for the local path, 1 for the card) lives in
 * SharedPreferences and is mirrored into AppConfig.savePathMode, while a media mount receiver is
 * registered in onResume and unregistered in onPause.
 */
package com.download.studymanager;

import android.Manifest;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.storage.StorageManager;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.baidu.mobstat.StatService;
import com.download.service.StudyService;
import com.download.studymanager.controls.BaseFragment;
import com.download.studymanager.controls.DevicePath;
import com.download.studymanager.controls.MyAlertDialog;
import com.download.studymanager.controls.StudyManagerCommon;
import com.download.studymanager.controls.TfCardProxy;
import com.download.studymanager.controls.UpdateDialog;
import com.download.studymanager.controls.Utils;
import com.download.studymanager.controls.bookMessageDialog;
import com.download.studymanager.download.DataCleanManager;
import com.download.studymanager.download.DbHelper;
import com.download.studymanager.download.DownItem;
import com.download.studymanager.download.DownloadPool;
import com.download.studymanager.download.DownloadingItemForUI;
import com.download.studymanager.download.HttpUtils;
import com.download.studymanager.download.SkipItem;
import com.lorsaza.statisticsdk.sdk.Countly;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class MainActivity extends FragmentActivity {
	public static final String TAG = MainActivity.class.getSimpleName();
	public static final String SHARED_LAYER = "shared_layer";
	public static final String SHARED_SUBJECT = "shared_subject";
	
	/**
	 * Codes read by the handler's single switch, so each value must stay distinct from the others
	 * here. MSG_DOWNLOAD_REFRESH and MSG_UPDATE_RESOURCE_LIST are also compared with the messageId
	 * the service callback delivers and are passed to DownloadPool.sendMessageToActivity, so their
	 * values are shared with code outside this class.
	 */
	public static final int MSG_UPDATE_RESOURCE_LIST= 1;
	public static final int MSG_UPDATE_DOWNLOADED = 2;
	public static final int MSG_RESUME_DOWNLOAD = 5;
	public static final int MSG_RESOURCE_LOAD_COMPLETED = 7;
	public static final int MSG_DISMISS_DIALOG = 8;
	public static final int MSG_DELETE_DAILOGSHOW = 39;
	public static final int MSG_COVER_FILE = 40;
	public static final int CHUZHONG_GAOZHONG_COURSE_ID_MAX=63;
	public static final int CHUZHONG_GAOZHONG_COURSE_ID_MIN=42;
	
	public static final int MSG_DISMISSOPENDIALOG = 79;
	public static final int MSG_DOWNLOAD_PAUSE_OR_CANCEL_DOWN=10;
	public static final int MSG_SKIPBUTTONACTION_DOWN = 11;
	public static final int MSG_SHOW_TOAST =17;
	public static final int MSG_SHOW_PROGRESSDLG =18;
	public static final int MSG_DISMISS_PROGRESSDLG =20;
	public static final int MSG_DOWNLOAD_URL =21;
	public static final int MSG_DOWNLOAD_URLCUR =22;
	public static final int MSG_GETSERVICEDATA =36;
	public static final int MSG_FINISH = 75;
	public static final int MSG_DOWNLOAD_REFRESH = 15;
	public static final int MSG_SEARCH_CURPOS = 68;
	public static final int MSG_SETVERHELP = 64;
	public static final int MSG_REFRESH =97;
	public static final int MSG_BOOKMESSAGE_TOUCH =57;
	public static final int MSG_CLICK_DOWNLOAD = 81;
	public static final int MSG_FLASH_DOWNLOADING = 67;
	public static final int MSG_FLASH_SKIPDOWNLOADSTATE =77;
	public static final int MSG_TASK_EXISTS =260;
	public static final int MSG_DISMISS_BOOKMESSAGEDIALOG =71;
	
	public static final int MSG_SHOW_RESDIALOG =56;

	public static final int MSG_HIDE_SOFTINPUT =259;

	public static final int MSG_MOVETOBACK = 74;
	
	public static final int MSG_TOBACKERROR_FINISH = 76;
	public static final int MSG_COVER_DOWNLOAD = 82;
	/**
	 * Added to the receiver's filter in onResume; because that filter also declares the "file"
	 * data scheme, a broadcast with this action matches only if it carries data of that scheme.
	 */
	public static final String STUMANACT_ACTION = "com.download.eden.action.SENDMESSAGE";
	public static final int MSG_NET_FAIL = 516;
	public static final int MSG_DOWNLOAD_SHOW_EDITBTN = 1281;
	public static final int MSG_DOWNLOAD_HIDE_EDITBTN = 1282;
	public static final int MSG_LOCAL_SHOW_EDITBTN = 1283;
	public static final int MSG_LOCAL_HIDE_EDITBTN = 1284;
	public static final int MSG_SHOW_DELDIALOG = 514;
	public static final int MSG_DEL_FILE = 515;
	public static final int MSG_DISMISS_DELDIALOG = 517;
    public static final int MSG_DOWNLOAD_PAUSE_OR_CANCEL = 13;
	public static final int MSG_SKIPBUTTONACTION = 78;
	public static final int MSG_ALL_DOWNLOAD = 100;
	/**
	 * Request code passed to ActivityCompat.requestPermissions by both permission checks;
	 * onRequestPermissionsResult acts only on results carrying it.
	 */
	public static final int MY_PERMISSIONS_REQUEST = 101;
	public static final int MSG_SET_RESOURCE_STATE = 98;
	public static final int MSG_DOWNLOAD_FINISH = 96;
	public static final int MSG_LOCAL_SEARCH_START = 519;
	public static final int MSG_LOCAL_SEARCH_END = 520;
	public static final int MSG_LOCAL_SEARCH_REFRESH = 521;
	public static final int MSG_LOCAL_SEARCH = 528;
	public static final int MSG_UPDATE_LOCAL = 530;
	public static final int MSG_UPDATE_TIMER = 531;
	public static final int MSG_SHOW_TIMEDIALOG = 513;
	public static final int MSG_INIT_COACH = 532;
	public static final int MSG_CLICK_DOWNLOAD_UPLOAD = 99;
	public static final int MSG_CONFIG_UPDATE = 533;
	public static final int MSG_OPEN_URL = 534;
	public static final int MSG_SHOW_LL_DIALOG = 535;

	
	/**
	 * Both come from the bound service in the MSG_GETSERVICEDATA case and stay null until then;
	 * handler cases such as MSG_DEL_FILE and MSG_FLASH_SKIPDOWNLOADSTATE test them for null before
	 * use.
	 */
	private DbHelper acthelper = null;
	private DownloadPool actDownloadPool = null;
    /**
     * Static, so it survives across activity instances; addTab resets it to TAG_COACH, and the
     * receiver's home-key branch dismisses the book dialog only when it equals TAG_SKIP.
     */
    private static int curTab = MainActivity.TAG_COACH;
	/**
	 * Checked and cleared in MSG_DISMISS_DIALOG, which then calls newIntentChange once when the
	 * loading image is hidden.
	 */
	private boolean isNewIntentChange = false;

	/**
	 * State for showDeleteDialog. The confirm button reads these fields when clicked, so it acts
	 * on the most recent call's values, not those of the call that built the dialog. getRefId
	 * replaces the passed id when the state is 3.
	 */
	private DownItem downItem_delete;
	private int deleteRefId;
	private int deleteState;
	private int getRefId;
	
	/**
	 * addTab reads its layer; a non-null layer other than the all-categories label takes the
	 * skipFragmentAdd path.
	 */
	private SkipItem skipItem = new SkipItem();
	private boolean isSeekBook = false;
	
	
	/**
	 * Set in onPause and cleared in onResume; MSG_TOBACKERROR_FINISH finishes only when it is
	 * false, and getOnPauseState exposes it.
	 */
	private boolean isOnPause = false;
	/**
	 * Set true by onServiceConnected and polled from a worker by checkBindSuccess;
	 * onServiceDisconnected uses it to finish only after a bind that had succeeded.
	 */
	private boolean idBindSuccess = false;	
	private int touchTab = -1;
	/**
	 * curpos is handed to the coach fragment through ICoachListener.GetCurPos; stopMessageMove
	 * copies movesize into it.
	 */
	private int curpos = 0;
	private int movesize = 0;
	DecimalFormat fnum = new DecimalFormat("##0.00MB");  
   
	/**
	 * Tab tags; curTab holds one of them.
	 */
	static public final int TAG_COACH = 258;
	static public final int TAG_SKIP = 261;
	static public final int TAG_DOWNLOADING = 263;
	static public final int TAG_LOCAL = 264;
	static public final int TAG_SEARCH = 265;
	private FragmentActivity activity;
	private StudyService.StuManBinder binder;
	private ArrayAdapter<String> connMessAdapter;
	private FragmentManager mainViewManager;
	private View mainTitleLayout;
	private View searchTitleLayout;
	private View downLoadLayout;
	private View mainLayout;
	private Button settingBtn;
	private Button downloadedButton;
	private Button searchButton;
	private Button deleteButton;
	private Button editButton;
	private Button allselectButton;
	private EditText searchEditText;
	private ImageView search_backButton;
	private Button search_clear_button;
	private Button search_word_button;
 	private AnimationDrawable anim;
 	private View skipView;
	/**
	 * oldEditText starts as a sentinel that no typed query is expected to equal, marking that no
	 * search has run yet; the first search replaces it with the query text.
	 */
	private String editText = "";
	private String oldEditText = "/////////?";
 	private int count = 0;

	/**
	 * Each fragment is created lazily by its init method and then reused. currentFragment is the
	 * one showFragment last showed, and lastFragment records the previous one before a search or
	 * download view opens.
	 */
	private FragmentCoach   coachFragment ;
	private BaseFragment currentFragment;
	private BaseFragment lastFragment;
	private FragmentSearch  searchFragment;
	private RadioButton localRadioButton;
	private RadioButton downloadingRadioButton;
	private FragmentDownloading downloadingFragment;
	private FragmentLocal localFragment;
	private RadioGroup downLoadGroup;
	private RadioGroup downloadRadioGroup;
	private int curposDownload = 0;
	/**
	 * Set once, on the first MSG_RESOURCE_LOAD_COMPLETED.
	 */
	private boolean firstEnterFished;
	private int more_book_subject;
	private int bookInt2;
	/**
	 * Animated loading image looked up in init; showProgressDialog, MSG_DISMISS_DIALOG and addTab
	 * toggle it, so the handler cases that read it expect init to have run.
	 */
	private ImageView img_loading;
 	private ArrayList<DownItem> mBookItems = new ArrayList<DownItem>();
	private ArrayList<DownItem> mCNBookItems = new ArrayList<DownItem>();
	private ArrayList<DownItem> mMathBookItems = new ArrayList<DownItem>();
	private ArrayList<DownItem> mEngBookItems = new ArrayList<DownItem>();
	/**
	 * Partial result lists gathered by MSG_LOCAL_SEARCH_REFRESH; listCount counts how many have
	 * arrived in the current round.
	 */
	private ArrayList<ArrayList<DownItem>> localitems = new ArrayList<ArrayList<DownItem>>();
	private int listCount = 0;
	private String deepCNModule = null;
	private String deepGrade = null;
	private String bookCNId = null;
	private String bookCNSubject = null;
	private String bookCNPressName = null;
	private String semesterCN = null;
	//Math
	private String bookMathId = null;
	private String deepMathModule = null;
	private String bookMathSubject = null;
	private String bookMathPressName = null;
	private String semesterMath = null;
	//English
	private String bookEngId = null;
	private String deepEngModule = null;
	private String bookEngSubject = null;
	private String bookEngPressName = null;
	private String semesterEng = null;
	private String more_book_id;
    /**
     * Set in init: below API 24, any non-zero launch-intent flags set it true; from 24 on it is
     * always false.
     */
    private boolean isAdddialog = false;
	private MyAlertDialog coverDialog;
	private MyAlertDialog networkDialog;
	private MyAlertDialog delDialog;
	private MyAlertDialog deleteDialog;
	private DownItem dialogItem;
	private MyAlertDialog userInfoDialog;
    private AlertDialog mdialog;
	private RadioGroup alertDialoGroup;
	private RadioButton mSavePath;
	private RadioButton mCleanSave;
	private RadioButton savePath_local;
	private RadioButton savePath_card;
	private LinearLayout cleanSaveLayout;
	private LinearLayout savePathLayout;
	private RadioGroup save_pathGroup;
	private TextView saveTextView;
    /**
     * Pending save mode picked in the settings dialog, 0 for the local path and 1 for the card. It
     * reaches SharedPreferences only when OK passes it to writeSaveMode.
     */
    private int setMode = 0;  
	private UpdateDialog mUpdateConfigDialog;
	/**
	 * Switches the download screen between its downloading and local tabs, recoloring both buttons
	 * and lazily building the fragment before showing it.
	 */
	private RadioGroup.OnCheckedChangeListener downViewChanged = new RadioGroup.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			if(checkedId==downloadingRadioButton.getId()){
				 downloadingRadioButton.setTextColor(Color.parseColor("#00CA80"));
				localRadioButton.setTextColor(Color.parseColor("#000000"));
				downloadingRadioButton.setBackgroundResource(R.drawable.main_xuanzhong);
				localRadioButton.setBackgroundResource(R.drawable.main_weixuanzhong);
				initDowmload();
				showFragment(downloadingFragment);
				// Hides the loading image that may still be up after the tab change.
				MainActivity.this.handler.obtainMessage(MSG_DISMISS_DIALOG).sendToTarget();
			}
			else if(checkedId==localRadioButton.getId()){
					// The local tab needs either a network or a config already cached by the
					// service; with neither, the network dialog appears and the tab is unchecked
					// instead of opened.
					if (!getNetWorkStatus() && binder.getConfigJosn() == null) {
						checkNetwork();
						localRadioButton.setChecked(false);
					} else {
						localRadioButton.setTextColor(Color.parseColor("#00CA80"));
						downloadingRadioButton.setTextColor(Color.parseColor("#000000"));
						downloadingRadioButton.setBackgroundResource(R.drawable.main_weixuanzhong);
						localRadioButton.setBackgroundResource(R.drawable.main_xuanzhong);
						initLocal();
						showFragment(localFragment);
					}
			}
		}
	};
	/**
	 * Toggles the settings dialog between its save-path panel and its cache-clean panel, coloring
	 * the chosen tab green and the other grey.
	 */
	private RadioGroup.OnCheckedChangeListener    alertDialogMain = new RadioGroup.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			if (checkedId == mSavePath.getId()) {
				mCleanSave.setTextColor(Color.parseColor("#737373"));
				mSavePath.setTextColor(Color.parseColor("#00CA80"));
				cleanSaveLayout.setVisibility(View.GONE);
				savePathLayout.setVisibility(View.VISIBLE);
			} else if (checkedId == mCleanSave.getId()) {
				mSavePath.setTextColor(Color.parseColor("#737373"));
				mCleanSave.setTextColor(Color.parseColor("#00CA80"));
				cleanSaveLayout.setVisibility(View.VISIBLE);
				savePathLayout.setVisibility(View.GONE);
			}
		}
	};
	/**
	 * Only records the choice in setMode and mirrors the check state; nothing is saved until OK is
	 * pressed in showSettingDialog.
	 */
	private RadioGroup.OnCheckedChangeListener changeSavePath = new RadioGroup.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			if (checkedId == savePath_local.getId()) {
				setMode = 0;
				savePath_local.setChecked(true);
				savePath_card.setChecked(false);
			} else if (checkedId == savePath_card.getId()) {
				setMode = 1;
				savePath_local.setChecked(false);
				savePath_card.setChecked(true);
			}
		}
	};
	/**
	 * Runs on the thread that created the activity, so every case can touch views; worker threads
	 * and the service callback post here instead of updating the UI directly.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Card mode (1) with no detected card stops with a toast before any network check.
			// getSaveTf is "none" in that case, as set by the detection threads in onResume and
			// the receiver.
			case MSG_CLICK_DOWNLOAD:
				try {
					if (getSaveMode() == 1 &&
							MainApplication.getInstance().getSaveTf().equals("none")) {
						handler.obtainMessage(MSG_SHOW_TOAST, getString(R.string.NoTFcard)).sendToTarget();
						return;
					}
					boolean net_ok = checkNetwork();
					if (net_ok) {
						final DownItem clickedItem = (DownItem) msg.obj;
						// The file lookup and status check run on a worker thread, and every UI
						// outcome is posted back to the handler.
						new Thread(new Runnable() {
							@Override
							public void run() {
								// The target file is savePath/machine_url/fileName for the current
								// mode. A status of 1 from Utils.getNetStatus downloads a missing
								// file directly, or asks about overwriting an existing one through
								// MSG_COVER_FILE. Any other status goes to the MSG_SHOW_LL_DIALOG
								// confirmation first, whatever the file's state.
								int netStatus = Utils.getNetStatus(MainActivity.this);
								File file = new File(mDevPath.getPathByMode(getSaveMode())
										+ File.separator + clickedItem.machine_url + File.separator
										+ clickedItem.fileName);
								if (!file.exists()) {
									if (netStatus == 1) {
										binder.downloadFileById(clickedItem);
									} else {
										handler.obtainMessage(MSG_SHOW_LL_DIALOG,
												clickedItem).sendToTarget();
									}
								} else {
									if (netStatus == 1) {
										Message msg = new Message();
										msg.what = MSG_COVER_FILE;
										msg.obj = clickedItem;
										MainActivity.this.handler.sendMessage(msg);
									} else {
										handler.obtainMessage(MSG_SHOW_LL_DIALOG,
												clickedItem).sendToTarget();
									}
								}
							}
						}).start();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
				case MSG_DOWNLOAD_SHOW_EDITBTN:
					if (currentFragment == downloadingFragment) {
						downloadingFragment.setEditButtonVisible(true);
					}
					break;
				case MSG_DOWNLOAD_HIDE_EDITBTN:
					if (currentFragment == downloadingFragment) {
						downloadingFragment.setEditButtonVisible(false);
					}
					break;
				case MSG_LOCAL_SHOW_EDITBTN:
					if (currentFragment == localFragment) {
						localFragment.setEditButtonVisible(true);
					}
					break;
				case MSG_LOCAL_HIDE_EDITBTN:
					if (currentFragment == localFragment) {
						localFragment.setEditButtonVisible(false);
					}
					break;
				// The negative button carries the yes image and deletes from whichever list is
				// showing; the positive button carries the cancel image and only leaves edit mode.
				// Both null delDialog after dismissing, so the next request builds a fresh one.
				case MSG_SHOW_DELDIALOG:
					delDialog = new MyAlertDialog(MainActivity.this);
					delDialog.setCancelable(false);
					delDialog.setTitle("温馨提示",getResources().getColor(R.color.dialog_prompt));
					delDialog.setMessage(getString(R.string.tips_no_delete_items));
					delDialog.setNegativeButton("", R.drawable.dialog_btn_yes, new OnClickListener() {
						@Override
						public void onClick(View arg0) {
							if (currentFragment == downloadingFragment) {
								downloadingFragment.deleteSelect();
							} else if (currentFragment == localFragment) {
								localFragment.deleteLocalItems();
							}
							delDialog.dismiss();
							delDialog = null;
						}
					});
					delDialog.setPositiveButton("", R.drawable.dialog_btn_cancel, new OnClickListener() {
						@Override
						public void onClick(View arg0) {
							if (currentFragment == downloadingFragment) {
								downloadingFragment.resetEditMode();
							} else if (currentFragment == localFragment) {
								localFragment.setEditMode(false);
							}
							delDialog.dismiss();
							delDialog = null;
						}
					});
					delDialog.show();
					break;
				// Needs both service objects. msg.obj is the resource id, which is deleted from
				// the database and then reported through the pool as MSG_DOWNLOAD_REFRESH with
				// state -1.
				case MSG_DEL_FILE:
					if (acthelper == null || actDownloadPool == null) {
						break;
					}
					String resID = msg.obj.toString();
					if (resID != null) {
						acthelper.deleteTaskById(resID);
						actDownloadPool.sendMessageToActivity(
								MSG_DOWNLOAD_REFRESH,
								0, "取消下载", resID, -1);
					}
					break;
				case MSG_NET_FAIL:
					Toast.makeText(MainActivity.this, getString(R.string.net_state_unstable), Toast.LENGTH_SHORT).show();
					break;
				case MSG_DISMISS_DELDIALOG:
					if (delDialog != null) {
						delDialog.dismiss();
					}
					break;
				// Disables touches on the local list and shows the reusable loading dialog, then
				// queues MSG_LOCAL_SEARCH. Touches come back with MSG_LOCAL_SEARCH_END or with the
				// list delivered by MSG_UPDATE_RESOURCE_LIST.
				case MSG_LOCAL_SEARCH_START:
					if (localFragment.isAdded()) {
						localFragment.setTouch(false);
						if (mloading == null) {
							mloading = new LoadingDialog(MainActivity.this);
						}
						mloading.tv_info.setText("正在初始化");
						if (!mloading.isShowing()) {
							mloading.show();
						}
					}
					handler.obtainMessage(MSG_LOCAL_SEARCH).sendToTarget();
					break;
				case MSG_LOCAL_SEARCH_END:
					localFragment.setTouch(true);
					if (mloading != null) {
						mloading.dismiss();
					}
					break;
				case MSG_LOCAL_SEARCH_REFRESH:
					ArrayList<DownItem> items = (ArrayList<DownItem>) msg.obj;
					localitems.add(items);
					listCount++;
					// arg1 carries the expected number of lists. The full set is pushed to the
					// fragment only when the count hits it exactly; the next round starts anew.
					if (listCount == msg.arg1) {
						Message sendmsg = handler.obtainMessage(MSG_UPDATE_RESOURCE_LIST,
								localitems);
						sendmsg.sendToTarget();
						localitems = new ArrayList<ArrayList<DownItem>>();
						listCount = 0;
					}
					break;
				// getConfig runs on a new thread so the handler's thread stays free while the
				// local configuration loads.
				case MSG_LOCAL_SEARCH:
					new Thread(new Runnable() {
						@Override
						public void run() {
							if (localFragment != null) {
								localFragment.getConfig();
							}
						}
					}).start();
					break;
				case MSG_UPDATE_TIMER:
					if (localFragment != null) {
						localFragment.updateTimer();
					}
					break;
				// Posted one second after a network change while an uninitialized coach fragment
				// is showing; it loads the fragment's data only if the network is up by then.
				case MSG_INIT_COACH:
					if (getNetWorkStatus()) {
						if (coachFragment != null) {
							coachFragment.initData();
						}
					}
					break;
				// Reports the requested resource id to the server through HttpUtils. The response
				// listener is empty, so the reply is not used. Card mode without a mounted card
				// returns early with a toast.
				case MSG_CLICK_DOWNLOAD_UPLOAD:
					DevicePath mPathIn = new DevicePath(MainActivity.this);
					if (getSaveMode() == 1 && !mPathIn.isCardMounted(getSaveMode())) {
						Toast.makeText(MainActivity.this, R.string.NoTFcard, Toast.LENGTH_SHORT).show();
						return;
					}
					String rid = ((DownItem) msg.obj).refId;
					HttpUtils.requesDownload(rid, new Response.Listener<JSONObject>() {
						@Override
						public void onResponse(JSONObject response) {}
					});
					break;
				// Queues every item of the list through the binder in one call, after the same
				// network and card checks as a single download.
				case MSG_ALL_DOWNLOAD:
					if (checkNetwork()) {
						if (getSaveMode() == 1 && !mDevPath.isCardMounted(getSaveMode())) {
							Toast.makeText(MainActivity.this, R.string.NoTFcard, Toast.LENGTH_SHORT).show();
							break;
						}
						List<DownItem> mlist = (List<DownItem>) msg.obj;
						if (binder != null) {
							binder.addAlldownload(mlist);
						}
					}
					break;
				// The update dialog is created once and reused, with msg.obj supplying its text.
				// Confirming stops the Countly session and posts MSG_OPEN_URL.
				case MSG_CONFIG_UPDATE:
					if (mUpdateConfigDialog == null) {
						mUpdateConfigDialog = new UpdateDialog(MainActivity.this);
					}
					mUpdateConfigDialog.tv_msg.setText(msg.obj.toString());
					mUpdateConfigDialog.tv_sure.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							Countly.sharedInstance().onStop();
							handler.obtainMessage(MSG_OPEN_URL,"https://www.baidu.com").sendToTarget();
							mUpdateConfigDialog.dismiss();
						}
					});
					mUpdateConfigDialog.show();
					break;
				// The posted object is not read; the address comes from the "url" field of the
				// cached config JSON. The config time is reset to 0 before parsing. On success the
				// view intent starts and this activity finishes; a parse or start failure only
				// logs.
				case MSG_OPEN_URL:
					String jstr = Utils.getCache_Json(getApplicationContext());
					MainApplication.getInstance().setConfigTime(0L);
					try {
						JSONObject jobj = new JSONObject(jstr);
						Uri uri = Uri.parse(jobj.optString("url"));
						Intent intent =new Intent(Intent.ACTION_VIEW, uri);
						startActivity(intent);
						finish();
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;
				// A new LLDialog is built for each message. Confirming sends the item to
				// MSG_COVER_FILE, so the download still passes through the overwrite dialog even
				// for a file not yet on disk.
				case MSG_SHOW_LL_DIALOG:
					final DownItem clickedItem = (DownItem) msg.obj;
					llDialog = new LLDialog(MainActivity.this);
					llDialog.show();
					llDialog.mText_cancel.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							llDialog.dismiss();
						}
					});
					llDialog.mText_sure.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							llDialog.dismiss();
							Message msg = new Message();
							msg.what = MSG_COVER_FILE;
							msg.obj = clickedItem;
							MainActivity.this.handler.sendMessage(msg);
						}
					});
				break;
				case MSG_SHOW_TIMEDIALOG:
					showTimeDialog();
					break;
				case MSG_RESOURCE_LOAD_COMPLETED:
					if(!firstEnterFished){
						firstEnterFished = true;
					}
					break;
				// Details popup for the DownItem in msg.obj, shown in mdialog, which onResume
				// creates. The window is widened to 1050 dp in pixels, for example 1575 px at
				// density 1.5. The popup layout replaces the dialog content after show.
				case 291:
				    {
				    	mdialog.show();
				   	 	Window dview = mdialog.getWindow();
				   	 	WindowManager windowManager = getWindowManager(); 
				   	 	WindowManager.LayoutParams lp = dview.getAttributes();
				   	 	DisplayMetrics displayMetrics = new DisplayMetrics();
				   	 	windowManager.getDefaultDisplay().getMetrics(displayMetrics);
				   	 	lp.width = (int) (1050*displayMetrics.density);
				   	 	dview.setAttributes(lp);
				    	dview.setContentView(R.layout.downloaded_popup);
						// 设置对话框属性

						TextView txtFileName = (TextView) dview.findViewById(R.id.txtFileName);
						TextView txtFileSize = (TextView) dview.findViewById(R.id.txtFileSize);
						TextView txtDownTime = (TextView) dview.findViewById(R.id.txtDownloadTime);
						TextView txtSaveUrl = (TextView) dview.findViewById(R.id.txtDownloadSaveUrl);
						TextView txtPubCmp = (TextView) dview.findViewById(R.id.txtPubCompany);
						TextView txtPubInfo = (TextView) dview.findViewById(R.id.txtPubInfo);
						TextView txtTeacher = (TextView) dview.findViewById(R.id.txtTeacher);
						ImageView itemImage = (ImageView) dview.findViewById(R.id.book_image);
						dialogItem = (DownItem) msg.obj;
						txtFileName.setText(dialogItem.fileName);
						txtFileSize.setText(DataCleanManager.getFormatSize(dialogItem.fileSize));
						// Shows the upload time when present, otherwise the no-information
						// placeholder.
						if(dialogItem.getUpTime() != null && !dialogItem.getUpTime().isEmpty() && !TextUtils.isEmpty(dialogItem.getUpTime())) {
							txtDownTime.setText(dialogItem.getUpTime());
						} else {
							txtDownTime.setText("暂无信息");
						}
						// Picks the thumbnail by the first keyword the module type contains, in
						// this order, so a type containing two keywords gets the earlier one's
						// image. No match, or a null type, falls back to smallmodule19.
						if (dialogItem.moduleType != null) {
							if (dialogItem.moduleType.contains("同步全练")) {
								itemImage.setImageResource(R.drawable.smallmodule01);
							} else if (dialogItem.moduleType.contains("中学教材全解")) {
								itemImage.setImageResource(R.drawable.smallmodule02);
							} else if (dialogItem.moduleType.contains("语文全解")) {
								itemImage.setImageResource(R.drawable.smallmodule03);
							} else if (dialogItem.moduleType.contains("石家庄")) {
								itemImage.setImageResource(R.drawable.smallmodule04);
							} else if (dialogItem.moduleType.contains("数学全解")) {
								itemImage.setImageResource(R.drawable.smallmodule05);
							} else if (dialogItem.moduleType.contains("黄冈视频")) {
								itemImage.setImageResource(R.drawable.smallmodule06);
							} else if (dialogItem.moduleType.contains("启东视频")) {
								itemImage.setImageResource(R.drawable.smallmodule07);
							} else if (dialogItem.moduleType.contains("海淀视频")) {
								itemImage.setImageResource(R.drawable.smallmodule08);
							} else if (dialogItem.moduleType.contains("黄冈特训")) {
								itemImage.setImageResource(R.drawable.smallmodule09);
							} else if (dialogItem.moduleType.contains("单词记忆")) {
								itemImage.setImageResource(R.drawable.smallmodule10);
							} else if (dialogItem.moduleType.contains("高考试题") ||
									dialogItem.moduleType.contains("中考精讲") ||
									dialogItem.moduleType.contains("高考精讲") ||
									dialogItem.moduleType.contains("中考试题") ||
									dialogItem.moduleType.contains("高考视频") ||
									dialogItem.moduleType.contains("中考视频")) {
								itemImage.setImageResource(R.drawable.smallmodule11);
							} else if (dialogItem.moduleType.contains("课本点读")) {
								itemImage.setImageResource(R.drawable.smallmodule12);
							} else if (dialogItem.moduleType.contains("口语评测")) {
								itemImage.setImageResource(R.drawable.smallmodule13);
							} else if (dialogItem.moduleType.contains("名校课堂")) {
								itemImage.setImageResource(R.drawable.smallmodule14);
							} else if (dialogItem.moduleType.contains("趣味故事")) {
								itemImage.setImageResource(R.drawable.smallmodule15);
							} else if (dialogItem.moduleType.contains("小歌手")) {
								itemImage.setImageResource(R.drawable.smallmodule16);
							} else if (dialogItem.moduleType.contains("英语全解")) {
								itemImage.setImageResource(R.drawable.smallmodule17);
							} else if (dialogItem.moduleType.contains("名师辅导班")) {
								itemImage.setImageResource(R.drawable.smallmodule18);
							} else if (dialogItem.moduleType.contains("奥数训练班")) {
								itemImage.setImageResource(R.drawable.smallmodule20);
							} else if (dialogItem.moduleType.contains("全品视频")) {
								itemImage.setImageResource(R.drawable.smallmodule21);
							} else if (dialogItem.moduleType.contains("动漫教学")) {
								itemImage.setImageResource(R.drawable.smallmodule22);
							} else if (dialogItem.moduleType.contains("趣味积木")) {
								itemImage.setImageResource(R.drawable.smallmodule23);
							} else if (dialogItem.moduleType.contains("准备上小学")) {
								itemImage.setImageResource(R.drawable.smallmodule24);
							} else if (dialogItem.moduleType.contains("拍拍鼓")) {
								itemImage.setImageResource(R.drawable.smallmodule25);
							} else if (dialogItem.moduleType.contains("曲一线教辅")) {
								itemImage.setImageResource(R.drawable.smallmodule26);
							} else {
								itemImage.setImageResource(R.drawable.smallmodule19);
							}
						} else {
							itemImage.setImageResource(R.drawable.smallmodule19);
						}
						// A status of -1 has no stored path, so the location is rebuilt from the
						// current save mode plus machine_url. Without machine_url, the folder that
						// Utils.matchPath gives for the module type is used. Other statuses show
						// the stored savePath + fileName.
						if(dialogItem.status == -1){
							DevicePath devicePathAlert = new DevicePath(MainActivity.this);
							if (dialogItem.machine_url != null) {
								String allName = devicePathAlert.getPathByMode(getSaveMode())
										+ File.separator
										+ dialogItem.machine_url
										+ File.separator
										+ dialogItem.fileName;
								txtSaveUrl.setText(allName);
							} else {
								String allName = devicePathAlert.getPathByMode(getSaveMode())
										+ Utils.matchPath(dialogItem.moduleType)
										+ File.separator
										+ dialogItem.fileName;
								txtSaveUrl.setText(allName);
							}
						}else{
							String allName = dialogItem.savePath + dialogItem.fileName;
							txtSaveUrl.setText(allName);
						}
						// Writes the placeholder into the item itself, so later reads of edition
						// see it too.
						if (dialogItem.edition == null || TextUtils.isEmpty(dialogItem.edition)) {
							dialogItem.edition = "暂无信息";
						}
						txtPubCmp.setText(dialogItem.edition);
						String pubinfo = "";
						// Both dates are cut at fixed offsets 0-4, 4-6 and 6-8, so each must be at
						// least eight characters or substring throws. For example, 20180301
						// becomes 2018年03月第01版.
						if (dialogItem.editionTimes != null
								&& !TextUtils.isEmpty(dialogItem.editionTimes)) {
							pubinfo = dialogItem.editionTimes.substring(0, 4) + "年"
									+ dialogItem.editionTimes.substring(4, 6) + "月第"
									+ dialogItem.editionTimes.substring(6, 8) + "版  ";
						}
						if(dialogItem.printingTimes != null && !TextUtils.isEmpty(dialogItem.printingTimes)
								&& !dialogItem.printingTimes.equals("暂无信息")) {
							pubinfo = pubinfo + dialogItem.printingTimes.substring(0, 4) + "年"
									+ dialogItem.printingTimes.substring(4, 6) + "月第"
									+ dialogItem.printingTimes.substring(6, 8) + "次印刷 ";
						}
						if(TextUtils.isEmpty(pubinfo)) {
							txtPubInfo.setText("暂无信息");
						} else {
							txtPubInfo.setText(pubinfo);
						}
						txtTeacher.setText("暂无信息");

						Button cancleDialogBtn = (Button) dview.findViewById(R.id.popup_cancle);
						Button downDialogBtn = (Button) dview.findViewById(R.id.popup_ok);
						downDialogBtn.setEnabled(true);
						// Labels the action button by status, and a status matching no case keeps
						// the layout's label. The downloading case also makes the button
						// unclickable.
						switch (dialogItem.status) {
						case DbHelper.STATUS_NOTSTART:
						case DbHelper.STATUS_DOWNLOAD_PENDING:
							downDialogBtn.setText("等待中");
							break;
						case DbHelper.STATUS_DOWNLOADING:
							downDialogBtn.setText("下载中");
							downDialogBtn.setClickable(false);
							break;
						case -1:
							downDialogBtn.setText("下载");
							break;
						case DbHelper.STATUS_HAVE_DELETE:
							downDialogBtn.setText("下载");
							break;
						case DbHelper.STATUS_DOWNLOAD_PAUSED:
							downDialogBtn.setText("继续");
							break;
						case DbHelper.STATUS_DOWNLOAD_SUCCESS:
							downDialogBtn.setEnabled(true);
							downDialogBtn.setText("已下载");
							break;
						case DbHelper.STATUS_HAVE_UPDATA:
							downDialogBtn.setText("有更新");
							break;
						case DbHelper.STATUS_WAITNETWORK:
						case DbHelper.STATUS_WAITNETWORKING:
							downDialogBtn.setText("暂停中");
							break;
						}
						
						cancleDialogBtn.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								mdialog.dismiss();
							}
						});
						
						downDialogBtn.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								// Download and update post both the download request and the
								// upload notice. A finished item only records the open event.
								if(dialogItem.status == -1){
									if(dialogItem.refId != null){
										Utils.sendMessageWithDetails(handler, MSG_CLICK_DOWNLOAD, dialogItem, 0, 0, 0);
										Utils.sendMessageWithDetails(handler, MSG_CLICK_DOWNLOAD_UPLOAD, dialogItem, 0, 0, 0);
										dialogItem.sourceFrom = "详细信息弹窗";
										dialogItem.actionType = "下载";
										Countly.sharedInstance().recordEvent("downLoadCenter",dialogItem.getProperties(),Countly.CountlyEventType.DATA_VIEW);
									}
									
								}else if(dialogItem.status == DbHelper.STATUS_HAVE_UPDATA){
									Utils.sendMessageWithDetails(handler, MSG_CLICK_DOWNLOAD, dialogItem, 0, 0, 0);
									Utils.sendMessageWithDetails(handler, MSG_CLICK_DOWNLOAD_UPLOAD, dialogItem, 0, 0, 0);
									dialogItem.sourceFrom = "详细信息弹窗";
									dialogItem.actionType = "更新";
									Countly.sharedInstance().recordEvent("downLoadCenter",dialogItem.getProperties(),Countly.CountlyEventType.DATA_VIEW);
								}else if(dialogItem.status == DbHelper.STATUS_DOWNLOAD_SUCCESS){
									if(dialogItem.refId != null){
										dialogItem.sourceFrom = "详细信息弹窗";
										dialogItem.actionType = "打开";
										Countly.sharedInstance().recordEvent("downLoadCenter",dialogItem.getProperties(),Countly.CountlyEventType.DATA_VIEW);
									}
								}
								// Downloading, the network waits, not started and pending all go to
								// pause/cancel. Paused goes to resume.
								if(dialogItem.status == DbHelper.STATUS_DOWNLOADING||dialogItem.status == DbHelper.STATUS_WAITNETWORK || dialogItem.status == DbHelper.STATUS_WAITNETWORKING){
									if(dialogItem.refId != null){
										Utils.sendMessageWithDetails(handler, MSG_DOWNLOAD_PAUSE_OR_CANCEL, dialogItem, 0, 0, 0);
									}
								}else if(dialogItem.status==DbHelper.STATUS_DOWNLOAD_PAUSED){
									if(dialogItem.refId != null){
										Utils.sendMessageWithDetails(handler, MSG_SKIPBUTTONACTION, dialogItem, 0, 0, 0);
									}
									
								}else if(dialogItem.status == DbHelper.STATUS_NOTSTART
										||dialogItem.status == DbHelper.STATUS_DOWNLOAD_PENDING){
						    		if(dialogItem.refId != null){
										Utils.sendMessageWithDetails(handler, MSG_DOWNLOAD_PAUSE_OR_CANCEL, dialogItem, 0, 0, 0);
									}
				    			}
								// The popup closes after every click, whatever the status.
								mdialog.dismiss();
							}
						});
				    }
				break;				
				// Runs pauseItem on the executor through waitHandling, which keeps the loading
				// image for at least 600 ms and then posts MSG_DISMISS_DIALOG.
				case  MSG_DOWNLOAD_PAUSE_OR_CANCEL:
					final DownItem pausedItem=(DownItem) msg.obj;
					if (actDownloadPool != null && pausedItem.url != null) {
						waitHandling(new Runnable() {
							@Override
							public void run() {
								actDownloadPool.pauseItem(pausedItem.url);
							}
						});
					}

										
					break;
				// Unlike the DownItem variant, run() is called directly here, so pauseItem
				// executes on the handler's thread with no loading wait. The item's source field
				// is the key passed to the pool.
				case MSG_DOWNLOAD_PAUSE_OR_CANCEL_DOWN:
					final DownloadingItemForUI pausedItemUI = (DownloadingItemForUI) msg.obj;
					if (actDownloadPool != null && pausedItemUI.source != null) {
						new Runnable() {
							@Override
							public void run() {
								actDownloadPool.pauseItem(pausedItemUI.source);
							}
						}.run();
					}
					break;
					// Resumes by source, again synchronously on the handler's thread.
					case MSG_SKIPBUTTONACTION_DOWN:
						final DownloadingItemForUI itemUI = (DownloadingItemForUI) msg.obj;
						if (actDownloadPool != null && itemUI.source != null) {
							Runnable  runnable=new Runnable() {			
								
								@Override
								public void run() {
										actDownloadPool.resumeItem(itemUI.source);
								}
							};
							
							runnable.run();
						}
						
						
			    		break;
					
				// Hands the whole list of lists to the local fragment, restores touch and closes
				// the loading dialog.
				case MSG_UPDATE_RESOURCE_LIST:
					ArrayList<ArrayList<DownItem>> list = (ArrayList<ArrayList<DownItem>>) msg.obj;
					if (localFragment != null) {
						localFragment.refreshAdapter(list);
						localFragment.setTouch(true);
						if (mloading != null) {
							mloading.dismiss();
						}
					}
					break;

				case MSG_UPDATE_DOWNLOADED:
				if (localFragment != null) {
						localFragment.refreshData();
					}
				    break;

				// Confirming starts the download through the binder and nulls the dialog; the back
				// button only dismisses it.
				case MSG_COVER_FILE:
					final DownItem coverItem = (DownItem) msg.obj;
					coverDialog = new MyAlertDialog(MainActivity.this);
					coverDialog.setTitle("温馨提示", getResources().getColor(R.color.dialog_prompt));
					coverDialog.setMessage("文件: " + coverItem.fileName  + "\n\n" + getString(R.string.Msg_CoverFile));
					coverDialog.setNegativeButton("", R.drawable.dialog_btn_download, new OnClickListener() {
						@Override
						public void onClick(View v) {
							binder.downloadFileById(coverItem);
							coverDialog.dismiss();
							coverDialog = null;
						}
					});
					coverDialog.setPositiveButton("", R.drawable.dialog_btn_back, new OnClickListener() {
						@Override
						public void onClick(View v) {
							coverDialog.dismiss();
							coverDialog = null;
						}
					});
					coverDialog.setMessage("文件: " + coverItem.fileName  + "\n\n" + getString(R.string.Msg_CoverFile));
					coverDialog.show();
					break;
				case MSG_SHOW_TOAST:
					Toast.makeText(MainActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
				   break;
				case MSG_FINISH:
					finish();
					break;
				// Posted 300 ms after moveTaskToBack by setActivityBack. If the activity paused in
				// between it stays alive, and onResume also removes any pending copy.
				case MSG_TOBACKERROR_FINISH:
					if (!isOnPause) {
						finish();
					}
					break;
				case MSG_DOWNLOAD_FINISH:
					Toast.makeText(MainActivity.this, getString(R.string.notificationTitle), Toast.LENGTH_SHORT).show();
					break;
				// arg1 carries the reference id and arg2 the delete state for showDeleteDialog.
				case MSG_DELETE_DAILOGSHOW:
                	int refId = msg.arg1;
                	int state = msg.arg2;
                	showDeleteDialog(refId,state);
                	
					break;
			    case MSG_SHOW_PROGRESSDLG:
                   showProgressDialog(msg.obj.toString());
			       break;				    
				case MSG_DOWNLOAD_REFRESH:
					if (localFragment != null) {
						localFragment.refreshData();
					}
					break;
					// Resumes unfinished downloads on the shared executor, so the pool's work
					// stays off the handler's thread.
					case MSG_RESUME_DOWNLOAD:
						Utils.getExecutor().execute(new Runnable() {
							@Override
							public void run() {
								if (actDownloadPool != null) {
									actDownloadPool.resumeUnFinishedDownload();
								}
							}
						});
				     break;
				// Hides and stops the loading animation only while it is visible, and only then
				// runs a pending newIntentChange.
				case MSG_DISMISS_DIALOG:	
					if(img_loading.getVisibility() == View.VISIBLE){
						img_loading.setVisibility(View.GONE);
						anim.stop();
						if (isNewIntentChange) {
							isNewIntentChange = false;
							newIntentChange();
						}
					}
					if(msg.arg1 == 1){
						
					}
					break;
				case MSG_DISMISS_PROGRESSDLG:
					if(img_loading.getVisibility() == View.VISIBLE){
						img_loading.setVisibility(View.GONE);
					}
		            break;
				// Reloads every task from the database and pushes the same list to the coach and
				// search fragments when they exist.
				case MSG_FLASH_SKIPDOWNLOADSTATE:						
					if(acthelper != null){
						List<DownItem> datas = acthelper.findAllTasks();
						if(coachFragment!=null){
							coachFragment.refreshData(datas);
						}
						if(searchFragment!=null){
							searchFragment.refreshData(datas);
						}
					}
					break;
				case MSG_REFRESH:
					skipView.invalidate();
					break;
				// Without a binder it binds again and stops here; bindDownloadService posts this
				// message again once the bind succeeds. Otherwise it caches the helper and pool
				// once, calls coverOldFile and continues with MSG_SETVERHELP, which builds the
				// tabs.
				case MSG_GETSERVICEDATA:
					if(binder == null) {
						bindDownloadService();
						return;
					}
					if(acthelper == null) {acthelper = binder.getDbHelper();}

					if(actDownloadPool == null) {actDownloadPool = binder.getDownloadPool();}
					acthelper.coverOldFile();
					Utils.sendMessageWithDetails(handler, MSG_SETVERHELP, null, 0, 0, 0);
					break;
				case MSG_SETVERHELP:
					addTab();
					break;
				case MSG_DISMISS_BOOKMESSAGEDIALOG:
					DismissBookMessageDialog();

				    break;
				// An arg1 of 1 only shows a toast; any other value finishes the activity.
				case MSG_MOVETOBACK:
				    if(msg.arg1 == 1){
				    	Utils.sendMessageWithDetails(handler, MSG_SHOW_TOAST, getString(R.string.Msg_OpenFileUnUnion), 0, 0, 0);
				    }else{
					    finish();	
				    }

				    break;
				// The bundle carries the resource's url and its new state; the coach and search
				// fragments each update their matching entry.
				case MSG_SET_RESOURCE_STATE:
					Bundle bundle = (Bundle)msg.obj;
					if (coachFragment != null) {
						coachFragment.setItemStatus(bundle.getString("url") , bundle.getInt("state"));
					}
					if (searchFragment != null) {
						searchFragment.setItemStatus(bundle.getString("url") , bundle.getInt("state"));
					}
					break;
				// Resumes a paused DownItem by its url, synchronously on the handler's thread.
				case MSG_SKIPBUTTONACTION:
					final DownItem item=(DownItem) msg.obj;
					if (actDownloadPool != null && item.url != null) {
						Runnable  runnable=new Runnable() {			

							@Override
							public void run() {
										actDownloadPool.resumeItem(item.url);
							}
						};
						
						runnable.run();
					}
												
					break;
					// Hides the keyboard from the search box when it exists, otherwise from the
					// window's current focus.
					case MSG_HIDE_SOFTINPUT:	
						InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(
						        Context.INPUT_METHOD_SERVICE);
						if(searchEditText != null){
							   inputMethodManager.hideSoftInputFromWindow(searchEditText
								        .getWindowToken(), 0);
						}else{
							inputMethodManager.hideSoftInputFromWindow(getWindow().getCurrentFocus().getWindowToken(),0);
						}
				        break;
					case MSG_TASK_EXISTS:
						Toast.makeText(MainActivity.this,  getString(R.string.Resource_alreadyExist), Toast.LENGTH_SHORT).show();
						break;
				default:
					break;
			}
		}
	};
	/**
	 * Per-subject flags, read and written only through setSubjectfinish, getSubjectFinish and
	 * resetFlag.
	 */
	private boolean isbookCNSubject = false;
	private boolean isbookMathSubject = false;
	private boolean isbookEngSubject = false;
	private LoadingDialog mloading;
	/**
	 * Created in onCreate, before any handler case or permission check reads it.
	 */
	private DevicePath mDevPath;
	private LLDialog llDialog;
	/**
	 * Stores the binder and installs the service callback, which maps the service's message ids
	 * onto this handler.
	 */
	private  ServiceConnection conn = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			Log.d("StudyManager","ServiceConnection success!!!");
			idBindSuccess = true;
			binder = (StudyService.StuManBinder) service;
			binder.getService().setCallback(new StudyService.Callback() {
				@Override
				public void sendtoActivity(int messageId, int delayTime,
						String mesShow, String msgId1, int msgId2) {
					// -1 means no message, and any id other than the ones tested below is dropped.
					if (messageId == -1) {
						return;
					}
					if (messageId == MSG_DOWNLOAD_REFRESH ||
							messageId == MSG_UPDATE_RESOURCE_LIST) {
						Bundle bundle = new Bundle();
						bundle.putString("url", msgId1);
						bundle.putInt("state", msgId2);
						handler.obtainMessage(MSG_SET_RESOURCE_STATE, bundle).sendToTarget();
						// The finished state is the one isDownloadSuccess tests. A hidden or
						// inactive local list is only flagged, so it refreshes when next shown
						// instead of now.
						if (msgId2 == DbHelper.STATUS_DOWNLOAD_SUCCESS && localFragment != null) {
							if (currentFragment == localFragment) {
								if (localFragment.getHidden()) {
									localFragment.setNeedFresh(true);
								} else  {
									localFragment.refreshData();
								}
							} else {
								localFragment.setNeedFresh(true);
							}
						}
					} else if (messageId == MSG_SHOW_TOAST) {
						handler.obtainMessage(MSG_SHOW_TOAST,mesShow).sendToTarget();
					} else if (messageId == MSG_CONFIG_UPDATE) {
						handler.obtainMessage(MSG_CONFIG_UPDATE,mesShow).sendToTarget();
					}
				}

				@Override
				public void netWorkChange() {
					if (currentFragment != null) {
						if (currentFragment == coachFragment) {
							if (!coachFragment.getInit()) {
								handler.sendEmptyMessageDelayed(MSG_INIT_COACH, 1000);
							}
						}
					}
				}
			});
		}
		@Override
		public void onServiceDisconnected(ComponentName name) {
			binder = null;
			if (idBindSuccess) {
				finish();
			}
			idBindSuccess = false;
		}
	};
	
	/**
	 * Maps a module label, matched against three string resources, to its per-subject flag; any
	 * other label changes nothing.
	 */
	private void setSubjectfinish(String module,boolean state ){
	       if(module.equals(getString(R.string.app_china_analys))){
	    	   isbookCNSubject = state;	    	   
	       }
	       else if(module.equals(getString(R.string.app_math_analys))){
	    	   isbookMathSubject = state;
	       }
	       else if(module.equals(getString(R.string.app_english_analys))){
	    	   isbookEngSubject = state; 
	       }		
	}
	/**
	 * Returns false for a label that matches none of the three resources.
	 */
	private boolean getSubjectFinish(String module){
	     boolean state = false;
		 if(module.equals(getString(R.string.app_china_analys))){
	    	  state = isbookCNSubject;	    	   
		 }
		 else if(module.equals(getString(R.string.app_math_analys))){
			  state = isbookMathSubject;
		 }
		 else if(module.equals(getString(R.string.app_english_analys))){
			  state = isbookEngSubject; 
	     }
		 return state;
	}
	private void resetFlag(){
		isbookCNSubject = false;
		isbookMathSubject = false;
		isbookEngSubject = false;
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * super is not called, so nothing is written to outState.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		mDevPath = new DevicePath(this);
		checkPermission();
	}
	
	/**
	 * Starts Countly, wires the views, shows the loading animation, records the opening event and
	 * binds the service, in that order, with the stored save mode copied into AppConfig first.
	 */
	private void init() {
		AppConfig.savePathMode = getSaveMode();
		Countly.sharedInstance().init(this, 0);
		Countly.sharedInstance().setLoggingEnabled(true);
		Countly.sharedInstance().onStart(this);
		initView();
		// Below API 24, any non-zero launch-intent flags mark isAdddialog; from 24 on it is always
		// cleared.
		if (Build.VERSION.SDK_INT < 24) {
			int Flags = getIntent().getFlags();
			if (Flags != 0) {
				isAdddialog = true;
			}
		} else {
			isAdddialog = false;
		}
		// The loading image stays shown and animated until MSG_DISMISS_DIALOG,
		// MSG_DISMISS_PROGRESSDLG or addTab hides it. Binding comes last, so those messages find
		// the view already set.
		img_loading = (ImageView) findViewById(R.id.img_loading);
        anim = (AnimationDrawable) img_loading.getDrawable();
        img_loading.setVisibility(View.VISIBLE);
		anim.start();
		DownItem upItem = new DownItem();
		Countly.sharedInstance().recordEvent("downLoadCenter",upItem.getFirstProperties(),Countly.CountlyEventType.DATA_VIEW);
		StatService.setAppChannel(this, Utils.getMachineModule(), true);
		bindDownloadService();
	}
	
	@Override
	public void onRestart() {
		super.onRestart();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		isOnPause = true;
		if (binder != null) {
			binder.isThreadAlive(false);
		}
		stopMessageMove();
		if (activityReceiver != null) {
			Log.i(TAG,"unregisterReceiver");
			unregisterReceiver(activityReceiver);
			activityReceiver = null;
		}
	}
	@Override
	protected void onResume(){
		super.onResume();
		activity=this;
		// Built once and kept across resumes; the details popup (message 291) reuses it.
		if(mdialog == null){
			AlertDialog.Builder builder  = new AlertDialog.Builder(this);
		    mdialog = builder.create();
		}
		resumeCheckPermission();
		AppConfig.savePathMode = getSaveMode();
		// Drops any pending finish from setActivityBack, since the activity is back in front.
		handler.removeMessages(MSG_TOBACKERROR_FINISH);
		isOnPause = false;
		if (binder != null) {
			 binder.isThreadAlive(true);
		}
		// Any fragment other than the local one in the container closes a loading dialog left over
		// from a local search.
		Fragment fg = getSupportFragmentManager().findFragmentById(R.id.skipView);
		if (!(fg instanceof FragmentLocal)) {
			if (mloading != null) {
				mloading.dismiss();
			}
		}
    	checkNetwork();
    	if (getIntent() != null) {
    		Log.d("NotificationIntent", "" + getIntent().getStringExtra("showIndex"));
    	}
    	// Card detection runs on a new thread. It stores the card root, or "none", in
    	// MainApplication for the checks in MSG_CLICK_DOWNLOAD.
    	new Thread(new Runnable() {
			@Override
			public void run() {
				String tfPath = TfCardProxy.getTFExtStoragePathRootFolder(
						MainApplication.getInstance().getApplicationContext());
				if (tfPath != null) {
					MainApplication.getInstance().setSaveTf(tfPath);
				} else {
					MainApplication.getInstance().setSaveTf("none");
				}
				
			}
		}).start();
    	// Pairs with the unregister in onPause; the filter listens for card mount and unmount plus
    	// STUMANACT_ACTION.
    	if(activityReceiver == null) {
    		activityReceiver = new StuManActivityReceiver();
    	}
    	IntentFilter filter = new IntentFilter();
    	filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
    	filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
	    filter.addDataScheme("file");
	    filter.addAction(STUMANACT_ACTION);
	    registerReceiver(activityReceiver, filter); 
	}

	@Override
	public void onStop() {
		super.onStop();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		recycle();
	}

	// 控件绑定
	private void initView() {
	
       // Binds the title bars, container and buttons. The search box and its buttons are looked up
       // inside the search title bar, and the search button inside the main title bar.
       mainViewManager = getSupportFragmentManager();	
       
       mainTitleLayout = findViewById(R.id.main_title_bar);
       
       searchTitleLayout = findViewById(R.id.search_main_bar);
       
       downLoadLayout = findViewById(R.id.downloadLayout);

       mainLayout = findViewById(R.id.main_bar);
       
       skipView =  findViewById(R.id.skipView);
       
       settingBtn = (Button)findViewById(R.id.setting);
       settingBtn.setOnClickListener(new OnClickListener() {
		@Override
		public void onClick(View v) {
			showSettingDialog();
		}
	});
       
       searchButton = (Button) mainTitleLayout.findViewById(R.id.search_main);
       
       search_backButton = (ImageView) searchTitleLayout.findViewById(R.id.search_back);
       search_clear_button = (Button)searchTitleLayout.findViewById(R.id.search_clear);
       search_word_button = (Button)searchTitleLayout.findViewById(R.id.search_btn);
       searchEditText = (EditText) searchTitleLayout.findViewById(R.id.searchEdit);
    
	     // 搜索功能
         searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

           @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        	  checkNetwork();
        	  // Only the IME search action runs a search; other actions return false so the
        	  // default handling applies. An empty query shows a toast instead.
        	  if(actionId==EditorInfo.IME_ACTION_SEARCH){
        		   InputMethodManager imm = (InputMethodManager) searchEditText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
		                    InputMethodManager.HIDE_NOT_ALWAYS);
		            editText = searchEditText.getText().toString();
		            if(TextUtils.isEmpty(editText)) {
	            	   handler.obtainMessage(MSG_SHOW_TOAST, getString(R.string.addSearch)).sendToTarget();
	            	   return false;
		            } else{
	            		 // All three branches open the search fragment with the query. oldEditText
	            		 // changes only while it holds the sentinel or already equals the query,
	            		 // so after the first search it keeps that first query.
	            		 if(oldEditText.equals("/////////?")){ 
	            			 
	 	            		initSearch();
	 	            		showFragment(searchFragment);
	 	                    searchFragment.setKey(editText);
	 	            		oldEditText = editText;
	 	            		
	            		 }else if(oldEditText.equals(editText)){
	            			 initSearch();
	 	            		showFragment(searchFragment);
	 	                    searchFragment.setKey(editText);
	 	            		oldEditText = editText;
	            		 }else{
	            			 initSearch();
		            		 showFragment(searchFragment);
		                     searchFragment.setKey(editText);
	            		 }
	            	}
		            return true;
        	  }
             return false;
           }      	 
     });  
     
 	 //点击调用搜索接口 
 	 search_word_button.setOnClickListener(new OnClickListener() {
 			@Override
 			public void onClick(View v) {
 				checkNetwork();
 				// Hides the keyboard through the handler before reading the box, then follows the
 				// same three branches as the keyboard's search action, also saving the current
 				// fragment as lastFragment.
 				Utils.sendMessageWithDetails(MainActivity.this.handler,
						MSG_HIDE_SOFTINPUT, null, 0, 0, 0);
 		       editText = searchEditText.getText().toString();
 		       if(TextUtils.isEmpty(editText))
               	handler.obtainMessage(MSG_SHOW_TOAST, getString(R.string.addSearch)).sendToTarget();
               	else{
            		lastFragment = currentFragment;
            		if(oldEditText.equals("/////////?")){ 	                			 
     	            	 initSearch();
     	            	 showFragment(searchFragment);
     	                 searchFragment.setKey(editText);
     	            	 oldEditText = editText;
     	            		
                	}else if(oldEditText.equals(editText)){
                	 
                		 
                      initSearch();
     	              showFragment(searchFragment);
     	              searchFragment.setKey(editText);
     	              oldEditText = editText;
                	 }else{
                		 initSearch();
 	            		 showFragment(searchFragment);
 	                     searchFragment.setKey(editText);
                	 }
                }
 			}
 	});
 	 
 	search_clear_button.setOnClickListener(new OnClickListener() {
		
					
	@Override
	public void onClick(View v) {
		searchEditText.setText("");
	}
});
 	 
 	 //搜索按钮的点击处理函数
     searchButton.setOnClickListener(new OnClickListener() {
	 @Override
	 public void onClick(View v) {    
		 
		  // Swaps the title bars and shows the search fragment, then forces the keyboard open over
		  // the fragment container.
		  count = 0;
		  mainTitleLayout.setVisibility(View.GONE);
		  downLoadLayout.setVisibility(View.GONE);
		  searchTitleLayout.setVisibility(View.VISIBLE);
		  lastFragment = currentFragment;
		  initSearch();
		  showFragment(searchFragment);
		  InputMethodManager imm = (InputMethodManager)getSystemService(
	                Context.INPUT_METHOD_SERVICE);
	        imm.showSoftInput(findViewById(R.id.skipView),
	                InputMethodManager.SHOW_FORCED);

	      }
      });
     // 返回按钮
     search_backButton.setOnClickListener(new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// Hides the keyboard before onBackPressed, which returns from the search view to the
			// coach fragment.
			Utils.sendMessageWithDetails(MainActivity.this.handler,
					MSG_HIDE_SOFTINPUT, null, 0, 0, 0);
			onBackPressed();
		}
	});
     
     //下载按钮
     downloadedButton = (Button) findViewById(R.id.download);
	 // Hides the main and search bars, shows the download layout and wires it in setDownloadView,
	 // which shows the downloading tab first.
	 downloadedButton.setOnClickListener(new OnClickListener() {
		@Override
		public void onClick(View v) {
			Utils.sendMessageWithDetails(MainActivity.this.handler,
					MSG_HIDE_SOFTINPUT, null, 0, 0, 0);
			mainLayout.setVisibility(View.GONE);
			searchTitleLayout.setVisibility(View.GONE);
			downLoadLayout.setVisibility(View.VISIBLE);
			setDownloadView();
		}
	});
	}
	
	/**
	 * Builds a new dialog on each call. Both panels are wired to the listeners above, and the
	 * radio buttons start from the stored mode. OK writes the mode only if it is local or a card
	 * path is found; otherwise a toast keeps the dialog open.
	 */
	private void showSettingDialog() {
		final android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
		final android.app.AlertDialog dialog = builder.create();
		dialog.show();
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(true);
		Window dview = dialog.getWindow();
		WindowManager windowManager = getWindowManager();
		WindowManager.LayoutParams lp = dview.getAttributes();
		DisplayMetrics displayMetrics = new DisplayMetrics();
		windowManager.getDefaultDisplay().getMetrics(
				displayMetrics);
		dview.setAttributes(lp);
		dview.setContentView(R.layout.setting_dialog);
		this.alertDialoGroup = (RadioGroup) dview.findViewById(R.id.setting_group);
		mSavePath = (RadioButton) dview.findViewById(R.id.setting_savepath);
		mCleanSave = (RadioButton) dview.findViewById(R.id.clean_save);
		save_pathGroup = (RadioGroup) dview.findViewById(R.id.save_path_groupbutton);
		savePath_local = (RadioButton) dview.findViewById(R.id.save_path_1);
		savePath_card = (RadioButton) dview.findViewById(R.id.save_path_2);
		cleanSaveLayout = (LinearLayout) dview.findViewById(R.id.clean_save_view);
		savePathLayout = (LinearLayout) dview.findViewById(R.id.save_path_group);
		mSavePath.setVisibility(View.VISIBLE);
        save_pathGroup.setVisibility(View.VISIBLE);
        savePath_local.setVisibility(View.VISIBLE);
        savePath_card.setVisibility(View.VISIBLE);
		savePathLayout.setVisibility(View.VISIBLE);
        mCleanSave.setTextColor(Color.parseColor("#737373"));
        mSavePath.setTextColor(Color.parseColor("#00CA80"));
		alertDialoGroup.setOnCheckedChangeListener(alertDialogMain);
		save_pathGroup.setOnCheckedChangeListener(changeSavePath);
		setMode = getSaveMode();
        switch (setMode) {
		case 0:
			this.savePath_local.setChecked(true);
			this.savePath_card.setChecked(false);
			break;
		case 1:
			this.savePath_local.setChecked(false);
			this.savePath_card.setChecked(true);
			break;
		default:
			break;
		}
		Button btn_ok_dialog  = (Button) dview.findViewById(R.id.setting_dialog_ok);
		btn_ok_dialog.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				switch (setMode) {
				case 0:
					savePath_local.setChecked(true);
					savePath_card.setChecked(false);
					writeSaveMode(setMode);
					dialog.dismiss();
					break;
				case 1:
					Boolean cansave = false;
					// Detects the card through this class's own volume scan, not the value cached
					// in MainApplication.
					String tfPath = getTFExtStoragePathRootFolder(MainActivity.this);
					if(tfPath != null) {
						cansave = true;
					}
					if (cansave) {
						savePath_local.setChecked(false);
						savePath_card.setChecked(true);
						writeSaveMode(setMode);
						dialog.dismiss();
					} else {
						handler.obtainMessage(MSG_SHOW_TOAST, getString(R.string.NoTFcard)).sendToTarget();
					}
					break;
				default:
					break;
				}
			}
		});
		saveTextView = (TextView) dview.findViewById(R.id.clean_text);
		String s = null;
		try {
			// Shows the current cache size in the clean panel; if measuring throws, s stays null.
			s = DataCleanManager.getTotalCacheSize(getApplicationContext());
		} catch (Exception e) {
			e.printStackTrace();
		}
		saveTextView.setText("缓存（" + s + "）");
		
		Button btn_clean_dialog = (Button) dview.findViewById(R.id.setting_dialog_clean_ok);
		btn_clean_dialog.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				// Dismisses first, then clears and measures again. The new size is written without
				// the surrounding label text.
				DataCleanManager.clearAllCache(getApplicationContext());
				String s = null;
				try {
					s = DataCleanManager.getTotalCacheSize(getApplicationContext());
				} catch (Exception e) {
					e.printStackTrace();
				}
				saveTextView.setText(s);
			}
		});
	}

	/**
	 * Wires the download screen each time it opens. The downloading fragment is shown first, with
	 * its radio button checked and highlighted. Edit, delete and select-all act on whichever of
	 * the two list fragments is current.
	 */
	private void setDownloadView() {
		findViewById(R.id.download_back).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						onBackPressed();
					}
				});
		//编辑按钮
		editButton = (Button)findViewById(R.id.edit_download);
		//删除按钮
  	    deleteButton = (Button)findViewById(R.id.delete_downloadbook);
  	    //全选按钮
  	    allselectButton = (Button)findViewById(R.id.all_select_downloadbook);
	   
	    initDowmload();
	    //设置最初的Fragment
	    if(currentFragment != null){
	    	// Keeps the previous fragment in lastFragment. A null current fragment is set to the
	    	// downloading one, so showFragment takes its same-fragment path.
	    	lastFragment = currentFragment;
	    }
	    if(currentFragment == null){
	    	currentFragment = downloadingFragment;
	    }
	    showFragment(downloadingFragment);
  	    
      	editButton.setOnClickListener(new OnClickListener() {						
					@Override
					public void onClick(View v) {				
						//更换按钮
						editButton.setVisibility(View.GONE);
						deleteButton.setVisibility(View.VISIBLE);
						allselectButton.setVisibility(View.VISIBLE);
						if (currentFragment == downloadingFragment) {
							downloadingFragment.setEditMode(true);
						} else if (currentFragment == localFragment) {
							localFragment.setEditMode(true);
						}

					}
				});      	 

      	allselectButton.setOnClickListener(new OnClickListener() {						
 					@Override
 					public void onClick(View v) {
 						if (currentFragment == downloadingFragment) {
 							downloadingFragment.setAllSelect();
 						} else if (currentFragment == localFragment) {
 							localFragment.setAllSelect();
 						}
 					}
 		});

      	// Puts the buttons back out of edit mode at once. For the downloading list, selected items
      	// lead to the confirmation dialog (MSG_SHOW_DELDIALOG), and with nothing selected it just
      	// ends edit mode. The local list handles its own selection.
      	deleteButton.setOnClickListener(new OnClickListener() {						
					@Override
					public void onClick(View v) {				
						//更换按钮
						editButton.setVisibility(View.VISIBLE);
						deleteButton.setVisibility(View.GONE);
						allselectButton.setVisibility(View.GONE);
						if (currentFragment == downloadingFragment) {
							if (downloadingFragment.isItemSelect()) {
								Utils.sendMessageWithDetails(handler, MSG_SHOW_DELDIALOG, null, 0, 0, 0);
							} else {
								downloadingFragment.setEditMode(false);
							}
						} else if (currentFragment == localFragment) {
							localFragment.deleteDownloadEdSelect();
						}
					}
				});      	
		
		// A checked change fires downViewChanged, which builds and shows the matching fragment.
		downLoadGroup = (RadioGroup) findViewById(R.id.download_group);
		downloadingRadioButton = (RadioButton) findViewById(R.id.downloading_book);
		localRadioButton = (RadioButton) findViewById(R.id.download_local);
	    downLoadGroup.setOnCheckedChangeListener(downViewChanged);
	    downloadingRadioButton.setTextColor(Color.parseColor("#00CA80"));
		localRadioButton.setTextColor(Color.parseColor("#000000"));
		downloadingRadioButton.setBackgroundResource(R.drawable.main_xuanzhong);
		localRadioButton.setBackgroundResource(R.drawable.main_weixuanzhong);
		downloadingRadioButton.setChecked(true);
		localRadioButton.setChecked(false);
	}

	// 设置子Fragment
	private void setDefaultFragment() {
		// Shows the coach fragment, making it current first when nothing is current yet.
		initCoach();
		if(currentFragment == null){
			currentFragment = coachFragment ;
		}
        showFragment(coachFragment);
	}
	
	/**
	 * The preferences file is named after this class. AppConfig is updated before commit, which
	 * writes synchronously.
	 */
	private void writeSaveMode(int saveMode) {
		SharedPreferences shared = getSharedPreferences(
				this.getClass().getName(), Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = shared.edit();
		editor.putInt("saveMode", saveMode);
		AppConfig.savePathMode = saveMode;
		editor.commit();
	}

	/**
	 * Falls back to AppConfig.savePathMode when nothing has been stored yet.
	 */
	private int getSaveMode() {
		SharedPreferences shared = getSharedPreferences(
				this.getClass().getName(), Context.MODE_PRIVATE);
		return shared.getInt("saveMode", AppConfig.savePathMode);
	}

	private void bindDownloadService() {
		// Binding with flags 0 does not create the service, so the first bind succeeds only if the
		// service is already running. The worker waits about one second (10 × 100 ms). On failure
		// it unbinds any bind that connected without a ready database, starts the service, binds
		// again and waits up to two seconds (20 × 100 ms). If that also fails, it shows a toast
		// and finishes.
		final Intent i = new Intent("com.download.service.STUDY_SERVICE");
		i.setPackage(getPackageName());
		bindService(i, conn, 0);
		Utils.getExecutor().execute(new Runnable() {
			@Override
			public void run() {
				if(!checkBindSuccess("BinderFirst",10)) {
					Log.i("binderService","firstBinderFail!!!");
					if(idBindSuccess) {
						idBindSuccess = false;
						MainActivity.this.unbindService(conn);
					}
					startService(i);					
					bindService(i, conn, 0);
					Log.i("binderService","Binderagain!!!");
					if(!checkBindSuccess("BinderAgain",20)) {
						Utils.sendMessageWithDetails(handler, MSG_DISMISS_DIALOG, null, 0, 0, 0);
						Utils.showToast(handler, activity, R.string.Msg_initializeFailed);
						finish();
					} else {
						Utils.sendMessageWithDetails(handler, MSG_GETSERVICEDATA, null, 0, 0, 0);
					}
				} else {
					Utils.sendMessageWithDetails(handler, MSG_GETSERVICEDATA, null, 0, 0, 0);
				}
			}
		});
	}
	
	/**
	 * The first loop waits up to testTimes × 100 ms for onServiceConnected. The second waits while
	 * the binder reports its database helper not ready, capped at 300 rounds (30 s); because &&
	 * binds before ||, a null binder while bound keeps it looping without that cap. Returns true
	 * only when bound with a binder whose helper is ready.
	 */
	private boolean checkBindSuccess(String Tag,int testTimes) {
		int bindtime = 0;
		while(!idBindSuccess && bindtime < testTimes) {
			try {
				Log.d(Tag+" :bindtime",""+bindtime);
				bindtime ++;
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		bindtime = 0;
		while(idBindSuccess && (binder == null || !binder.isGetDbHelperSuccess() && bindtime < 300)) {
			try {
				Log.d(Tag+" :bindtimeagain",""+bindtime);
				bindtime ++;
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		return (binder == null || !idBindSuccess || !binder.isGetDbHelperSuccess()) ? false:true; 	
		
	}

	/**
	 * Shows and animates the loading image; the message text is not displayed.
	 */
	private void showProgressDialog(final String message){
		img_loading.setVisibility(View.VISIBLE);
		anim.start();
	 }

	/**
	 * Returns the installed package's version name, or null when the package is not found.
	 */
	private String getVersionNameWithPackageName(String packagename) {
		PackageManager packageManager = null;
		PackageInfo packageinfo = null;
		packageManager = getPackageManager();
		try {
			packageinfo = packageManager.getPackageInfo(packagename, 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return (packageinfo == null ? null : packageinfo.versionName);
	}

	private void newIntentChange() {

	}
	
	
	
	/**
	 * Runs from onDestroy. It unbinds only after a successful bind, then stops the loading
	 * animation and dismisses the details, cover, delete and loading dialogs, so none of them
	 * outlives the activity window.
	 */
	private void recycle() {
		stopMessageMove();
		if(coachFragment != null) {
		}
		
		if(conn != null && idBindSuccess){
			unbindService(conn);
			binder = null;
		}
				
		if(connMessAdapter != null){
			connMessAdapter.clear();
			connMessAdapter = null;
		}
		
       if(img_loading != null && img_loading.getVisibility() == View.VISIBLE){
    	   img_loading.setVisibility(View.GONE);
    	   anim.stop();
           }
		if (mdialog != null) {
			mdialog.dismiss();
		}
		if (coverDialog != null) {
			coverDialog.dismiss();
			coverDialog = null;
		}
		if (delDialog != null) {
			delDialog.dismiss();
		}
		if (mloading != null) {
			mloading.dismiss();
		}
	}

	/**
	 * From the downloading, local or search fragment, the title bars are reset and the coach
	 * fragment is shown instead of leaving. From the coach fragment, or with nothing current, the
	 * default back handling runs.
	 */
	@Override
	public void onBackPressed() {
		// 当前在下载或搜索页面，点返回键，回到主页面
		if(currentFragment!=null){
			if (currentFragment == downloadingFragment) {
				downLoadLayout.setVisibility(View.GONE);
				mainLayout.setVisibility(View.VISIBLE);
				mainTitleLayout.setVisibility(View.VISIBLE);
				searchTitleLayout.setVisibility(View.GONE);
				initCoach();
				showFragment(coachFragment);
			} else if(currentFragment == localFragment ){
				downLoadLayout.setVisibility(View.GONE);
				mainLayout.setVisibility(View.VISIBLE);
				mainTitleLayout.setVisibility(View.VISIBLE);
				searchTitleLayout.setVisibility(View.GONE);
				initCoach();
				showFragment(coachFragment);
			}else if(currentFragment == searchFragment ) {
				mainLayout.setVisibility(View.VISIBLE);
				downLoadLayout.setVisibility(View.GONE);
				searchTitleLayout.setVisibility(View.GONE);
				mainTitleLayout.setVisibility(View.VISIBLE);
				initCoach();
				showFragment(coachFragment);
			} else {
				super.onBackPressed();
			}
			
		}else{
			super.onBackPressed();
		}
	};
	
    /**
     * 关闭教材信息对话框
     */
	private void DismissBookMessageDialog(){
		// Only a dialog that reports itself showing is dismissed.
		if(controlDialog != null && controlDialog.isDialogShow()){
			controlDialog.dismissDialog();
		}
	}
	
	private bookMessageDialog controlDialog;
	private MyAlertDialog myDialog;
	
	/**
	 * If moveTaskToBack fails, the activity finishes at once. Otherwise a finish is queued 300 ms
	 * later, and that finish is skipped if onPause has run by then.
	 */
	private void setActivityBack()
	{
		if(!moveTaskToBack(true))
		{
			Log.e("moveTaskToBack", "error!!!");
			finish();
		}
		Utils.sendMessageWithDetails(handler, MSG_TOBACKERROR_FINISH, null, 0, 0, 300);
		overridePendingTransition(0, 0);
	}
	
	
	/**
	 * Sets the fragment height, resets curTab and either takes the skip path or makes the main
	 * page visible. It then hides the loading image and shows the coach fragment.
	 */
	private void addTab() {
        AppConfig.setFragmentHeight(this);
        	curTab = TAG_COACH;
        if(skipItem.getLayer() != null && !skipItem.getLayer().equals("全部类别")){
        	Log.d("skipItem.getLayer", skipItem.getLayer());
            skipFragmentAdd();
        }else{
            if(findViewById(R.id.mainPageView).getVisibility() == View.GONE){
            	findViewById(R.id.mainPageView).setVisibility(View.VISIBLE);
            }
        }
		img_loading.setVisibility(View.GONE);
		setDefaultFragment();
	}

	/**
	 * Makes the coach fragment current and the main layout visible, hiding the download layout.
	 */
	private void skipFragmentAdd(){
		initCoach();
		currentFragment = coachFragment;
		showFragment(coachFragment);
		mainLayout.setVisibility(View.VISIBLE);
		downLoadLayout.setVisibility(View.GONE);
	}
	
	/**
	 * 在线程池中执行runnable，至少等待600毫秒后关闭加载动画
	 * @param runnable  要执行的任务
	 */
	private void waitHandling(final Runnable runnable){
		Utils.getExecutor().execute(new Runnable() {
			
			@Override
			public void run() {
				long tmp = System.currentTimeMillis();
				runnable.run();
				// The floor is 4 × 150 = 600 ms. A task taking 250 ms sleeps 350 ms more, and one
				// taking 700 ms does not sleep. MSG_DISMISS_DIALOG then follows after another 100
				// ms.
				tmp = 4 * 150 - (System.currentTimeMillis() - tmp);
				if(tmp > 0) {
					try {
						Thread.sleep(tmp);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				if(handler != null){
		        	Utils.sendMessageWithDetails(handler, MSG_DISMISS_DIALOG, null, 0, 0, 100);
		        }
			}
		});
	}
	
	private void showDeleteDialog(int refId, final int state) {
		deleteState = state;
		// State 3 uses the stored getRefId instead of the argument and deletes at once, with no
		// dialog; any other state asks first.
		if (deleteState == 3) {
			deleteRefId = getRefId;
		} else {
			deleteRefId = refId;
		}
		downItem_delete = acthelper.getDownloadItemById(deleteRefId);
		if (downItem_delete != null) {
			String messageShow = "文件名: " + downItem_delete.getFileName() + getString(R.string.Msg_isDeleteFile);
			if (deleteState == 3) {
				acthelper.deleteTask(downItem_delete.url,false);
				Utils.sendMessageWithDetails(handler, MSG_UPDATE_DOWNLOADED, null, 0, 0, 100);
				Utils.sendMessageWithDetails(handler, MSG_UPDATE_RESOURCE_LIST, null, 0, 0, 200);
				StudyManagerCommon.sendMessageToFlashOthers(activity, downItem_delete.url, "upDate", downItem_delete.moduleType, null, false);
			} else {
				// The dialog is built once, with listeners that read deleteState and
				// downItem_delete when clicked, so they act on the latest call's item; later calls
				// only update the message and show it. In the confirm task, state 0 cancels an
				// unfinished download, state 2 removes a stored task, and any other state gets a
				// failure toast.
				if (deleteDialog == null) {
					deleteDialog = new MyAlertDialog(this);
					deleteDialog.setTitle("温馨提示", getResources().getColor(R.color.dialog_prompt));
					deleteDialog.setMessage(messageShow);
					deleteDialog.setNegativeButton("", R.drawable.dialog_btn_yes, new OnClickListener() {
						@Override
						public void onClick(View v) {
							try{
								waitHandling(new Runnable() {									
									@Override
									public void run() {
										if (deleteState == 0) {
											if (isDownloadSuccess(downItem_delete.url)) {
												Utils.showToast(handler, activity, R.string.Msg_DeleteFiled_HaveDownload);
											} else {
												actDownloadPool.deleteDownTask(downItem_delete.url);
												Utils.sendMessageWithDetails(handler, MSG_FLASH_DOWNLOADING, null, 0, 0, 200);										
												Utils.sendMessageWithDetails(handler, MSG_UPDATE_RESOURCE_LIST, null, 0, 0, 200);
											}
										} else if (deleteState == 2) {
											acthelper.deleteTask(downItem_delete.url,false);
											Utils.sendMessageWithDetails(handler, MSG_UPDATE_DOWNLOADED, null, 0, 0, 100);
											Utils.sendMessageWithDetails(handler, MSG_UPDATE_RESOURCE_LIST, null, 0, 0, 200);
											StudyManagerCommon.sendMessageToFlashOthers(activity, downItem_delete.url, "upDate", downItem_delete.moduleType,
												null, false);
										} else {
											Utils.sendMessageWithDetails(handler, MSG_SHOW_TOAST, getString(R.string.Msg_DeleteFiled), 0, 0, 0);
										}
									}
								});
								
							}catch(Exception e){
								Log.e("showDeleteDialog", "error!!!");
							}
							deleteDialog.dismiss();
						}
					});
					deleteDialog.setPositiveButton("", R.drawable.dialog_btn_cancel, new OnClickListener() {
						@Override
						public void onClick(View v) {
							deleteDialog.dismiss();
						}
					});
				} else {
					deleteDialog.setMessage(messageShow);
					deleteDialog.show();
				}
			}
		}
	}
	
	
		
	/**
	 * True only for a stored task whose status is a success. A missing task counts as not downloaded.
	 */
	private boolean isDownloadSuccess(String url) {
		DownItem items = acthelper.findTask(url);
		if(items != null) {
			if(items.getStatus() == 4) {
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}
	
	
	/**
	 * Returns false and shows a dialog offering Wi-Fi settings when offline. The first offline
	 * call builds the dialog, which MyAlertDialog shows at once; later calls show it again.
	 */
	private boolean checkNetwork() {
		if (!getNetWorkStatus()) {
			// Hides the loading image so it does not spin behind the dialog.
			if (img_loading != null && img_loading.getVisibility() == View.VISIBLE) {
				img_loading.setVisibility(View.GONE);
			}
			if (networkDialog == null) {
				networkDialog = new MyAlertDialog(this);
				networkDialog.setTitle("温馨提示", getResources().getColor(R.color.dialog_prompt));				
				networkDialog.setMessage(getString(R.string.net_need_set));
				networkDialog.setNegativeButton("", R.drawable.dialog_btn_network, new OnClickListener() {
					@Override
					public void onClick(View v) {
						startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
						networkDialog.dismiss();
					}
				});
				networkDialog.setPositiveButton("", R.drawable.dialog_btn_back, new OnClickListener() {
					@Override
					public void onClick(View v) {
						networkDialog.dismiss();
					}
				});
			} else {
				networkDialog.show();
			}
			return false;
		}
		// Back online, an open network dialog is closed.
		if (networkDialog != null && networkDialog.isShowing()) {
			networkDialog.dismiss();
		}
		return true;
	}

	/**
	 * Uses the active network's isAvailable; a missing connectivity service or no active network
	 * counts as offline.
	 */
	private boolean getNetWorkStatus() {
		boolean isHaveInternet = false;
		ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		if (manager == null) { return false; }
		NetworkInfo info = manager.getActiveNetworkInfo();
		if (info != null) {
			isHaveInternet = info.isAvailable();
		}
		return isHaveInternet;
	}
	private void stopMessageMove() {
		curpos = movesize;
	}
	
	public boolean getOnPauseState() {
		return isOnPause;
	}
	
	/**
	 * Keeps one fragment visible in skipView. Switching hides the current one, updates
	 * currentFragment, and adds the new fragment on first use or shows it afterwards. If a
	 * transaction throws, the container's content is replaced with commitAllowingStateLoss, which
	 * is allowed even after state has been saved.
	 */
	private void showFragment(BaseFragment fragment) {
		try {
			if(findViewById(R.id.mainPageView).getVisibility() == View.GONE){
            	findViewById(R.id.mainPageView).setVisibility(View.VISIBLE);
        	}
			if(currentFragment != fragment) {
				if(!fragment.isAdded()) {
					FragmentTransaction transaction = mainViewManager.beginTransaction();
					transaction.hide(currentFragment);				
					currentFragment = fragment;
					transaction.add(R.id.skipView, fragment).show(fragment).commit();
				} else {
					FragmentTransaction transaction = mainViewManager.beginTransaction();
					transaction.hide(currentFragment);
					currentFragment = fragment;
					transaction.show(fragment).commit();
				}
			} else {
				if(!fragment.isAdded()) {
					mainViewManager.beginTransaction().add(R.id.skipView, fragment).show(fragment).commit();
				} else {
					FragmentTransaction transaction = mainViewManager.beginTransaction();
					transaction.show(fragment).commit();
				}
			}
		} catch(Exception e) {
			e.printStackTrace();
			FragmentTransaction transaction = mainViewManager.beginTransaction();
			transaction.replace(R.id.skipView, fragment);
			transaction.commitAllowingStateLoss();
		}
	}
	// 设置子Fragment
    private void initCoach() {
		// The listener gives the coach fragment the current curpos and the live binder, read at
		// call time rather than when the fragment is built.
		if(coachFragment == null){
			coachFragment = new FragmentCoach(handler,1,"",acthelper);
			coachFragment.setiDataHandler(new FragmentCoach.ICoachListener() {
				@Override
				public int GetCurPos() {
					return curpos;
				}

				@Override
				public StudyService.StuManBinder getBinder() {
					return binder;
				}
			});
		}
	}
	
	//创建正在下载界面的fragment
	private  void initDowmload() {
		// Supplies the downloading list from the database (empty before the helper exists), the
		// pool's current speed (0 before the pool exists), and deletion of selected rows.
		if(downloadingFragment == null){
			downloadingFragment = new FragmentDownloading(handler);
			downloadingFragment.setiDataHandler(new FragmentDownloading.IDownloadingListener() {
				@Override
				public boolean getIsCreatFile() {
					return false;
				}

				@Override
				public List<DownloadingItemForUI> getDownloadingItems(String moduleType) {
					if(acthelper!=null)
					{return acthelper.findUnFinishedTasksForUI("");}
					else
					{return new ArrayList<DownloadingItemForUI>();}
				}

				@Override
				public long getCurrentSpeed() {
					long size = 0;
					if(actDownloadPool!=null)
					{size=actDownloadPool.getCurrentSpeed(); }
					
					return size;
				}

				@Override
				public void deleteSelectItems(
						ArrayList<Map<String, Object>> selectItems) {
					
					// Each selected row is a map with a Boolean "Status" and a "Url". A marked row
					// is removed from the pool unless its task is already downloaded, and its
					// state is reset to -1 in the coach and search lists.
					for (Map<String, Object> obj : selectItems) {
						Map<String, Object> dict = obj;
						boolean interruptStatus = Boolean.class.cast(dict.get("Status")).booleanValue();
						if(interruptStatus){
							if(!isDownloadSuccess(dict.get("Url").toString()))
							{
								actDownloadPool.deleteDownTask(dict.get("Url").toString());
								Bundle bundle = new Bundle();
								bundle.putString("url", dict.get("Url").toString());
								bundle.putInt("state", -1);
								handler.obtainMessage(MSG_SET_RESOURCE_STATE, bundle).sendToTarget();
							}
						}
					}
					
				}
			});
		}
	}

	/**
	 * The helper passed in is whatever acthelper holds when the fragment is first created; it is
	 * not updated later.
	 */
	private void initSearch(){
		if(searchFragment == null){
			searchFragment = new FragmentSearch(handler, acthelper);
		}
	}
	
	private void initLocal() {
		if(localFragment == null){
			localFragment = new FragmentLocal(handler,this, acthelper);
			localFragment.setiDataHandler(new FragmentLocal.IDownloadedListener(){
				@Override
				public void deleteSelectItems(
						ArrayList<HashMap<String, Object>> selectItems) {
					// Lets the card-deletion toast appear at most once per call.
					boolean isLocal = true;

					for (Map<String, Object> obj : selectItems) {
						Map<String, Object> dict = obj;
						// A row with "SelStu" true and a url that has a database task is deleted
						// from the database, reset to -1 in the other lists and reported through
						// the pool. Any other row has its file at SavePath + FileName deleted
						// directly. On API levels above 23, a path on the card also triggers the
						// toast.
						boolean interruptStatus = Boolean.class.cast(dict.get("SelStu")).booleanValue();
						if (interruptStatus && 
								!TextUtils.isEmpty(dict.get("Url").toString())) {
							DownItem deleteItem = acthelper.findTask(dict.get("Url").toString());
							if (deleteItem != null) {
								acthelper.deleteTask(dict.get("Url").toString(), false);
								Bundle bundle = new Bundle();
								bundle.putString("url", dict.get("Url").toString());
								bundle.putInt("state", -1);
								handler.obtainMessage(MSG_SET_RESOURCE_STATE, bundle).sendToTarget();
								StudyManagerCommon.sendMessageToFlashOthers(MainActivity.this, 
										deleteItem.url, "upDate", deleteItem.moduleType, deleteItem.getFullName(), false);
								if (deleteItem != null && actDownloadPool != null) {
									actDownloadPool.sendMessageToActivity(
											MSG_UPDATE_RESOURCE_LIST, 0, "", deleteItem.getRefId(), -1);
								}						
							} else {
								 if (Build.VERSION.SDK_INT > 23&& 
										 dict.get("SavePath").toString().contains(mDevPath.getPathByMode(1)) &&	
										 isLocal) {
									 isLocal = false;
									 Toast.makeText(MainActivity.this, "温馨提示，SD卡内的课件资源暂不支持删除喔！", Toast.LENGTH_SHORT).show();
								 }
								try {
									File file = new File(dict.get("SavePath").toString() + dict.get("FileName").toString());
									file.delete();
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						} else {
							if (Build.VERSION.SDK_INT > 23&& 
									dict.get("SavePath").toString().contains(mDevPath.getPathByMode(1)) &&	
									isLocal) {
								isLocal = false;
								 Toast.makeText(MainActivity.this, "温馨提示，SD卡内的课件资源暂不支持删除喔！", Toast.LENGTH_SHORT).show();
							}
							try {
								File file = new File(dict.get("SavePath").toString() + dict.get("FileName").toString());
								file.delete();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				}
				@Override
				public StudyService.StuManBinder getBinder() {
					return binder;
				}
			});
		}
	}
	/***
	 * 检查存储读写权限
	 */

	private void checkPermission() {
		// From Android M on, missing read or write storage permissions are requested and init
		// waits for the result; with both granted, init runs now. Before M, a writable local save
		// path is required; otherwise a toast is queued and the activity finishes.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			List<String> requestPers = new ArrayList<>();
			List<Integer> requestCos = new ArrayList<>();

			if (ContextCompat.checkSelfPermission(this,
					Manifest.permission.READ_EXTERNAL_STORAGE)
					!= PackageManager.PERMISSION_GRANTED) {
				requestPers.add(Manifest.permission.READ_EXTERNAL_STORAGE);
			}
			if (ContextCompat.checkSelfPermission(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)
					!= PackageManager.PERMISSION_GRANTED) {
				requestPers.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
			}
			if (requestPers.size() > 0) {
				int[] code = new int[requestCos.size()];
				for (int i = 0; i < requestCos.size(); i++) {
					code[i] = requestCos.get(i);
				}
				ActivityCompat.requestPermissions(this,
						requestPers.toArray(new String[requestPers.size()]), MY_PERMISSIONS_REQUEST);
			} else {
				init();
			}
		} else {
			try {
				File file = new File(mDevPath.getPathByMode(0));
				if (!file.canWrite()) {
					Utils.sendMessageWithDetails(handler, MSG_SHOW_TOAST, getString(R.string.tips_no_storage), 0, 0, 0);
					finish();
				} else {
					init();
				}
			} catch(Exception e){
				e.printStackTrace();
			}
		}
	}
	/***
	 * 检查存储读写权限
	 */

	private void resumeCheckPermission() {
		// Makes the same check as checkPermission on each resume, but never calls init here; it
		// only asks again or finishes.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			List<String> requestPers = new ArrayList<>();
			List<Integer> requestCos = new ArrayList<>();

			if (ContextCompat.checkSelfPermission(this,
					Manifest.permission.READ_EXTERNAL_STORAGE)
					!= PackageManager.PERMISSION_GRANTED) {
				requestPers.add(Manifest.permission.READ_EXTERNAL_STORAGE);
			}
			if (ContextCompat.checkSelfPermission(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)
					!= PackageManager.PERMISSION_GRANTED) {
				requestPers.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
			}
			if (requestPers.size() > 0) {
				int[] code = new int[requestCos.size()];
				for (int i = 0; i < requestCos.size(); i++) {
					code[i] = requestCos.get(i);
				}
				ActivityCompat.requestPermissions(this,
						requestPers.toArray(new String[requestPers.size()]), MY_PERMISSIONS_REQUEST);
			}
		} else {
			try {
				File file = new File(mDevPath.getPathByMode(0));
				if (!file.canWrite()) {
					Utils.sendMessageWithDetails(handler, MSG_SHOW_TOAST, getString(R.string.tips_no_storage), 0, 0, 0);
					finish();
				}
			} catch(Exception e){
				e.printStackTrace();
			}
		}
	}

	/**
	 * 请求权限结果
	 */

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if(requestCode == MY_PERMISSIONS_REQUEST){
			for(int i = 0  ; i < permissions.length ; i ++){
				switch (permissions[i]){
					case Manifest.permission.READ_EXTERNAL_STORAGE:
					case Manifest.permission.WRITE_EXTERNAL_STORAGE:
						// Each permission is judged by its own result; init() runs once, after all.
						if(grantResults[i] != PackageManager.PERMISSION_GRANTED){
							finish();
							return;
						}
						break;
					default:
						break;
				}
			}
			// A result with no permissions, as when the request is interrupted, neither finishes
			// nor runs init.
			if(permissions.length > 0){
				init();
			}
		}

	}
	/**
	 * 时间设置dialog
	 */
	private void showTimeDialog() {
		// Built once; both buttons dismiss it and finish the activity, the first after opening
		// system settings.
		if (timeDialog == null) {
			timeDialog = new MyAlertDialog(this);
			timeDialog.setTitle("温馨提示", getResources().getColor(R.color.dialog_prompt));
			timeDialog.setMessage(getString(R.string.time_need_set));
			timeDialog.setNegativeButton("", R.drawable.dialog_btn_network,
					new OnClickListener() {
						@Override
						public void onClick(View v) {
							startActivity(new Intent(Settings.ACTION_SETTINGS));
							timeDialog.dismiss();
							finish();
						}
					});
			timeDialog.setPositiveButton("", R.drawable.dialog_btn_back,
					new OnClickListener() {
						@Override
						public void onClick(View v) {
							timeDialog.dismiss();
							finish();
						}
					});
		}
	}
    /**
     * Handles card mount and unmount broadcasts. For a close-system-dialogs intent with the
     * home-key reason, it closes the book dialog on the skip tab.
     */
    public class StuManActivityReceiver extends BroadcastReceiver 
    {
        final String SYSTEM_DIALOG_REASON_KEY = "reason";
        final String SYSTEM_DIALOG_REASON_GLOBAL_ACTIONS = "globalactions";
        final String SYSTEM_DIALOG_REASON_RECENT_APPS = "recentapps";
        final String SYSTEM_DIALOG_REASON_HOME_KEY = "homekey";
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS))
            {
                String reason = intent.getStringExtra(SYSTEM_DIALOG_REASON_KEY);
                if (reason != null)
                {
                    if (reason.equals(SYSTEM_DIALOG_REASON_HOME_KEY) == true)
                    {
                    	if (curTab == TAG_SKIP) {
                    		DismissBookMessageDialog();
                    	}
                    }
                }
            }
            else if(action.equals(Intent.ACTION_MEDIA_UNMOUNTED)
            		|| action.equals(Intent.ACTION_MEDIA_MOUNTED)) {
        		// Re-detects the card off the main thread, as onResume does, so MSG_CLICK_DOWNLOAD
        		// sees the new card state.
        		new Thread(new Runnable() {
					@Override
					public void run() {
						String tfPath = TfCardProxy.getTFExtStoragePathRootFolder(
								MainApplication.getInstance().getApplicationContext());
						if (tfPath != null) {
							MainApplication.getInstance().setSaveTf(tfPath);
						} else {
							MainApplication.getInstance().setSaveTf("none");
						}
					}
				}).start();
            	// A visible local list refreshes now; a hidden one, or one that is not current, is
            	// flagged to refresh when next shown.
            	if (currentFragment == localFragment) {
            		if (localFragment != null) {
            			if (localFragment.getHidden()) {
            				localFragment.setNeedFresh(true);
            			} else if (localFragment.getVisible()) {
            				localFragment.refreshData();
            			} else {
            				localFragment.setNeedFresh(true);
            			}
            		}
            	} else {
            		if (localFragment != null) {
            			localFragment.setNeedFresh(true);
            		}
            	}
            	// Unmounting while saving to the card stops the pool's downloads.
            	if (action.equals(Intent.ACTION_MEDIA_UNMOUNTED)) {
            		if (getSaveMode() == 1 && actDownloadPool != null) {
            			actDownloadPool.stopDownload();
            		}
            	}
        	}
        }
   }	
    private MyAlertDialog timeDialog;
	private StuManActivityReceiver activityReceiver;
	private ArrayList<String> storageDevicesList = null;
    
    /**
     * Scans the volume paths and takes the first one that is not the primary external storage; at
     * API 23 and below it must also contain "sd". That candidate is returned only if its total
     * space is above zero, otherwise null without trying later paths. For example, with
     * /storage/emulated/0 as primary and /storage/sdcard1 listed after it, the second is returned
     * when it reports space.
     */
    public String getTFExtStoragePathRootFolder(Context context) {
    	  int iExtId;
    	  initStoragePathRootFolder(context);
    	  // 获取可扩展存储上层目录
    	  for (iExtId = 0; iExtId < storageDevicesList.size(); iExtId++) {
    	    if (!storageDevicesList.get(iExtId).equals(Environment.getExternalStorageDirectory().getPath())) {
	    	    if (Build.VERSION.SDK_INT > 23) {
		    	    String path = storageDevicesList.get(iExtId);
					File file = new File(path);
					return file.getTotalSpace() > 0 ? path : null;
				} else {
					if (storageDevicesList.get(iExtId).contains("sd")) {
						String path = storageDevicesList.get(iExtId);
						File file = new File(path);
						return file.getTotalSpace() > 0 ? path : null;
					}
    	        }
    	    }
    	  }
		return null;
    	}
    	    
    	/**
    	 * Rebuilds the list on every call through StorageManager's getVolumePaths method, called
    	 * by reflection. If the lookup or call fails, the list stays empty and the caller returns
    	 * null.
    	 */
    	private void initStoragePathRootFolder(Context context) {
    	  try {
	    	  storageDevicesList = new ArrayList<String>();
    	    StorageManager mStorageManager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
    	    try {
					Method getVolumePathsMethod = StorageManager.class.getMethod("getVolumePaths");
					getVolumePathsMethod.setAccessible(true);
					Object invoke = getVolumePathsMethod.invoke(mStorageManager);
					for (int i = 0; i < ((String[]) invoke).length; i++) {
						storageDevicesList.add(((String[]) invoke)[i]);
						System.out.println(((String[]) invoke)[i]);
					}
				} catch (NoSuchMethodException e) {
					e.printStackTrace();
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				} catch (InvocationTargetException e) {
					e.printStackTrace();
				}
    	  } catch (Exception e) {
    		  e.printStackTrace();
    	  }
    	}
    	
    	/**
    	 * While the local fragment is current and has touches disabled during a search, the back
    	 * key is consumed, so the screen cannot be left mid-load; in every other case the default
    	 * handling runs.
    	 */
    	@Override
    	public boolean onKeyDown(int keyCode, KeyEvent event) {
    	    if (keyCode == KeyEvent.KEYCODE_BACK) {
    	        if (currentFragment != null && localFragment != null) {
    	        	if (currentFragment == localFragment) {
    	        		if (localFragment.getTouch()) {
    	        			return super.onKeyDown(keyCode, event);
    	        		} else {
    	        			return true;
    	        		}
    	        	} else {
    	        		return super.onKeyDown(keyCode, event);
    	        	}
    	        } else {
    	        	return super.onKeyDown(keyCode, event);
    	        }
    	    }

    	    return super.onKeyDown(keyCode, event);
    	}  
    	
}
