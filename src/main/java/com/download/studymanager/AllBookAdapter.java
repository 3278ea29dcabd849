/*
 * Binds a list of DownItem records to download rows that show the name, update time, formatted
 * size, edition, a module icon and a status button, and routes button taps to a Handler supplied
 * by the caller. setResource and clearData change the list and trigger a rebind. getView fills
 * each recycled row, replaces missing text fields on the item itself, and attaches a listener that
 * reads the item's status at tap time. Each accepted tap posts MainActivity messages carrying the
 * item through Utils.sendMessageWithDetails, and download, update and open actions are recorded as
 * Countly events with the recommend page as their source. One timestamp shared by all rows
 * debounces the taps.
 */
package com.download.studymanager;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.download.studymanager.controls.Utils;
import com.download.studymanager.download.DataCleanManager;
import com.download.studymanager.download.DbHelper;
import com.download.studymanager.download.DownItem;
import com.lorsaza.statisticsdk.sdk.Countly;

import java.util.ArrayList;

import org.json.JSONArray;

public class AllBookAdapter extends BaseAdapter {
	@SuppressWarnings("unused")
	private JSONArray mArray;
	/**
	 * Used only to get a LayoutInflater when a new row has to be inflated.
	 */
	private Context mContext;
	/**
	 * Starts empty, so getCount is 0 and getItem returns null before setResource is called.
	 */
	private ArrayList<DownItem> mlist = new ArrayList<DownItem>();
	private Handler mHandler;
	/**
	 * Time in milliseconds of the last accepted tap on any row; the initial 0 lets the first tap
	 * through.
	 */
	private long lastTimes = 0;
	private static final String Tag = "AllBookAdapter";

	public AllBookAdapter(Context context, Handler handler) {
		mContext = context;
		mHandler = handler;
	}

	/**
	 * Keeps the caller's list object rather than a copy, then has the list view rebind every
	 * visible row.
	 */
	public void setResource(ArrayList<DownItem> newlist) {
		mlist = newlist;
		this.notifyDataSetChanged();
	}

	/**
	 * Clears the list in place; after setResource this is the caller's own list object, so the
	 * caller's list is emptied too.
	 */
	public void clearData() {
		mlist.clear();
		notifyDataSetChanged();
	}

