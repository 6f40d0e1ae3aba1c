/*
 * Adapts a list of option beans for a spinner: each row inflates item_spinner only when no
 * recycled row is given, then fills its text view with the option's name.
 */
package com.example.myq59.main.registered.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.example.myq59.R;
import com.example.myq59.main.registered.bean.UserInfoBean;

import java.util.List;

/** The loan-use spinner's rows: one TextView "text" per option, showing its name. */
public class SinnerAdapter2 extends BaseAdapter {
    private final Context context;
    private final List<UserInfoBean.Value1Bean> list;

    public SinnerAdapter2(Context context, List<UserInfoBean.Value1Bean> list) {
        this.context = context;
        this.list = list;
    }

    @Override
    public int getCount() {
        // A null list gives zero rows, so the spinner shows nothing.
        return list == null ? 0 : list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are just positions, so an item's id changes when the list is reordered or shortened.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A reused row already holds its text view, so it is only relabelled here rather than
        // inflated again.
        if (convertView == null)
            convertView = LayoutInflater.from(context).inflate(R.layout.item_spinner, parent, false);
        TextView text = convertView.findViewById(R.id.text);
        text.setText(list.get(position).getName());
        return convertView;
    }
}
