/*
 * Pairs a double value with a string in two public, mutable fields.
 */
package com.cylatix.driver;

public class Result {
	public double acc;
	public String rest;
	
	public Result(double _acc, String _rest) {
		acc = _acc;
		rest = _rest;
	}
}