	/**
	 * Returns the same list object the adapter displays, so edits made through it appear after the
	 * next notifyDataSetChanged.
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
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// Child views are looked up once, when a row is inflated; a recycled row gets them back
		// from the ViewHolder in its tag.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.download_book_info_item, null);
			holder.itemName = (TextView) convertView.findViewById(R.id.download_book_info_item_name);
			holder.itemImage = (ImageView) convertView.findViewById(R.id.download_book_info_item_icon);
			holder.itemEditionInfo = (TextView) convertView.findViewById(R.id.download_book_info_item_publish);
			holder.itemUpTime = (TextView) convertView.findViewById(R.id.download_book_info_item_update_time);
			holder.itemSize = (TextView) convertView.findViewById(R.id.download_book_info_item_size);
			holder.button = (Button) convertView.findViewById(R.id.download_book_info_item_download_btn);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// getItem returns null only for an empty list, and in that case the row is returned
		// without any binding.
		final DownItem item = getItem(position);
		if (item != null) {
			holder.itemName.setText(item.fileName);
			// Writes the placeholder into the item itself, not just into the view, so it stays on
			// the shared DownItem; null, empty and the literal text NULL all count as missing.
			if (item.printingTimes == null || item.printingTimes.isEmpty()
					|| item.printingTimes.equals("NULL")) {
				item.printingTimes = "暂无信息";
			}
			holder.itemUpTime.setText("更新时间：" + item.getUpTime());
			// The raw fileSize is passed to DataCleanManager.getFormatSize, and its text is shown
			// after the size label.
			holder.itemSize.setText("大小 : " + DataCleanManager.getFormatSize(item.fileSize));

			// Edition gets the same treatment as printingTimes: the placeholder is stored in
			// item.edition and then shown.
			if (item.edition == null || TextUtils.isEmpty(item.edition)
					|| item.edition.equals("NULL")) {
				item.edition = "暂无信息";
			}
			holder.itemEditionInfo.setText("出版信息 : " + item.edition);

			holder.module_type = item.moduleType;
			// Joins the fixed base address with the item's relative url; the result is kept only
			// on the holder.
			holder.itemBinUrl = "http://data.example/" + item.url;
			holder.book_id = item.refId;

			// The icon comes from the first module name found inside moduleType, tested top to
			// bottom; for example, a moduleType containing both 黄冈视频 and 高考视频 gets bigmodule06,
			// because 黄冈视频 is tested first.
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
						|| holder.module_type.contains("中考试题")
						|| holder.module_type.contains("高考视频")
						|| holder.module_type.contains("中考视频")) {
					// Any one of the six names in the test above selects this shared icon.
					holder.itemImage.setImageResource(R.drawable.bigmodule11);
				} else if (holder.module_type.contains("课本点读")) {
					holder.itemImage.setImageResource(R.drawable.bigmodule12);
				} else if (holder.module_type.contains("口语评测")) {
					holder.itemImage.setImageResource(R.drawable.bigmodule13);
				} else if (holder.module_type.contains("名校课堂")) {
					holder.itemImage.setImageResource(R.drawable.bigmodule14);
				} else if (holder.module_type.contains("趣味故事")) {
					holder.itemImage.setImageResource(R.drawable.bigmodule15);
				} else if (holder.module_type.contains("小歌手")) {
					holder.itemImage.setImageResource(R.drawable.bigmodule16);
				} else if (holder.module_type.contains("英语全解")) {
					holder.itemImage.setImageResource(R.drawable.bigmodule17);
				} else if (holder.module_type.contains("名师辅导班")) {
					holder.itemImage.setImageResource(R.drawable.bigmodule18);
				} else if (holder.module_type.contains("奥数训练班")) {
					holder.itemImage.setImageResource(R.drawable.bigmodule20);
				} else if (holder.module_type.contains("全品视频")) {
					holder.itemImage.setImageResource(R.drawable.bigmodule21);
				} else if (holder.module_type.contains("动漫教学")) {
					holder.itemImage.setImageResource(R.drawable.bigmodule22);
				} else if (holder.module_type.contains("趣味积木")) {
					holder.itemImage.setImageResource(R.drawable.bigmodule23);
				} else if (holder.module_type.contains("准备上小学")) {
					holder.itemImage.setImageResource(R.drawable.bigmodule24);
				} else if (holder.module_type.contains("拍拍鼓")) {
					holder.itemImage.setImageResource(R.drawable.bigmodule25);
				} else if (holder.module_type.contains("曲一线教辅")) {
					holder.itemImage.setImageResource(R.drawable.bigmodule26);
				} else {
					// bigmodule19 is the fallback both for a moduleType containing none of the
					// names and, below, for a null moduleType.
					holder.itemImage.setImageResource(R.drawable.bigmodule19);
				}
			} else {
				holder.itemImage.setImageResource(R.drawable.bigmodule19);
			}

			// Status -1 gets its label before the switch; a status that matches no case leaves the
			// button text as it was, which on a recycled row is the previous item's label.
			if (item.status == -1) {
				holder.button.setText("下载");
			}
			// Unlike AllAdapter, the clickable state is never changed here, so downloaded items
			// still receive taps.
			switch (item.status) {
			case DbHelper.STATUS_NOTSTART:
				holder.button.setText("等待中");
				break;
			case DbHelper.STATUS_DOWNLOADING:
				holder.button.setText("下载中");
				break;
			case DbHelper.STATUS_DOWNLOAD_PENDING:
				holder.button.setText("等待中");
				break;
			case DbHelper.STATUS_DOWNLOAD_PAUSED:
				holder.button.setText("继续");
				break;
			case DbHelper.STATUS_DOWNLOAD_SUCCESS:
				holder.button.setText("已下载");
				break;
			case DbHelper.STATUS_HAVE_DELETE:
				holder.button.setText("下载");
				break;
			case DbHelper.STATUS_HAVE_UPDATA:
				holder.button.setText("有更新");
				break;
			case DbHelper.STATUS_WAITNETWORK:
				holder.button.setText("暂停中");
				break;
			case DbHelper.STATUS_WAITNETWORKING:
				holder.button.setText("暂停中");
				break;
			default:
				break;
			}
			holder.button.requestFocus();
			// Each bind replaces the previous listener, so a recycled button acts only on its
			// current item, and the captured item's status is read when tapped rather than when
			// bound.
			holder.button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Drops a tap that comes less than 200 ms after the last accepted tap on any
					// row: with a tap accepted at 1000 ms, one at 1150 ms is dropped, and one at
					// 1200 ms is accepted and becomes the new mark.
					if (System.currentTimeMillis() - lastTimes >= 200) {
						lastTimes = System.currentTimeMillis();
						// A new download is sent even when refId is null. Only the tracking for an
						// opened, finished item checks refId.
						if (item.status == -1) {
							// The download message is posted first; sourceFrom and actionType are
							// then written onto the item itself before the event is recorded.
							Utils.sendMessageWithDetails(mHandler, MainActivity.MSG_CLICK_DOWNLOAD, item, 0,
									0, 0);
							item.sourceFrom = "推荐页面";
							item.actionType = "下载";
							Countly.sharedInstance().recordEvent("downLoadCenter", item.getProperties(),Countly.CountlyEventType.DATA_VIEW);
						} else if (item.status == DbHelper.STATUS_HAVE_UPDATA) {
							// An update posts MSG_CLICK_DOWNLOAD and then
							// MSG_CLICK_DOWNLOAD_UPLOAD to the same Handler, so the download
							// request is queued ahead of the second message.
							Utils.sendMessageWithDetails(mHandler, MainActivity.MSG_CLICK_DOWNLOAD, item, 0,
									0, 0);
							Utils.sendMessageWithDetails(mHandler, MainActivity.MSG_CLICK_DOWNLOAD_UPLOAD, item, 0,
									0, 0);
							item.sourceFrom = "推荐页面";
							item.actionType = "更新";
							Countly.sharedInstance().recordEvent("downLoadCenter", item.getProperties(),Countly.CountlyEventType.DATA_VIEW);
						} else if (item.status == DbHelper.STATUS_DOWNLOAD_SUCCESS) {
							// A finished item posts no message in either chain; if it has a refId,
							// its tap is only tracked as an open from the recommend page.
							if (item.refId != null) {
								item.sourceFrom = "推荐页面";
								item.actionType = "打开";
								Countly.sharedInstance().recordEvent("downLoadCenter", item.getProperties(),Countly.CountlyEventType.DATA_VIEW);
							}
						}

						// This chain runs after the one above on the same status, and each branch
						// needs a refId: running, network-waiting, not-started and pending items
						// all post the pause-or-cancel message, while a paused item posts
						// MSG_SKIPBUTTONACTION.
						if (item.status == DbHelper.STATUS_DOWNLOADING
								|| item.status == DbHelper.STATUS_WAITNETWORK
								|| item.status == DbHelper.STATUS_WAITNETWORKING) {
							if (item.refId != null) {
								Utils.sendMessageWithDetails(mHandler, MainActivity.MSG_DOWNLOAD_PAUSE_OR_CANCEL, item,
										0, 0, 0);
							}
						} else if (item.status == DbHelper.STATUS_DOWNLOAD_PAUSED) {
							if (item.refId != null) {
								Utils.sendMessageWithDetails(mHandler, MainActivity.MSG_SKIPBUTTONACTION, item,
										0, 0, 0);
							}
						} else if ((item.status == DbHelper.STATUS_NOTSTART)
								|| (item.status == DbHelper.STATUS_DOWNLOAD_PENDING)) {
							if (item.refId != null) {
								Utils.sendMessageWithDetails(mHandler, MainActivity.MSG_DOWNLOAD_PAUSE_OR_CANCEL, item,
										0, 0, 0);
							}
						}
					}
				}
			});
		}
		return convertView;
	}

	/**
	 * Holds the row's child views in the row's tag; the strings record the bound item's module
	 * type, refId and full url.
	 */
	private class ViewHolder {
		TextView itemName;
		ImageView itemImage;
		TextView itemEditionInfo;
		TextView itemUpTime;
		TextView itemSize;
		Button button;
		String module_type;
		String book_id;
		String itemBinUrl;
		int status;
	}
}
