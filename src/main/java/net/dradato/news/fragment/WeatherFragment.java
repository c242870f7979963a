/*
 * Shows the current weather and a five-day forecast, using the YahooWeather singleton as the data
 * source and the preferences behind PrefUtils as the store between a query result and the screen.
 * A query starts from onCreate, the refresh item or the search view. Its answer arrives in
 * onWeatherInfo, which writes the values to preferences in saveWeatherInfo and then rebuilds the
 * labels and both lists from them in restoreSavedWeather. Because the screen is always drawn from
 * preferences, the last saved result (or the hard-coded defaults) appears at start before any
 * query answers. The fragment also listens for preference changes and redraws on each one.
 */
package net.dradato.news.fragment;

import android.Manifest.permission;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.List;

import net.dradato.news.MainApplication;
import net.dradato.news.utils.PrefUtils;
import net.dradato.news.utils.UiUtils;
import net.vnmobileapp.newsandweather.R;

import weather.vnfeeds.adapter.DetailsAdapter;
import weather.vnfeeds.adapter.ForeCastAdapter;
import weather.vnfeeds.helper.WeatherHelper;
import weather.vnfeeds.model.DetailsObject;
import weather.vnfeeds.model.ForecastObject;
import weather.vnfeeds.view.WrappingLinearLayoutManager;

import zh.news.vnfeeds.apis.weather.WeatherInfo;
import zh.news.vnfeeds.apis.weather.YahooWeather;
import zh.news.vnfeeds.apis.weather.YahooWeatherExceptionListener;
import zh.news.vnfeeds.apis.weather.YahooWeatherInfoListener;

/**
 * Receives query results and failures from YahooWeather, and preference changes from PrefUtils,
 * through the interfaces it implements.
 */
public class WeatherFragment extends Fragment implements SharedPreferences.OnSharedPreferenceChangeListener, View.OnClickListener, YahooWeatherExceptionListener, YahooWeatherInfoListener {
    //view
    private TextView cityText, timeText, cloudText, temperatureText, highestText, lowestText ;
    private ImageView sunMoonImage;
    private RecyclerView forecastList, detailsList;
    private RelativeLayout weatherLayout;

    private WeatherHelper weatherHelper;
    private ForeCastAdapter forecastAdapter;
    private DetailsAdapter detailsAdapter;
    private ProgressDialog progressDialog;
    /**
     * Holds the search text, overwritten on every keystroke by onQueryTextChange and read when the
     * search is submitted or closed.
     */
    private String location = "Hanoi";
    /**
     * Forecast icons from the last successful result. restoreSavedWeather only uses them when at
     * least five are present, so rows drawn before any result in this instance have no image.
     */
    private List<Bitmap> bitmaps = new ArrayList<>();
    private AdView adView;
    /**
     * One key per forecast day (index 0 to 4), passed to UiUtils.saveBitmap with that day's icon
     * in saveWeatherInfo.
     */
    private static final long[] notificationIds = new long[] {100000001, 100000002, 100000003, 100000004, 100000005};
    //network
    private YahooWeather yahooWeather = YahooWeather.getInstance(5000, 5000, true);
    //model
    private List<ForecastObject> forecastItems = new ArrayList<>();
    /**
     * Both lists are handed by reference to the adapters, so clearing and refilling them followed
     * by notifyDataSetChanged is how the rows are updated.
     */
    private List<DetailsObject> detailItems = new ArrayList<>();

    /**
     * Flipped on each null result so that at most one fallback query follows a null answer; reset
     * on any non-null one.
     */
    private boolean failed = false;

    /**
     * bindViews must run first because every later step reads the bound views, and setupAdapters
     * must precede updateBackground and restoreSavedWeather because it creates weatherHelper.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.activity_weather, container, false);
        bindViews(v);
        setupAdapters();
        updateBackground();
        restoreSavedWeather();
        loadAd(v);
        PrefUtils.registerListener(this); //register saved-preference change listener
        return v;
    }

    /**
     * Requests a banner ad for the adView_weather view each time the view is created.
     */
    private void loadAd(View v) {
        adView = v.findViewById(R.id.adView_weather);
        AdRequest adrequest = new AdRequest.Builder().build();
        adView.loadAd(adrequest);
    }

