/*
 * Holds the state exchanged between the driver app and the dispatch server: the dialog the server
 * asks to show (layout, icon, header, text, button mask and captions), queue counters, template
 * and wait time, plus the driver's identity, position and answer. setFromJSONString reads server
 * replies with one-letter keys, and makeURL turns the current fields back into the query string of
 * the next request. toString and fromString round-trip the message part through long-key JSON,
 * which TaxiDialog uses to take its own copy. clear resets every message field while postClear
 * resets only the dialog and answer fields; the chained setters return this so calls can be strung
 * together.
 */
package com.cylatix.driver;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class ServerData{
	final String LOG = "ServerData";
	
	// В комментариях указаны ключи JSON от сервера
    public int    version;			// версия сервера	v
    public int    order;            // o
    public int    myQueue;      	// место в очереди    m
    public int    allDriver;    	// количество водителей всего                  a
    public int    typeLayout;    	// 0-none 1-info 2-pin                  l
    public int    type;         	//                 t
    public int    id;           	//     i
    public int    icon;         	// 1-info 2-alert 3-key                 c
    public String header;       	// заголовок               h
    public String text;         	// текст сообщения или список вариантов "id=>текст|..."    e
    public int    autoClose;    	// время в секундах через которое автоматически закрывать диалог    u
    public int    buttons;      	// битовая маска BTN_YES | BTN_NO | BTN_CANCEL | BTN_LIST    b
    /**
     * Sent URL-encoded as "r" by makeURL; for a list choice TaxiDialog stores the chosen item's id
     * here as a string.
     */
    public String resoult;      	// результат выбора пользователя
    public String btnYes;       	// текст Yes                    by
    public String btnNo;        	// текст No                     bn
    public String btnCancel;    	// текст Cancel                 bc
    public int    sound;     		// s
    public int    extra;     		// дополнительные данные (EXTRA_*)    x
    public int    retCode;   		// код возврата
    public int    template;     	// какой шаблон захотел отобразить сервер
    /**
     * Read only through getWaitOrder, which shows its absolute value, and isWaitOrderPause.
     */
    public int    waitOrder;        // сколько секунд до заказа или если отрицательное то сколько уже ждем    w

    public double lat;
    public double lon;
    public double accuracy;
    public double bearing;
    public double speed;
    
    public static final String URL_CRASH = "http://203.0.113.1:82/client/index/crash";
    public static final String[] urlListDefault = {
    	"http://203.0.113.1:8888", 
    	"http://203.0.113.2:8888"
    	};
    public static final int SERVER_MAX_ATTEMPT_CONNECT = 5;
    public static final int SERVER_TIME_RECONNECT = 1000;
    public static final int SERVER_TIME_BACK_TO_MAIN_SERVER = 1000*60*10;
    public static final int SERVER_TIMEOUT = 1000*5;
    
    public String[] urlList = {};
    
    // Иконки ICON
	public static final int ICON_INFO = 1;		
	public static final int ICON_ALERT = 2;		
	public static final int ICON_KEY = 3;
	
	// Кнопки действий пользователя BUTTONS
	// 1 - нажата кнопка BTN_YES
	// 2 - нажата кнопка BTN_NO
	// 4 - нажата кнопка BTN_CANCEL
	// 8 - выбран пункт списка
	// 16 - автоматическое закрытие диалога
	public static final int BTN_YES = 1;
	public static final int BTN_NO = 2;
	public static final int BTN_CANCEL = 4;
	public static final int BTN_LIST = 8;
	/**
	 * Not a dialog button: TaxiDialog reports this value in buttons when its countdown closes the
	 * dialog without an answer.
	 */
	public static final int AUTOCLOSE = 16;
	
	// 1 LAYOUT_INFO информационный диалог
	// 2 LAYOUT_PIN  pin.xml ввод данных о телефоне/диспетчерской/пароле
	public static final int LAYOUT_INFO = 1;		
	public static final int LAYOUT_PIN = 2;		

	// Доп свойства EXTRA (битовая маска)
	public static final int EXTRA_I_AM_READY_TO_ACCEPT_ORDER 	= 0x00000001;
	public static final int EXTRA_OWN_ORDER 					= 0x00000002;
	public static final int EXTRA_NO_PAYED_TARIF 				= 0x00000004;		//  не оплачен тариф
	public static final int EXTRA_AUTO_PAY						= 0x00000008;
	public static final int EXTRA_EFIR							= 0x00000010;

    // шаблоны
    public static final int TEMPLATE_MAIN = 1;
    public static final int TEMPLATE_TAXOMETR = 2;
    public static final int TEMPLATE_BUSY = 3;
    public static final int TEMPLATE_PENALTY = 4;

	/**
	 * Reads the app's versionName, falling back to "0.0" when the package lookup fails, and splits
	 * it into VER and SUBVER, e.g. "2.7" gives 2 and 7; both go into every full request as v and
	 * sv. Identity fields start empty and clear() resets the rest.
	 */
	public ServerData(Context context) {
		String version = "0.0";
		PackageManager pm = context.getPackageManager();
		String packageName = context.getPackageName();
		try {
			PackageInfo info = pm.getPackageInfo(packageName, 0);
			version = info.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		// split takes a regular expression, so the dot must be escaped; an unescaped "." would
		// match every character.
		String[] tmp = version.split("\\.");
		VER = Integer.parseInt(tmp[0]);
		SUBVER = Integer.parseInt(tmp[1]);
		
		call = "";
		id_service = 0;
		name_service = "";
		pass = "";
		urlString = "";
		distanceToOrder = 0;
		clear();
	}
    /**
     * call, id_service and pass make up getDeviceId; in the PIN layout TaxiDialog writes call,
     * name_service and pass into the service's instance as the user types.
     */
    public String call;
    public int id_service;
    public String name_service;
    public String pass;
    public String urlString;
    public final int VER;
    public final int SUBVER;
    /**
     * Set by TaxiBusy.drawPoligonDistance from the wheel and sent as "n" by makeURL.
     */
    public int distanceToOrder;
    
    // позывной:номер службы:пароль
    public String getDeviceId() {
		return call + ":" + id_service + ":" + pass;
	}
    
	/**
	 * Chooses one of three requests: no service name gives an empty string, a name without a
	 * service id gives a redirect lookup, and otherwise a full status query built from the current
	 * fields.
	 */
	public String makeURL() {
		String request = "";
		if(name_service.length() == 0) {
		} else if(id_service==0) {
			try {
				// URLEncoder uses form encoding, so a name "my taxi" becomes "/?redirect=my+taxi".
				request = "/?redirect=" + URLEncoder.encode(name_service, "utf-8");
			} catch (UnsupportedEncodingException e) {
				// Java platforms must support UTF-8, so this unencoded fallback is not reached in
				// practice.
				request = "/?redirect=" + name_service;
			}
		} else {
			try {
				// Only the device id and resoult are encoded; numbers are appended as Java prints
				// them, so lat is rendered like 55.75 and buttons as its decimal mask.
				request = "/?d=" + URLEncoder.encode(getDeviceId(), "utf-8") 
				+ "&e=" + order 
				+ "&t=" + type
				+ "&i=" + id
				+ "&a=" + lat 
				+ "&o=" + lon 
				+ "&b=" + buttons 
				+ "&r=" + URLEncoder.encode(resoult, "utf-8")
				+ "&s=" + template
				+ "&n=" + distanceToOrder
				+ "&v=" + VER
				+ "&sv=" + SUBVER; 
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				// Fallback with the device id unencoded and an empty "r".
				request = "/?d=" + getDeviceId() 
				+ "&e=" + order 
				+ "&t=" + type 
				+ "&i=" + id
				+ "&a=" + lat 
				+ "&o=" + lon
				+ "&b=" + buttons 
				+ "&r=" + "" 
				+ "&s=" + template
				+ "&n=" + distanceToOrder
				+ "&v=" + VER
				+ "&sv=" + SUBVER;
			}
		}
		return request;
	}
	
    /**
     * Leaves call, id_service, name_service, pass, urlString and distanceToOrder alone, so the
     * driver's identity and wheel distance survive a reset.
     */
    public ServerData clear() {
        version = 0;
        order = 0;
       	myQueue = 0;
        allDriver = 0;
        typeLayout = 0;
        type = 0;
        id = 0;
        icon = 0;
        header = "";    
        text = "";  
        autoClose = 0;
        buttons = 0;      
        resoult = "";   
        btnYes = "";    
        btnNo = "";     
        btnCancel = ""; 
        lat = 0;
        lon = 0;
        accuracy = 0;
        bearing = 0;
        speed = 0;
        sound = 0;
        template = 0;
        extra = 0;
        retCode = 0;
        waitOrder = 0;
        return this;
    }
	
	/**
	 * Keeps version, order, queue counters, template, extra, waitOrder and position, so the status
	 * screen stays filled, while the next makeURL carries no stale button mask or result.
	 */
	public ServerData postClear() {
		typeLayout = 0;
        type = 0;
        id = 0;
        icon = 0;
        header = "";    
        text = "";  
        autoClose = 0;
        buttons = 0;      
        resoult = "";   
        btnYes = "";    
        btnNo = "";     
        btnCancel = ""; 
        sound = 0;
        retCode = 0;
        return this;
	}

    /**
     * Serialises only the message fields under their long names; identity and position are left
     * out. accumulate on a fresh key acts like put, and a JSONException yields "".
     */
    @Override
    public String toString() {
        JSONObject tmp = new JSONObject();
        String data = "";
        try {
            tmp.accumulate("version", version);
            tmp.accumulate("order", order);
            tmp.accumulate("myQueue",myQueue);
            tmp.accumulate("allDriver",allDriver);
            tmp.accumulate("typeLayout", typeLayout);
            tmp.accumulate("type", type);
            tmp.accumulate("id", id);
            tmp.accumulate("icon",icon);
            tmp.accumulate("header",header);
            tmp.accumulate("text",text);
            tmp.accumulate("autoClose", autoClose);
            tmp.accumulate("buttons", buttons);
            tmp.accumulate("resoult",resoult);
            tmp.accumulate("btnYes",btnYes);
            tmp.accumulate("btnNo",btnNo);
            tmp.accumulate("btnCancel", btnCancel);
            tmp.accumulate("sound", sound);
            tmp.accumulate("extra", extra);
            tmp.accumulate("template", template);
            tmp.accumulate("retCode", retCode);
            tmp.accumulate("waitOrder", waitOrder);
            data = tmp.toString();
        } catch (JSONException e) {
        }
        return data;
    }

    /**
     * Expects the key set written by toString: each getInt or getString throws JSONException on a
     * missing key, leaving the fields read so far already changed.
     */
    public void fromString(String data) throws JSONException{
    	JSONObject tmp = new JSONObject(data);
    	version = tmp.getInt("version");
        order = tmp.getInt("order");
        myQueue = tmp.getInt("myQueue");
        allDriver = tmp.getInt("allDriver");
        typeLayout = tmp.getInt("typeLayout");
        type = tmp.getInt("type");
        id = tmp.getInt("id");
        icon = tmp.getInt("icon");
        header = tmp.getString("header");
        text = tmp.getString("text");  
        autoClose = tmp.getInt("autoClose");
        buttons = tmp.getInt("buttons");      
        resoult = tmp.getString("resoult");
        sound = tmp.getInt("sound");
        extra = tmp.getInt("extra");
        template = tmp.getInt("template");
        retCode = tmp.getInt("retCode");
        waitOrder = tmp.getInt("waitOrder");
        // Captions are read only for set bits, e.g. buttons 5 (YES|CANCEL) reads btnYes and
        // btnCancel and leaves btnNo as it was.
        if((buttons & ServerData.BTN_YES) > 0) {
        	btnYes = tmp.getString("btnYes"); 
        }
        if((buttons & ServerData.BTN_NO) > 0) {
        	btnNo = tmp.getString("btnNo"); 
        }
        if((buttons & ServerData.BTN_CANCEL) > 0) {
        	btnCancel = tmp.getString("btnCancel"); 
        }
    }
    
    /**
     * A missing or zero "v" means the reply carries no message, so order, type, id, buttons and
     * resoult are reset and nothing else is read. Otherwise each key present overwrites its field
     * and absent keys keep earlier values, so callers wanting a fresh state call clear or
     * postClear first.
     */
    public ServerData setFromJSONString(String data) throws JSONException{
    	JSONObject tmp = new JSONObject(data);
    	if(tmp.has("v")) {
    		version = tmp.getInt("v");
    	} else {
    		version = 0;
    	}
    	if(version == 0){
    		order = 0;
        	type = 0;
        	id = 0;
        	buttons = 0;
            resoult = "";
    	}else{
   			if(tmp.has("o")) {
        		order = tmp.getInt("o");
        	}
    		if(tmp.has("m")) {
    			myQueue = tmp.getInt("m");
    		}
    		if(tmp.has("a")) {
    			allDriver = tmp.getInt("a");
    		}
    		if(tmp.has("l")) {
    			typeLayout = tmp.getInt("l");
    		}
    		if(tmp.has("t")) {
    			type = tmp.getInt("t");
    		}
    		if(tmp.has("i")) {
        		id = tmp.getInt("i");
        	}
        	if(tmp.has("c")) {
        		icon = tmp.getInt("c");
        	}
        	if(tmp.has("h")) {
        		header = tmp.getString("h");
        	}
        	if(tmp.has("e")) {
        		text = tmp.getString("e");  
        	}
        	if(tmp.has("u")) {
        		autoClose = tmp.getInt("u");
        	}
        	if(tmp.has("b")) {
    			buttons = tmp.getInt("b");
        	}      
        	if(tmp.has("s")) {
        		sound = tmp.getInt("s");
        	}
        	if(tmp.has("x")) {
        		extra = tmp.getInt("x");
        	}
        	if(tmp.has("w")) {
        		waitOrder = tmp.getInt("w");
        	}
        	// Captions are read only when this reply has "b", and then by, bn and bc are required
        	// for each set bit, e.g. {"v":1,"b":3,"by":"OK","bn":"No"}.
        	if(tmp.has("b")) {
        		if((buttons & ServerData.BTN_YES) > 0) {
        			btnYes = tmp.getString("by"); 
        		}
        		if((buttons & ServerData.BTN_NO) > 0) {
        			btnNo = tmp.getString("bn"); 
        		}
        		if((buttons & ServerData.BTN_CANCEL) > 0) {
        			btnCancel = tmp.getString("bc"); 
        		}
        	}
    	}
    	return this;
    }
    
    public ServerData setMyQueue(int _myQueue) {
    	myQueue = _myQueue;
    	return this;
    }
    public ServerData setAllDriver(int _allDriver) {
    	allDriver = _allDriver;
    	return this;
    }
    public ServerData setTypeLayout(int _typeLayout) {
    	typeLayout = _typeLayout;
    	return this;
    }
    public ServerData setType(int _type) {
    	type = _type;
    	return this;
    }
    public ServerData setId(int _id) {
    	id = _id;
    	return this;
    }
    public ServerData setIcon(int _icon) {
    	icon = _icon;
    	return this;
    }
    public ServerData setHeader(String _header) {
    	header = _header;
    	return this;
    }
    public ServerData setText(String _text) {
    	text = _text;
    	return this;
    }    
    public ServerData setAutoClose(int _autoClose) {
    	autoClose = _autoClose;
    	return this;
    }
    public ServerData setButtons(int _buttons) {
    	buttons = _buttons;
    	return this;
    }    
    public ServerData setResoult(String _resoult) {
    	resoult = _resoult;
    	return this;
    }
    public ServerData setLat(double _lat) {
    	lat = _lat;
    	return this;
    }
    public ServerData setLon(double _lon) {
    	lon = _lon;
    	return this;
    }
    public ServerData setAccuracy(double _accuracy) {
    	accuracy = _accuracy;
    	return this;
    }
    public ServerData setBearing(double _bearing) {
    	bearing = _bearing;
    	return this;
    }
    public ServerData setSpeed(double _speed) {
    	speed = _speed;
    	return this;
    }
    public ServerData setState(int _template) {
    	template = _template;
    	return this;
    }
    public ServerData setBtnYes(String _text) {
    	btnYes = _text;
    	return this;
    }
    
    /**
     * Formats the absolute number of seconds as hh:mm:ss, e.g. waitOrder -3725 gives h 1, m 2, s 5
     * and "01:02:05".
     */
    public String getWaitOrder() {
    	int t = waitOrder;
    	if(t<0)
    		t = -t;
    	int h = t / 3600;
    	int m = (t - h*3600) / 60;
    	int s = t - h*3600 - m*60;
    	return "Ожидание заказа: " + String.format("%02d",h) + ":" + String.format("%02d",m) + ":" + String.format("%02d",s);
    }
    /**
     * True for zero and for negative values, which per waitOrder's key mean time already spent
     * waiting.
     */
    public boolean isWaitOrderPause() {
    	return waitOrder <= 0;
    }
}
