/*
 * Adapter that shows a list of DownItem downloads as rows, with optional per-row selection
 * markers. setDataSource stores the items and builds mlist, a parallel list of maps in the same
 * order, copying each item's selection flag from a caller-supplied list matched on both file name
 * and save path. getView reuses row views through ViewHolder, asks getIsSeleclted for the marker
 * state in edit mode, and picks the icon from substrings of the save path. Until setDataSource
 * runs, mlist is empty, so every row reads as unselected.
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

import com.download.studymanager.download.DataCleanManager;
import com.download.studymanager.download.DownItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MyListAdapter extends BaseAdapter {
    /**
     * Caches one row's child views; it is stored as the row's tag, so recycled rows skip the
     * findViewById lookups.
     */
    private class ViewHolder {
        TextView itemName;// 图书名称
        ImageView itemImage;// 图书图标
        TextView itemEditionInfo;// 出版信息
        TextView itemUpTime;// 更新时间
        TextView itemSize;// 文件大小
        ImageView editImage;
        Button button;
    }

    private Context mContext;
    private List<DownItem> dataItems = new ArrayList<DownItem>();
    private Object locker = new Object();
    private Handler mHandler;
    /**
     * Shared across getView calls and overwritten on each one, so it only holds the row currently
     * being bound.
     */
    private ViewHolder holder;
    /**
     * One map per entry of dataItems, in the same order, rebuilt from scratch by setDataSource;
     * its Status key holds the selection flag.
     */
    private ArrayList<Map<String, Object>> mlist = new ArrayList<Map<String, Object>>();
    private ArrayList<HashMap<String, Object>> stuList = new ArrayList<HashMap<String, Object>>();
    private boolean isEditMode = false;

    public MyListAdapter(Context context, Handler handler) {
        mContext = context;
        mHandler = handler;
    }

    /**
     * Keeps references to the given lists rather than copies. selStuList must be non-null, and
     * each of its entries needs non-null FileName and SavePath values and a Boolean SelStu value.
     */
    public void setDataSource(ArrayList<DownItem> downItems, boolean isEditMode, ArrayList<HashMap<String, Object>> selStuList) {
        dataItems = downItems;
        this.isEditMode = isEditMode;
        stuList = selStuList;
        mlist.clear();
        for (DownItem items : dataItems) {
            Map<String, Object> map = new HashMap<String, Object>();
            boolean sel = false;
            map.put("FileName", items.fileName);
            map.put("moduleType", items.getLayer());
            map.put("FullName", items.getFullName());
            map.put("UpTime", items.getUpTime());
            map.put("SavePath", items.savePath);
            // Uses the first selection entry whose file name and path both match. Example: item
            // a.pdf in /x with an entry {FileName a.pdf, SavePath /x, SelStu true} gives Status
            // true; an item with no matching entry keeps false.
            for (HashMap<String, Object> item : selStuList) {
                if (item.get("FileName").toString().equals(items.fileName) && item.get("SavePath").toString().equals(items.savePath)) {
                    sel = (Boolean) item.get("SelStu");
                    break;
                }
            }
            map.put("Status", sel);
            mlist.add(map);
        }
        // Makes the list rebind its rows so the new items and selection flags appear.
        notifyDataSetChanged();
    }

    /**
     * Scans mlist linearly and returns the Status of the first entry matching both name and path;
     * it returns false when nothing matches.
     */
    public boolean getIsSeleclted(String filePath, String fileName) {
        boolean selected = false;
        for (int i = 0; i < mlist.size(); i++) {
            if (mlist.get(i).get("FileName").equals(fileName) && mlist.get(i).get("SavePath").equals(filePath)) {
                selected = (Boolean) mlist.get(i).get("Status");
                break;
            }
        }

        return selected;
    }

    @Override
    public int getCount() {
        // Counts dataItems, not mlist; after setDataSource the two have the same size.
        return dataItems.size();
    }

    @Override
    public DownItem getItem(int position) {
        return dataItems == null ? null : dataItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so ids do not follow an item when the data set changes.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        //重复利用convertView提高效率
        if (convertView == null) {
            // Only a freshly inflated row gets a new holder; recycled rows reuse the one saved in
            // their tag.
            holder = new ViewHolder();
            //填入要绑定的item布局文件
            convertView = LayoutInflater.from(mContext).inflate(R.layout.download_book_info_item, null);
            holder.itemName = (TextView) convertView.findViewById(R.id.download_book_info_item_name);
            holder.itemImage = (ImageView) convertView.findViewById(R.id.download_book_info_item_icon);
            holder.editImage = (ImageView) convertView.findViewById(R.id.img_local_edit);
            holder.itemEditionInfo = (TextView) convertView.findViewById(R.id.download_book_info_item_publish);
            holder.itemUpTime = (TextView) convertView.findViewById(R.id.download_book_info_item_update_time);
            holder.itemSize = (TextView) convertView.findViewById(R.id.download_book_info_item_size);
            holder.button = (Button) convertView.findViewById(R.id.download_book_info_item_download_btn);
            convertView.setTag(holder);

        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        final DownItem item = getItem(position);
        //绑定数据
        if (isEditMode()) {
            holder.editImage.setVisibility(View.VISIBLE);
            boolean selected = getIsSeleclted(item.savePath, item.fileName);
            if (selected) {
                holder.editImage.setBackgroundResource(R.drawable.setting_dialog_1);
            } else {
                holder.editImage.setBackgroundResource(R.drawable.setting_dialog_0);
            }
        } else {
            holder.editImage.setVisibility(View.GONE);
        }
        // The row button is hidden for every item.
        holder.button.setVisibility(View.GONE);
        holder.itemName.setText(item.fileName);
        // The placeholder is written into the DownItem itself, so the change persists on the
        // shared item and later binds see it.
        if (item.edition == null) {
            item.edition = "暂无信息";
        }
        if (item.printingTimes == null || item.printingTimes.isEmpty()) {
            item.printingTimes = "暂无信息";
        }
        // The label shows getUpTime; printingTimes is filled above but is not displayed here.
        holder.itemUpTime.setText("印刷时间："+item.getUpTime());
        String formetFileSize = DataCleanManager.getFormatSize(item.fileSize);
        holder.itemSize.setText("文件大小 : " + formetFileSize);
        if (item.edition == null) {
            item.edition = "暂无信息";
        }

        // Icon choice needs a non-null moduleType and a non-null savePath. Checks run top to
        // bottom and the first folder name found in the path wins, so a path containing two names
        // gets the earlier one's icon. A path with no match, or a null moduleType, falls back to
        // bigmodule19.
        if (item.moduleType != null) {
            if (item.savePath.contains("五三全练")) {
                holder.itemImage.setImageResource(R.drawable.bigmodule01);
            } else if (item.savePath.contains("五三全解")) {
                holder.itemImage.setImageResource(R.drawable.bigmodule02);
            } else if (item.savePath.contains("教材全解/语文")) {
                holder.itemImage.setImageResource(R.drawable.bigmodule03);
            } else if (item.savePath.contains("石家庄名师")) {
                holder.itemImage.setImageResource(R.drawable.bigmodule04);
            } else if (item.savePath.contains("教材全解/数学")) {
                holder.itemImage.setImageResource(R.drawable.bigmodule05);
            } else if (item.savePath.contains("黄冈视频")) {
                holder.itemImage.setImageResource(R.drawable.bigmodule06);
            } else if (item.savePath.contains("启东名师")) {
                holder.itemImage.setImageResource(R.drawable.bigmodule07);
            } else if (item.savePath.contains("海淀名师")) {
                holder.itemImage.setImageResource(R.drawable.bigmodule08);
            } else if (item.savePath.contains("黄冈特训")) {
                holder.itemImage.setImageResource(R.drawable.bigmodule09);
            } else if (item.savePath.contains("单词记忆")) {
                holder.itemImage.setImageResource(R.drawable.bigmodule10);
            } else if (item.savePath.contains("决胜中高考")) {
                if (item.fileName.toLowerCase().endsWith("mp4") || item.fileName.toLowerCase().endsWith("rmvb")) {
                    holder.itemImage.setImageResource(R.drawable.bigmodule11);
                } else {
                    holder.itemImage.setImageResource(R.drawable.bigmodule11);
                }
            } else if (item.savePath.contains("课本点读")) {
                holder.itemImage.setImageResource(R.drawable.bigmodule12);
            } else if (item.savePath.contains("口语评测")) {
                holder.itemImage.setImageResource(R.drawable.bigmodule13);
            } else if (item.savePath.contains("名校课堂")) {
                holder.itemImage.setImageResource(R.drawable.bigmodule14);
            } else if (item.savePath.contains("趣味故事")) {
                holder.itemImage.setImageResource(R.drawable.bigmodule15);
            } else if (item.savePath.contains("SmallSinger")) {
                holder.itemImage.setImageResource(R.drawable.bigmodule16);
            } else if (item.savePath.contains("教材全解/英语")) {
                holder.itemImage.setImageResource(R.drawable.bigmodule17);
            } else if (item.savePath.contains("名师辅导班")) {
                holder.itemImage.setImageResource(R.drawable.bigmodule18);
            } else if (item.savePath.contains("奥数训练班")) {
                holder.itemImage.setImageResource(R.drawable.bigmodule20);
            } else if (item.savePath.contains("全品视频")) {
                holder.itemImage.setImageResource(R.drawable.bigmodule21);
            } else if (item.savePath.contains("动漫教学")) {
                holder.itemImage.setImageResource(R.drawable.bigmodule22);
            } else if (item.savePath.contains("趣味积木")) {
                holder.itemImage.setImageResource(R.drawable.bigmodule23);
            } else if (item.savePath.contains("幼升小测试")) {
                holder.itemImage.setImageResource(R.drawable.bigmodule24);
            } else if (item.savePath.contains("拍拍鼓")) {
                holder.itemImage.setImageResource(R.drawable.bigmodule25);
            } else if (item.savePath.contains("曲一线教辅")) {
                holder.itemImage.setImageResource(R.drawable.bigmodule26);
            } else {
                holder.itemImage.setImageResource(R.drawable.bigmodule19);
            }
        } else {
            holder.itemImage.setImageResource(R.drawable.bigmodule19);
        }

        // At this point edition holds either its own value or the placeholder set above.
        holder.itemEditionInfo.setText("出版信息 : " + item.edition);
        return convertView;
    }

    public boolean isEditMode() {
        return isEditMode;
    }
}
