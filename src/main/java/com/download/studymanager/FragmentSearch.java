/*
 * Shows search results as a grid of downloadable items, fetched one page at a time through
 * HttpUtils.requesSearchBook. setKey clears the rows and asks for page 1. The response listener
 * parses each page, reuses any stored download task with the same bin_url, appends the rows to
 * mListItems and hands the whole list to the adapter. When the grid is scrolled to its end,
 * callBack asks for the next page until a short page sets isEnd. Download state is pushed in by
 * url through setItemStatus or by refId through refreshData, and a clicked row is sent to the
 * handler.
 */
package com.download.studymanager;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.toolbox.NetworkImageView;
import com.download.studymanager.controls.AutoLoadListener;
import com.download.studymanager.controls.BaseFragment;
import com.download.studymanager.controls.Utils;
import com.download.studymanager.download.DbHelper;
import com.download.studymanager.download.DownItem;
import com.download.studymanager.download.HttpUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("ValidFragment")
public class FragmentSearch extends BaseFragment {
	/**
	 * Holds the grid, its adapter and the count label; it is created once and kept, so a
	 * re-created view reuses the same widgets and adapter.
	 */
	private ViewHolder holder;
	private String mEditText;
	private Handler handler;
	private View parentView;
	private Context mContext;
	private DbHelper mHelper;
	private static final String TAG = "FragmentSearch";
	private int selectedPosition = -1;
	private boolean isAgain = false;
	/**
	 * Every row for the current key across all pages loaded so far. Grid positions index straight
	 * into it, so the click handler and the adapter depend on the same order.
	 */
	ArrayList<DownItem> mListItems = new ArrayList<DownItem>();
	private Boolean isEnd;
	private LinearLayout canFindView;
	private LinearLayout noFindView;
    /**
     * Page to fetch next; setKey resets it to 1 and each auto-load adds one before requesting.
     */
    private int mPage=1;
    private String mKey="";
    /**
     * Never reassigned in this class, so every request sends an empty module.
     */
    private String module="";
    public FragmentSearch(){
    	
    }
	public FragmentSearch(Handler handler, DbHelper helper) {
		this.handler = handler;
		this.mHelper = helper;
	}

