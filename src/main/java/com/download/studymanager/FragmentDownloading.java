/*
 * Shows the download list in a grid that a background loop keeps refreshed: the loop polls the
 * IDownloadingListener, and each snapshot reaches the TAdapter by a Runnable posted to the shared
 * handler. The adapter holds two lists built from the same snapshot: the rows it draws, and one
 * map per row, keyed "ResId", "Url" and "Status", that records edit-mode selection. A tap either
 * toggles that selection in edit mode or sends a pause, resume or delete message to the handler,
 * chosen by the row's status. recycle stops the loop and drops the adapter.
 */
package com.download.studymanager;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.download.studymanager.controls.BaseFragment;
import com.download.studymanager.controls.MyProgress;
import com.download.studymanager.controls.StuGenericMotionListener;
import com.download.studymanager.controls.Utils;
import com.download.studymanager.download.DataCleanManager;
import com.download.studymanager.download.DbHelper;
import com.download.studymanager.download.DownloadingItemForUI;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** 下载中列表界面Fragment*/
@SuppressLint("ValidFragment")
public class FragmentDownloading extends BaseFragment {
	
	/********变量声明********/
	private static final String TAG = "FragmentDownloading";
	/**
	 * Target of every message and Runnable this fragment sends. Only the one-argument constructor
	 * sets it, so after the no-argument constructor it stays null.
	 */
	private Handler handler;
	
	private Thread updateThread = null;
	private EditText editView;
	private GridView gridView;
	/**
	 * exit ends the update loop; pause only makes it skip refreshes while set. Both are volatile
	 * because the loop reads them on a pool thread while lifecycle methods write them.
	 */
	private volatile boolean exit = false, pause = false;
	private int selectRefId = -1, searchCurRefId = -1;
	private String searchStr = null;
	
	private boolean isTouchClear = false,isEnterTouch = false;
	private Button editClear;
	private int dataSize = 0;
	private boolean haveGetRes = false;
	private int selectedPosition = -1, selectRefIdRem = -1;
	private TAdapter adapter;
	private Button editButton, deleteButton, allselectButton;
	private int downPostY;
	/**
	 * Volatile because the update loop reads it through isEditMode() to skip refreshes while rows
	 * are being selected.
	 */
	private volatile boolean isEditMode = false;
	private long lastTimes = 0;
	private View parentView;
	private StuGenericMotionListener genericMotionListener;
	/**
	 * Time in milliseconds of the last refresh attempt that passed the throttle. Zero lets the
	 * next attempt through at once, which is why onResume and onHiddenChanged reset it.
	 */
	private long lastUpdateTime = 0;
	/**
	 * -1 means the next setAllSelect selects every row, 1 means it clears them all; anything that
	 * leaves edit mode or drops the selection puts it back to -1.
	 */
	private int selectAllState = -1;
	private boolean hide = false;
	private IDownloadingListener iDataHandler;

	/**
	 * Data source supplied by the host. It gives the rows for a search string, receives the
	 * selection maps on delete, pauses refreshing while getIsCreatFile() is true, and gives the
	 * one speed value shown on downloading rows.
	 */
	public interface IDownloadingListener
	{
		public List<DownloadingItemForUI> getDownloadingItems(String strSearch);
		public void deleteSelectItems(final ArrayList<Map<String, Object>> mlist);
		public boolean getIsCreatFile();
		public long getCurrentSpeed();
	}
	
	public FragmentDownloading() {
		
	}
	
	public FragmentDownloading(Handler handler) {
		this.handler = handler;

	}
	
	public boolean isEditMode(){
		return isEditMode;
	}
	
