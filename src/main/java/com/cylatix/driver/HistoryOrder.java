/*
 * Holds one order from the history reply, with raw numbers for the totals and formatted label
 * strings for list rows; each order starts checked. Its time and date strings are joined and
 * parsed to a Date when shift boundaries are worked out.
 */
package com.cylatix.driver;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class HistoryOrder {
	String time, date, order;
	int distance, podacha, prostoy, price;
	float effect;
	boolean check;
	
	public HistoryOrder(String _time, String _date, String _order, int _distance, int _podacha, int _prostoy, int _price, float _effect){
		time = _time;
		date = _date;
		order = _order;
		distance = _distance;
		podacha = _podacha;
		prostoy = _prostoy;
		price = _price;
		effect = _effect;
		check = true;
	}
	
	public String getOrder(){
		return time + " " + date + " | " + order;
	}
	public String getPriceStr(){
		return "Сумма: \n" + String.valueOf(price) + " грн.";
	}
	public String getDistanceStr(){
		// Divides by 1000 and adds a км suffix, so 2500 gives 2.5 км; podacha uses the same
		// scaling, and prostoy divides by 100.
		return "Расст: \n" + String.valueOf((float)distance / 1000.0f) + " км";
	}
	public String getPodachaStr(){
		return "Подача: \n" + String.valueOf((float)podacha / 1000.0f) + " км";
	}
	public String getProstoyStr(){
		return "Простой: \n" + String.valueOf((float)prostoy / 100.0f) + " грн.";
	}
	public String getEffectStr(){
		// An effect of exactly 0 shows a dash instead of a number.
		return effect == 0 ? "Эффект: \n -" : "Эффект: \n" + String.format("%.2f", effect) + " грн/км";
	}
	public int getPrice(){
		return price;
	}
	public int getDistance(){
		return distance;
	}
	public int getPodacha(){
		return podacha;
	}
	public int getProstoy(){
		return prostoy;
	}
	public float getEffect(){
		return effect;
	}	
	public boolean isCheck(){
		return check;
	}
	public void setCheck(boolean _check){
		check = _check;
	}
	public Date getDate(){
		Date dt = null;
		// Expects time as HH:mm and date as dd.MM.yyyy; if parsing fails, the stack trace is
		// printed and null is returned.
		SimpleDateFormat format = new SimpleDateFormat("HH:mm dd.MM.yyyy");			
		try {
			dt = format.parse(time + " " + date);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return dt;
	 }	
}
