package com.cylatix.driver;

import android.annotation.SuppressLint;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.NoSuchElementException;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;

import org.acra.ACRA;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TaxiService extends Service {
	final String LOG = "TaxiService";
	
	private static final int NOTIFY_ID = 101; // ID уведомления
	public static final int ON_ACTION_EFIR = 1; // Команды с сервера выпустить эфир
	public static final int OFF_ACTION_EFIR = 2; // Команды с сервера скрыть эфир
	public static final int CHANGE_ACTION_EFIR = 3; // Команды с сервера изменить состояние эфира на противоположный
	

	public static final int ACTION_CLOSE_APP = 1; // Команды с сервера закрыть программу	
	public static final int ACTION_REDIRECT = 26; // Команды с сервера перенаправить на сервер	
	public static final int ACTION_EFIR = 25; // Команды с сервера эфир
	public static final int ACTION_TAXOMETR = 2; // Команды с сервера вкл/выкл. таксометра
	public static final int ACTION_SOS = 3; // Команды с сервера вкл/выкл. сигнала SOS
	public static final int ACTION_GET_MSG_LIST = 4; // Команды с сервера запрос списка сообщений для водителя
	public static final int ACTION_MAIN_WINDOW = 5; // Команды с сервера активировать вкладку основное окно
	public static final int ACTION_RELOAD_QUEUE = 6; // Команды с сервера обновить список очереди
	public static final int ACTION_WHO_WHERE = 7; // Команды с сервера посмотреть кто на какой точке
	public static final int ACTION_BUSY = 8; // Команды с сервера включить программу на заказе (контроль касания машины и корректировка передающегося статуса)
	public static final int ACTION_FREE = 9; // Команды с сервера выключить программу 
	public static final int ACTION_BUSY_WINDOW = 10; // Команды с сервера вкл. окно занятого
	

	public static final int ACTION_REGISTERED = 11;	// Команды с сервера зарегистрирован
	public static final int ACTION_PENALTY_WINDOW = 12; // Команды с сервера вкл. окно Остановкa
	public static final int ACTION_RECONNECT = 13;	// Команды с сервера переподключиться
	public static final int ACTION_FILE = 14;	// Команды с сервера сохранить/удалить файл с данными авторизации
	public static final int ACTION_ORDER_HISTORY = 15;	// Команды с сервера история заказов
	
	public static final int ACTION_GPS_STATUS = 16; // Команды с сервера состояние gps без обвязки и сигналов
	public static final int ACTION_AUTO_ACCEPT = 17; // Команды с сервера автоматическое принятие
	

	public static final int ACTION_OWN_ORDER = 18; // Команды с сервера заказы собственной службы 
	public static final int ACTION_FINANCE = 19; // Команды с сервера статистика 
	public static final int ACTION_AUTO_CALL_ARRIVED = 20; // Команды с сервера 
	public static final int ACTION_CARS_MAP = 21;	// Команды с сервера список машин
	public static final int ACTION_SEND_CURRENT_BALANCE = 22; // Команды с сервера отправочка баланса водилы текущего
	public static final int ACTION_SEND_MSG_TO_DRIVER = 23; // Команды с сервера отправить сообщение водителю 

	public static final int ACTION_CLOSE_APP_AND_DELETE_FILE = 27; // Команды с сервера закрыть программу, удалить из памяти телефона call name и pass	

	public static final int ACTION_PROPOSE_ORDER = 28; // Команды с сервера получение предлагаемого заказа
	public static final int ACTION_CHECK_DELETED_PROPOSE_ORDER = 30; // Команды с сервера проверка удаленных заказов из pre_order
	public static final int ACTION_GET_POLIGONS = 29; // Команды с сервера

	public static final int ACTION_GET_DISTRICT = 31; // Команды с сервера список районов
	public static final int ACTION_LIST_ORDER_HISTORY = 33; // Команды с сервера список заказов
	public static final int ACTION_GET_TYPE_ORDER = 34; // Команды с сервера список видов заказов
	public static final int ACTION_SET_TYPE_ORDER = 35; // Отправить на сервер список видов заказов

	public static final int ACTION_SET_DISTRICT = 32; // Команды с сервера список районов


	/**
	 * Status values are bit flags combined with |=. retCode carries them to the activity, and
	 * sendToActivity resets them to 0.
	 */
	public static final int STATUS_OK = 0; 
	public static final int STATUS_ERROR_GPS = 1; 
	public static final int STATUS_ERROR_NET = 2; 
	public static final int STATUS_UPDATER = 4; 
	public static final int STATUS_ERROR_JSON = 8; 
	public static final int STATUS_ERROR_CONNECT = 16; 
	public static final int STATUS_AUTO_OFF_PAUSEBTN = 32; // состояние кнопки Пауза
	
	
//	Слушатель GPS	
	public static final int GPS_EVENT_FIRST_FIX = 1;
	public static final int GPS_EVENT_SATELLITE_STATUS = 2;
	public static final int GPS_EVENT_STARTED = 3;
	public static final int GPS_EVENT_STOPPED = 4;
	public static final int GPS_EVENT_SATELLITE_MIN = 5;
	public static final int GPS_EVENT_NO_GPS = 6;
	public static final int GPS_EVENT_LAST_KNOWN_COORD = 7;
	
	
	/**
	 * Static, so the queue outlives one service instance. onCreate clears it, together with
	 * activityData.
	 */
	private static Queue<String> listCommand = new LinkedList<String>();//лист команд для отсылки
	private final IBinder serviceBinder = new TaxiServiceBinder(); // локальный binder
	/**
	 * The local binder returns this service instance directly, so it only works for clients in the
	 * same process.
	 */
	public class TaxiServiceBinder extends Binder{ //
		TaxiService getService() {return TaxiService.this;} //функция возврата текущего сервиса чтобы подключиться к нему.
	}
	public ServerData data; // класс весь
	public TaxometrData taxometrData; // класс таксометра
	public PenaltyData penaltyData; // класс остановки
	TaxiSound sound; // класс звука
	public int status;
	boolean isActivityShow;
	boolean isActivityDestroy;
	public boolean isConnect;	//флаг соединения с сервером
	boolean need_update; // флаг нужно ли обновлять проагу?
	boolean iAmBusy; // флаг мы заняты?
	NotificationManager nm; // NotificationManager
	Timer mainServiceTimer;	//таймер каждую секунду
	Timer timerChangeServer;	//таймер  с периодом большим (для получения полигонов и улиц и т.д.)
	
	int countFailureConnect; // счётчик неудачных соединений
	boolean isCloseApp;
	public boolean wasConnect; // флаг соединялся ли он хоть раз?
	int lag;
	int lagcount;
	public int allDriver;	// Количество водителей на смене
	public int myQueue;		// Моя очередь
	boolean need_redraw_activity;
	long dt; // время последнего принятого замера координат
	
	int count_sattelites = 0; // Количество видимых спутников
	int all__sattelites = 0;// Количество видимых спутников (всего)
	public LocationManager locationManager;
	String gps_info = "Информация о спутниках отсутствует";
	boolean isNullCoord = true;
	int countTimeLastKnownCoord = 0;
	public static final int TIME_LAST_KNOWN_COORD = 30; // сколько секунд без координат допускается до отправки GPS_EVENT_NO_GPS

	
	public static final int SAVE_FILE = 1;
	public static final int DELETE_FILE = 2;	
	
    public static final int SOS_START = 1;
    public static final int SOS_STOP = 2;	
    
	CountDownTimer tReconnect;
	KeyguardManager.KeyguardLock kl; // блокировка экрана, снятая в activateActivity
	GpsStatus.Listener lGPS; // слушатель спутников
    TelephonyManager telephonyManager = null;
	public static Queue<String> activityData = new LinkedList<String>(); //лист данных для показа
	
	public static final String DIR_SD = "SityTaxi";
	public static final String FILENAME_SD = "authdata";
	int urlIndex; // индекс активного соединения с сервером списка серверов (идентификатор)
	private static ArrayList<Poligon> poligon  = new ArrayList<Poligon>(); // список полигонов
	private CometServer csTask;
	public int poligonValue = 0; 
	public float poligonPercent = -0.5f; 
	private Handler handler = new Handler();
	public boolean waitEnterAuthData = false;
	final ArrayList<ProposeOrder> proposeOrders = new ArrayList<ProposeOrder>(); // массив предлагаемых заказов
	public boolean isEfirOn = true;
	public boolean autoOpenProposeActivity = false;
	public boolean autoOpenProposeActivityWasShowed = false; // флаг авто открытия окна надо что бы при изменении статуса мы не вываливали постоянно окно
	public boolean isOpenProposeActivityShow = false;
	public boolean isAutoOpenProposeActivity = false;
	// ------------------------- фильтр
	final ArrayList<FilterOrder> proposeOrderFilter = new ArrayList<FilterOrder>(); 	// районы
	final ArrayList<FilterOrder> proposeTypeOrderFilter = new ArrayList<FilterOrder>(); // виды заказов
	
	public boolean needSetWheelToMin = false;
	
	
	private LocationListener locationListener = new LocationListener() {		
		public void onLocationChanged(Location newLocation) {
			if (newLocation == null) {
				isNullCoord = true;
			} else {
				// The first fix after the position was cleared to 0,0 is stored without measuring
				// a distance, so the taxometer never counts a jump from 0,0.
				if (data.lat == 0 && data.lon == 0) { 
					data.setLat(newLocation.getLatitude()).setLon(newLocation.getLongitude());
				} else {
					countTimeLastKnownCoord = 0;
					isNullCoord = false;
					double _d = calcdistance(data.lat, data.lon, newLocation.getLatitude(), newLocation.getLongitude()); // получаем растояние между двумя точками
					// Jitter filter. If the new point is within the combined accuracy radii of the
					// old and new fix, the stored position is kept and no distance is added to the
					// taxometer.
					if (newLocation.hasAccuracy() && _d <= newLocation.getAccuracy() + data.accuracy) { // если новая координата лежит в пределах точности, пользуемся старой
					} else {
						
						// _dt is in whole seconds. Fixes less than 1 s after dt give 0 and are
						// dropped without moving dt, so the next fix is measured against the older
						// time.
						long _dt = System.currentTimeMillis() - dt; //
						_dt/=1000; // получаем время в секундах между двумя замерами координат
						
							if (_dt != 0) { // дичь выходная конечно, так что нужна дополнительная проверка
								double speed = _d / _dt; // скорость в m / s
								// dt moves before the speed check. A rejected jump still restarts
								// the interval.
								dt = System.currentTimeMillis();
								
								// Rejects jumps faster than 100 m/s (360 km/h). Example: 500 m in
								// 2 s is 250 m/s and is dropped; 30 m in 2 s is 15 m/s and is
								// kept.
								if (!(speed > 100)) { // дичь выходная конечно, так что нужна дополнительная проверка
									
									if (newLocation.hasAccuracy()) {
										data.accuracy = newLocation.getAccuracy();
									}
									if (newLocation.hasBearing()) {
										data.bearing = newLocation.getBearing();
									}
									if (newLocation.hasSpeed()) {
										data.speed = newLocation.getSpeed();
									}
									data.setLat(newLocation.getLatitude()).setLon(newLocation.getLongitude());
									taxometrData.addDistance(_d);
								}
							}
					}
				}
			}
		}
		public void onProviderDisabled(String provider) {
			isNullCoord = true;
			count_sattelites = 0;
			all__sattelites = 0;
			gps_info = "Информация о спутниках отсутствует. GPS отключен.";
			data.setType(ACTION_GPS_STATUS).setId(GPS_EVENT_SATELLITE_STATUS).setResoult("GPS отключен.");
			sendInfo("GPS отключен.");
		}
		public void onProviderEnabled(String provider) {

		}
		public void onStatusChanged(String provider, int status, Bundle extras) {
			// Any other provider status is treated as loss of GPS.
			if (status != LocationProvider.AVAILABLE) {
				isNullCoord = true;
				count_sattelites = 0;
				all__sattelites = 0;
				gps_info = "Информация о спутниках отсутствует. GPS отключен.";
				data.setType(ACTION_GPS_STATUS).setId(GPS_EVENT_SATELLITE_STATUS).setResoult("Изменение статуса. GPS недоступен.");
				sendInfo("Изменение статуса. GPS недоступен.");
			}
		}
	};	
	/**
	 * Runs once a second from the main timer. Each order's countdown is decremented, then expired
	 * orders are answered with code 16.
	 */
	public void processPreOrderList(){ // обработка таймеров удаления предлагаемых заказов
		int i = 0;
		for (i = 0; i < proposeOrders.size(); i++) { // проходим по всем заказам
			proposeOrders.get(i).decAutoClose(); // декрементируем
		}
		for (i = 0; i < proposeOrders.size(); i++) {
			if (proposeOrders.get(i).isFinished()) { // если время ожидания заказа вышло
				sendReactPreOrder(proposeOrders.get(i).getId(), ServerData.AUTOCLOSE); // то проставляем ему время отмены
				// sendReactPreOrder removes the order from the list, so the scan restarts from
				// index 0 to avoid skipping the element that shifted into place.
				i = -1;
			}
		}
	}
	 //процедура принятия или отклонения предлагаемого заказа или отказ от предлагаемого заказа
	public void sendReactPreOrder(int id, int react) { 
		data.setType(ACTION_PROPOSE_ORDER).setId(id).setButtons(react);
		sendInfo("onStartCommand");
		for (int i = 0; i < proposeOrders.size(); i++) { // удаляем предлагаемый заказ
			if (proposeOrders.get(i).getId() == id) {
				proposeOrders.remove(i);
				break;
			}
		}
	}
	
	/*
	   Функция расчета растояния между двумя точками.
	   результат  -  растояние в метрах
	   fak = расчетный коэффициент (радиус Земли), результат в метрах 
	   fak = 6.371032E6
	   */
	  public static double calcdistance(double lat1, double lon1, double lat2, double lon2)    
	    {
	        double _lat1, _lon1, _lat2, _lon2, pi_div_180, d_fak;
	        double d2        = 2;
	        pi_div_180 = 0.017453292519943295769236907684886;
	        d_fak = 6.371032E6;
	        _lat1 = lat1*pi_div_180;
	        _lon1 = lon1*pi_div_180;
	        _lat2 = lat2*pi_div_180;
	        _lon2 = lon2*pi_div_180;
	        double lat = Math.sin((_lat1-_lat2)/d2);
		    double lon = Math.sin((_lon1-_lon2)/d2);
		    return d2*Math.asin(Math.sqrt(lat*lat+lon*lon*Math.cos(_lat1)*Math.cos(_lat2)))*d_fak;
	    }
	  
	  @Override
		public int onStartCommand(Intent intent, int flags, int startId) {

		  // A sticky restart can deliver a null intent. In that case the service stops itself.
		  if(intent != null){ // если интент есть
			// Инфа для дальнейшей обработки.
	        String stringData = intent.getStringExtra("TaxiParam");

	        // The credentials file holds "call:name_service:pass". Any other number of parts,
	        // including a colon inside a value, deletes the file and clears all three fields.
	        if(data.name_service.length() == 0){//если данные пустые
	      			String str = readFileSD(); //читаем с файла
	      			if(str.length() > 0){
	    				String tmp[] = str.split(":"); //сплитим данные
	    				if (tmp.length != 3) {//если не равно трем
	    					deleteFileSD(); //удаляем файл
	    					data.call = "";
	    			        data.name_service = "";
	    			        data.pass = "";
	    				} else{ // иначе равно !
	    					data.call = tmp[0];
	    			        data.name_service = tmp[1];
	    			        data.pass = tmp[2];
	    				}
	      			}
	      		}

			
	        if (stringData != null) {
		        ServerData _data = new ServerData(getApplicationContext());
		        try {
		            _data.fromString(stringData);
		            
		            // Without credentials, server commands are blocked by waitEnterAuthData, and
		            // the activity is asked to show the login prompt.
		            if (data.name_service.length() == 0) { // если данные пусты
		            	waitEnterAuthData = true;
			            data.setTypeLayout(ServerData.LAYOUT_PIN).
		            		setIcon(ServerData.ICON_KEY).
		            		setHeader("Введите данные"). // сообхение вовремя авторизации
		            		setButtons(ServerData.BTN_YES).setBtnYes("Послать");
		            	sendToActivity("onStartCommand");
		            	
		            } else {
			            ACRA.getErrorReporter().putCustomData("Driver:", data.call + ":" + data.name_service);
			            data.setType(_data.type).setId(_data.id).setButtons(_data.buttons).setResoult(_data.resoult);
			            sendInfo("onStartCommand");
		            }
		        } catch (JSONException e) {
		            data.setType(0).setId(0).setButtons(0).setResoult("");
		            ACRA.getErrorReporter().putCustomData("REPORT FOR Driver onStartCommand() JSONException [" + data.call + ":" + data.name_service + "]", e.toString());
		            ACRA.getErrorReporter().handleException(null);
		        }
	        }
		  }else{ // иначе если интента нет
			  this.stopSelf();
		  }
	        return START_STICKY;
		}
	  
	  
	  // !!!!!!!!!!!!!!!!!!!!!! обработка

	  public void activateActivity(){
		    // Dismisses the lock screen and wakes the screen so the activity launched below is
		    // visible on a locked phone. showActivity(false) puts the lock screen back once the
		    // activity is hidden, and the wake lock releases itself after 10 s.
		    KeyguardManager km = (KeyguardManager) getSystemService (KEYGUARD_SERVICE);
	        if (kl == null) kl = km.newKeyguardLock("MyKeyguardLock");        
	        kl.disableKeyguard();
	        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);              
	        PowerManager.WakeLock wakeLock = pm.newWakeLock( PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "MyWakeLock"); 
	        wakeLock.acquire(10000); 
	        Intent intent = new Intent(getBaseContext(), TaxiActivity.class);
	        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
	        getApplication().startActivity(intent);
	  }
	  	// функция обработки отображения окна программы
	  	public void showActivity(boolean _isActivityShow){
	  		destroyActivity(false); // метод уничтожения активити, false - не уничтожать
			// The notification is shown only while the activity is hidden.
			isActivityShow = _isActivityShow; // устанавливаем перемнную флага
			if (isActivityShow) { // если он уже например равен true
				nm.cancel(NOTIFY_ID); // закрываем уведомление
			}else{ // иначе
				sendNotif(); // вызываем метод отоброжения уведомления
				if (kl != null) kl.reenableKeyguard(); // экран блокировки снова включен
			}
		}
		public void destroyActivity(boolean _isActivityDestroy){ // отсоединение активити
		isActivityDestroy = _isActivityDestroy; // устанавливаем перемнную флага
		if (isActivityDestroy) {
			isActivityShow = false;	
		}
		}
	
		public void sendToActivity(String str) {
			sendToActivity();
		}
			
		/**
		 * retCode must take status before status is reset at the end. Data is queued for the
		 * activity only when it is visible or something is pending. The activity is launched only
		 * when it is hidden, something needs attention and the app is not closing.
		 */
		public void sendToActivity() {
			data.retCode = status;
			if (isActivityShow ||
				data.typeLayout > 0 ||
				need_redraw_activity ||
				isCloseApp || 
				status != 0) {
				activityData.add(data.toString());	//
			}
			
			if (!isActivityShow &&
					(data.typeLayout > 0 ||
				    need_redraw_activity ||
					status != 0) && !isCloseApp) {
				//Вызов процедуры активности
				activateActivity();
			}
			
			
			status = 0;
			data.postClear();
		}
			
		@Override
		public boolean stopService(Intent name) {
			allCancel(); // вызываем процедуру отключения всех в активити
			return super.stopService(name); // возвращаем метод отключения родительского класса сервиса
		}
			
		/**
		 * Can run more than once: from send, sendToServer, stopService and onDestroy, which
		 * follows the stopSelf below. Each step must therefore tolerate a second call, and
		 * locationManager is nulled so removeUpdates runs once.
		 */
		public void allCancel() {
			sound.taxiSound(TaxiSound.SOUND_DESTROY); // звук завершения
			isCloseApp = true; // устанавливаем переменную флага в true (приложение закрывается)
			
			if (csTask != null) // проверка определенного сервиса
				csTask.cancel(true); // вызываем процедуру cancel
			if (mainServiceTimer != null) // проверка таймера
				mainServiceTimer.cancel(); // вызываем процедуру cancel
			if (timerChangeServer != null) // проверка определенного таймера
				timerChangeServer.cancel(); // вызываем процедуру cancel
			if (tReconnect != null) // проверка определенного таймера
				tReconnect.cancel(); // вызываем процедуру cancel
			handler.removeCallbacks(sendToServerOnError);  // удаление определенного таймера	
			taxometrData.stopTaxometr(); // вызываем процедуру остановки таксометра
				
			try { // получение из себя определенное значение locationManager
				if (locationManager != null) { // проверка самого себя
					locationManager.removeGpsStatusListener(lGPS);
					locationManager.removeUpdates(locationListener); // вызываем процедуру  удаление данных
					locationManager = null; 
				}
			} catch (Exception e) {
				e.printStackTrace(); // метод который выводит информацию в output окно об ошибке если таковая произошла
			}
		
			nm.cancel(NOTIFY_ID); // вызываем процедуру отключения
			data.clear(); // вызываем процедуру очистки данных
				
			stopSelf(); // вызываем процедуру стопа cервиса
		}
			
		@Override
		public void onDestroy() {
			allCancel();
			super.onDestroy();
		}
		
		@Override
		public IBinder onBind(Intent intent) {
			// The activity counts as attached while bound. onUnbind marks it detached.
			isActivityDestroy = false;
			return serviceBinder;
		}	
			
		@Override
		public boolean onUnbind(Intent intent) {
			isActivityDestroy = true;
			return super.onUnbind(intent);
		}
			
			
		@Override @SuppressLint("NewApi")
		public void onTaskRemoved(Intent rootIntent) {
			super.onTaskRemoved(rootIntent);
			Log.d(LOG, "onTaskRemoved");
			activateActivity();
		}

		//!!!!!!!!!!!!!!!!!!!!
			
			
			
