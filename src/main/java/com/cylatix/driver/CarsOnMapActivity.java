/*
 * Shows nearby cars on an osmdroid map and keeps them fresh by polling the server. While the
 * activity is resumed, a Timer fires once a minute and posts to the main thread. There, updateInfo
 * starts a background GET whose body goes to onResoult. onResoult parses the car list into cars,
 * filters it by the preferences read in onResume, draws a labelled marker per car plus an optional
 * radius circle, and centers the map. Icons are chosen by getIdMarkerResource from service and
 * status, then scaled to the iconSize percentage by writeOnDrawable. A failed poll replaces any
 * open dialog with an error dialog that offers close or retry.
 */
package com.cylatix.driver;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Polygon;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapController;
import org.osmdroid.views.MapView;

public class CarsOnMapActivity extends Activity {
    private final String TAG = "CarsOnMapActivity";

    /**
     * Status codes sent by the server for each car; they select the marker icon and decide which
     * cars the showType preference hides.
     */
    public static final int MARKER_AFTER = 1;
    public static final int MARKER_BEFORE = 2;
    public static final int MARKER_BUSY = 3;
    public static final int MARKER_FREE_OUT = 4;
    public static final int MARKER_I_AM = 5;
    public static final int MARKER_ORDER = 6;
    public static final int MARKER_OWN_ORDER = 7;

    /**
     * Marker scale as a percent of the drawable's size, e.g. 60 shrinks an 80 px icon to 48 px;
     * read from preferences in onResume.
     */
    int iconSize;
    boolean showRadius;
    /**
     * From the "listShow" preference: 2 hides busy, order and own-order cars, 3 also hides
     * free-out cars, and any other value hides none.
     */
    int showType;
    boolean showAllService;

    /**
     * Radius in meters of the circle drawn around the driver's own car, taken from the first field
     * of each car-list reply.
     */
    float zoneDistance;
    private MapController mapController;
    private MapView mapView;

    /**
     * Service number of this driver, the part of device_id after the colon; cars of other services
     * are hidden unless showAllService is set.
     */
    int driverService;
    String device_id;
    ArrayList<CarsAdapter> cars;
    AlertDialog.Builder ad;
    public Timer taxiTimer;

    /**
     * Position of the car with status MARKER_I_AM in the latest reply, or null when there is none;
     * used for centering and for the circle.
     */
    GeoPoint myCarPoint;
    /**
     * Server base URLs passed in by the starting intent; only the first entry is used for polling.
     */
    String[] urlList;

