/*
 * Finds stores near the device or near typed search text and shows them as a list and as map
 * markers. onCreate sets up GPS updates and the map, and if a last known GPS fix exists, starts a
 * search by coordinates; Enter in the search field or a tap on the current store image starts a
 * text search. setListData builds an XML request and runs it through httpSendRequestAsync, whose
 * background httpGet parses the reply into storeModelList and whose onPostExecute rebuilds the
 * adapter and adds one marker per store. mapListPoints keeps those markers so the next search can
 * remove them.
 */
package stores;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.bramevel.kumandgo.R;
import com.bramevel.kumandgo.XMLDOMParser;

import java.util.ArrayList;
import java.util.Hashtable;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class storesView extends FragmentActivity implements LocationListener{

    protected LocationManager locationManager;
    protected LocationListener locationListener;
    protected Context context;
    /**
     * onLocationChanged writes each new fix here, but searches only use the fix read once in
     * onCreate.
     */
    protected Double lon = null;
    protected Double lat = null;

    /**
     * Static, so one client is shared by every instance of this activity; ensureHttpClient creates
     * it on first use.
     */
    private static HttpClient httpClient;

    /**
     * Holds this activity so the anonymous listeners and the inner task can pass it to
     * storeAdapter.
     */
    public storesView View = null;
    /**
     * httpGet swaps in a new list after each successful reply; a new text search clears the
     * current list in place.
     */
    public ArrayList<storeModel> storeModelList = new ArrayList();
    /**
     * Keys are each store's index in storeModelList, from 0 up, which the removal loops rely on
     * when they read keys 0 to size minus 1.
     */
    Hashtable<Integer,Marker> mapListPoints = new  Hashtable<Integer,Marker>();
    /**
     * Repeating the last search text on this screen does nothing until the text changes.
     */
    private String oldSearchStr = null;
    storeAdapter adapter;
    EditText txtSearch;
    ImageView CurrentStore;
    Location loc = null;

    private GoogleMap googleMap;
    private ProgressDialog pd;

    /**
     * Runs the same search steps as the Enter key listener in onCreate, so a change to one needs
     * the same change in the other.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {
        public void onClick(View view) {
            txtSearch = (EditText) findViewById(R.id.txtSearchStores);
            String txtSearchStr = txtSearch.getText().toString();
            if(!txtSearchStr.trim().isEmpty()) {
                InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                // Hides the soft keyboard before the search starts.
                inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                // Trimmed and lowercased before the compare, so "ABC " and "abc" count as the same
                // search and the second does nothing.
                txtSearchStr = txtSearchStr.trim().toLowerCase();
                if (!txtSearchStr.equals(oldSearchStr)) {
                    oldSearchStr = String.valueOf(txtSearchStr);
                    Log.i("oldSearchStr ", oldSearchStr);
                    Log.i("txtSearch ", txtSearchStr);
                    Marker marker;
                    // Removes each marker of the last result from the map, reading keys 0 to size
                    // minus 1 as onPostExecute stored them.
                    for (Integer index = 0; index <= mapListPoints.size() - 1; index++) {
                        marker = mapListPoints.get(index);
                        marker.remove();
                    }

                    mapListPoints.clear();
                    ListView list = (ListView) findViewById(R.id.storeList);
                    // Cleared before the request, so the list shows no stores of the last search
                    // while it runs.
                    storeModelList.clear();

                    // A new adapter over the now empty list makes the list view empty at once.
                    adapter = new storeAdapter(View, storeModelList, getResources());
                    list.setAdapter(adapter);
                    // Null coordinates with non-empty text make setListData build the address form
                    // of the request.
                    setListData(null, null, txtSearchStr);
                }
            }
        }
    };

    public JSONObject jObj = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.stores);
        View = this;

        // Location updates are only requested when Play services are present; otherwise loc stays
        // null and no search by position runs.
        if (isGooglePlayAvailable()) {

            locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
            loc = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            // Asks for GPS fixes at least 100 ms apart and after at least 1 m of movement,
            // delivered to onLocationChanged.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 100, 1, this);
        }

        try {
            initilizeMap();

            if (googleMap != null) {
                googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                googleMap.setMyLocationEnabled(true);
                googleMap.getUiSettings().setZoomControlsEnabled(true);
                googleMap.getUiSettings().setMyLocationButtonEnabled(true);
                googleMap.getUiSettings().setCompassEnabled(true);
                googleMap.getUiSettings().setRotateGesturesEnabled(true);
                googleMap.getUiSettings().setZoomGesturesEnabled(true);

                // Without a last known GPS fix no search runs here and the screen waits for a text
                // search.
                if (loc != null) {
                    // Getting latitude of the current location
                    double latitude = loc.getLatitude();

                    // Getting longitude of the current location
                    double longitude = loc.getLongitude();

                    // Creating a LatLng object for the current location
                    CameraPosition cameraPosition = new CameraPosition.Builder()
                            .target(new LatLng(latitude, longitude)).zoom(8).build();

                    googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));

                    // Coordinates go in as strings with a null text, which selects the coordinate
                    // form of the request.
                    setListData(String.valueOf(latitude),String.valueOf(longitude),null);
                }

            }

            txtSearch = (EditText) findViewById(R.id.txtSearchStores);
            txtSearch.setOnKeyListener(new View.OnKeyListener() {
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // Only ACTION_DOWN is handled, so one press of Enter, which also sends a key
                    // up, starts one search.
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        switch (keyCode) {
                            case KeyEvent.KEYCODE_ENTER:
                                String txtSearchStr = txtSearch.getText().toString();
                                if(!txtSearchStr.trim().isEmpty()) {
                                    txtSearchStr = txtSearchStr.trim().toLowerCase();
                                    if (!txtSearchStr.equals(oldSearchStr)) {
                                        oldSearchStr = String.valueOf(txtSearchStr);
                                        Log.i("oldSearchStr ", oldSearchStr);
                                        Log.i("txtSearch ", txtSearchStr);
                                        Marker marker;
                                        for (Integer index = 0; index <= mapListPoints.size() - 1; index++) {
                                            marker = mapListPoints.get(index);
                                            marker.remove();
                                        }

                                        mapListPoints.clear();
                                        ListView list = (ListView) findViewById(R.id.storeList);
                                        storeModelList.clear();

                                        adapter = new storeAdapter(View, storeModelList, getResources());
                                        list.setAdapter(adapter);
                                        setListData(null, null, txtSearchStr);
                                    }
                                }
                                // Enter is consumed even when the text is empty or unchanged, so
                                // the event goes no further.
                                return true;
                            default:
                                break;
                        }
                    }
                    // Other keys and all key up events return false and reach the field's default
                    // handling.
                    return false;
                }
            });
            CurrentStore = (ImageView)findViewById(R.id.imgCurrentStore);
            CurrentStore.setOnClickListener(clickListener);
        } catch (Exception e) {

            e.printStackTrace();
        }

    }

    /**
     * Stores only the newest position; nothing here starts a new search when the device moves.
     */
    @Override
    public void onLocationChanged(Location location) {
        lon = location.getLongitude();
        lat = location.getLatitude();

        Log.i("LonLat change", lon+" "+lat);

    }

    @Override
    public void onProviderDisabled(String provider) {
        Log.d("Latitude","disable");
    }

    @Override
    public void onProviderEnabled(String provider) {
        Log.d("Latitude","enable");
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        Log.d("Latitude","status");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // initilizeMap does nothing once googleMap is set, so this only tries again when the
        // earlier attempt gave null.
        initilizeMap();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The location updates requested in onCreate end with the screen.
        if (locationManager != null) {
            locationManager.removeUpdates(this);
        }
    }


    /**
     * True only for SUCCESS; any other status from GooglePlayServicesUtil counts as unavailable.
     */
    public boolean isGooglePlayAvailable() {
        // Google Play Services Available
        int val = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        return (ConnectionResult.SUCCESS == val);
    }

    /**
     * function to load map If map is not created it will create it for you
     * */
    private void initilizeMap() {
        // The fragment's map is fetched once and cached; later calls return at once.
        if (googleMap == null) {
            googleMap = ((SupportMapFragment) getSupportFragmentManager()
                    .findFragmentById(R.id.map)).getMap();

            // check if map is created successfully or not
            if (googleMap == null) {
                Toast.makeText(getApplicationContext(),
                        "Sorry! unable to create maps", Toast.LENGTH_SHORT)
                        .show();
            }
        }
    }

    /**
     * A non-empty zipCode wins and the coordinates are ignored; otherwise latPoint and lonPoint
     * are put into the request as given. The request runs on a background task and its results
     * arrive in onPostExecute.
     */
    void setListData(String latPoint, String lonPoint, String zipCode ){
        // The last argument makes the dialog not cancelable by the user, so it stays until
        // onPostExecute dismisses it.
        pd = ProgressDialog.show(this, "Finding Stores", "searching...", true, false);
        String url = "";
        String xml_request = "";
        String appKey = "YOUR_APP_KEY";

        // & must be escaped first. "a<b&c" becomes "a&lt;b&amp;c", whereas escaping & last would
        // turn "&lt;" into "&amp;lt;".
        if(zipCode != null && !zipCode.isEmpty()){
            // keep the search text from breaking the XML request
            String safeZipCode = zipCode.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
            // Both forms use a fixed search radius of 25 miles.
            xml_request = String.format("<request><appkey>%s</appkey>" +
                    "<formdata id='locatorsearch'>" +
                    "<geolocs><geoloc><addressline>%s</addressline></geoloc></geolocs>" +
                    "<searchradius>25</searchradius> <radiusuom>mile</radiusuom>",appKey,safeZipCode);
        }else{
            xml_request = String.format("<request><appkey>%s</appkey>" +
                    "<formdata id='locatorsearch'>" +
                    "<geolocs><geoloc><latitude>%s</latitude>" +
                    "<longitude>%s</longitude></geoloc></geolocs>" +
                    "<searchradius>25</searchradius> <radiusuom>mile</radiusuom>",appKey,latPoint,lonPoint);
        }

        // The whole XML request is percent-encoded with Uri.encode and placed into the format
        // string from the stores_locator_url resource.
        url = String.format(getString(R.string.stores_locator_url), Uri.encode(xml_request));

        Log.i("url",url);

        try {
            httpSendRequestAsync objHttpSend = new httpSendRequestAsync();
            // doInBackground reads only the first argument, so "GET" and null have no effect.
            objHttpSend.execute(url, "GET", null);
        } catch (Exception e) {
            Log.e("error", "error in send req");
            e.printStackTrace();
        }
    }



    /**
     * Builds the shared client once; later calls find it set and reuse it.
     */
    private void ensureHttpClient() {
        if (httpClient == null) {
            HttpParams params = new BasicHttpParams();

            // 45 * 1000 = 45000 ms to open a connection, and 30 * 1000 = 30000 ms to wait for data
            // on the socket.
            HttpConnectionParams.setConnectionTimeout(params, 45 * 1000);
            HttpConnectionParams.setSoTimeout(params, 30 * 1000);

            SchemeRegistry registry = new SchemeRegistry();
            registry.register(new Scheme("http", new PlainSocketFactory(), 80));

            try {
                // Try to add HTTPS socket factory to registry
                registry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));

            } catch (Exception e) {
                // This means that we will not be able to use HTTPS
                Log.i("ensure http", "Unable to register HTTPS socket factory: " + e.getLocalizedMessage());
            }

            // A thread-safe manager lets the one shared client serve requests from several task
            // threads.
            ClientConnectionManager manager = new ThreadSafeClientConnManager(params, registry);
            httpClient = new DefaultHttpClient(manager, params);
        }
    }

    public class httpSendRequestAsync extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {

            String result = null;
            try {
                if (!this.isCancelled())
                    result = httpGet(params[0]);
            } catch (Exception e) {
                Log.i("error ", e.getLocalizedMessage());
            }

            return result;
        }

        @Override
        protected void onPostExecute (String result){
            super.onPostExecute(result);

            pd.dismiss();
            Log.i("mresult", result);

            if(result != null && result != ""){

                Resources res =getResources();

                ListView list= ( ListView )findViewById( R.id.storeList );

                // A new adapter is needed because the earlier one still holds the old list object
                // that httpGet replaced.
                adapter=new storeAdapter( View, storeModelList, res );
                list.setAdapter( adapter );

                storeModel objstoreModel = null;

                Double lon = null;
                Double lat = null;
                // One marker per store, stored under its list index; coordinates are parsed from
                // the text fields with Double.valueOf.
                for(Integer index = 0; index <= storeModelList.size()-1; index++){
                    objstoreModel = storeModelList.get(index);
                    lon = Double.valueOf(objstoreModel.getLon());
                    lat = Double.valueOf(objstoreModel.getLat());

                    if(googleMap != null) {

                        MarkerOptions markerOpt = new MarkerOptions()
                                .position(new LatLng(lat, lon)).title(objstoreModel.getAddress1());
                        markerOpt.icon(BitmapDescriptorFactory
                                .defaultMarker(BitmapDescriptorFactory.HUE_RED));
                        markerOpt.snippet(objstoreModel.getCity()+", "+objstoreModel.getPostalCode());
                        Marker infomark = googleMap.addMarker(markerOpt);
                        mapListPoints.put(index, infomark);
                    }
                }

                // After the loop lat and lon hold the last store's position, so the camera centres
                // on the last store in the list at zoom 8.
                if(!storeModelList.isEmpty() && googleMap != null) {
                    CameraPosition cameraPosition = new CameraPosition.Builder()
                            .target(new LatLng(lat, lon)).zoom(8).build();

                    googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
                }else if(storeModelList.isEmpty()){
                    Toast.makeText(getApplicationContext(), "No Stores available.", Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Runs on the background thread and parses the stores into a new list, which replaces
     * storeModelList; the list an adapter shows is never changed here. The return value only
     * signals the outcome.
     */
    private String httpGet(String url) {
        // The shared client must exist before execute is called below.
        ensureHttpClient();
        HttpGet httpGet = new HttpGet(url);

        try {
            HttpResponse response = httpClient.execute(httpGet);
            Log.i("Response worked"+"", url);

            if (response != null) {
                int statusCode = response.getStatusLine().getStatusCode();
                if (statusCode == HttpStatus.SC_OK) {
                    XMLDOMParser parser = new XMLDOMParser();
                    Document doc = parser.getDocument(response.getEntity().getContent());
                    // Each poi element becomes one storeModel, in document order, with each field
                    // read by its child tag name.
                    NodeList nodeList = doc.getElementsByTagName("poi");
                    Log.i("nodeList", String.valueOf(nodeList.getLength()));
                    Element e = null;
                    storeModel objstoreModel = null;
                    ArrayList<storeModel> stores = new ArrayList<storeModel>();
                    for (int index = 0; index < nodeList.getLength(); index++) {
                        e = (Element) nodeList.item(index);
                        objstoreModel = new storeModel();
                            objstoreModel.setName(parser.getValue(e, "name"));
                            objstoreModel.setLat(parser.getValue(e, "latitude"));
                            objstoreModel.setLon(parser.getValue(e, "longitude"));
                            objstoreModel.setClientKey(parser.getValue(e, "clientkey"));
                            objstoreModel.setDistance(parser.getValue(e, "_distance"));
                            objstoreModel.setDistanceUnit(parser.getValue(e, "_distanceuom"));
                            objstoreModel.setAddress1(parser.getValue(e, "address1"));
                            objstoreModel.setCity(parser.getValue(e, "city"));
                            objstoreModel.setCountry(parser.getValue(e, "country"));
                            objstoreModel.setPhone(parser.getValue(e, "phone"));
                            objstoreModel.setPostalCode(parser.getValue(e, "postalcode"));

                        stores.add(objstoreModel);
                    }
                    // The new list replaces the old one only after every element is parsed, so a
                    // failure part way through leaves storeModelList as it was.
                    storeModelList = stores;
                    return "Result fetched";
                } else {
                    // A 404, for example, gives "Got error code404 from server"; onPostExecute
                    // treats any non-empty text as a result and rebuilds the views from the
                    // unchanged list.
                    return "Got error code" + statusCode + " from server";
                }
            }
        } catch (Exception e) {
            Log.e("error", "error in execute get " + e.getLocalizedMessage());
        }

        // Reached when the response is null or an exception was caught above.
        return "";
    }

    /**
     * mPosition must be a valid index into storeModelList; the chosen store is handed through a
     * chooser to any app that handles geo URIs.
     */
    public void onItemClick(int mPosition){

        storeModel tempValues = storeModelList.get(mPosition);

        // Address, city and postal code are joined with ",+", so "1 Main St", "Springfield" and
        // "12345" give geo:0,0?q=1 Main St,+Springfield,+12345.
        Uri mapUri = Uri.parse("geo:0,0?q="+tempValues.getAddress1()+",+"+tempValues.getCity()+",+"+tempValues.getPostalCode());
        Intent mapIntent = new Intent(android.content.Intent.ACTION_VIEW, mapUri);
        startActivity(Intent.createChooser(mapIntent, "Select application"));

    }
}
