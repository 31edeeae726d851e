/*
 * Holds one car parsed from the server's car list: marker text, status code, latitude, longitude
 * and service number.
 */
package com.cylatix.driver;

public class CarsAdapter {

    public String call;
    public int status;
    public double lat;
    public double lon;
    public int service;

    CarsAdapter(String _call, int _status, double _lat, double _lon, int _service) {
        call = _call;
        status = _status;
        lat = _lat;
        lon = _lon;
        service = _service;
    }
}
