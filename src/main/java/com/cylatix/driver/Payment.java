/*
 * One payment option. require and abonent are true for any positive input, selected starts equal
 * to require, and value starts at 0. position is the display slot read by PaymentAdapter, where a
 * negative value hides the row.
 */
package com.cylatix.driver;

public class Payment {	
	public int id, poligon_from, poligon_to, sort;
	public boolean require;
	public boolean abonent;
	public String name;
	public String formula;
	public boolean selected;
	public int position;
	public double value;
	Payment(int _id, int _poligon_from, int _poligon_to, int _sort, int _require, int _type, String _name, String _formula, int _position){
		id = _id;
		poligon_from = _poligon_from;
		poligon_to = _poligon_to;
		sort = _sort;
		require = _require > 0;
		abonent = _type > 0;
		name = _name;
		formula = _formula;
		selected = _require > 0;
		position = _position;
		value = 0;
	}
}
