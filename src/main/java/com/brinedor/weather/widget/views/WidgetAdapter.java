package com.brinedor.weather.widget.views;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brinedor.weather.api.model.WidgetsBean;
import com.brinedor.weather.widget.utils.AppUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The other widgets, one name each; a click opens that widget's store page. The caller's layout manager sizes the
 * items, so the install state needs nothing here.
 */
public class WidgetAdapter extends RecyclerView.Adapter<WidgetAdapter.Holder> {
    private final Context context;
    /**
     * Starts empty, so getItemCount is 0 until data arrives.
     */
    private List<WidgetsBean> list = new ArrayList<>();

    public WidgetAdapter(Context context, boolean installed) {
        this.context = context;
    }

    public void setListData(List<WidgetsBean> data) {
        // The caller's list is stored as is, so the caller's later changes show after the next
        // notify.
        list = data;
        notifyDataSetChanged();
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        TextView view = new TextView(context);
        // Padding is in pixels, not dp, so it looks smaller on denser screens.
        view.setPadding(32, 32, 32, 32);
        return new Holder(view);
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        WidgetsBean widget = list.get(position);
        ((TextView) holder.itemView).setText(widget.getName());
        holder.itemView.setOnClickListener(v -> AppUtils.openUrl(context, "market://details?id=" + widget.getPackageX()));
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    static class Holder extends RecyclerView.ViewHolder {
        Holder(View itemView) {
            super(itemView);
        }
    }
}