	/**
	 * Starts a new search: rows, key and page are reset before page 1 is requested, so the new
	 * key's results are not appended to the old ones.
	 */
	public void setKey(String key) {
		mListItems.clear();
		if (holder != null && holder.mAdapter != null) {
			holder.mAdapter.setResource(mListItems); // the grid drops the old key's rows at once
		}
		mKey=key;
		mPage=1;
		request(module, key, mPage);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// 复用已创建的视图时保留原有的控件引用
		if (holder == null) {
			holder = new ViewHolder();
		}
		mContext = getActivity();
		// The layout is inflated once. On later calls the same view is detached from its old
		// parent, because Android refuses to add a view that already has a parent.
		if (parentView == null) {
			parentView = inflater.inflate(R.layout.not_find_book, container, false);
			canFindView=(LinearLayout) parentView.findViewById(R.id.find_book);
			noFindView=(LinearLayout) parentView.findViewById(R.id.not_find);
			holder.gridView = (GridView) canFindView.findViewById(R.id.search_find_book);
			holder.countTextView = (TextView) canFindView.findViewById(R.id.search_book_count);
		} else {
			ViewGroup p = (ViewGroup) parentView.getParent();
			if (p != null) {
				p.removeView(parentView);
			}
		}
		// A new scroll listener is attached on every call, and it runs callBack when the grid
		// reaches its end.
		AutoLoadListener autoLoadListener = new AutoLoadListener(callBack);
		holder.gridView.setOnScrollListener(autoLoadListener);
		holder.gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Sends the clicked row as message 291; position maps directly into mListItems,
				// the same list the adapter shows.
				handler.obtainMessage(291, mListItems.get(position)).sendToTarget();

			}
		});
		return parentView;
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	AutoLoadListener.AutoLoadCallBack callBack = new AutoLoadListener.AutoLoadCallBack() {

		@Override
		public void execute() {

			// isEnd is a boxed Boolean that stays null until the first page with results arrives.
			// AutoLoadListener calls this only when the grid has rows, which that page brings.
			if (!isEnd) {
				mPage++;
				request(module, mKey, mPage);
				Toast.makeText(mContext, "正在加载更多的内容", Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(mContext, "已无更多课件", Toast.LENGTH_SHORT).show();
			}
		}
	};

	/**
	 * Fetches one page. The listener appends to mListItems rather than replacing it, so the pages
	 * stack up in order.
	 */
	private void request(String module, String key, int page) {
		HttpUtils.requesSearchBook(module, key, page, new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {
				if(response!=null){
				if (response.optString("msg").equals("success")) {
					try {
						JSONObject data = response.getJSONObject("data");
						canFindView.setVisibility(View.VISIBLE);
						noFindView.setVisibility(View.GONE);
						JSONArray res = data.getJSONArray("res");
						// Page size is taken as 20: a full page of 20 rows leaves isEnd false so
						// scrolling asks for more, while a page of 7 sets isEnd true and ends
						// paging.
						if (res.length() > 0) {
							int length = res.length();
							if (length < 20) { // 没有更多书籍了
								isEnd = true;
							} else {
								isEnd = false;
							}
							for (int i = 0; i < length; i++) {
								JSONObject mObj = res.getJSONObject(i);
								JSONObject fileObj = mObj.getJSONObject("file");
								if (fileObj.has("machine_url")) {// 跳过没有machine_url字段的资源
									String url = fileObj.getString("bin_url");
									// A stored task for the same bin_url wins over the server
									// entry, so its download status is shown. A finished task
									// whose file is gone is deleted and rebuilt as a
									// new, not-downloaded item.
									if (mHelper.findTask(url) != null) {
										DownItem ditem = mHelper.findTask(fileObj.getString("bin_url"));
										// A stored task that has not finished is shown as stored,
										// without checking its file.
										if (ditem.status != DbHelper.STATUS_DOWNLOAD_SUCCESS) {
											mListItems.add(ditem);
											continue;
										}
										// The path is a plain concatenation, so a savePath of
										// "dir/" and a fileName of "a.pdf" give "dir/a.pdf".
										String path = ditem.savePath + ditem.fileName;
										File file = new File(path);
										if (file.exists()) {
											mListItems.add(ditem);
											continue;
										} else {
											mHelper.deleteTask(ditem.url, false);
										}
									}
									DownItem item = new DownItem();
									// id -1 and status -1 mark a row with no stored task;
									// setItemStatus and refreshData later update its status.
									item.id = -1;
									if (mObj.has("_id")) {
										item.refId = mObj.getString("_id");
									}
									if (fileObj.has("bin_url")) {
										item.url = fileObj.getString("bin_url");
									}
									if (fileObj.has("machine_url")) {
										item.machine_url = fileObj.getString("machine_url");
										item.savePath = fileObj.getString("machine_url");
									}

									// The file name is the formatted name, a dot and the server
									// suffix; the module check below swaps the suffix for ".zip"
									// when the module contains that literal.
									item.fileName = Utils.formatString(mObj.getString("name")) + "." + fileObj.getString("suffix");
									if (fileObj.has("size")) {
										item.fileSize = Integer.parseInt("" + fileObj.getLong("size"));
									}
									if (fileObj.has("module")) {
										item.moduleType = fileObj.getString("module");
									}
									if (fileObj.has("module")) {
										item.moduleType = fileObj.getString("module");
										if (item.moduleType.contains("小歌手")) {
											item.fileName = Utils.formatString(mObj.getString("name")) + ".zip";
										}
									}
									item.status = -1;
									item.startTime = 0;
									item.endTime = 0;
									if (mObj.has("edition_times")) {
										item.editionTimes = mObj.optString("edition_times");
									}
									if (mObj.has("printing_times")) {
										item.printingTimes = mObj.optString("printing_times");
									}
									if (mObj.has("update_time")) {
										// optLong gives 0 when the value cannot be read as a
										// number, so the text passed to Utils.ChangeTime is at
										// least "0".
										String cString = mObj.optLong("update_time") + "";
										if (!TextUtils.isEmpty(cString)) {
											item.upTime = Utils.ChangeTime(cString);
										}
									}
									if (mObj.has("press")) {
										item.edition = mObj.getString("press");
									}
									if (mObj.has("grade")) {
										item.grade = mObj.getString("grade");
									}
									if (mObj.has("subject")) {
										item.subject = mObj.getString("subject");
									}
									if (mObj.has("edition")) {
										// edition may be an object with a name or a plain value;
										// for a plain value the press text becomes the edition
										// name.
										JSONObject editionObject = mObj.optJSONObject("edition");
										if (editionObject != null) {
											item.editionName = editionObject.getString("name");
										} else {
											item.editionName = item.edition;
										}
									}

									mListItems.add(item);

								}
							}
							// The adapter is created on the first page that has rows and is reused
							// afterwards, so later pages only hand it the longer list.
							if (holder.mAdapter == null) {
								holder.mAdapter = new AllAdapter(mContext, handler);
								holder.gridView.setAdapter(holder.mAdapter);
								holder.gridView.setDescendantFocusability(GridView.FOCUS_AFTER_DESCENDANTS);
							}

							holder.mAdapter.setResource(mListItems);
							if (mListItems.size() > 0) {
								if (holder.countTextView != null) {
									holder.countTextView.setVisibility(View.VISIBLE);
									// The count is the total over all loaded pages, not this
									// page's size: two full pages show 40.
									holder.countTextView.setText("一共为您搜索到" + mListItems.size() + "份课件");
								}
							} else {
								if (holder.countTextView != null) {
									holder.countTextView.setVisibility(View.GONE);
								}
							}

							// Skipped when the fragment is detached, so a late response sends no
							// message.
							if (isAdded()) {
								handler.obtainMessage(MainActivity.MSG_HIDE_SOFTINPUT).sendToTarget();
							}

						} else if (mPage == 1) { // a new key with no results
							canFindView.setVisibility(View.GONE);
							noFindView.setVisibility(View.VISIBLE);
						}
					} catch (JSONException e) {
						e.printStackTrace();
						canFindView.setVisibility(View.GONE);
						noFindView.setVisibility(View.VISIBLE);
					}
				} else {

					// Error codes 6005 and 6003 reach the activity as MSG_SHOW_TIMEDIALOG and
					// MSG_NET_FAIL; every non-success reply also shows the not-found view.
					if (response.optString("errno").equals("6005")) {
						Utils.sendMessageWithDetails(handler, MainActivity.MSG_SHOW_TIMEDIALOG, null, 0, 0, 0);
					}else if(response.optString("errno").equals("6003")){
						Utils.sendMessageWithDetails(handler, MainActivity.MSG_NET_FAIL, null, 0, 0, 0);
					} 
					canFindView.setVisibility(View.GONE);
					noFindView.setVisibility(View.VISIBLE);
				}
				}else{
					canFindView.setVisibility(View.GONE);
					noFindView.setVisibility(View.VISIBLE);
				}

			}
		});

	}

	/**
	 * Sets the status on every adapter row with this url, then hands the same list back so the
	 * grid redraws. It does nothing before the adapter exists.
	 */
	public void setItemStatus(String url, int status) {
		if (holder != null) {
			if (holder.mAdapter != null) {
				ArrayList<DownItem> newlist = holder.mAdapter.getResourse();
				for (DownItem item : newlist) {
					if (item.url.equals(url)) {
						item.status = status;
					}
				}
				holder.mAdapter.setResource(newlist);
			}
		}
	}

	/**
	 * Copies the status from items onto rows with the same refId and redraws only if at least one
	 * status changed. With no rows or no adapter it does nothing.
	 */
	public void refreshData(List<DownItem> items) {
		if (mListItems.size() > 0) {
			if (holder.mAdapter != null) {
				boolean needFresh = false;
				for (DownItem mItem : mListItems) {
					for (DownItem innerItem : items) {
						if (mItem.refId.equals(innerItem.refId)) {
							if (mItem.status != innerItem.status) {
								mItem.status = innerItem.status;
								needFresh = true;
							}
						}
					}
				}
				if (needFresh) {
					holder.mAdapter.setResource(mListItems);
				}
			}
		}
	}
public void hideSoft(){
}
	private class ViewHolder {
		GridView gridView;
		NetworkImageView bookImage;
		TextView bookNameTextView;
		TextView sizeTextView;
		TextView editionInfoTextView;
		Button allDownloadBtn;
		ImageView titleImage;
		String book_id;
		int subject;
		TextView subjectName;
		TextView pubinfo;
		TextView notHaveMore;
		AllAdapter mAdapter;
		TextView countTextView;

	}

}
