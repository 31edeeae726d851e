/*
 * Shows a snapshot of the selected payments that carry a nonzero value. update rebuilds that
 * snapshot from the full payment list, after which the caller must notify the adapter.
 */
package com.cylatix.driver;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class PaymentSelectedAdapter extends BaseAdapter {
	Context ctx;
	LayoutInflater lInflater;
	ArrayList<PaymentSelected> objects;

	PaymentSelectedAdapter(Context context, ArrayList<Payment> payment) {
		ctx = context;
		objects = new ArrayList<PaymentSelected>();
		update(payment);
		lInflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	public void update(ArrayList<Payment> payment){
		// A null list leaves the current snapshot untouched.
		if(payment != null){
			objects.clear();
			for(Payment p: payment){
				if(p.selected && p.value != 0){
					objects.add(new PaymentSelected(p.name, p.value));
				}
			}
			
		}
	}

	@Override
	public int getCount() {
		return objects.size();
	}

	@Override
	public Object getItem(int position) {
		return objects.get(position);
	}

	@Override
	public long getItemId(int position) {		
		return position;		
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null) {
			view = lInflater.inflate(R.layout.payment_selected, parent, false);
		}
		
		PaymentSelected p = getPaymentSelected(position);
		TextView tv;
		tv = (TextView)view.findViewById(R.id.text);
		if(tv != null)tv.setText(p.name);
		tv = (TextView)view.findViewById(R.id.value);
		// Rounds down before printing, so 12.7 shows as 12 грн. and -3.2 as -4 грн.
		if(tv != null)tv.setText(String.format("%.0f", Math.floor(p.value)) + " грн.");
		
		return view;
	}
	
	PaymentSelected getPaymentSelected(int position) {
		return ((PaymentSelected) getItem(position));
	}
}