@Override
public void onCreate() {
	super.onCreate();
	data = new ServerData(getApplicationContext());

	taxometrData = new TaxometrData(this);
	penaltyData = new PenaltyData(this);
	sound = new TaxiSound(this);
		
	status = STATUS_OK;
	isActivityShow = false;	
	isActivityDestroy = true;
	isConnect = true;
	need_update = false;
	iAmBusy = false;
	countFailureConnect = 0;
	isCloseApp = false;
	wasConnect = false;
	lag = 0;
	lagcount = 0;
	need_redraw_activity = false;
	count_sattelites = 0; // Количество видимых спутников
	all__sattelites = 0;// Количество видимых спутников (всего)
	gps_info = "Информация о спутниках отсутствует";
	dt = System.currentTimeMillis();
	urlIndex = 0;
	
	listCommand.clear();
	activityData.clear();
	
	
	// LocationManager
	locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);

	
	try {
		locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener);
	} catch (Exception e) {}

	
	lGPS = new GpsStatus.Listener() {
		
		@Override
		public void onGpsStatusChanged(int event) {
			if (isCloseApp || !isConnect) return;
			
			
			GpsStatus status = locationManager.getGpsStatus(null);
			Iterable<GpsSatellite> _satellites = status.getSatellites();
			Iterator<GpsSatellite> sat = _satellites.iterator();
			int _count_sattelites = 0;
			int _all__sattelites = 0;
	        while(sat.hasNext())
	        {
	            GpsSatellite satellite = sat.next();
	            _all__sattelites++;
	            if (satellite.usedInFix()) {
	            	_count_sattelites++;
	            }
	        }
			
        	gps_info = "Доступных спутников: " + _count_sattelites + ".\nВсего спутников: " + _all__sattelites;
	        
			// A fix needs at least 4 satellites in use. With fewer, coordinates count as missing
			// and the no-GPS countdown in the main timer keeps running.
			if (_count_sattelites < 4) {
				data.setType(ACTION_GPS_STATUS).setId(GPS_EVENT_SATELLITE_MIN);
				isNullCoord = true;
			}else{
				countTimeLastKnownCoord = 0;
				isNullCoord = false;				
			}
			
			switch (event) {
			case GpsStatus.GPS_EVENT_FIRST_FIX:
				data.setType(ACTION_GPS_STATUS).setId(GPS_EVENT_FIRST_FIX);
				sendInfo("GpsStatus.GPS_EVENT_FIRST_FIX");
				countTimeLastKnownCoord = 0;
				isNullCoord = false;
				break;
			case GpsStatus.GPS_EVENT_STARTED:
				data.setType(ACTION_GPS_STATUS).setId(GPS_EVENT_STARTED);
				sendInfo("GpsStatus.GPS_EVENT_STARTED");
				countTimeLastKnownCoord = 0;
				isNullCoord = false;
				break;
			case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
				// Only reports when either count changes, so the frequent status events do not
				// each send a request.
				if (_count_sattelites != count_sattelites || all__sattelites != _all__sattelites) {
					count_sattelites = _count_sattelites;
					all__sattelites = _all__sattelites;
					data.setType(ACTION_GPS_STATUS).setId(GPS_EVENT_SATELLITE_STATUS).setResoult(count_sattelites + ":" + all__sattelites);
					sendInfo("GpsStatus.GPS_EVENT_SATELLITE_STATUS");
				}
				break;
			case GpsStatus.GPS_EVENT_STOPPED:
				count_sattelites = 0;
				all__sattelites = 0;
				gps_info = "Информация о спутниках отсутствует"; 
				data.setType(ACTION_GPS_STATUS).setId(GPS_EVENT_STOPPED);
				sendInfo("GpsStatus.GPS_EVENT_STOPPED");
				isNullCoord = true;
				break;
			default:
				break;
			}
		}
	};
	locationManager.addGpsStatusListener(lGPS);
	
	// NotificationManager
	nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
	// Таймер
     mainServiceTimer = new Timer();
     mainServiceTimer.schedule(new TimerTask() {
		@Override
		public void run() {
			// The work is posted to the main thread, where replies are handled, so the orders,
			// polygons, data and command queue are changed on one thread only.
			handler.post(new Runnable() {
				public void run() {
					taxometrData.mainServiceTimer();
					// Fires once, 5 seconds after coordinates were lost, and only if a positive last-known
					// position exists.
					if (countTimeLastKnownCoord == 5 && isNullCoord && data.lat > 0 && data.lon > 0) {
						data.setType(ACTION_GPS_STATUS).setId(GPS_EVENT_LAST_KNOWN_COORD);
						sendInfo("Посилання повідомлення про використання останніх відомих координат");
					}
			
					// After more than 30 s without coordinates, reports no GPS and restarts the count. The
					// stored position is cleared only while the taxometer is stopped, so a running trip
					// keeps its last point.
					if(countTimeLastKnownCoord > TIME_LAST_KNOWN_COORD && isNullCoord) { // если координат нет дольше TIME_LAST_KNOWN_COORD секунд
						data.setType(ACTION_GPS_STATUS).setId(GPS_EVENT_NO_GPS);
						if (!taxometrData.isRun) { // если таксометр не запущен, сбрасываем координаты
							data.setLat(0).setLon(0);
						}
						sendInfo("countTimeLastKnownCoord > TIME_LAST_KNOWN_COORD");
						countTimeLastKnownCoord = 0;
					}
			
					countTimeLastKnownCoord++;
					// lagcount counts seconds since the last server reply, and onReadData resets it. lag
					// keeps the longest gap seen. After more than 30 s without a reply, a reconnect is
					// forced.
					lagcount++;
					if (lagcount > lag) lag = lagcount; // если лаг больше вычесленного интервала
					if (lagcount > 30) { // если лаг больше 30
						lagcount = 0; // то обнуляем его
						if (isConnect) { // если соедение есть
							sendReconnect(); // вызываем процедуру  переконекта
						}
					}
			
					// Only positive latitude and longitude are looked up. A result of 0 (no polygon) keeps
					// the previous poligonValue.
					if (data.lat > 0 && data.lon > 0) {	
						int tmp = getPoligonValue(data.lat, data.lon);
						if (tmp > 0) {
							poligonValue = tmp;
						}
					}
					processPreOrderList();
				}
			});
		}
	}, 0, 1000);		

  
     // Таймер
     timerChangeServer = new Timer();
     // Every SERVER_TIME_BACK_TO_MAIN_SERVER (10 minutes), refreshes polygons, districts and order
     // types. Each setType plus sendInfo queues its own request, because send builds the URL
     // immediately.
     timerChangeServer.schedule(new TimerTask() {
		@Override
		public void run() {
			handler.post(new Runnable() {
				public void run() {
					if (data.lat > 0 && data.lon > 0) {
						data.setType(ACTION_GET_POLIGONS);
						sendInfo("ACTION_GET_POLIGONS");

				
						data.setType(ACTION_GET_DISTRICT);
						sendInfo("ACTION_GET_DISTRICT");
				
				
						data.setType(ACTION_GET_TYPE_ORDER);
						sendInfo("ACTION_GET_TYPE_ORDER");
					}
					urlIndex = 0;
				}
			});
		}
	}, 0, ServerData.SERVER_TIME_BACK_TO_MAIN_SERVER); 
 }

