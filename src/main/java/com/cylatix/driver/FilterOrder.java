/*
 * Holds one order filter entry: a numeric id, a checked flag and a display name, all public and
 * mutable.
 */
package com.cylatix.driver;

public class FilterOrder {

    public int id;
    public boolean check;
    public String name;

    public FilterOrder(int _id, boolean _check, String _name){
        id = _id;
        check = _check;
        name = _name;
    }

    public int getId(){
        return id;
    }
    public boolean isCheck(){
        return check;
    }
}