    /**
     * When fine location is not granted, this only asks for it and starts no query. The refresh
     * menu item calls it again, so a query can follow once permission exists.
     */
    public void loadWeather() {
        if (ActivityCompat.checkSelfPermission(getActivity(), permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            requestLocationPermission();

        } else {
            loadWeatherByGps();
        }
    }

    /**
     * setHasOptionsMenu is set before super.onCreate, and the exception listener and dialog are
     * prepared before loadWeather. A GPS query can therefore start here, before onCreateView has
     * bound any views.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
        yahooWeather.setExceptionListener(this);
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        loadWeather();
    }

    /**
     * Both lists get a WrappingLinearLayoutManager, with nested scrolling off and no fixed size,
     * so their height follows their item count.
     */
    private void bindViews(View v){
        cityText = v.findViewById(R.id.tvCity);
        timeText = v.findViewById(R.id.tvTime);
        cloudText = v.findViewById(R.id.tvCloud);
        temperatureText = v.findViewById(R.id.tv_temperature);
        highestText = v.findViewById(R.id.tem_highest);
        lowestText = v.findViewById(R.id.tem_lowest);
        sunMoonImage = v.findViewById(R.id.sun_or_moon);
        weatherLayout = v.findViewById(R.id.weather_layout);
        forecastList = v.findViewById(R.id.list_forecast);
        detailsList = v.findViewById(R.id.recycle_details);
        detailsList.setLayoutManager(new WrappingLinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
        forecastList.setLayoutManager(new WrappingLinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
        forecastList.setNestedScrollingEnabled(false);
        forecastList.setHasFixedSize(false);
        detailsList.setNestedScrollingEnabled(false);
        detailsList.setHasFixedSize(false);
    }

    /**
     * Sets the time label once now, because startTimeUpdates first refreshes it only after 1000
     * ms.
     */
    private void setupAdapters() {
        weatherHelper = new WeatherHelper();
        forecastAdapter = new ForeCastAdapter(forecastItems, getActivity());
        detailsAdapter = new DetailsAdapter(detailItems, getActivity());
        forecastList.setAdapter(forecastAdapter);
        detailsList.setAdapter(detailsAdapter);
        timeText.setText(weatherHelper.getCurrentTime());//set time text
        weatherHelper.setup(getActivity());
        startTimeUpdates();
    }

    // refreshes the time text every second
    private void startTimeUpdates() {
        // Each run posts the next one, so the time text refreshes every 1000 ms. Posted on the
        // view, so the chain stops once the view is detached.
        timeText.postDelayed(new Runnable() {
            public void run() {
                timeText.setText(weatherHelper.getCurrentTime());
                startTimeUpdates();
            }
        }, 1000);
    }

    //update background image
    private void updateBackground() {
        // Day or night artwork is chosen once, from the hour when the view is created. The
        // one-second time loop does not re-run this.
        if(weatherHelper.isNight(weatherHelper.getCurrentHour())) {
            setBackgroundRes(weatherLayout, R.drawable.sky_night);
            setBackgroundRes(sunMoonImage, R.drawable.moon);
        } else {
            setBackgroundRes(weatherLayout, R.drawable.sky_day);
            setBackgroundRes(sunMoonImage, R.drawable.sun);
        }
    }

    @Override
    public void onClick(View v) {
    }

    /**
     * Loads the drawable with the activity as context, so it must only be called while the
     * fragment is attached.
     */
    private void setBackgroundRes(View v, int rid) {
        v.setBackground(ContextCompat.getDrawable(getActivity(), rid));
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, MenuInflater inflater) {
        // Removes any items already in the menu, so only weather_menu's items remain.
        menu.clear();
        inflater.inflate(R.menu.weather_menu, menu);
        MenuItem item = menu.findItem(R.id.menu_search);
        SearchView searchView = (SearchView) item.getActionView();
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            // Queries by the location field, which onQueryTextChange has already set to the same
            // text. The dialog is shown after the query call has been made.
            @Override
            public boolean onQueryTextSubmit(String query) {
                // perform query here
                loadWeatherByPlace(location);
                showProgressDialog();
                return false;

            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Clearing the box leaves an empty string here, which onClose then refuses with a
                // toast.
                location = newText;
                return false;
            }
        });
        // Closing the search view also runs a place query for the last typed text.
        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                if(!TextUtils.isEmpty(location)) {
                    loadWeatherByPlace(location);
                    showProgressDialog();
                } else {
                    Toast.makeText(getActivity(), "location is not inputted", Toast.LENGTH_SHORT)
                            .show();
                }
                return false;
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Refresh repeats the permission check before any GPS query.
        switch (item.getItemId()) {
            case R.id.menu_refresh:
                loadWeather();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Dropping the reference makes the null checks in the dialog helpers skip any callbacks that
     * arrive after destruction.
     */
    @Override
    public void onDestroy() {
        hideProgressIfShowing();
        progressDialog = null;
        super.onDestroy();
    }

    /**
     * A non-null result closes the dialog, may set the city label and saves everything, which
     * redraws the screen from preferences.
     */
    @Override
    public void onWeatherInfo(WeatherInfo weatherInfo) {
        hideProgressIfShowing();
        if (weatherInfo != null) {
            failed = false;
            hideLoadingIfShowing();

            // The label is set directly only in GPS mode and when an address is present. In every
            // mode, saveWeatherInfo then redraws it from the saved "city" value.
            if (yahooWeather.getSearchMode() == YahooWeather.SEARCH_MODE.GPS) {

                if (weatherInfo.getAddress() != null)
                    cityText.setText(weatherInfo.getCityName());
            }
            saveWeatherInfo(weatherInfo);
        } else {
            // A null result starts a second query for a fixed place name instead of keeping the
            // screen unchanged; a null answer to that one ends there.
            failed = !failed;
            // Trace: the first null moves failed from false to true and sends a "Ha noi" query. If
            // that also returns null, failed goes back to false and no further query is made; if
            // it succeeds, failed is set to false.
            if (failed) loadWeatherByPlace("Ha noi");
            // Runs after the fallback query is started, so no dialog remains open while the
            // fallback runs.
            cancelLoading();
        }
    }

    /**
     * Connection, parsing and location failures only close the dialog; unlike a null result, they
     * start no fallback and leave failed unchanged.
     */
    @Override
    public void onConnectionFailed(Exception e) {
        cancelLoading();
    }

    @Override
    public void onParsingFailed(Exception e) {
        cancelLoading();
    }

    @Override
    public void onLocationFailed(Exception e) {
        cancelLoading();
    }

    /**
     * Cancels only a showing dialog, whereas cancelLoading cancels whenever a dialog exists.
     */
    private void hideLoadingIfShowing() {
        if (progressDialog != null && progressDialog
                .isShowing()) {
            progressDialog.cancel();
        }
    }

    private void cancelLoading() {
        if (progressDialog != null) progressDialog.cancel();
    }

    /**
     * Unit, image loading and search mode are set before every query because the YahooWeather
     * instance is shared with loadWeatherByPlace, which changes the mode. onWeatherInfo reads that
     * mode back.
     */
    public void loadWeatherByGps() {
        try {
            showProgressDialog();
            yahooWeather.setLoadImages(true);
            yahooWeather.setUnit(YahooWeather.UNIT.CELSIUS);
            yahooWeather.setSearchMode(YahooWeather.SEARCH_MODE.GPS);
            yahooWeather.queryByGps(getActivity(), this);
        } catch (Exception e) {
            // Closes the dialog shown above if setting up the query throws.
            progressDialog.dismiss();
        }
    }

    /**
     * Shows no dialog itself; both search callers call showProgressDialog after this returns.
     */
    private void loadWeatherByPlace(String place) {
        try {
            yahooWeather.setLoadImages(true);
            yahooWeather.setUnit(YahooWeather.UNIT.CELSIUS);
            yahooWeather.setSearchMode(YahooWeather.SEARCH_MODE.PLACE_NAME);
            yahooWeather.queryByPlaceName(getActivity(), place, this);
        } catch (Exception e) {
           if (progressDialog != null) progressDialog.dismiss();
        }
    }

    /**
     * Replaces the dialog with a new one on each call, cancelling the old one if it is still
     * showing, so only the newest dialog stays open.
     */
    private void showProgressDialog() {
        if(progressDialog!=null && progressDialog.isShowing()) {
            progressDialog.cancel();
        }
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.show();
    }

    private void hideProgressIfShowing(){
        if(progressDialog!=null && progressDialog.isShowing()) {
            progressDialog.cancel();
        }
    }

    /**
     * Both branches use request code 1. The rationale branch waits for the user to tap OK on an
     * indefinite snackbar before asking.
     */
    private void requestLocationPermission() {
        // Permission has not been granted and must be requested.
        if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                permission.ACCESS_FINE_LOCATION)) {
            // Provide an additional rationale to the user if the permission was not granted
            // and the user would benefit from additional context for the use of the permission.
            // Display a SnackBar with a button to request the missing permission.
            Snackbar.make(getActivity().findViewById(android.R.id.content), R.string.permission_camera_rationale,
                    Snackbar.LENGTH_INDEFINITE).setAction(android.R.string.ok, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Request the permission
                    ActivityCompat.requestPermissions(getActivity(),
                            new String[]{permission.ACCESS_FINE_LOCATION},
                            1);
                }
            }).show();

        } else {
            // Location permission has not been granted yet. Request it directly.
            ActivityCompat.requestPermissions(getActivity(), new String[]{permission.ACCESS_FINE_LOCATION},
                    1);
        }
    }

    /**
     * Fills the labels from preferences, falling back to the defaults shown when a key was never
     * saved. It then appends five forecast rows and seven detail rows, so both lists must be empty
     * on entry; the two redraw paths below clear them first.
     */
    private void restoreSavedWeather() {
        //city
        cityText.setText(PrefUtils.getString("city", "Ha Noi"));
        //temperature
        temperatureText.setText( weatherHelper.formatTemperature(PrefUtils.getInt("temperature", 90)) + "\u00BAC");

        //highest
        highestText.setText(weatherHelper.formatTemperature(PrefUtils.getInt("highest_temp", 97)) + "\u00BAC");
        //lowest
        lowestText.setText(weatherHelper.formatTemperature(PrefUtils.getInt("lowest_temp", 77)) + "\u00BAC");
        //cloud
        String cloud = PrefUtils.getString("cloud_info", "");
        // The saved condition text is translated through weatherHelper with the application
        // context, not the activity.
        cloud = weatherHelper.translateCondition(cloud, MainApplication.getInstance());
        cloudText.setText(cloud);
            //forecast
            for (int i=0; i<5; i++) {
                ForecastObject forecast = new ForecastObject();
                String date_key = "forecast_date" + String.valueOf(i);
                String highest_key = "forecast_highest" + String.valueOf(i);
                String lowest_key = "forecast_lowest" + String.valueOf(i);


                forecast.setDate(PrefUtils.getString(date_key, "Mon"));//date
                // The default high varies by day: 77+i*i gives 77, 78, 81, 86 and 93 for i = 0 to
                // 4, before formatTemperature.
                forecast.setHighest(weatherHelper.formatTemperature(PrefUtils.getInt(highest_key, 77+i*i)) + "\u00BAC");
                forecast.setLowest(weatherHelper.formatTemperature(PrefUtils.getInt(lowest_key, 77)) + "\u00BAC");
                // Indexing up to 4 is valid only because five or more bitmaps are required here;
                // saveWeatherInfo leaves exactly five.
                if(bitmaps.size()>=5) {
                    forecast.setImage(bitmaps.get(i));
                }
                forecastItems.add(forecast);
                // Notifies inside the loop, so the adapter is told of the change after each added
                // row.
                forecastAdapter.notifyDataSetChanged();
            }

        // An exception anywhere in this block skips the remaining detail rows and the notify, with
        // nothing reported.
        try {
            //details
            String temperature = getResources().getString(R.string.temperature);
            String temperature_details = weatherHelper.formatTemperature(PrefUtils.getInt("details_temp", 90)) + "\u00BAC";
            detailItems.add(new DetailsObject(temperature, temperature_details));
            //humidity
            String humidity = getResources().getString(R.string.humidity);
            String hum = PrefUtils.getString("detail_hum", "");
            detailItems.add(new DetailsObject(humidity, hum));
            //wind chill
            String wind_chill = getResources().getString(R.string.wind_chill);
            String wind_chill_result = PrefUtils.getString("details_wind_chill", "");
            //wind direction
            String wind_direction = getResources().getString(R.string.wind_direction);
            String wind_direction_result = PrefUtils.getString("details_direction", "");
            String wind = getResources().getString(R.string.wind_speed);
            String wind_result = PrefUtils.getString("details_wind_speed", "");

            // Detail rows appear in this order: temperature, humidity, wind chill, wind direction,
            // wind speed, visibility, pressure.
            detailItems.add(new DetailsObject(wind_chill, wind_chill_result));
            detailItems.add(new DetailsObject(wind_direction, wind_direction_result));
            detailItems.add(new DetailsObject(wind, wind_result));

            String visibility = getResources().getString(R.string.visibility);
            String visibility_result = PrefUtils.getString("details_visibility", "");
            detailItems.add(new DetailsObject(visibility, visibility_result));

            String pressure = getResources().getString(R.string.pressure);
            String pressure_result = PrefUtils.getString("details_pressure", "");
            detailItems.add(new DetailsObject(pressure, pressure_result));
            detailsAdapter.notifyDataSetChanged();
        } catch (Exception e) {
        }
    }

    /**
     * Every key written here must match the key restoreSavedWeather reads, including the single
     * "detail_hum" spelling, or the screen shows the default instead.
     */
    private void saveWeatherInfo(WeatherInfo weatherInfo) {
        WeatherInfo.ForecastInfo forecastInfo = weatherInfo.getTodayForecast();

        PrefUtils.put("city", weatherInfo.getCityName() );

        PrefUtils.put("temperature", weatherInfo.getTemperature());
        PrefUtils.put("highest_temp", forecastInfo.getHigh());
        PrefUtils.put("lowest_temp", forecastInfo.getLow());
        PrefUtils.put("cloud_info", weatherInfo.getCondition());

        // Cleared before refilling, so after the loop the list holds this result's five icons and
        // restoreSavedWeather will attach them.
        bitmaps.clear();
        for (int i=0; i<5; i++) {
            // Reads indexes 0 to 4, so the result must carry at least five forecasts.
            WeatherInfo.ForecastInfo forecast = weatherInfo.getForecasts().get(i);

            ForecastObject forecastObject = new ForecastObject();

            String date_key = "forecast_date" + String.valueOf(i);
            String highest_key = "forecast_highest" + String.valueOf(i);
            String lowest_key = "forecast_lowest" + String.valueOf(i);
            String image_key = "forecast_image" + String.valueOf(i);

            PrefUtils.put(date_key, weatherHelper.formatDate(forecast.getDate()));
            PrefUtils.put(highest_key, forecast.getHigh());
            PrefUtils.put(lowest_key, forecast.getLow());
            PrefUtils.put(image_key, forecast.getImageCode());

            // Each day's icon is also stored through UiUtils under that day's id from
            // notificationIds.
            UiUtils.saveBitmap(notificationIds[i], forecast.getImage());

            bitmaps.add(forecast.getImage());
        }

        //detail
        PrefUtils.put("details_temp", weatherInfo.getTemperature());
        PrefUtils.put("detail_hum", weatherInfo.getHumidity());
        PrefUtils.put("details_wind_chill", weatherInfo.getWindChill());
        PrefUtils.put("details_direction", weatherInfo.getWindDirection());
        PrefUtils.put("details_wind_speed", weatherInfo.getWindSpeed());
        PrefUtils.put("details_visibility", weatherInfo.getVisibility());
        PrefUtils.put("details_pressure", weatherInfo.getPressure());

        // Redraws the screen from the preferences just written, with the new bitmaps.
        reloadWeatherLists();
    }

    /**
     * The key is ignored: any change to a watched preference clears both lists and rebuilds them
     * from scratch.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            detailItems.clear();
            forecastItems.clear();
            restoreSavedWeather();
    }

    /**
     * Same clearing-then-restore sequence as the preference listener, called directly once saving
     * has finished.
     */
    private void reloadWeatherLists() {
            forecastItems.clear();
            detailItems.clear();
            restoreSavedWeather();
    }
}
