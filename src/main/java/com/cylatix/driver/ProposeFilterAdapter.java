package com.cylatix.driver;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;

import java.util.ArrayList;

/**
 * Districts or order types of the propose screen. setData shares the caller's list, as in
 * ProposeOrderAdapter; a row shows the name and whether the filter is checked.
 */
public class ProposeFilterAdapter extends BaseAdapter {
    ProposeOrderActivity context;
    LayoutInflater lInflater;
    ArrayList<FilterOrder> objects;

    ProposeFilterAdapter(ProposeOrderActivity context) {
      this.context = context;
      lInflater = context.getLayoutInflater();
      objects = new ArrayList<FilterOrder>();
    }

    public void setData(ArrayList<FilterOrder> objects) {
      this.objects = objects;
    }

    // кол-во элементов
    @Override
    public int getCount() {
      return objects.size();
    }

    // элемент по позиции
    @Override
    public Object getItem(int position) {
      return objects.get(position);
    }

    // id по позиции
    @Override
    public long getItemId(int position) {
      return position;
    }

    // пункт списка
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      View view = convertView;
      if (view == null) {
          view = lInflater.inflate(android.R.layout.simple_list_item_multiple_choice, parent, false);
      }
      FilterOrder fo = (FilterOrder) getItem(position);
      CheckedTextView text = (CheckedTextView) view.findViewById(android.R.id.text1);
      text.setText(fo.name);
      text.setChecked(fo.isCheck());
      return view;
    }
}
