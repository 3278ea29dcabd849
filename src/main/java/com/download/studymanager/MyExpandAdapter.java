/*
 * Drives an expandable list in which each group is a list of DownItems and its single child row is
 * a grid of those items. setResource flattens every item into stuList, a list of maps with a
 * SelStu selection flag that the grids read. In edit mode a tap flips the item's flag; otherwise
 * the item is sent to the handler as message 291. setAllSelect and setAllUnSelect rewrite every
 * flag, and leaving edit mode clears them all.
 */
package com.download.studymanager;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.download.studymanager.controls.Utils;
import com.download.studymanager.download.DownItem;

import java.util.ArrayList;
import java.util.HashMap;

public class MyExpandAdapter extends BaseExpandableListAdapter {
    		/**
    		 * One inner list per group; each group's items fill the grid in its one child row.
    		 */
    		private ArrayList<ArrayList<DownItem>> groupList = new ArrayList<ArrayList<DownItem>>();
	/**
	 * A flat copy of all items in group order, each with a SelStu flag; the grids read selection
	 * from it, and callers get it through getStuList.
	 */
	private ArrayList<HashMap<String, Object>> stuList = new ArrayList<HashMap<String,Object>>();
	private Context mContext;
	private Handler mHandler;
	private MyGridView gridView;
	private MyListAdapter gridViewAdapter;
	private boolean isEditMode=false;
	private boolean isAllselect=false;

	public MyExpandAdapter(Context context,Handler handler) {
		mContext=context;
		mHandler=handler;
	}
	/**
	 * Keeps the caller's list itself and rebuilds stuList with every flag false, so any selection
	 * is lost on each call.
	 */
	public void setResource(ArrayList<ArrayList<DownItem>> list) {
		
		groupList=list;
		ArrayList<HashMap<String, Object>> newlist= new ArrayList<HashMap<String,Object>>();
		for(int i= 0; i<list.size();i++){
			for(int j=0;j<list.get(i).size();j++){
				DownItem item=list.get(i).get(j);
				HashMap<String, Object> map=new HashMap<String, Object>();
				map.put("ResId", item.refId);
				map.put("FileName", item.fileName);
				map.put("Url", item.url);
				map.put("SelStu", false);
				map.put("SavePath", item.savePath);
				newlist.add(map);
			}
			
		}
		stuList=newlist;
		notifyDataSetChanged();
	}
	public ArrayList<HashMap<String, Object>> getStuList() {
		return stuList;
	}
	
	public boolean isEditMode() {
		return isEditMode;
	}
	/**
	 * Leaving edit mode clears every flag; entering it keeps them.
	 */
	public void setEditMode(boolean isEdit) {
		this.isEditMode=isEdit;
		if(!isEdit){
			setAllUnSelect();
		}
		notifyDataSetChanged();
	}
	public void setAllSelect(){
			isAllselect=true;	
			for(int i=0;i<stuList.size();i++){
				stuList.get(i).put("SelStu", true);
			}
		notifyDataSetChanged();
	}
	public void setAllUnSelect(){
			isAllselect=false;
			for(int i=0;i<stuList.size();i++){
				stuList.get(i).put("SelStu", false);
			}
		notifyDataSetChanged();
	}
	public boolean isAllselect(){
		return isAllselect;	
	}

	@Override
	public int getGroupCount() {
		return groupList.size();
	}

	
	
	/**
	 * Each group has exactly one child: the grid that shows all of the group's items.
	 */
	@Override
	public int getChildrenCount(int groupPosition) {
		return 1;
	}

	@Override
	public Object getGroup(int groupPosition) {
		if(groupList.size()>0){
			if(groupPosition< groupList.size()){
				return groupList.get(groupPosition);
			}else{
				return null;
			}
		}else{
			return null;
		}
	
		
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		if(groupList.size()>0){
			if(groupList.get(groupPosition).size()>0){
				// With one child per group, childPosition is 0, so this returns the group's first
				// item.
				return groupList.get(groupPosition).get(childPosition);	
			}else{
				return null;
			}			
		}else{
			return null;
		}
		
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = View.inflate(mContext,
					R.layout.expandablelist_group, null);
		}

		ImageView ivGroup = (ImageView) convertView
				.findViewById(R.id.iv_group);
		TextView tvGroup = (TextView) convertView.findViewById(R.id.tv_group);
		ImageView imgNav=(ImageView) convertView.findViewById(R.id.local_item_navigation);
		// Odd and even groups alternate between two icons.
		if (groupPosition%2 != 0) {
			imgNav.setImageResource(R.drawable.subject02);
		}else{
			imgNav.setImageResource(R.drawable.subject01);
		}

		if (isExpanded) {// 展开
			ivGroup.setImageResource(R.drawable.arrow_up);
		} else {// 不展开
			ivGroup.setImageResource(R.drawable.arrow_down);
		}
		// The header text is Utils.matType applied to the savePath of the group's first item.
		// getChildrenCount always returns 1, so only the group count matters here.
		if (getGroupCount() > 0 && getChildrenCount(groupPosition) > 0 ) {
			tvGroup.setText(Utils.matType(((DownItem) ((ArrayList<?>) getGroup(groupPosition)).get(0)).savePath));
		}
		return convertView;
	}

	@Override
	public View getChildView(final int groupPosition, final int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = View.inflate(mContext,
					R.layout.expandablelist_item, null);
		}
		if(groupList.size()!=0){
			// The root of expandablelist_item must be a MyGridView, or this cast throws.
			gridView=(MyGridView) convertView;
			gridView.setSelector(new ColorDrawable(Color.TRANSPARENT));
			// A new grid adapter is made each time a child view is drawn, with the current edit
			// mode and the shared stuList; the fields keep only the last one made.
			gridViewAdapter=new MyListAdapter(mContext,mHandler);
			gridView.setAdapter(gridViewAdapter);
			gridViewAdapter.setDataSource( groupList.get(groupPosition),isEditMode(),stuList);
			gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					if(isEditMode()){
						for(int i=0;i<stuList.size();i++){
							// The stuList entry is found by matching fileName and savePath. The
							// first match has its flag flipped, so false becomes true, and the
							// search stops.
							if(stuList.get(i).get("FileName").equals(groupList.get(groupPosition).get(position).fileName)&&stuList.get(i).get("SavePath").toString().equals(groupList.get(groupPosition).get(position).savePath)){
								if((Boolean) stuList.get(i).get("SelStu")){
									stuList.get(i).put("SelStu", false);
								}else{
									stuList.get(i).put("SelStu", true);
								}
								break;
							}
						}		
						// Redraws the whole list so the grid is rebuilt with the new flag.
						notifyDataSetChanged();
					}else{
						mHandler.obtainMessage(291, groupList.get(groupPosition).get(position)).sendToTarget();
					}
				}

			});
		}
		

		return convertView;
	}
	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		// Children report as not selectable, so taps are handled only by the grid's own item
		// listener.
		return false;
	}

}