    TextView mapHelp;
    CheckBox mapcheckCenter;
    /**
     * Polling period in milliseconds, i.e. one minute.
     */
    public static final int CARS_OF_MAP_TIME_UPDATE = 60000;
    ServerData data;
    AlertDialog dialog =  null;
    AsyncTask<String, Integer, String> task_get_total;
    /**
     * Created along with the activity on the main thread, so runnables posted to it from the timer
     * thread run where views may be touched and an AsyncTask may be started.
     */
    final Handler timerHandler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "CarsOnMapActivity onCreate");
        Intent intent = getIntent();
        // The starting intent must carry extras; a "close" extra set to true ends the activity at
        // once, without building the screen.
        boolean close = intent.getExtras().getBoolean("close");
        urlList = intent.getExtras().getStringArray("urlList");
        if (close){
            finish();
        }else
        {
            setContentView(R.layout.cars_of_map_activity);

            data = new ServerData(getApplicationContext());
            device_id = intent.getStringExtra("device_id");
            // device_id is expected as "<id>:<service>", e.g. "abc:4" gives service 4; a value
            // without a colon throws here.
            String[] tmp_service = device_id.split(":");
            driverService = Integer.parseInt(tmp_service[1]);
            if (cars == null)
                cars = new ArrayList<CarsAdapter>();
            // Заполним компоненты формы
            mapcheckCenter = (CheckBox) findViewById(R.id.mapcheckCenter);
            // Centering on the driver's own car starts switched on.
            mapcheckCenter.setChecked(true);
            mapHelp = (TextView) findViewById(R.id.help);

            mapView = (MapView) findViewById(R.id.mapview);

            mapView.setTileSource(TileSourceFactory.MAPNIK);
            mapView.setBuiltInZoomControls(true);

            mapController = (MapController) mapView.getController();
            mapController.setZoom(15);
            // Установим обработчик изменения значения флажка
            mapcheckCenter.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Only switching centering back on has an effect: it restores zoom 15 and
                    // polls at once, so the map re-centers without waiting for the next tick.
                    // Unchecking leaves the map where it is.
                    if (isChecked) {
                        // увеличиваем зум карты
                        mapController.setZoom(15);
                        updateInfo();
                    }
                }
            } );

            // для помощи
            mapHelp.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    showHelpDialog();
                }
            });
            // Keeps the screen on while this window is visible.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); // keepScreenOn
        }
    }

    // Показать помощь
    public void showHelpDialog() {
        // Builds a legend dialog with each of the seven marker icons for the driver's own service,
        // at the current iconSize scale.
        ad = new AlertDialog.Builder(this);

        LayoutInflater inflater = getLayoutInflater();
        View dialoglayout = inflater.inflate(R.layout.help_map, null);
        ImageView iv = (ImageView) dialoglayout.findViewById(R.id.imageView1 );
        Bitmap bMap = BitmapFactory.decodeResource(getResources(),
                getIdMarkerResource(new CarsAdapter("", MARKER_BEFORE, 0, 0, driverService)));
        // The scaled size is computed once, in integer arithmetic, from the first icon and reused
        // for all seven; e.g. an 80x100 icon at iconSize 60 gives 48x60.
        int sizeX = Math.round(bMap.getWidth() * iconSize / 100);
        int sizeY = Math.round(bMap.getHeight() * iconSize / 100);
        Bitmap bMapScaled = Bitmap.createScaledBitmap(bMap, sizeX, sizeY, true);
        iv.setImageBitmap(bMapScaled);
        ImageView iv_1 = (ImageView) dialoglayout.findViewById(R.id.imageView2 );
        bMap = BitmapFactory.decodeResource(getResources(),
                getIdMarkerResource(new CarsAdapter("", MARKER_I_AM, 0, 0, driverService)));
        bMapScaled = Bitmap.createScaledBitmap(bMap, sizeX, sizeY, true);
        iv_1.setImageBitmap(bMapScaled);

        ImageView iv_2 = (ImageView) dialoglayout.findViewById(R.id.imageView3 );
        bMap = BitmapFactory.decodeResource(getResources(),
                getIdMarkerResource(new CarsAdapter("", MARKER_AFTER, 0, 0, driverService)));
        bMapScaled = Bitmap.createScaledBitmap(bMap, sizeX, sizeY, true);
        iv_2.setImageBitmap(bMapScaled);

        ImageView iv_3 = (ImageView) dialoglayout.findViewById(R.id.imageView4 );
        bMap = BitmapFactory.decodeResource(getResources(),
                getIdMarkerResource(new CarsAdapter("", MARKER_FREE_OUT, 0, 0, driverService)));
        bMapScaled = Bitmap.createScaledBitmap(bMap, sizeX, sizeY, true);
        iv_3.setImageBitmap(bMapScaled);

        ImageView iv_4 = (ImageView) dialoglayout.findViewById(R.id.imageView5 );
        bMap = BitmapFactory.decodeResource(getResources(),
                getIdMarkerResource(new CarsAdapter("", MARKER_ORDER, 0, 0, driverService)));
        bMapScaled = Bitmap.createScaledBitmap(bMap, sizeX, sizeY, true);
        iv_4.setImageBitmap(bMapScaled);

        ImageView iv_5 = (ImageView) dialoglayout.findViewById(R.id.imageView6 );
        bMap = BitmapFactory.decodeResource(getResources(),
                getIdMarkerResource(new CarsAdapter("", MARKER_BUSY, 0, 0, driverService)));
        bMapScaled = Bitmap.createScaledBitmap(bMap, sizeX, sizeY, true);
        iv_5.setImageBitmap(bMapScaled);

        ImageView iv_6 = (ImageView) dialoglayout.findViewById(R.id.imageView7 );
        bMap = BitmapFactory.decodeResource(getResources(),
                getIdMarkerResource(new CarsAdapter("", MARKER_OWN_ORDER, 0, 0, driverService)));
        bMapScaled = Bitmap.createScaledBitmap(bMap, sizeX, sizeY, true);
        iv_6.setImageBitmap(bMapScaled);

        ad.setView(dialoglayout);
        // The legend can be closed only with its Ok button.
        ad.setCancelable(false);
        ad.setPositiveButton("Ok", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }

        });
        // Kept in the dialog field so onDestroy can dismiss it.
        dialog = ad.create();
        dialog.show();

    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A relaunch carrying close=true ends the running activity; any other new intent is
        // ignored.
        boolean close = intent.getExtras().getBoolean("close");
        if (close){
            finish();
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // по таймеру запрашиваем информацию
        if (taxiTimer != null)
            taxiTimer.cancel();
        // Any earlier timer is cancelled first so only one polling schedule exists; the first run
        // has no delay.
        taxiTimer = new Timer();
        taxiTimer.schedule(new TimerTask() {

            @Override
            public void run() {
                // Timer threads must not touch views, so each tick hands updateInfo to the
                // main-thread handler.
                timerHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        updateInfo();
                    }
                });
            }
        }, 0, CARS_OF_MAP_TIME_UPDATE);

        // прочитаем настройки
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // показываем круг водителю
        showRadius = prefs.getBoolean("checkboxCircle", true);
        // показываем таких пассажиров
        String listShowString = prefs.getString("listShow", "3");
        // Parsed on every resume so changes made in the Setting screen take effect; a non-numeric
        // stored value throws here. These values are read after the timer starts, but the first
        // posted update runs on the main thread only after onResume returns, so it already sees
        // them.
        showType = Integer.parseInt(listShowString);
        // размер маркера
        String listIconSize = prefs.getString("listIcon", "60");
        // Percent scale for marker icons, default 60.
        iconSize = Integer.parseInt(listIconSize);
        showAllService = prefs.getBoolean("showAllService", false);
    }
    @Override
    protected void onPause()
    {
        super.onPause();
        // Polling stops while the activity is not in the foreground; onResume starts it again.
        if (taxiTimer != null)
            taxiTimer.cancel();
    }
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        if (taxiTimer != null)
            taxiTimer.cancel();
        // Dismissing an open dialog before the window goes away avoids a leaked-window error.
        if (dialog != null && dialog.isShowing()){
            dialog.dismiss();
        }
    }

    // ---------- Menu
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.map, menu);
        return true;
    }
    // ---------- OnOptionsItemSelected
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Settings opens the preferences screen, whose changes are picked up by the next onResume;
        // every item is reported as handled.
        switch (item.getItemId()) {
            case R.id.action_setting:
                Intent settingsActivity = new Intent(getBaseContext(), Setting.class);
                startActivity(settingsActivity);
                break;
            case R.id.action_help:
                showHelpDialog(); //  помощь
                break;
            case R.id.action_exit:
                finish();
                break;
        }
        return true;
    }
    //***********************************************
    public void onResoult(String res){
        // Handles one poll result. A null means the request failed; otherwise the JSON is parsed
        // into data. Either failure shows the error dialog, and a success is dispatched on
        // data.type.
        boolean error = false;
        if (res == null) {
            error = true;
        }else {
            data.postClear();
            try {
                data.setFromJSONString(res);
            } catch (JSONException e) {
                // не правильный парсинг пакета
                error = true;
            }
        }
        if (error)
        {
            // No dialog is built once the activity is finishing.
            if (!isFinishing()) {
                ad = new AlertDialog.Builder(this);
                ad.setTitle("Ошибка");
                ad.setIcon(R.drawable.ic_info);
                ad.setMessage("Невозможно соединится с сервером.");
                ad.setCancelable(false);
                ad.setPositiveButton("Закрыть", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        finish();
                    }
                });
                // Retry starts a new request right away, while the timer keeps its own schedule.
                ad.setNegativeButton("Повторить", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        updateInfo();
                    }
                });
                // The earlier error dialog gives way, so failed polls do not stack dialogs.
                if (dialog != null && dialog.isShowing()) dialog.dismiss();
                dialog = ad.create();
                // Any exception from showing the dialog is ignored.
                try {
                    if (!isFinishing())
                        dialog.show();
                }
                catch (Exception ex) {
                }
            }
        } else{
            // чтение команд для телефона
            switch (data.type) {
                case TaxiService.ACTION_CARS_MAP: // получить список машин на карту
                    // data.text is "zone|car|car…", with each car as
                    // "call,status,lat,lon,service"; e.g. "500|A1,5,55.7,37.6,4" gives
                    // zoneDistance 500 and one own car of service 4.
                    String[] tmp = data.text.split("[|]");
                    if (tmp.length == 0){
                        return;
                    }
                    // The zone is parsed as an integer and stored as a float; non-integer text
                    // throws.
                    zoneDistance = Integer.parseInt(tmp[0]);
                    // The list is rebuilt from scratch on every reply; entries without exactly
                    // five comma fields are skipped.
                    cars.clear();
                    for (int i=1; i < tmp.length; i++){
                        String[] tmp_car = tmp[i].split(",");
                        if (tmp_car.length == 5)
                        {
                            cars.add(new CarsAdapter(
                                    tmp_car[0], // name
                                    Integer.parseInt(tmp_car[1]), // status
                                    Float.parseFloat(tmp_car[2]), // lat
                                    Float.parseFloat(tmp_car[3]), // lon
                                    Integer.parseInt(tmp_car[4]))); // service
                        }
                    }
                    // Reset so a reply without the driver's own car leaves no stale center or
                    // circle.
                    myCarPoint = null;
                    // Обновим список
                    if (mapView != null) {
                        // очистим и загружаем новые маркеры
                        mapView.getOverlays().clear();
                        // Every overlay, including the previous circle, has just been removed. A
                        // car at exactly 0,0 counts as having no position and is skipped.
                        for (int i = 0; i < cars.size(); i++) {
                            // пропускаем без координаты
                            if (cars.get(i).lat == 0 && cars.get(i).lon == 0)
                                continue;
                            // пропускаем другие сервисы
                            if (!showAllService && cars.get(i).service != driverService)
                                continue;
                            // пропускаем маркеры
                            if (showType == 2 && (cars.get(i).status == MARKER_BUSY || cars.get(i).status == MARKER_ORDER|| cars.get(i).status == MARKER_OWN_ORDER))
                                continue;
                            // With showType 3, free-out cars are hidden as well. Own, before and
                            // after cars pass both status filters.
                            if (showType == 3 && (cars.get(i).status == MARKER_BUSY || cars.get(i).status == MARKER_ORDER|| cars.get(i).status == MARKER_OWN_ORDER || cars.get(i).status == MARKER_FREE_OUT))
                                continue;
                            // координаты
                            GeoPoint carPoint = new GeoPoint(cars.get(i).lat, cars.get(i).lon);
                            // точка моей машины
                            if (cars.get(i).status == MARKER_I_AM)
                                myCarPoint = new GeoPoint(cars.get(i).lat, cars.get(i).lon);

                            // A null icon (scaled size zero) means the car gets no marker, though
                            // an own car still sets myCarPoint above.
                            Drawable carIcon = writeOnDrawable(cars.get(i));
                            if (carIcon != null) {
                                Marker carMarker = new Marker(mapView);
                                carMarker.setPosition(carPoint);
                                carMarker.setIcon(carIcon);
                                // The icon is anchored at its center so it sits on the car's
                                // point.
                                carMarker.setAnchor(0.5f, 0.5f);
                                // Добавляем метку на карту
                                mapView.getOverlays().add(carMarker);
                            }
                        }
                        // центр карты
                        if (mapcheckCenter.isChecked() && myCarPoint != null) {
                            // If centering is on but no own car was found, the header or city
                            // point is used instead.
                            mapController.setCenter(myCarPoint);
                        } else {
                            // The fallback center is read from data.header as "lat|lon", e.g.
                            // "55.75|37.61" gives that point; with fewer than two parts the fixed
                            // city point is used.
                            tmp = data.header.split("[|]");
                            if ( tmp.length < 2 ) // no h: splitting "" gives one empty part
                                mapController.setCenter(new GeoPoint(TaxometrData.SityLat, TaxometrData.SityLon));
                            else
                                mapController.setCenter(new GeoPoint(Float.parseFloat(tmp[0]), Float.parseFloat(tmp[1])));
                        }
                        // нарисуем наш круг
                        if (myCarPoint != null && showRadius)
                        {
                            // The circle is added after the markers, so it is drawn above them.
                            // Its radius is zoneDistance meters around the own car, and its fill
                            // alpha of 0x12 keeps it faint.
                            Polygon circle = new Polygon(this);
                            circle.setPoints(Polygon.pointsAsCircle(myCarPoint, zoneDistance));
                            circle.setFillColor(0x12121212);
                            circle.setStrokeColor(Color.RED);
                            circle.setStrokeWidth(1);
                            mapView.getOverlays().add(circle);
                        }
                        // перезагрузим карту
                        mapView.invalidate();
                    }
                    // Any other reply type is ignored.
                    break;
            }
        }
    }
    //*****************************
    public BitmapDrawable writeOnDrawable(CarsAdapter car) {
        // Returns the car's marker scaled to iconSize percent with the car's call text drawn in
        // the middle, or null when the scaled size comes to zero pixels.
        BitmapDrawable drawable = null;
        // A mutable ARGB_8888 copy is needed because a Canvas can draw only into a mutable bitmap.
        Bitmap bm_src = BitmapFactory.decodeResource(getResources(), getIdMarkerResource(car)).copy(Bitmap.Config.ARGB_8888, true);
        if (bm_src != null){
            int sizeX = Math.round(bm_src.getWidth() * iconSize / 100);
            int sizeY = Math.round(bm_src.getHeight() * iconSize / 100);
            // Small percentages can round to zero, e.g. a 40 px icon at iconSize 2 gives 80/100 =
            // 0, and then no drawable is made.
            if (sizeX > 0 && sizeY > 0){
                Bitmap bm = Bitmap.createScaledBitmap(bm_src, sizeX, sizeY, false);
                // The text height is 40% of the scaled icon height, e.g. 19.2 for a 48 px icon.
                float fontSize = (float)(bm.getHeight() / 2.5);
                // paint defines the text color,  stroke width and size
                Paint paint = new Paint();
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(Color.BLACK);
                paint.setTextSize(fontSize);
                paint.setTextAlign(Paint.Align.CENTER);
                paint.setAntiAlias(true);
                paint.setFakeBoldText(true);
 
                // modify canvas
                Canvas canvas = new Canvas(bm);
                // Align.CENTER centers the text horizontally. The baseline sits half a text height
                // below the middle, e.g. 24 + 9.6 = 33.6 on a 48 px icon, so the text appears
                // roughly vertically centered.
                canvas.drawText(car.call, bm.getWidth()/2, bm.getHeight()/2 + fontSize / 2, paint);
                drawable = new BitmapDrawable(getResources(), bm); 
            }
        }
        return drawable;
    }
    /**
     * Picks the drawable from the service (8, 4, 2 or 1) and the status. An unknown status gets
     * the service's own busy icon. An unknown service gets the service-1 busy icon.
     */
    public Integer getIdMarkerResource(CarsAdapter car){
        switch(car.service){
            case 8:
                switch (car.status){
                    case MARKER_BEFORE:
                        return R.drawable.marker_8_before;
                    case MARKER_AFTER:
                        return R.drawable.marker_8_after;
                    case MARKER_FREE_OUT:
                        return R.drawable.marker_8_free_out;
                    case MARKER_ORDER:
                        return R.drawable.marker_8_order;
                    case MARKER_BUSY:
                        return R.drawable.marker_8_busy;
                    case MARKER_I_AM:
                        return R.drawable.marker_8_i_am;
                    case MARKER_OWN_ORDER:
                        return R.drawable.marker_8_own_order;
                    default:
                        return R.drawable.marker_8_busy;
                }
            case 4:
                switch (car.status){
                    case MARKER_BEFORE:
                        return R.drawable.marker_4_before;
                    case MARKER_AFTER:
                        return R.drawable.marker_4_after;
                    case MARKER_FREE_OUT:
                        return R.drawable.marker_4_free_out;
                    case MARKER_ORDER:
                        return R.drawable.marker_4_order;
                    case MARKER_BUSY:
                        return R.drawable.marker_4_busy;
                    case MARKER_I_AM:
                        return R.drawable.marker_4_i_am;
                    case MARKER_OWN_ORDER:
                        return R.drawable.marker_4_own_order;
                    default:
                        return R.drawable.marker_4_busy;
                }
            case 2:
                switch (car.status){
                    case MARKER_BEFORE:
                        return R.drawable.marker_2_before;
                    case MARKER_AFTER:
                        return R.drawable.marker_2_after;
                    case MARKER_FREE_OUT:
                        return R.drawable.marker_2_free_out;
                    case MARKER_ORDER:
                        return R.drawable.marker_2_order;
                    case MARKER_BUSY:
                        return R.drawable.marker_2_busy;
                    case MARKER_I_AM:
                        return R.drawable.marker_2_i_am;
                    case MARKER_OWN_ORDER:
                        return R.drawable.marker_2_own_order;
                    default:
                        return R.drawable.marker_2_busy;
                }
            case 1:
                switch (car.status){
                    case MARKER_BEFORE:
                        return R.drawable.marker_1_before;
                    case MARKER_AFTER:
                        return R.drawable.marker_1_after;
                    case MARKER_FREE_OUT:
                        return R.drawable.marker_1_free_out;
                    case MARKER_ORDER:
                        return R.drawable.marker_1_order;
                    case MARKER_BUSY:
                        return R.drawable.marker_1_busy;
                    case MARKER_I_AM:
                        return R.drawable.marker_1_i_am;
                    case MARKER_OWN_ORDER:
                        return R.drawable.marker_1_own_order;
                    default:
                        return R.drawable.marker_1_busy;
                }
            default:
                return R.drawable.marker_1_busy;
        }
    }
    //*****************************

    private AsyncTask<String, Integer, String> updateInfo() {
        // Starts one background GET for the car list and returns the task. It must be called on
        // the main thread, so that onPostExecute, and through it onResoult, also run there.
        AsyncTask<String, Integer, String> r = new AsyncTask<String, Integer, String>() {

            @Override
            protected String doInBackground(String... params) {
                StringBuffer result = new StringBuffer("");
                HttpURLConnection conn = null;
                try {
                    // Only device_id (URL-encoded as d) and the action type vary; the other query
                    // fields are fixed, with -1000 sent for a and o.
                    String srv = urlList[0] + "/?d=" + java.net.URLEncoder.encode(params[0], "utf-8") + "&e=0"
                            + "&t=" + TaxiService.ACTION_CARS_MAP
                            + "&i=0&a=-1000&o=-1000&b=0&r=0"
                            + "&s=0&v=" + data.VER + "&sv=" + data.SUBVER;
                    URL url = new URL(srv);
                    conn = (HttpURLConnection) url.openConnection();
                    conn.setRequestMethod("GET");
                    conn.setDoInput(true);
                    conn.setReadTimeout(15000);
                    // Connecting may take up to 30 s and each read up to 15 s; a timeout ends in
                    // null and the error dialog.
                    conn.setConnectTimeout(30000);
                    conn.connect();

                    InputStream is = conn.getInputStream();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(is,"UTF-8"));
                    String line = null;

                    // Lines are joined without separators, so the reply must parse without its
                    // line breaks.
                    while ((line = reader.readLine()) != null){
                        result.append(line);
                    }
                    is.close();
                    conn.disconnect();
                } catch (MalformedURLException e) {
                    Log.d(TAG, "ERROR MalformedURLException doInBackground"+ e.getMessage());
                    e.printStackTrace();
                    // Any failure returns null, which onResoult treats as a connection error.
                    return null;
                } catch (Exception e) {
                    Log.d(TAG, "ERROR AsyncTask doInBackground"+ e.getMessage());
                    e.printStackTrace();
                    return null;
                } finally {
                    // The finally block also disconnects on the error paths.
                    if (conn != null) conn.disconnect();
                }
                return result.toString();
            }

            protected void onPostExecute(String res) {
                // Both branches pass the value unchanged to onResoult on the main thread.
                if(res == null){
                    // Ошибка
                    onResoult(null);
                }
                else{
                    onResoult(res);
                }
            } // onPostExecute()

        }.execute(device_id);
        return r;
    } // updateInfo

}