	/** 创建下载列表界面*/
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		// The inflated view is kept across calls. When it is reused, its old parent's children are
		// removed first, because a View can have only one parent and returning it still attached
		// would fail when the new container adds it.
		if(parentView == null)	{
			 parentView = inflater.inflate(R.layout.fragment_downloading, container, false);		//加载布局

				 gridView = (GridView)parentView.findViewById(R.id.downloading_gridview);

			// These three buttons are looked up in the activity's window, not in this layout, so
			// the cast needs the host activity to be a MainActivity.
			editButton = (Button)((MainActivity)getActivity()).getWindow().findViewById(R.id.edit_download);
			deleteButton = (Button)((MainActivity)getActivity()).getWindow().findViewById(R.id.all_select_downloadbook);
			allselectButton = (Button)((MainActivity)getActivity()).getWindow().findViewById(R.id.delete_downloadbook);
		}	else {
				ViewGroup p = (ViewGroup) parentView.getParent();
				if (p != null) {
					p.removeAllViewsInLayout();
				}
		}
		return parentView;
	}
	
	//启动下载列表显示
	@Override
	public void onStart()
	{
		super.onStart();
		
		// The adapter is created once and attached only if the grid has none, so returning from
		// onStop keeps the rows already shown.
		if(adapter == null)		//为列表设置适配器TAdapter
			adapter = new TAdapter(handler);
		
		if(gridView.getAdapter() == null)
			gridView.setAdapter(adapter);
		//当点击某项时，获取资源id，发送一条消息
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// In edit mode a tap flips the Status of every map whose Url equals the row's
				// source, then redraws so getView shows the new check image.
				if (FragmentDownloading.this.isEditMode()){
					if(adapter.getIsSeleclted(adapter.getItem(position).source)){
						adapter.setSelected(adapter.getItem(position).source, false);
					} else if(!adapter.getIsSeleclted(adapter.getItem(position).source)){
						adapter.setSelected(adapter.getItem(position).source, true);
					}
					adapter.notifyDataSetChanged();
				} else {
					DownloadingItemForUI item = (DownloadingItemForUI) adapter.getItem(position);
					// Outside edit mode the item's status picks the message: finished asks to
					// delete, active or waiting pauses, paused resumes. Nothing is sent when refId
					// is null.
					if(item.status == DbHelper.STATUS_DOWNLOAD_SUCCESS && item.refId != null)		//已完成标记
					{
						Utils.sendMessageWithDetails(handler, MainActivity.MSG_DELETE_DAILOGSHOW,
								item, 0, 0, 0);
					}
					if (item.status == DbHelper.STATUS_DOWNLOADING ||
							item.status == DbHelper.STATUS_WAITNETWORK||
							item.status == DbHelper.STATUS_WAITNETWORKING) {
						if(item.refId != null)		//该资源id不为空
						{
							Utils.sendMessageWithDetails(handler, MainActivity.MSG_DOWNLOAD_PAUSE_OR_CANCEL_DOWN,
									item, 0, 0, 0);
						}
					}
					else if (item.status == DbHelper.STATUS_DOWNLOAD_PAUSED) {
						if(item.refId != null)		//该资源id不为空
						{
							Utils.sendMessageWithDetails(handler, MainActivity.MSG_SKIPBUTTONACTION_DOWN,
									item, 0, 0, 0);
						}
					}
					else if(item.status == DbHelper.STATUS_NOTSTART || item.status == DbHelper.STATUS_DOWNLOAD_PENDING)	{
						if(item.refId != null)		//资源ID不为空
						{
							Utils.sendMessageWithDetails(handler, MainActivity.MSG_DOWNLOAD_PAUSE_OR_CANCEL_DOWN,
									item, 0, 0, 0);
						}
					}
				}
			}
		});
		// Each start leaves edit mode. At this point the adapter may still have no rows, which
		// hides the edit button until a refresh shows it again.
		resetEditMode();
	}
	
	//当前界面在屏幕上可见时即调用该方法
	@Override
	public void onResume()
	{
		// Clearing pause resumes refreshing, and zeroing lastUpdateTime lets the very next loop
		// pass refresh at once.
		pause = false;
		lastUpdateTime = 0;
		selectAllState = -1;
		// At most one loop is started while updateThread is set; recycle clears the field.
		if(updateThread == null)
		{
			initUpdateThread();		//初始化更新线程
			Utils.getExecutor().execute(updateThread);		//加入任务缓存池，并进行调用
		}
		
		super.onResume();
	}
	@Override
	public void onStop()
	{
		super.onStop();
	}
	
	/** 获取更新资源数据 */
	public void updataResourcePromptly(final boolean isSearch)
	{
		// Refreshes at most once per 500 ms. With lastUpdateTime at 10000, a call at 10300 returns
		// (300 < 500) and a call at 10600 goes on.
		if(lastUpdateTime > 0 && (System.currentTimeMillis()-lastUpdateTime)< 500)		//判断更新间隔，若不足0.5s时直接返回
		{
			return;
		}
		// The time is stored before the visibility checks, so a skipped hidden refresh still
		// counts toward the 500 ms window.
		lastUpdateTime = System.currentTimeMillis();
		if (isEditMode() || isHidden()||!isVisible()||getiDataHandler()==null)	//停止更新显示
			return;
		// Runs on the loop's thread. The size of this list decides whether the host is told to
		// show or hide the edit button.
		final List<DownloadingItemForUI> datas = getiDataHandler().getDownloadingItems("");
		if(datas.size()>0)
		{
			handler.obtainMessage(MainActivity.MSG_DOWNLOAD_SHOW_EDITBTN).sendToTarget();
		}
		else
		{
			handler.obtainMessage(MainActivity.MSG_DOWNLOAD_HIDE_EDITBTN).sendToTarget();
		}
		// Only downloading items get a speed. Every such item receives the same single value
		// from getCurrentSpeed().
		for(DownloadingItemForUI item:datas)
		{
			if(item.status == DbHelper.STATUS_DOWNLOADING)
				item.perSize = iDataHandler.getCurrentSpeed();
		}
		// setDataSource and its notifyDataSetChanged run on the handler's thread, not on the
		// loop's.
		handler.post(new Runnable(){
			@Override
			public void run() {
				adapter.setDataSource(datas);		//将更新数据放入列表中
			}
		});
	}
	
	/** 初始化更新线程 */
	private void initUpdateThread()
	{
		// The loop has no sleep. The 500 ms check in updataResourcePromptly paces the real
		// refreshes, and pause or getIsCreatFile() returning true skips them. Only exit ends the
		// loop, since nothing in it reads the interrupt flag.
		updateThread = new Thread(new Runnable(){
			@Override
			public void run()
			{
				while (!exit)
				{
					if(!getiDataHandler().getIsCreatFile()){
						if (!pause) {
							updataResourcePromptly(false);
						}
					}
				}
			}
		});
	}
	
	/**
	 * 延时将列表定位到指定位置
	 */
	private void listviewSetSelection(final int pos, int delayTimes)
	{
		// delayTimes is in milliseconds, the unit postDelayed takes.
		handler.postDelayed(new Runnable(){
			@Override
			public void run()
			{
				gridView.setSelection(pos);		//设置选中位置
			}
		}, delayTimes);
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
		// Pausing stops refreshes while the fragment is not in the foreground, and leaving edit
		// mode keeps a selection from outliving the pause.
		pause = true;
		if(isEditMode)
			resetEditMode();
	}

	/** 释放资源 */
	public void recycle()
	{
		// Both flags are set, so the loop skips any further refresh and ends at its next check.
		// The thread field is cleared even if interrupt throws.
		pause = true;
		exit = true;
		if (null != updateThread)
		{
			try {
				if (updateThread.isAlive())
					updateThread.interrupt();
			} catch (Exception e)
			{
				e.printStackTrace();
			} finally{
				updateThread=null;
			} 

		}
		// The grid lets go of the adapter before it is cleared and dropped. Afterwards
		// setEditMode, changeDownloadPro, setAllSelect and deleteSelect do nothing, and
		// isItemSelect returns false.
		if(gridView != null) {
			gridView.setAdapter(null);
		}
		if(adapter != null) {
			adapter.clear();
		}
		adapter = null;
	}
	
	/** 数据适配器 */
	private class TAdapter extends BaseAdapter
	{
		/**
		 * Rows drawn by getView. setDataSource stores the caller's list itself, not a copy.
		 */
		protected List<DownloadingItemForUI> dataItems = new ArrayList<DownloadingItemForUI>();
		/**
		 * Guards the swap of dataItems together with the rebuild of mlist. The selection queries
		 * and setters don't take it.
		 */
		private Object locker = new Object();
		private Handler mHandler;
		/**
		 * One map per row in dataItems order: ResId is refId, Url is source, Status is a Boolean
		 * selection flag. Lookups go by Url, so rows that share a source are selected together.
		 */
		private ArrayList<Map<String, Object>> mlist = new ArrayList<Map<String, Object>>();

		public TAdapter(Handler handler)
		{
			this.mHandler = handler;
		}
		
		/** 清空数据源 */
		public void clear()
		{
			synchronized (locker)
			{
				dataItems.clear();
				notifyDataSetChanged();
			}
		}

		/** 添加数据 */
		public void setDataSource(List<DownloadingItemForUI> items)
		{
			synchronized (locker)
			{
				dataItems = items;
				notifyDataSetChanged();

				// Each refresh rebuilds every map with Status false, so selections made before it
				// are lost. updataResourcePromptly does not refresh in edit mode, but
				// changeDownloadPro does not check.
				mlist.clear();
				if(items.size() != 0)
				{
					for(int i=0; i<items.size(); i++)
					{
						Map<String, Object> map = new HashMap<String, Object>();
						map.put("ResId", items.get(i).refId);
						map.put("Url", items.get(i).source);
						map.put("Status", false);
						mlist.add(map);
					}
				}
				notifyDataSetChanged();
			}
		}
		
		public int getListSize(){
			return mlist.size();
		}
		public ArrayList<Map<String, Object>> getListData(){
			return mlist;
		}
		/**
		 * Scans all maps and keeps the Status of the last one whose Url matches; the result is
		 * false when none matches.
		 */
		public boolean getIsSeleclted(String url){
			boolean stu = false;
			for(int i=0; i<mlist.size(); i++){
				if(mlist.get(i).get("Url").equals(url)) {
					stu = (Boolean) mlist.get(i).get("Status");
				}
			}
			return stu;
		}
		
		//判断列表项是否全选
		public boolean isAllSelected(){
			// Returns true for an empty list, since no map is there to clear the flag.
			boolean isAll = true;
			for(int i=0; i<mlist.size(); i++){
				if(!(Boolean) mlist.get(i).get("Status")){
					isAll = false;
				}
			}
			return isAll;
		}
		/*判断是否有项被选中*/
		public boolean isItemSelected(){
			// Stops at the first selected map.
			boolean isAll = false;
			for(int i=0; i<mlist.size(); i++){
				if((Boolean) mlist.get(i).get("Status")){
					isAll = true;
					break;
				}
			}
			return isAll;
		}

		/**
		 * Changes every map with a matching Url but does not redraw; callers call
		 * notifyDataSetChanged themselves.
		 */
		public void setSelected(String url, boolean status) {
			for(int i=0; i<mlist.size(); i++){
				if(mlist.get(i).get("Url").equals(url)) {
					mlist.get(i).put("Status", status);
				}
			}
		}
		
		public void setAllSelected() {
			for(int i=0; i<mlist.size(); i++) {
				mlist.get(i).put("Status", true);
			}
		}
		public void setAllUnSelected() {
			for(int i=0; i<mlist.size(); i++) {
				mlist.get(i).put("Status", false);
			}
		}

		/**
		 * Counts dataItems, not mlist; both come from the same list in setDataSource.
		 */
		@Override
		public int getCount() {
			return dataItems.size();
		}

		@Override
		public DownloadingItemForUI getItem(int position) {
			// Returns null for a position past the end instead of throwing.
			return position < dataItems.size() ? dataItems.get(position) : null;
		}

		@Override
		public long getItemId(int pos) {
			// The position is the id, so ids do not stay the same across refreshes.
			return pos ;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder mHolder;
			// A new row inflates its layout and looks up its views once, storing them in the tag;
			// a recycled row reads them back.
			if(convertView == null) {
				mHolder = new ViewHolder();
				convertView = View.inflate(getActivity(), R.layout.downloading_item, null);
				mHolder.select = (ImageView) convertView.findViewById(R.id.img_select);
				mHolder.mImage = (ImageView) convertView.findViewById(R.id.imgCover);
				mHolder.mTextName = (TextView) convertView.findViewById(R.id.bookName);
				mHolder.mProgress = (MyProgress) convertView.findViewById(R.id.downloadbar);
				mHolder.mTextProgress = (TextView) convertView.findViewById(R.id.downprogress);
				mHolder.mTextSpeed = (TextView) convertView.findViewById(R.id.downspeed);
				mHolder.linear = (LinearLayout) convertView.findViewById(R.id.linear_action);
				mHolder.mButton = (ImageView) convertView.findViewById(R.id.btnAction);
				convertView.setTag(mHolder);
			} else {
				mHolder = (ViewHolder) convertView.getTag();
			}
			
			DownloadingItemForUI item = getItem(position);
			if(item == null){
				Toast.makeText(getActivity().getApplicationContext(), "无已下载课件", 0);
			}

			// In edit mode the check image takes the place of the action area: setting_dialog_1
			// when selected, setting_dialog_0 otherwise.
			if(isEditMode()){
				mHolder.select.setVisibility(View.VISIBLE);
				mHolder.linear.setVisibility(View.GONE);
				if(getIsSeleclted(item.source)){
					mHolder.select.setBackgroundResource(R.drawable.setting_dialog_1);
				} else {
					mHolder.select.setBackgroundResource(R.drawable.setting_dialog_0);
				}
			} else {
				mHolder.select.setVisibility(View.GONE);
				mHolder.linear.setVisibility(View.VISIBLE);
			}
					
			mHolder.mTextName.setTextColor(getResources().getColor(R.color.bigword));
			mHolder.mTextProgress.setTextColor(getResources().getColor(R.color.smallword));
			mHolder.mTextSpeed.setTextColor(getResources().getColor(R.color.bigword));
					
			mHolder.mTextName.setText(item.fileName);
			// Shows downloaded/total, each formatted by Utils.getFileSize. The speed is the
			// perSize value, which only downloading rows have refreshed.
			mHolder.mTextProgress.setText(Utils.getFileSize(item.downloaded) +"/"+ Utils.getFileSize(item.total));
			mHolder.mTextSpeed.setText(DataCleanManager.getFormatSpeed(item.perSize));
					
			// The first substring that matches, in this order, picks the cover, so a type holding
			// two names gets the earlier one's image. A null type or no match falls to
			// smallmodule19.
			if(item.module_type != null){
				if(item.module_type.contains("同步全练")) {
					mHolder.mImage.setImageResource(R.drawable.smallmodule01);
				}else if(item.module_type.contains("中学教材全解")){
					mHolder.mImage.setImageResource(R.drawable.smallmodule02);
				}else if(item.module_type.contains("语文全解")){
					mHolder.mImage.setImageResource(R.drawable.smallmodule03);
				}else if(item.module_type.contains("石家庄")){
					mHolder.mImage.setImageResource(R.drawable.smallmodule04);
				}else if(item.module_type.contains("数学全解")){
					mHolder.mImage.setImageResource(R.drawable.smallmodule05);
				}else if(item.module_type.contains("黄冈视频")){
					mHolder.mImage.setImageResource(R.drawable.smallmodule06);
				}else if(item.module_type.contains("启东视频")){
					mHolder.mImage.setImageResource(R.drawable.smallmodule07);
				}else if(item.module_type.contains("海淀视频")){
					mHolder.mImage.setImageResource(R.drawable.smallmodule08);
				}
				else if(item.module_type.contains("黄冈特训")){
					mHolder.mImage.setImageResource(R.drawable.smallmodule09);
				}	else if(item.module_type.contains("单词记忆")){
					mHolder.mImage.setImageResource(R.drawable.smallmodule10);
				}	
				else if(item.module_type.contains("高考试题")||item.module_type.contains("中考精讲")
						||item.module_type.contains("高考精讲")||item.module_type.contains("中考试题")
						||item.module_type.contains("高考视频")||item.module_type.contains("中考视频")){
					mHolder.mImage.setImageResource(R.drawable.smallmodule11);
				}	else if(item.module_type.contains("课本点读")){
					mHolder.mImage.setImageResource(R.drawable.smallmodule12);
				}	else if(item.module_type.contains("口语评测")){
					mHolder.mImage.setImageResource(R.drawable.smallmodule13);
				}	else if(item.module_type.contains("名校课堂")){
					mHolder.mImage.setImageResource(R.drawable.smallmodule14);
				}	else if(item.module_type.contains("趣味故事")){
					mHolder.mImage.setImageResource(R.drawable.smallmodule15);
				}	else if(item.module_type.contains("小歌手")){
					mHolder.mImage.setImageResource(R.drawable.smallmodule16);
				}	else if(item.module_type.contains("英语全解")){
					mHolder.mImage.setImageResource(R.drawable.smallmodule17);
				}	else if(item.module_type.contains("名师辅导班")){
					mHolder.mImage.setImageResource(R.drawable.smallmodule18);
				}	else if(item.module_type.contains("奥数训练班")){
					mHolder.mImage.setImageResource(R.drawable.smallmodule20);
				}	else if(item.module_type.contains("全品视频")){
					mHolder.mImage.setImageResource(R.drawable.smallmodule21);
				}	else if(item.module_type.contains("动漫教学")){
					mHolder.mImage.setImageResource(R.drawable.smallmodule22);
				}	else if(item.module_type.contains("趣味积木")){
					mHolder.mImage.setImageResource(R.drawable.smallmodule23);
				}	else if(item.module_type.contains("准备上小学")){
					mHolder.mImage.setImageResource(R.drawable.smallmodule24);
				}	else if(item.module_type.contains("拍拍鼓")){
					mHolder.mImage.setImageResource(R.drawable.smallmodule25);
				}	else if(item.module_type.contains("曲一线教辅")){
					mHolder.mImage.setImageResource(R.drawable.smallmodule26);
				}	else{
					mHolder.mImage.setImageResource(R.drawable.smallmodule19);
				}
			}	else{
				mHolder.mImage.setImageResource(R.drawable.smallmodule19);
			}
					
			if(!mHolder.mProgress.isShown()) {
				mHolder.mProgress.setVisibility(View.VISIBLE);
			}
					
			// Max is total scaled against itself, and progress is downloaded scaled against the
			// same total, so both sit on one scale.
			mHolder.mProgress.setMax(Utils.getSizeInProgress(item.total, item.total));
			mHolder.mProgress.setProgress(Utils.getSizeInProgress(item.downloaded, item.total));
					
			// The button image follows status: not started and pending show wait, downloading shows
			// pause, paused shows continue, success shows success with the button disabled, and any
			// other value shows retry. The _sel variants are used when isSelect is set. A recycled
			// row's button is enabled again first.
			mHolder.mButton.setEnabled(true);
			if(item.status == DbHelper.STATUS_NOTSTART || item.status == DbHelper.STATUS_DOWNLOAD_PENDING)	{
				if(item.isSelect)
					mHolder.mButton.setBackgroundResource(R.drawable.selector_btnwait_sel);
				else
					mHolder.mButton.setBackgroundResource(R.drawable.selector_btnwait);
			}	else if(item.status == DbHelper.STATUS_DOWNLOADING){
				if(item.isSelect)
					mHolder.mButton.setBackgroundResource(R.drawable.selector_btnpause_sel);
				else
					mHolder.mButton.setBackgroundResource(R.drawable.selector_btnpause);
			}	else if(item.status == DbHelper.STATUS_DOWNLOAD_PAUSED){
				if(item.isSelect)
					mHolder.mButton.setBackgroundResource(R.drawable.selector_btncontinue_sel);
				else
					mHolder.mButton.setBackgroundResource(R.drawable.selector_btncontinue);
			}	else if(item.status == DbHelper.STATUS_DOWNLOAD_SUCCESS) {
				if(item.isSelect)
					mHolder.mButton.setBackgroundResource(R.drawable.bt_success2);
				else
					mHolder.mButton.setBackgroundResource(R.drawable.bt_success);
				mHolder.mButton.setEnabled(false);
			}	else {
				if(item.isSelect)
					mHolder.mButton.setBackgroundResource(R.drawable.selector_btnretry_sel);
				else
					mHolder.mButton.setBackgroundResource(R.drawable.selector_btnretry);
				mHolder.mButton.setEnabled(true);
			}
			return convertView;
		}
		
		/**
		 * Views of one row, looked up once and kept in the row's tag.
		 */
		private class ViewHolder 
		{
			ImageView select;
			ImageView mImage;
			TextView mTextName;
			MyProgress mProgress;
			TextView mTextProgress;
			TextView mTextSpeed;
			LinearLayout linear;
			ImageView mButton;
		}
	}
	
	/** 切换编辑模式*/
	public void setEditMode(boolean isEditMode){
		// Redraws so every row switches between the check image and the action area.
		this.isEditMode = isEditMode;
		if(adapter != null){
			adapter.notifyDataSetChanged();
		}
	}
	
	/**重置编辑模式*/
	public void resetEditMode() {
		// Does nothing while the fragment is hidden. Otherwise it leaves edit mode, asks the host
		// to dismiss the delete dialog and clears every selection. It then shows the edit button
		// only when there are rows and hides the other two buttons.
		if(!isHidden()){
			setEditMode(false);
			handler.obtainMessage(MainActivity.MSG_DISMISS_DELDIALOG).sendToTarget();
				selectAllState = -1;
				adapter.setAllUnSelected();
				if(adapter.getCount() > 0) {
					editButton.setVisibility(View.VISIBLE);
				} else {
					editButton.setVisibility(View.GONE);
				}
				deleteButton.setVisibility(View.GONE);
				allselectButton.setVisibility(View.GONE);
		}
	}
	
	/** 删除选中条目 */
	public void deleteSelect() {
		if(adapter != null) {
			// The whole map list is passed, selected and unselected alike, so the listener must
			// read each Status itself. Nothing is sent when the list is empty or no listener is
			// set, but edit mode ends either way.
			final ArrayList<Map<String, Object>> mlist = adapter.getListData();
			if(mlist.size()> 0) {
				if(iDataHandler!=null)
					iDataHandler.deleteSelectItems(mlist);
			}
			setEditMode(false);
			selectAllState = -1;
		}
	}


	/**	判断是否有相应选中项*/
	public boolean isItemSelect(){
		boolean ret = false;
		if(adapter != null){
			if(adapter.isItemSelected()){
				ret = true;
			} else {
				ret = false;
			}
		}
		return ret;
	}

	@Override
	public void onHiddenChanged(final boolean hidden) {
		super.onHiddenChanged(hidden);
		// Zeroing lastUpdateTime lets the first loop pass after the fragment is shown refresh
		// without waiting out the 500 ms.
		hide = hidden;
		lastUpdateTime = 0;
		if(!hidden){
			resetEditMode();
		}
	}

	public void setEditButtonVisible(boolean isVisible) {
		// Outside edit mode only; while rows are being selected the button is left as it is.
		if(!isEditMode()){
			if(editButton != null){
				if(isVisible) {
					editButton.setVisibility(View.VISIBLE);
				} else {
					editButton.setVisibility(View.GONE);
				}
			}
		}
	}
	
	public void changeDownloadPro(List<DownloadingItemForUI> datas){
		if(adapter != null){
			// Fills the speed the same way the loop does, but without the throttle, the visibility
			// or edit-mode checks, or posting to the handler, so setDataSource runs on the
			// caller's thread.
			int size=datas.size();
			for(int i=0;i<size;i++){
				if(datas.get(i).status == DbHelper.STATUS_DOWNLOADING)
					datas.get(i).perSize = iDataHandler.getCurrentSpeed();
			}
			adapter.setDataSource(datas);
		}
	}
	
	public void setAllSelect(){
		if(adapter != null){
			// Toggles by this field, not by the rows: from -1, the first call selects all and sets
			// 1, and the second clears all and sets -1. After single taps it still does whatever
			// the field says.
			if(selectAllState == -1){
				adapter.setAllSelected();
				selectAllState = 1;
				adapter.notifyDataSetChanged();
			} else {
				adapter.setAllUnSelected();
				selectAllState = -1;
				adapter.notifyDataSetChanged();
			}
		}
	}
	
	public IDownloadingListener getiDataHandler() {
		return iDataHandler;
	}

	public void setiDataHandler(IDownloadingListener iDataHandler) {
		this.iDataHandler = iDataHandler;
	}
}
