/*
 * Generic BaseAdapter base that keeps its rows in a list and calls notifyDataSetChanged so
 * attached views refresh. Each method that changes the list holds one private lock. The
 * WithoutNotify variants change the data but leave the refresh to the caller. getView returns null
 * in this class.
 */
package com.download.studymanager.controls;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

public class MyAdapter<T> extends BaseAdapter {
	protected List<T> dataItems = new ArrayList<T>();

	public void clear() {
		synchronized (locker) {
			if (dataItems != null) {
				dataItems.clear();
			}
			notifyDataSetChanged();
		}
	}

	public void clearWithoutNotify() {
		synchronized (locker) {
			if (dataItems != null) {
				dataItems.clear();
			}
		}
	}

	private Object locker = new Object();

	/**
	 * Clears the old list in place before adopting the caller's list by reference. Any other
	 * holder of the old list sees it emptied, and later changes to datas show up in the adapter.
	 */
	public void setDataSource(List<T> datas) {
		synchronized (locker) {
			dataItems.clear();
			dataItems = null;
			dataItems = datas;
			notifyDataSetChanged();
		}
	}

	public void setDataSourceWithoutNotify(List<T> datas) {
		synchronized (locker) {
			dataItems.clear();
			dataItems = null;
			dataItems = datas;
		}
	}

	public void addDataSource(List<T> datas) {
		synchronized (locker) {
			dataItems.addAll(datas);
			notifyDataSetChanged();
		}
	}

	/**
	 * function : Adapter update operate, remove the old position's data, and insert into new position
	 * @param items : new data
	 * @param position : the new data's position
	 */
	public void addDataSourceIndex(T items,int position) {
		// remove drops the first element equal to items, and position counts from the list after
		// that removal. For example, [A,B,C] with A at 2 gives [B,C,A]; an item not yet present
		// just adds one row.
		synchronized (locker) {
			dataItems.remove(items);
			dataItems.add(position,items);
			notifyDataSetChanged();
		}
	}

	@Override
	public int getCount() {
		return (dataItems != null) ? dataItems.size() : 0;
	}

	@Override
	public T getItem(int position) {
		return position < dataItems.size() ? dataItems.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return null;
	}
}
