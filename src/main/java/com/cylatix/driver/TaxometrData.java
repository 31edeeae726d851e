/*
 * Holds the taximeter state of one order and advances it. preStartTaxometr resets the state, reads
 * the order from the service's header JSON, text and id, and restores saved progress from
 * raw_data. startTaxometr, pauseTaxometr, resumeTaxometr and stopTaxometr move between the
 * waiting, driving and paused phases through isRun, isStart and isPause. addDistance and
 * mainServiceTimer then add distance and one unit to the active phase's counters per call, and the
 * text helpers format the counters as seconds and metres. makeDataForSend writes the same progress
 * keys that raw_data is read from, so progress can be saved and restored.
 */
package com.cylatix.driver;

import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TaxometrData {
	/**
	 * isRun marks a taken order waiting to start, isStart a drive under way, and isPause idle time
	 * within the drive; addDistance and mainServiceTimer pick their counters from these.
	 */
	public boolean isRun;
	public boolean pauseButtonVisible;
	public boolean isStart;
	public boolean isPause;
	
	public double startLat;
	public double startLon;
	
	public double prostoyLat;
	public double prostoyLon;
	
	public double destLat;
	public double destLon;
	
	/**
	 * timeCountDown is the target for timePrestart. The other three count calls to
	 * mainServiceTimer, which the text helpers read as seconds.
	 */
	public int timeCountDown;
	public int timePrestart;
	public int timeProstoy;
	public int timeDrive;
	
	public double distanceStart;
	public double distancePrestart;
	public double distanceDrive;
	public double distanceFinish;
	
	/**
	 * Fixed reference point that distanceStart and distanceFinish are measured from.
	 */
	public static final double SityLat = 49.421469;
    public static final double SityLon = 26.989277;
	
	int poligonStart=0;
	int poligonFinish=0;
	
	double price;
	
	double balanceClient;
	double overdraft;
	
	double alertBalance;
	boolean soundAlertBalance;
	boolean soundCreditBalance;
	
	public int abonent_poligon_formula;
	
	/**
	 * Distance from the pause point beyond which a pause ends by itself. preStartTaxometr sets 50
	 * unless the header gives offprostoydist, and a value of 0 or less disables it.
	 */
	public double auto_off_prostoy_distance; 
	
	/**
	 * Тип заказа
	 */
	public int typeOrder;
	
	/**
	 * Формула отображения кнопки простоя (по умолчанию "1")
	 */
	public String formulaIsShowProstoyButton;	
	
	TaxiService service;
	
	final String LOG	="TaxometrData";
	public String addr;
	String callNumber;

	/**
	 * Rebuilt by preStartTaxometr from the header's formula and poligon arrays; the same list
	 * objects are cleared and reused.
	 */
	ArrayList <Payment> payment;
	ArrayList <Poligon> poligon;

	
	public TaxometrData(TaxiService _service){
		Log.d(LOG, "TaxometrData");
		service = _service;
		isRun = false;
		isStart = false;
		startLat=0;
		startLon=0;
		prostoyLat=0;
		prostoyLon=0;
		timeCountDown=0;
		timePrestart = 0;
		timeProstoy = 0;		
		timeDrive = 0;
		distanceStart = 0;
		distancePrestart = 0;
		distanceDrive = 0;
		distanceFinish = 0;
		
		poligonStart = 0;
		poligonFinish = 0;
		price=0;
		
		
		balanceClient = 0;		
		overdraft = 0; 
		alertBalance = 0;
		soundAlertBalance = false;
		soundCreditBalance = false;
		
		abonent_poligon_formula = 0;
		
		typeOrder = 1;
		formulaIsShowProstoyButton = "1";
		
	}
	
	/**
	 * Добавляет пройденное расстояние
	 */
	public void addDistance(double dist){
		
		// Before start, distance counts toward distancePrestart; after start it counts toward
		// distanceDrive except while paused, so movement during a pause is dropped.
		if (isRun && !isStart) {
			distancePrestart += dist;
		}
		
		if (isStart && !isPause) {
			distanceDrive += dist;
		}
		
		// A position is used only when both coordinates are positive. distanceFinish is then the
		// straight distance from the current point to the reference point, not a running sum.
		if (service.data.lat > 0 && service.data.lon > 0) {
			distanceFinish = TaxiService.calcdistance(service.data.lat, service.data.lon, SityLat, SityLon);
		}
	}
	
	/**
	 * Тик таймеров таксометра
	 */
	public void mainServiceTimer() {
		
		//таймер обратного отсчета
		if(isRun && !isStart) {
			// With timeCountDown 300, the message goes out on the 300th tick. timePrestart only
			// grows, so the equality holds once, and from a fresh start a timeCountDown of 0 or
			// less is never reached.
			timePrestart++;
			if (timePrestart - timeCountDown == 0) {//прошло нужное время, шлем клиенту вызов (один раз!)
                service.data.setType(TaxiService.ACTION_TAXOMETR).setId(TaxiTaxometr.TAXOMETR_COUNTDOWN_FINISH).setButtons(0).setResoult("");
                service.send();
            }
		}
		
		//таймер финального отсчета
		if (isStart) {
			
			//таймер паузы
			if(isPause) {
				timeProstoy++;
				// Needs both a current fix and a stored pause point; resumeTaxometr zeroes the
				// pause point, which also stops this check.
				if (service.data.lat > 0 && service.data.lon > 0
						&& prostoyLat > 0 && prostoyLon > 0) {
					double _d = TaxiService.calcdistance(service.data.lat, service.data.lon, prostoyLat, prostoyLon);
					if (_d > auto_off_prostoy_distance && auto_off_prostoy_distance > 0) {//автоматом отключим паузу
	                    service.data.setType(TaxiService.ACTION_TAXOMETR).setId(TaxiTaxometr.TAXOMETR_AUTO_OFF_PAUSEBTN).setButtons(0).setResoult("");
	                    service.send();
	                    
	                    // Resuming happens after the message is sent, and the status bit is OR-ed
	                    // in so other status bits survive.
	                    resumeTaxometr();
	                    service.setStatus(service.getStatus() | TaxiService.STATUS_AUTO_OFF_PAUSEBTN);
	                    service.sendToActivity();
					}
				}
			}
			
			//таймер поездки
			timeDrive++;
		}
	}
	
	public boolean preStartTaxometr() {
		// Returns true at once while already running, so repeated calls keep the current progress.
		if (isRun) return true;
		isRun = true;
        isStart = false;
        isPause = false;
        startLat = 0;
        startLon = 0;
        
        prostoyLat = 0;
        prostoyLon = 0;
        
        destLat = 0;
        destLon = 0;
        
        JSONObject tmp;
        
        // The order's id field holds the countdown length here; raw_data may override it below.
        timeCountDown = service.data.id;
        timePrestart = 0;
        timeProstoy = 0;
        timeDrive = 0;
        distanceStart = 0;
        distancePrestart = 0;
        distanceDrive = 0;
        distanceFinish = 0;
        poligonStart = 0;
        poligonFinish = 0;
        price=0;
        
        balanceClient = 0;
        alertBalance = 0;
        
        overdraft = 0; 
        soundAlertBalance = false;
        soundCreditBalance = false;
        abonent_poligon_formula = 0;
        
        // Defaults are set before parsing, so a header that lacks an optional key leaves them in
        // effect.
        auto_off_prostoy_distance = 50;
    

        typeOrder = 1;
        formulaIsShowProstoyButton = "1";   
        

        
        String _text = service.data.text;
        try {
        	// lat, lon, formula, poligon and raw_data are required. Any missing key throws
        	// JSONException, and the method returns false with isRun cleared.
        	tmp = new JSONObject(service.data.header);
        	
            destLat = tmp.getDouble("lat");
            destLon = tmp.getDouble("lon");
            
            if (tmp.has("balance")) {
            	// The balance is floored to a whole unit, so 120.75 becomes 120.
            	balanceClient = Math.floor(tmp.getDouble("balance"));
            }
            

            if (tmp.has("alertbalance")) {
            	alertBalance = tmp.getDouble("alertbalance");            	
            }
            
            if (tmp.has("overdraft")) {
            	overdraft = tmp.getDouble("overdraft");            	
            }
            
            if (tmp.has("poligon_formula")) {
            	abonent_poligon_formula = tmp.getInt("poligon_formula");
            }
            
            if (tmp.has("offprostoydist")) {            	
            	auto_off_prostoy_distance = tmp.getDouble("offprostoydist");
            }             

            /**
             * Тип заказа
             */            
            if (tmp.has("typeOrder")) {            	
            	typeOrder = tmp.getInt("typeOrder");
            }             

            /**
             * Тип формулы отображения кнопки паузы
             */            
            if (tmp.has("taxometr_btn")) {
            	// taxometr_btn holds a JSON string, which is parsed as its own object.
            	JSONObject btn_json = new JSONObject(tmp.getString("taxometr_btn"));
            	if (btn_json.has("prostoy")) {
            		formulaIsShowProstoyButton = btn_json.getString("prostoy");
            	}
            }             
             
            
            
            
             
            //формат данных payment
            //(id, poligon_from, poligon_to, sort, require, type, name, formula) 
            if (payment == null) payment = new ArrayList<Payment>(); 
            payment.clear();
            JSONArray _payment = tmp.getJSONArray("formula");
            
            
            int count = 0;
            for (int i = 0; i < _payment.length(); i++) {
                JSONObject row = _payment.getJSONObject(i);
                int id = row.getInt("id");
                int poligon_from = row.getInt("poligon_from");
                int poligon_to = row.getInt("poligon_to");
                int sort = row.getInt("sort");
                int require = row.getInt("require");
                int type = row.getInt("type");
                String name = row.getString("name");
                String formula = row.getString("formula");
                                
                
                // Rows that are not required and are bound to no polygon get a running index from
                // 0; all others get -1. For rows A, B and C where only B has require 1, the
                // indexes are 0, -1 and 1.
                if (require == 0 && poligon_from == 0 && poligon_to == 0) {
                	payment.add(new Payment(id, poligon_from, poligon_to, sort, require, type, name, formula, count));
                	count = count + 1;
                } else {
                	payment.add(new Payment(id, poligon_from, poligon_to, sort, require, type, name, formula, -1));
                }
            }
            
            if (poligon == null) poligon = new ArrayList<Poligon>();
            poligon.clear();
            JSONArray _poligon = tmp.getJSONArray("poligon");
            for (int i = 0; i < _poligon.length(); i++) {
                JSONObject row = _poligon.getJSONObject(i);
                int id = row.getInt("id");
                int layer = row.getInt("layer");
                String name = row.getString("name");
                String points = row.getString("poligon");
                poligon.add(new Poligon(id, layer, name, points));
            }
            
            // An empty poligon list returns false before raw_data is read, and the order is read
            // again on the next call.
            if (poligon.size() == 0) {
            	isRun = false;
            	return false;
            }
                        
            // raw_data is a JSON string of saved progress. Each key present overwrites the value
            // just reset, and distances are read as whole numbers.
            String raw_data_str = tmp.getString("raw_data");
            tmp = new JSONObject(raw_data_str);
            if (tmp.has("isStart")) isStart = tmp.getInt("isStart") == 1;
            if (tmp.has("isPause")) isPause = tmp.getInt("isPause") == 1;
            if (tmp.has("timeCountDown")) timeCountDown = tmp.getInt("timeCountDown");
            if (tmp.has("timePrestart")) timePrestart = tmp.getInt("timePrestart");
            if (tmp.has("timeProstoy")) timeProstoy = tmp.getInt("timeProstoy");
            if (tmp.has("timeDrive")) timeDrive = tmp.getInt("timeDrive");
            if (tmp.has("distanceStart")) distanceStart = tmp.getInt("distanceStart");
            if (tmp.has("distancePrestart")) distancePrestart = tmp.getInt("distancePrestart");
            if (tmp.has("distanceDrive")) distanceDrive = tmp.getInt("distanceDrive");
            if (tmp.has("distanceFinish")) distanceFinish = tmp.getInt("distanceFinish");
            if (tmp.has("poligonStart")) poligonStart = tmp.getInt("poligonStart");
            if (tmp.has("poligonFinish")) poligonFinish = tmp.getInt("poligonFinish");
            if (tmp.has("typeOrder")) typeOrder = tmp.getInt("typeOrder");
            
            // Rows tied to both a start and a finish polygon are selected only when they match the
            // restored pair. For example, poligonStart 3 and poligonFinish 7 select row (3, 7) and
            // clear row (3, 5), while rows with a zero polygon id keep their flag.
            for (int i = 0; i < payment.size(); i++) {
            	int _from = payment.get(i).poligon_from; 
            	int _to   = payment.get(i).poligon_to;
            	if (_from > 0 && _to > 0) {
            		payment.get(i).selected = false;
            		if (_from == poligonStart && _to == poligonFinish) {
            			payment.get(i).selected = true;            			
            		}
            	}
            }
            
            
        } catch (JSONException e) {
        	isRun = false;
        	return false;
        }

        // The pause button follows the restored start state.
        pauseButtonVisible = isStart;
        
        // With no text, addr and callNumber keep their previous values.
        if(_text == null) return true;
        
        callNumber = null;
        // indexOf must be greater than 0, so a tag at the very start of the text is not taken. For
        // "ab<tel>12</tel>", the open tag is at 2, the number starts at 2+5=7 (the length of
        // "<tel>"), and the close tag is at 9, which gives "12".
        if(_text.indexOf("<tel>")>0 && _text.indexOf("</tel>")>0){
            int startNumber = _text.indexOf("<tel>") +5;
            int endNumber = _text.indexOf("</tel>");
            callNumber = _text.substring(startNumber, endNumber);
        }

        // addr keeps the whole text, tags included.
        addr = _text;
        
        return true;
    }
	
	public void startTaxometr() {
		// A second call while started changes nothing, so the start point is recorded only once.
		if (isStart) return;
        pauseButtonVisible = true;
        isStart = true;
        startLat = service.data.lat;
        startLon = service.data.lon;
        // distanceStart is measured to the reference point, as distanceFinish is in addDistance.
        distanceStart = TaxiService.calcdistance(service.data.lat, service.data.lon, SityLat, SityLon);
        poligonStart = 0;
        poligonFinish = 0;
        soundAlertBalance = false;
        soundCreditBalance = false;
    }
	
	public void stopTaxometr() {
		isRun = false;
        isStart = false;
        poligonStart = 0;
        poligonFinish = 0;
        // Tells TaxiMain.draw to move the distance wheel back to its minimum on the next redraw.
        service.needSetWheelToMin = true;
	}
	
	public void pauseTaxometr() {
		isPause = true;
        // mainServiceTimer measures from this point to decide on an automatic resume.
        prostoyLat = service.data.lat;
        prostoyLon = service.data.lon;
	}
	
	public void resumeTaxometr() {
		isPause = false;
        prostoyLat = 0;
        prostoyLon = 0;
	}
	
    public String getTimeCountDownText() {
        // Uses the absolute gap, so the text counts down to zero and then up again, and
        // getTimeCountDownSign tells which side it is on. For example, target 300 with 100 elapsed
        // gives 200, which shows as "00:03:20" with sign -1.
        int delta = Math.abs(timePrestart - timeCountDown);

        int h = delta / 3600;
        int i = (delta - h*3600) / 60;
        int s = delta - (h*3600 + i*60);

        return String.format("%02d", h) + ":" + String.format("%02d", i) + ":" +String.format("%02d", s);
    }

    public int getTimeCountDownSign() {
        int delta = timePrestart - timeCountDown;
        // Zero counts as positive, so the sign turns to 1 on the tick the target is reached.
        return (delta<0) ? -1 : 1;
    }

    public String getTimeDriveText() {
        // Shows hours and minutes only; getTimeDriveTextSec gives the seconds. For example, 3725
        // gives "01:02" and ":05", and hours past 99 print wider.
        int h = timeDrive / 3600;
        int i = (timeDrive - h*3600) / 60;

        return String.format("%02d", h) + ":" + String.format("%02d", i);
    }

    public String getTimeDriveTextSec() {
        int h = timeDrive / 3600;
        int i = (timeDrive - h*3600) / 60;
        int s = timeDrive - (h*3600 + i*60);

        return String.format(":%02d", s);
    }

    public String getProstoyText() {
        int h = timeProstoy / 3600;
        int i = (timeProstoy - h*3600) / 60;

        return String.format("%02d", h) + ":" + String.format("%02d", i);
    }

    public String getProstoyTextSec() {
        int h = timeProstoy / 3600;
        int i = (timeProstoy - h*3600) / 60;
        int s = timeProstoy - (h*3600 + i*60);

        return String.format(":%02d", s);
    }

    public String getDistanceTextKm() {
        // Whole kilometres, floored, so 12345.6 m gives "12".
        return String.format("%d", (int)Math.floor(distanceDrive / 1000.0));
    }

    public String getDistanceTextKm_M() {
        double m = distanceDrive / 1000.0;
        double testm = m - Math.floor(m);
        // Metres within the current kilometre, zero-padded, so 12345.6 m gives ".345" and the two
        // helpers together read 12.345.
        int th = (int)Math.floor(testm * 1000.0);

        return String.format(".%03d", th);
    }

    public String getPreDistanceTextKm() {
        // Formatted with the default locale, so the decimal separator may be a comma; 1500 m shows
        // 1.500.
        return String.format("Расстояние: %.03f", (distancePrestart/1000.0));
    }
	
    /**
     * Serializes the progress fields as JSON, with flags as 0 or 1 and distances rounded, in the
     * form preStartTaxometr reads back from raw_data; price is written but not read back there.
     * Returns an empty string if put rejects a value, such as a non-finite price.
     */
    public String makeDataForSend(){
        JSONObject obj = new JSONObject();
        String s ="";
        try {
            obj.put("isStart", isStart ? 1:0);
            obj.put("isPause", isPause ? 1:0);
            obj.put("timeCountDown", timeCountDown);
            obj.put("timePrestart", timePrestart);
            obj.put("timeDrive", timeDrive);
            obj.put("timeProstoy", timeProstoy);
            obj.put("distanceStart", Math.round(distanceStart));
            obj.put("distancePrestart", Math.round(distancePrestart));
            obj.put("distanceDrive", Math.round(distanceDrive));
            obj.put("distanceFinish", Math.round(distanceFinish));
            obj.put("poligonStart", poligonStart);
            obj.put("poligonFinish", poligonFinish);
            obj.put("typeOrder", typeOrder);
            obj.put("price", price);
            s = obj.toString();
        } catch (JSONException e) {}
        return s;
    }
}
