/*
 * Feeds ProposeOrder items to a list view, inflating list_order_item rows that show the header and
 * text as HTML and the auto-close countdown as a progress bar.
 */
package com.cylatix.driver;

import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;

public class ProposeOrderAdapter extends BaseAdapter {
    ProposeOrderActivity context;
    LayoutInflater lInflater;
    ArrayList<ProposeOrder> objects;
     
 
    ProposeOrderAdapter(ProposeOrderActivity context) {
      this.context = context;
      lInflater = context.getLayoutInflater();
      objects = new ArrayList<ProposeOrder>();
    }
    
    /**
     * Keeps the caller's list itself rather than a copy, so later changes to it appear after
     * notifyDataSetChanged; clear empties that shared list too.
     */
    public void setData(ArrayList<ProposeOrder> objects) {
      this.objects = objects;
    }

    public void clear() {
    	objects.clear();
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
      // The row position doubles as the item id.
      return position;
    }
 
    // пункт списка
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
      // используем созданные, но не используемые view
      View view = convertView;
      Holder itemHolder;
		// A new row is inflated and its views cached in a Holder tag; recycled rows reuse the
		// cached views and skip findViewById.
		if (view == null) {
	          view = lInflater.inflate(R.layout.list_order_item, parent, false);
	          itemHolder = new Holder();
	          itemHolder.header = (TextView) view.findViewById(R.id.header);
	          itemHolder.text = (TextView) view.findViewById(R.id.text);
	          itemHolder.pb_auto_close = (ProgressBar) view.findViewById(R.id.pb_auto_close);
	          view.setTag(itemHolder);      
		} else {
	          itemHolder = (Holder) view.getTag();			
		}
      // заполняем текстовые поля
      ProposeOrder oe = (ProposeOrder) getItem(position);
      itemHolder.header.setText(Html.fromHtml(oe.getHeader()));
      itemHolder.text.setText(Html.fromHtml(oe.getText()));
      // Max is the full autoClose and progress is the remaining count, so the bar shrinks with
      // each decAutoClose call; for example, 5 of 10 shows half.
      itemHolder.pb_auto_close.setMax(oe.getAutoClose());
      itemHolder.pb_auto_close.setProgress(oe.getAutoCloseCurrent());
      return view;
    }
    protected static class Holder {
        int id;
        TextView header;
        TextView text;
        ProgressBar pb_auto_close;
      }
}
