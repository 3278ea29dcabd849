/*
 * Binds a list of DownItem download records to rows that show the name, update time, ISBN,
 * edition, a module icon and a status button. The caller supplies the list through setResource and
 * a Handler through the constructor. getView fills each recycled row and attaches a click listener
 * that reads the item's status at tap time and posts a MainActivity message, carrying the item, to
 * that Handler. Taps are debounced by one timestamp shared by every row. Download and update taps
 * are also recorded as Countly events with the search page as their source.
 */
package com.download.studymanager;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.download.studymanager.download.DbHelper;
import com.download.studymanager.download.DownItem;
import com.lorsaza.statisticsdk.sdk.Countly;

import java.util.ArrayList;

import org.json.JSONArray;

public class AllAdapter extends BaseAdapter {
	@SuppressWarnings("unused")
	private JSONArray mArray;
	/**
	 * Used only to get a LayoutInflater when a new row has to be inflated.
	 */
	private Context mContext;
	/**
	 * Starts empty, so getCount returns 0 before the first setResource call.
	 */
	private ArrayList<DownItem> mlist = new ArrayList<DownItem>();

	/**
	 * Receives every message a button tap produces, each with the tapped DownItem as its obj.
	 */
	private Handler mHandler;
	/**
	 * Time in milliseconds of the last accepted tap on any row of this adapter; the initial 0 lets
	 * the first tap through.
	 */
	private long lastTimes = 0;

	public AllAdapter(Context context, Handler handler) {
		mContext = context;
		mHandler = handler;
	}

	/**
	 * Keeps the caller's list object itself rather than a copy, so later changes the caller makes
	 * to it show up on the next refresh; notifyDataSetChanged makes the list view rebind its rows.
	 */
	public void setResource(ArrayList<DownItem> newlist) {
		mlist = newlist;
		this.notifyDataSetChanged();
	}

	/**
	 * Returns the same list object the adapter displays, so edits made through it change the rows
	 * after the next notifyDataSetChanged.
	 */
	public ArrayList<DownItem> getResourse() {
		return mlist;
	}

	@Override
	public int getCount() {
		return mlist.size();
	}

