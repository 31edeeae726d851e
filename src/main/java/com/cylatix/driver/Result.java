package com.cylatix.driver;

public class Result {
	public double acc;
	public String rest;
	
	/**
	 * Stores point as acc and result as rest, unchanged.
	 */
	public Result(double point, String result) {
		acc = point;
		rest = result;
	}
}
