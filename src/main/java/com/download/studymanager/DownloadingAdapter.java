/*
 * List adapter that draws a fixed three rows from the download_list_item layout, each with a
 * start/stop button whose background follows a per-row flag kept in btn_state. getView inflates or
 * recycles a row view, caches its child views in a ViewHolder tag, sets the button background from
 * the flag, and installs a click listener that flips the flag and swaps the background. Because
 * the flags live in the adapter rather than in the views, a row keeps its state when its view is
 * recycled.
 */
package com.download.studymanager;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;

public class DownloadingAdapter extends BaseAdapter {

	private Context mContext;
	private ArrayList<String> mArray;
	/** One start/stop flag per row. */
	private int[] btn_state = {1, 1, 1};
    private long perSzie = 0;
	
	private Handler mHandler;
	
	private class ViewHolder{
		CheckBox checkBox;
        TextView name, downloadProgressText, downloadSpeed;
		Button startBtn;
        ProgressBar progressBar;
		ImageView imageView;
		
	}
	
	public long getPerSzie() {
        return perSzie;
    }

    public void setPerSzie(long perSzie) {
        this.perSzie = perSzie;
    }

    public DownloadingAdapter(Context context,ArrayList<String> array){
		mContext = context;
		mArray = array;
	}
	@Override
	public int getCount() {
		// Must not exceed btn_state's length of 3, because getView indexes that array by position.
		return 3;
	}

	@Override
	public Object getItem(int position) {
		// Returns no item object, so callers cannot get row data through getItem.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// Inflate and look up child views only when no recycled view is offered; otherwise reuse
		// the holder stored in the view's tag.
		if(convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(mContext).inflate(R.layout.download_list_item, null);
			holder.checkBox = (CheckBox) convertView.findViewById(R.id.download_list_item_select);
			holder.imageView = (ImageView) convertView.findViewById(R.id.download_list_item_icon);
			holder.name = (TextView) convertView.findViewById(R.id.download_list_item_name);
			holder.startBtn = (Button) convertView.findViewById(R.id.download_list_item_state_btn);
			holder.progressBar = (ProgressBar) convertView.findViewById(R.id.download_list_item_progress);
            holder.downloadProgressText = (TextView) convertView.findViewById(R.id.download_list_item_progress_text);
			holder.downloadSpeed = (TextView) convertView.findViewById(R.id.download_list_item_speed);
			convertView.setTag(holder);
		}else {
			holder = (ViewHolder)convertView.getTag();
		}
		final ViewHolder clickHolder = holder;
		// Set on every bind, since a recycled view may still show the background of the row it
		// last drew.
		holder.startBtn.setBackgroundResource(btn_state[position] == 1 ? R.drawable.download_button_state
				: R.drawable.download_button_state_stop);
		
		// 切换开始/暂停按钮的背景
		holder.startBtn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// Negating flips the row's flag between 1 and -1, so exactly one of the two branches
				// below runs on each click.
				btn_state[position] = -btn_state[position];
				if(btn_state[position] == 1){
					clickHolder.startBtn.setBackgroundResource(R.drawable.download_button_state);
				}
				if(btn_state[position] == -1){
					clickHolder.startBtn.setBackgroundResource(R.drawable.download_button_state_stop);
				}
			}
		});
		return convertView;
	}
	
}
