/*
 * Horizontal list of text labels with at most one highlighted entry. The caller replaces the
 * labels through upadteResource and moves the highlight through setSelectIndex; both rebind every
 * row. A tap on a row's text reports that row's position to the registered OnItemClickListener.
 */
package com.download.studymanager;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class MyRecyclerAdapter extends RecyclerView.Adapter<MyRecyclerAdapter.MyHolder> {
    private static final String TAG = "MyRecyclerAdapter";
    private OnItemClickListener onItemClickListener;
    private List<String> mDatas = new ArrayList<>();
    /**
     * Positions start at 0, so -1 means no row is highlighted.
     */
    private int selectIndex = -1;

    public MyRecyclerAdapter(List<String> mDatas) {
        this.mDatas = mDatas;
    }

    public void upadteResource(List<String> mDatas) {
        this.mDatas = mDatas;
        notifyDataSetChanged();
    }

    public void setSelectIndex(int index) {
        this.selectIndex = index;
        notifyDataSetChanged();
    }

    @Override
    public MyHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        //加载一个布局
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.horizontal_listview_item, parent, false);

        //将子控件的宽度设置为填充父控件
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT, so each row fills the parent's width and
        // wraps its content height.
        view.setLayoutParams(lp);
        //用viewHolder 拿到view
        MyHolder viewHolder = new MyHolder(view);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(final MyHolder holder, final int position) {
        if (mDatas.size() > 0) {
            holder.textView.setText(mDatas.get(position));

            // The selected state is set in both branches because holders are recycled and would
            // otherwise keep another row's highlight.
            if (position == selectIndex) {
                holder.itemView.setSelected(true);
            } else {
                holder.itemView.setSelected(false);
            }
            // The click handler captures the position at bind time. The listener is looked up at
            // click time, so one registered after binding still receives clicks.
            holder.textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (onItemClickListener != null) {
                        onItemClickListener.onItemClick(position);//将position回传出去
                    }
                }
            });
        }

    }

    @Override
    public int getItemCount() {
        // A null list reports zero rows instead of throwing.
        return mDatas == null || mDatas.size() == 0 ? 0 : mDatas.size();
    }


    public static class MyHolder extends RecyclerView.ViewHolder {
        TextView textView;

        public MyHolder(View v) {
            super(v);
            textView = (TextView) v.findViewById(R.id.show_module);
        }
    }


    //添加事件监听接口
    public interface OnItemClickListener {
        /**
         * Receives the adapter position of the tapped row.
         */
        void onItemClick(int position);
    }

    //建立一个setOnItemClickListener方法供外部类使用
    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

}