	@Override
	public DownItem getItem(int position) {
		// Returns null only for an empty list; a position past the end of a non-empty list still
		// throws from ArrayList.get.
		if (mlist.size() == 0) {
			return null;
		}
		return mlist.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0, so the list view cannot tell rows apart by id.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// Child views are looked up only when a row is first inflated; a recycled row reuses the
		// ViewHolder kept in its tag, so findViewById runs once per inflated view.
		if (convertView == null) {
			holder = new ViewHolder();
			// With a null root, the layout's own root layout parameters are not resolved against a
			// parent.
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.download_book_info_item, null);
			holder.itemName = (TextView) convertView
					.findViewById(R.id.download_book_info_item_name);
			holder.itemImage = (ImageView) convertView
					.findViewById(R.id.download_book_info_item_icon);
			holder.itemEditionInfo = (TextView) convertView
					.findViewById(R.id.download_book_info_item_publish);
			holder.itemUpTime = (TextView) convertView
					.findViewById(R.id.download_book_info_item_update_time);
			holder.itemBarCode = (TextView) convertView
					.findViewById(R.id.download_book_info_item_size);
			holder.button = (Button) convertView
					.findViewById(R.id.download_book_info_item_download_btn);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		final DownItem item = mlist.get(position);
		// A null entry skips all binding, so the row keeps the texts and listener from its
		// previous use.
		if (item != null) {
			holder.itemName.setText(item.fileName);
			holder.itemUpTime.setText("更新时间：" + item.getUpTime());
			holder.itemBarCode.setText("ISBN : " + item.barcode);
			holder.itemEditionInfo.setText("出版信息 : " + item.edition);
			holder.module_type = item.moduleType;
			// Joins the fixed base address with the item's relative url; the result is kept only
			// on the holder.
			holder.itemBinUrl = "http://data.example/" + item.url;

			holder.book_id = item.refId;
			// The icon comes from the first module name found inside moduleType, tested top to
			// bottom; for example, a moduleType containing both 同步全练 and 数学全解 gets bigmodule01,
			// because that test comes first.
			if (holder.module_type != null) {
				if (holder.module_type.contains("同步全练")) {
					holder.itemImage.setImageResource(R.drawable.bigmodule01);
				} else if (holder.module_type.contains("中学教材全解")) {
					holder.itemImage.setImageResource(R.drawable.bigmodule02);
				} else if (holder.module_type.contains("语文全解")) {
					holder.itemImage.setImageResource(R.drawable.bigmodule03);
				} else if (holder.module_type.contains("石家庄")) {
					holder.itemImage.setImageResource(R.drawable.bigmodule04);
				} else if (holder.module_type.contains("数学全解")) {
					holder.itemImage.setImageResource(R.drawable.bigmodule05);
				} else if (holder.module_type.contains("黄冈视频")) {
					holder.itemImage.setImageResource(R.drawable.bigmodule06);
				} else if (holder.module_type.contains("启东视频")) {
					holder.itemImage.setImageResource(R.drawable.bigmodule07);
				} else if (holder.module_type.contains("海淀视频")) {
					holder.itemImage.setImageResource(R.drawable.bigmodule08);
				} else if (holder.module_type.contains("黄冈特训")) {
					holder.itemImage.setImageResource(R.drawable.bigmodule09);
				} else if (holder.module_type.contains("单词记忆")) {
					holder.itemImage.setImageResource(R.drawable.bigmodule10);
				} else if (holder.module_type.contains("高考试题")
						|| holder.module_type.contains("中考精讲")
						|| holder.module_type.contains("高考精讲")
						|| holder.module_type.contains("中考试题") ||
						holder.module_type.contains("高考视频") ||
						holder.module_type.contains("中考视频")) {
					// Any one of the six names in the test above selects this shared icon.
					holder.itemImage.setImageResource(R.drawable.bigmodule11);
				} else if(holder.module_type.contains("课本点读")) {
					holder.itemImage.setImageResource(R.drawable.bigmodule12);
				} else if(holder.module_type.contains("口语评测")) {
					holder.itemImage.setImageResource(R.drawable.bigmodule13);
				} else if(holder.module_type.contains("名校课堂")) {
					holder.itemImage.setImageResource(R.drawable.bigmodule14);
				} else if(holder.module_type.contains("趣味故事")) {
					holder.itemImage.setImageResource(R.drawable.bigmodule15);
				} else if(holder.module_type.contains("小歌手")) {
					holder.itemImage.setImageResource(R.drawable.bigmodule16);
				} else if(holder.module_type.contains("英语全解")) {
					holder.itemImage.setImageResource(R.drawable.bigmodule17);
				} else if(holder.module_type.contains("名师辅导班")) {
					holder.itemImage.setImageResource(R.drawable.bigmodule18);
				} else if(holder.module_type
						.contains("奥数训练班")) {
					holder.itemImage.setImageResource(R.drawable.bigmodule20);// 奥数训练班
				} else if(holder.module_type
						.contains("全品视频")) {
					holder.itemImage.setImageResource(R.drawable.bigmodule21);
				} else if(holder.module_type
						.contains("动漫教学")) {
					holder.itemImage.setImageResource(R.drawable.bigmodule22);
				} else if(holder.module_type
						.contains("趣味积木")) {
					holder.itemImage.setImageResource(R.drawable.bigmodule23);
				} else if(holder.module_type
						.contains("准备上小学")) {
					holder.itemImage.setImageResource(R.drawable.bigmodule24);
				} else if(holder.module_type
						.contains("拍拍鼓")) {
					holder.itemImage.setImageResource(R.drawable.bigmodule25);
				} else if(holder.module_type
						.contains("曲一线教辅")) {
					holder.itemImage.setImageResource(R.drawable.bigmodule26);
				} else {
					// bigmodule19 is the fallback both for a moduleType containing none of the
					// names and, below, for a null moduleType.
					holder.itemImage.setImageResource(R.drawable.bigmodule19);
				}
			} else {
				holder.itemImage.setImageResource(R.drawable.bigmodule19);
			}

			// Only a finished download makes the button unclickable. Not started and pending share
			// one label, as do the two network waits. Unknown statuses, including -1, show the
			// same label as a deleted task.
			switch (item.status) {
			case DbHelper.STATUS_NOTSTART:
				holder.button.setClickable(true);
				holder.button.setText("等待中");
				break;
			case DbHelper.STATUS_DOWNLOADING:
				holder.button.setClickable(true);
				holder.button.setText("下载中");
				break;
			case DbHelper.STATUS_DOWNLOAD_PENDING:
				holder.button.setClickable(true);
				holder.button.setText("等待中");
				break;
			case DbHelper.STATUS_DOWNLOAD_PAUSED:
				holder.button.setClickable(true);
				holder.button.setText("继续");
				break;
			case DbHelper.STATUS_DOWNLOAD_SUCCESS:
				holder.button.setClickable(false);
				holder.button.setText("已下载");
				break;
			case DbHelper.STATUS_HAVE_DELETE:
				holder.button.setClickable(true);
				holder.button.setText("下载");
				break;
			case DbHelper.STATUS_HAVE_UPDATA:
				holder.button.setClickable(true);
				holder.button.setText("有更新");
				break;
			case DbHelper.STATUS_WAITNETWORK:
				holder.button.setClickable(true);
				holder.button.setText("暂停中");
				break;
			case DbHelper.STATUS_WAITNETWORKING:
				holder.button.setClickable(true);
				holder.button.setText("暂停中");
				break;
			default:
				holder.button.setClickable(true);
				holder.button.setText("下载");
				break;
			}

			// Each bind replaces the previous listener, so a recycled button acts only on the item
			// it now shows; item is captured as final and its status is read when tapped, not when
			// bound, so a status changed without a rebind decides the action instead of the label.
			holder.button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Drops a tap that comes less than 200 ms after the last accepted tap on any
					// row: with a tap accepted at 1000 ms, one at 1150 ms is dropped, and one at
					// 1200 ms is accepted and becomes the new mark.
					if (System.currentTimeMillis() - lastTimes >= 200) {
						lastTimes = System.currentTimeMillis();
						// An item with status -1 starts a download only when it has a refId;
						// sourceFrom and actionType are written onto the item itself after the
						// message is posted and before the event is recorded.
						if (item.status == -1) {
							if (item.refId != null) {
								mHandler.obtainMessage(MainActivity.MSG_CLICK_DOWNLOAD, item).sendToTarget();
								item.sourceFrom = "搜索页面";
								item.actionType = "下载";
								Countly.sharedInstance().recordEvent("downLoadCenter", item.getProperties(),Countly.CountlyEventType.DATA_VIEW);
							}
						} else if (item.status == DbHelper.STATUS_HAVE_UPDATA) {
							// An item with an update is sent for download without any refId check
							// and is then tracked as an update from the search page.
							mHandler.obtainMessage(MainActivity.MSG_CLICK_DOWNLOAD, item).sendToTarget();
							item.sourceFrom = "搜索页面";
							item.actionType = "更新";
							Countly.sharedInstance().recordEvent("downLoadCenter", item.getProperties(),Countly.CountlyEventType.DATA_VIEW);
						} else if (item.status == DbHelper.STATUS_DOWNLOAD_SUCCESS) {
						}

						// This chain runs after the one above on the same status, and each branch
						// needs a refId: running, network-waiting, not-started and pending items
						// all post the pause-or-cancel message, while a paused item posts
						// MSG_SKIPBUTTONACTION. A finished item matches neither chain and posts
						// nothing.
						if (item.status == DbHelper.STATUS_DOWNLOADING
								|| item.status == DbHelper.STATUS_WAITNETWORK
								|| item.status == DbHelper.STATUS_WAITNETWORKING) {
							if (item.refId != null) {
								mHandler.obtainMessage(MainActivity.MSG_DOWNLOAD_PAUSE_OR_CANCEL, item).sendToTarget();
							}
						} else if (item.status == DbHelper.STATUS_DOWNLOAD_PAUSED) {
							if (item.refId != null) {
								mHandler.obtainMessage(MainActivity.MSG_SKIPBUTTONACTION, item).sendToTarget();
							}
						} else if (item.status == DbHelper.STATUS_NOTSTART
								|| item.status == DbHelper.STATUS_DOWNLOAD_PENDING) {
							if (item.refId != null) {
								mHandler.obtainMessage(MainActivity.MSG_DOWNLOAD_PAUSE_OR_CANCEL, item).sendToTarget();
							}
						}
					}
				}
			});
		}
		return convertView;
	}

	/**
	 * Holds the row's child views in the row's tag; the three strings record the bound item's
	 * module type, refId and full url.
	 */
	private class ViewHolder {
		TextView itemName;
		ImageView itemImage;
		TextView itemEditionInfo;
		TextView itemUpTime;
		TextView itemBarCode;
		Button button;
		String module_type;
		String book_id;
		String itemBinUrl;
	}
}
