/*
 * Name and amount pair for one selected payment in the summary list.
 */
package com.cylatix.driver;

public class PaymentSelected {
	public String name;
	public double value;
	
	PaymentSelected(String _name, double _value){
		name = _name;
		value = _value;
	}

}
