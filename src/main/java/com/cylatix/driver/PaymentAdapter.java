/*
 * Lists the payment options whose position is zero or more. Each list position maps to the Payment
 * whose position field equals it, and checkbox changes are written back into that Payment's
 * selected flag.
 */
package com.cylatix.driver;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import java.util.ArrayList;

public class PaymentAdapter extends BaseAdapter {
	Context ctx;
	LayoutInflater lInflater;
	ArrayList<Payment> objects;

	PaymentAdapter(Context context, ArrayList<Payment> products) {
		ctx = context;
		objects = products;
		lInflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		// Counts only visible entries: with positions 0, -1 and 1 the count is 2.
		int count = 0;
		if(objects != null){
			for(int i = 0; i < objects.size(); i++){
				if(objects.get(i).position >= 0)++count;
			}
		}
		return count;
	}

	@Override
	public Object getItem(int position) {
		if(objects != null){
			for(int i = 0; i < objects.size(); i++){
				// Searches linearly by the position field, not by list index; returns null when no
				// entry has that position.
				if(objects.get(i).position == position)return objects.get(i);
			}
		}
		return null;
	}

	@Override
	public long getItemId(int position) {
		if(objects != null){
			for(int i = 0; i < objects.size(); i++){
				// Returns the backing list index, or 0 when nothing matches.
				if(objects.get(i).position == position)return i;
			}
		}
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null) {
			view = lInflater.inflate(R.layout.payment, parent, false);
		}
		
		Payment p = getPayment(position);
		
		TextView text = (TextView) view.findViewById(R.id.text);
		text.setText(p.name);
		CheckBox checked = (CheckBox) view.findViewById(R.id.checked);
		checked.setOnCheckedChangeListener(myCheckChangList);
		// The tag is set before setChecked because the listener, which fires on setChecked, reads
		// it to find the payment; this way the value goes to the payment now shown, not to the
		// row's previous one.
		checked.setTag(position);
		checked.setChecked(p.selected);
		
		return view;
	}

	Payment getPayment(int position) {
		return ((Payment) getItem(position));
	}

	/**
	 * Returns the names of every selected payment, hidden ones included; required ones are
	 * included too because they start selected.
	 */
	ArrayList<String> getSelectedAndRequired() {
		ArrayList<String> box = new ArrayList<String>();
		if(objects!= null){
			for (Payment p : objects) {
				if (p.selected)box.add(p.name);
			}
		}
		return box;
	}

	CompoundButton.OnCheckedChangeListener myCheckChangList = new CompoundButton.OnCheckedChangeListener() {
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			getPayment((Integer) buttonView.getTag()).selected = isChecked;
		}
	};
}