//!!!!!!!!

	void sendNotif() { // функция посылки уведомления
		if (!isCloseApp) { // если программа не в стадии закрытия
			int _res = R.drawable.logo_notif; // тип
			String _typeName = "Taxi";		// название типа
			// The icon follows the template: busy, taxometer, and anything else gets the logo.
			if(data.template == ServerData.TEMPLATE_BUSY){ // если статус "занят"
				_res = R.drawable.busy; // изменяем тип	
				_typeName = "Занят";
			}
			if(data.template == ServerData.TEMPLATE_TAXOMETR){ // если статус = таксометр 
				_res = R.drawable.taxometr; // изменяем тип
				_typeName = "Таксометр";
			}				
				
			Notification notif = new Notification(_res, _typeName, System.currentTimeMillis()); // создаем новое увдомление
			Intent intent = new Intent(this, TaxiActivity.class); // создаем интент для перехода к вызову класса
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP); // добавленные данные к активити
			PendingIntent pIntent = PendingIntent.getActivity(this, 0, intent, 0); // наполняем пендинг интент активити
			notif.setLatestEventInfo(this, _typeName, _typeName, pIntent); // создаем содержание уведомления
			
			notif.flags |= Notification.FLAG_AUTO_CANCEL; // отметка после успешного нажатия на книдикатор пропадает
			nm.notify(NOTIFY_ID, notif); // запускает уведомление
						
		} 
	}

	
		
	/**
	 * The internal copy is written first. The old SD copy is deleted only after that write
	 * succeeds, so credentials are never left in neither place.
	 */
	private void writeFileSD() {
	    // формируем объект File во внутреннем каталоге приложения
	    File sdFile = new File(getFilesDir(), FILENAME_SD);
	    if (writeFile(sdFile, data.call + ":" + data.name_service + ":" + data.pass)) {
	        // удаляем старый файл с SD, если он был
	        File legacyFile = legacyFileSD();
	        if (legacyFile != null) {
	            legacyFile.delete();
	        }
	    }
	  }
	  
	  /**
	   * The internal file is preferred. An old SD file is moved in when it is non-empty and the
	   * copy succeeds, and its content is returned even if the move fails.
	   */
	  private String readFileSD() {
	    // формируем объект File во внутреннем каталоге приложения
	    File sdFile = new File(getFilesDir(), FILENAME_SD);
	    if (sdFile.exists()) {
	        return readFile(sdFile);
	    }
	    // переносим данные из старого файла на SD, если он есть
	    File legacyFile = legacyFileSD();
	    if (legacyFile == null || !legacyFile.exists()) {
	        return "";
	    }
	    String str = readFile(legacyFile);
	    if (str.length() > 0 && writeFile(sdFile, str)) {
	        legacyFile.delete();
	    }
	    return str;
	  }
	  
	  private File legacyFileSD() {
	    // проверяем доступность SD
	    if (!Environment.getExternalStorageState().equals(
	        Environment.MEDIA_MOUNTED)) {
	        return null;
	    }
	    // получаем путь к SD и добавляем свой каталог к пути
	    File sdPath = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + DIR_SD);
	    return new File(sdPath, FILENAME_SD);
	  }
	  
	  private boolean writeFile(File file, String content) {
	    try {
	        BufferedWriter bw = new BufferedWriter(new FileWriter(file));
	        bw.write(content);
	        bw.close();
	        return true;
	    } catch (IOException e) {
	        return false;
	    }
	  }
	  
	  /**
	   * Lines are joined without separators. A missing or unreadable file gives "", the same as an
	   * empty file.
	   */
	  private String readFile(File file) {
	    String str = "";
	    try {
	      // открываем поток для чтения
	      BufferedReader br = new BufferedReader(new FileReader(file));
	      String _str = ""; // не нужно
	      // читаем содержимое
	      while ((_str = br.readLine()) != null) {
	        str += _str;
	      }
	      br.close();
	    } catch (FileNotFoundException e) {
	      str = "";
	    } catch (IOException e) {
	      str = "";
	    }
	    return str;
	  }
	  
  private void deleteFileSD() {
	    // формируем объект File во внутреннем каталоге приложения
	    File sdFile = new File(getFilesDir(), FILENAME_SD);
	    sdFile.delete();
	    // удаляем старый файл с SD, если он был
	    File legacyFile = legacyFileSD();
	    if (legacyFile != null) {
	        legacyFile.delete();
	    }
	  }
  
 //ф-я получения телеф. инфы
 public String getTelephoneInfo() {
	// Returns an empty string while telephonyManager is null.
	if (telephonyManager == null) return "";
	return "(IMEI:" + telephonyManager.getDeviceId() + " N:" + telephonyManager.getLine1Number() + ")";
	}

 public void onReadData(String reader) {
		isConnect = true;
		wasConnect = true;
		countFailureConnect = 0;
		
		lag = lagcount;
		lagcount = 0;
		data.postClear();
		try {
			data.setFromJSONString(reader);
			status &= STATUS_ERROR_JSON; // a failed earlier reply is still reported
		} catch (JSONException e) {
			Log.d(LOG, "STATUS_ERROR_JSON: " + e.toString());
			status |= STATUS_ERROR_JSON;
			sendToServer();
			return;
		}
			
		if (data.type == ACTION_CLOSE_APP // вкл -> выкл - 2-ой параметр где-то (очень внимательно)
		|| data.type == ACTION_CLOSE_APP_AND_DELETE_FILE) {
			isCloseApp = true; // записывает значение true в ячейку (данного типа)
		}

		need_update = false; // значение перем. = false
		if (data.version > data.VER) {
			status |= STATUS_UPDATER; // значение перем. = status
		need_update = true;  // значение перем. = true
		}
		
		// Broadcast state is the EXTRA_EFIR bit (0x10) of extra. Example: extra 0x13 turns it on, and
		// 0x03 turns it off.
		isEfirOn = (data.extra & ServerData.EXTRA_EFIR) > 0;      // бит эфира в extra

		allDriver = data.allDriver;
		myQueue = data.myQueue;
		
			
			
		need_redraw_activity = false;
			
		switch (data.type) {
			case ACTION_TAXOMETR:
				// Redraw only when the screen template actually changes. The same pattern is used
				// for the main, busy and penalty templates below.
				need_redraw_activity = data.template != ServerData.TEMPLATE_TAXOMETR;
				data.template = ServerData.TEMPLATE_TAXOMETR; // шаблон таксометра
					
				// If the taxometer cannot pre-start, the reply is treated like a JSON error and
				// processing stops before notification and sound.
				if (!taxometrData.preStartTaxometr()) { // если предстарт таксометра не удался		
					status |= STATUS_ERROR_JSON; 
					sendToServer();
					return;			
				}
				break;
			case ACTION_FILE: // == 14
				if (data.id == SAVE_FILE) {
					writeFileSD();
				}
				if (data.id == DELETE_FILE) {
					deleteFileSD();
				}
				break;
			case ACTION_CLOSE_APP_AND_DELETE_FILE: // == 27
				deleteFileSD();
				break;
			case ACTION_MAIN_WINDOW:
					iAmBusy = false;
					taxometrData.stopTaxometr();
					need_redraw_activity = data.template != ServerData.TEMPLATE_MAIN;
					data.template = ServerData.TEMPLATE_MAIN;
					break;
			case ACTION_PENALTY_WINDOW:
					need_redraw_activity = data.template != ServerData.TEMPLATE_PENALTY;
					data.template = ServerData.TEMPLATE_PENALTY;
					penaltyData.timePenalty = data.id;
					penaltyData.startPenalty();
					
					taxometrData.stopTaxometr();
				break;
			case ACTION_BUSY_WINDOW:
				iAmBusy = true;
				need_redraw_activity = data.template != ServerData.TEMPLATE_BUSY;
				data.template = ServerData.TEMPLATE_BUSY;
				taxometrData.stopTaxometr();
				break;
			case ACTION_REDIRECT:
					// text is a comma-separated server list. Example: "a,b" gives two entries.
					data.urlString = data.text;
					data.urlList = data.text.split(",");
					data.id_service = data.id; 
				break;
			case ACTION_SEND_CURRENT_BALANCE:
				taxometrData.balanceClient = data.id;
				break;
				
			case ACTION_PROPOSE_ORDER:	
				// The newest proposed order goes to the front. typeLayout 0 stops this reply from
				// opening the generic dialog. The window is redrawn only when the propose window
				// is not already open, and clearing autoOpenProposeActivityWasShowed allows one
				// more auto-open.
				proposeOrders.add(0,new ProposeOrder(data.id, data.header, data.text, data.autoClose, data.btnYes,data.btnCancel,data.btnNo));
				data.typeLayout = 0;
				need_redraw_activity = !isOpenProposeActivityShow;
				if (!isOpenProposeActivityShow) autoOpenProposeActivityWasShowed = false;
				break;
			case ACTION_GET_POLIGONS:
				try {
					JSONObject tmp = new JSONObject(data.header);
					poligon.clear();
					JSONArray  _poligon = tmp.getJSONArray("poligons");
					for(int i=0; i<_poligon.length(); i++) 
					{
						JSONObject row = _poligon.getJSONObject(i);
						String value = row.getString("value");
						// value is a comma-separated string; only its first item is used, as the
						// polygon id.
						int val = Integer.valueOf(value.split(",")[0]);
						int layer = row.getInt("layer");
						String points = row.getString("points");
						poligon.add(new Poligon(val,layer,"", points));
					}
				} catch (JSONException e) {
					poligon.clear();
					status |= STATUS_ERROR_JSON; 
					sendToServer();
					
					// A reply that cannot be parsed leaves the list empty and asks for it again.
					data.setType(ACTION_GET_POLIGONS);
					sendInfo("ACTION_GET_POLIGONS");
					return;
				}
				break;
			case ACTION_CHECK_DELETED_PROPOSE_ORDER: 
				// data.text содержит JSON вида {"list_order": [...]}
				check_deleted_propose_order(data.text);
				break;
			case ACTION_GET_DISTRICT:
				try {
					JSONObject tmp = new JSONObject(data.header);
					proposeOrderFilter.clear();
					JSONArray  _districts = tmp.getJSONArray("districts");
					for(int i=0; i<_districts.length(); i++) 
					{
						JSONObject row = _districts.getJSONObject(i);
						int id = row.getInt("id");
						boolean check = row.getInt("check") == 1;
						String name = row.getString("name");
						proposeOrderFilter.add(new FilterOrder(id, check, name));
					}
				} catch (JSONException e) {
					Log.e(LOG, "ACTION_GET_DISTRICT JSON ERROR");
					proposeOrderFilter.clear();
					status |= STATUS_ERROR_JSON; 
					sendToServer();
					
					data.setType(ACTION_GET_DISTRICT);
					sendInfo("ACTION_GET_DISTRICT");
					return;
				}
				break;

				case ACTION_GET_TYPE_ORDER:
				try {
					JSONObject tmp = new JSONObject(data.header);
					proposeTypeOrderFilter.clear();
					JSONArray  _districts = tmp.getJSONArray("type_orders");
					for(int i=0; i<_districts.length(); i++) 
					{
						JSONObject row = _districts.getJSONObject(i);
						int id = row.getInt("id");
						boolean check = row.getInt("check") == 1;
						String name = row.getString("name");
						proposeTypeOrderFilter.add(new FilterOrder(id, check, name));
					}
				} catch (JSONException e) {
					Log.e(LOG, "ACTION_GET_TYPE_ORDER JSON ERROR");
					proposeTypeOrderFilter.clear();
					status |= STATUS_ERROR_JSON; 
					sendToServer();
					
					data.setType(ACTION_GET_TYPE_ORDER);
					sendInfo("ACTION_GET_TYPE_ORDER");
					return;
				}
				break;
			default:
				break;
			}
			// An order moves any screen except the taxometer to template 0.
			if (data.order > 0 && data.template != ServerData.TEMPLATE_TAXOMETR) {
				data.template = 0; // установить статус "к оформлению заказ"
			}	
			if (!isActivityShow) {
				sendNotif();
			}
				
			// A server sound id takes priority. Otherwise any status above STATUS_ERROR_GPS plays
			// SOUND_ERROR: status 8 (JSON) or 3 (GPS+NET) plays it, and 1 (GPS alone) does not.
			if (data.sound > 0 || status > STATUS_ERROR_GPS) {
				if (data.sound > 0) {

					sound.taxiSound(data.sound);
				} else {
					sound.taxiSound(TaxiSound.SOUND_ERROR);
				}
			}
				
		sendToActivity("onReadData");
			
		// A reply with id_service > 0 acknowledges the head command, which is removed here.
		// sendToServer below then sends the next one. With id_service <= 0 the same head is sent
		// again.
		if (data.id_service > 0) {
			synchronized (this) {
				if (!listCommand.isEmpty()) {
					try {
						listCommand.poll();
					}catch (NoSuchElementException e) {
					}
				} 
			}
		}
		sendToServer();
	}
			
 private void check_deleted_propose_order(String data){
	 try {
	 	JSONObject tmp = new JSONObject(data);
	 	JSONArray  list_order = tmp.getJSONArray("list_order");
		// Keeps only the proposed orders whose id appears in the server list. i-- compensates for
		// the shift after remove. An empty list_order removes all of them. On bad JSON the list is
		// left unchanged.
		for (int i = 0; i < proposeOrders.size(); i++) { // удаляем предлагаемый заказ
			boolean flag = false;
				for (int j = 0; j < list_order.length(); j++) { // ищем заказ в списке с сервера
					if (list_order.getInt(j) == proposeOrders.get(i).getId()) {
						flag = true;
					}
				}
			if (!flag) {
				proposeOrders.remove(i);
				i--;
			}	
		}
		return;
	} catch (JSONException e) {
		return;
	}	 
 }
 
    /**
     * Layers are scanned from 0 to 9. The first polygon in the lowest layer that contains the
     * point wins. Polygons with a layer outside 0 to 9 never match. Returns 0 when no polygon
     * contains the point.
     */
    private static synchronized int getPoligonValue(double lat, double lon) 
    {
    	if (poligon != null) {
	    	for(int i=0; i < 10; i++) {
	    		for(int j=0; j < poligon.size(); j++) {
	    			if (poligon.get(j).layer == i && poligon.get(j).inPoligone(lat, lon)) {
	    				return poligon.get(j).id;
	    			} 
	    		}
	    	}
    	}
    	return 0;
    }
	
    /**
     * Each failed request retries the head command after 1 s. Failures 1 to 5 only raise the
     * counter from 0 to 5. The sixth failure, while still connected, marks the link down and
     * resets the counter, so the alert plays only once until onReadData sets isConnect again. The
     * alert is skipped while the taxometer runs.
     */
    public void onError() {
		if (!isCloseApp) {
			handler.postDelayed(sendToServerOnError, ServerData.SERVER_TIME_RECONNECT); 
			if (countFailureConnect < ServerData.SERVER_MAX_ATTEMPT_CONNECT) {
				countFailureConnect++;
			} else if (isConnect) { // оповестить время простоя
				isConnect = false;
				countFailureConnect = 0;
				if (!taxometrData.isRun && !isCloseApp) {
					status |= STATUS_ERROR_CONNECT;
					sendToActivity("onError");
					
					sound.taxiSound(TaxiSound.SOUND_ERROR);
				}
			}
		}
	}
    
    private final Runnable sendToServerOnError = new Runnable() {   
        public void run() { 
    		sendToServer();
        }
    };
    
    
	/**
	 * While disconnected, nothing is queued or sent. The fields the caller set on data are left as
	 * they are, and the request is lost.
	 */
	public void sendInfo(String message) {
		if (isConnect) {
			Log.d(LOG, "Send from: " + message);   
			send();
		}
	}	
	
	public void send() {
		if (!waitEnterAuthData) {
			if (isCloseApp) {
				allCancel(); 
			} else {
				// Checked before adding. If the queue was empty, no request is in flight, so the
				// new command is sent at once and any pending reconnect timer is cancelled.
				// Otherwise the command waits behind the head and goes out after the current
				// reply.
				boolean forceSend = listCommand.isEmpty();
				if(data.makeURL().length() == 0) return; // проверка валидности поданной строки.
				listCommand.add(data.makeURL());
				if (forceSend) {
					if (tReconnect != null) {
						tReconnect.cancel();
					}
					sendToServer();
				}
				
				if( poligon == null) {
					data.setType(ACTION_GET_POLIGONS);
					Log.d(LOG, "ACTION_GET_POLIGONS");
					
					if(data.makeURL().length() == 0) return; // проверка валидности поданной строки.
					listCommand.add(data.makeURL());

				}
				
				if( proposeOrderFilter == null) {
					data.setType(ACTION_GET_DISTRICT);
					
					if(data.makeURL().length() == 0) return; // проверка валидности поданной строки.
					listCommand.add(data.makeURL());

				}
				
					if( proposeTypeOrderFilter == null) {
						data.setType(ACTION_GET_TYPE_ORDER);
						
						if(data.makeURL().length() == 0) return; // проверка валидности поданной строки.
						listCommand.add(data.makeURL());
	
					}

			}
		}
	}
		
	/**
	 * Only refills the queue when it is empty: first with requests for any reference list that is
	 * still empty, otherwise with one empty keep-alive request. A new CometServer is started only
	 * when none exists or the last one finished, so at most one request is in flight.
	 */
	public void sendReconnect() {
		if (!waitEnterAuthData) {
			if (listCommand.isEmpty()) {
				if(poligon.size() == 0) { // если полигоны не определены
					data.setType(ACTION_GET_POLIGONS);
					Log.d(LOG, "ACTION_GET_POLIGONS");
					if(data.makeURL().length() == 0) return; // проверка валидности поданной строки.
					listCommand.add(data.makeURL());

				}
				
				if(proposeOrderFilter.size() == 0) { // если фильтр районов не заполнен
					data.setType(ACTION_GET_DISTRICT);

					if(data.makeURL().length() == 0) return; // проверка валидности поданной строки.
					listCommand.add(data.makeURL());
				}
				
				if(proposeTypeOrderFilter.size() == 0) { // если фильтр видов заказов не заполнен
					data.setType(ACTION_GET_TYPE_ORDER);
					if(data.makeURL().length() == 0) return; // проверка валидности поданной строки.
					listCommand.add(data.makeURL());
				}
			}
			
			if (listCommand.isEmpty()) { // если листо команд для отсылки пустой
				data.setType(0).setId(0).setButtons(0).setResoult(""); // отсылаем пустой запрос
				if(data.makeURL().length() == 0) return; // если пустой то выходим
				listCommand.add(data.makeURL()); 
			}
			
			if(csTask == null) { // если соединение не проинициализировано
				sendToServer(); // вызываем процедуру отсылки 
			} else {
				if (csTask.getStatus() == AsyncTask.Status.FINISHED){ // если задание закончилось
					sendToServer(); // отсылаем снова
				}
			}
		}
	}
	
	/**
	 * Sends the head of the queue without removing it. A command stays queued until a reply with
	 * id_service > 0 polls it in onReadData, so an error or a JSON failure sends the same command
	 * again.
	 */
	private void sendToServer() {
		if (!waitEnterAuthData) {
			if (isCloseApp) {
				allCancel(); 
			} else {
				String cmd;
				synchronized (this) {
					// берем первую команду из очереди
					cmd = listCommand.peek();
				}
				if (cmd != null) {
					csTask = (CometServer) new CometServer(this).execute(cmd);
				} else {
					// When the queue is empty, a one-shot 1 s timer calls sendReconnect, which
					// queues refresh requests or an empty request. This keeps the service polling
					// the server about once a second.
					tReconnect = new CountDownTimer(ServerData.SERVER_TIME_RECONNECT, 1000) {
				    	@Override
				        public void onTick(long millisUntilFinished) {}
				        @Override
						public void onFinish() {
				    		if (!isCloseApp) { 
				    			sendReconnect();
				    		}
				        }
				     }.start();
				}
			}
		}
	}

	public void setStatus(int _status) {
		status = _status;		
	}
	
	public int getStatus() {
		return status;		
	}
}
