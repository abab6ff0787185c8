package coupons;

import com.bramevel.kouponsdk.push.GPSLocationHelper;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.bramevel.kouponsdk.KMRequest;
import com.bramevel.kouponsdk.Koupon;
import com.bramevel.kouponsdk.OpenUDID_manager;
import com.bramevel.kumandgo.InternetConnectionDetector;
import com.bramevel.kumandgo.MainActivity;
import com.bramevel.kumandgo.R;
import com.bramevel.kumandgo.connectedFragment;
import com.dorvotra.connect.android.Connect;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Formatter;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

/*
 * Activity for populating main Coupon view
 */
@SuppressLint("NewApi")
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class couponListView extends AppCompatActivity implements KMRequest.AsyncTaskListener, Connect.ConnectDelegate {

    String CategoryName = "", OfferId = "";

    public couponListView view = null;
    public ArrayList<couponModel> couponModelList = new ArrayList<>();
    public ArrayList<couponModel> placeholderList = new ArrayList<>(); // adult offers, merged into couponModelList when the list is built
    public SharedPreferences preferences;

	public int pendingRequests;

    public static  double lat = 0, lon = 0;
    GPSLocationHelper gps;
	couponAdapter adapter;

	ListView list;
	String consumerId = null;
	KMRequest.AsyncTaskListener listener = this;
    SwipeRefreshLayout swipeLayout;
    couponModel currentOffer;
    public couponModel coupon = new couponModel();
    public String dateOfBirth;
    public Context context;
    public Connect connect;


	@Override
	public void onSuccess(JSONObject result) {

		// Every callback counts down, even the consumer identity response. In that case the count
		// goes below zero, but getOffers resets it to 3 or 1 before the check below, so the list
		// is not built early.
		pendingRequests--;
		Log.i("result ", result.toString());

		try {
			if (result.has("consumer_identity")) {
				consumerId = result.getString("consumer_identity");
				Log.i("consumerId", consumerId);
				// Using context Initiate brameVel and SDK
				Koupon koupon = new Koupon(getApplicationContext());
				Koupon.consumerId = consumerId;
				getOffers(koupon);
			} else if (result.has("Offers")) {

				// Appended, so the plain and the geotargeted offer responses are both kept. A fresh
				// instance parses, because parseCouponModel returns its own growing list.
				couponModelList.addAll(new couponModel().parseCouponModel(result.getJSONArray("Offers"), CategoryName));

			}
			else if (result.has("channels")) {	// adult offers

                // check the adult flag in the preferences, and use for adding adult offers to the couponModelList
                preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

                boolean isTobaccoOn = preferences.getBoolean("isTobaccoOfffersOn", false);
                String dateOfBirth  = preferences.getString("BIRTHDAY", null);
                int age             = preferences.getInt("AGE", -1);

                // Adult offers are kept only when the toggle is on, the age is at least 21 and a
                // birthday is stored. A missing age reads as -1, so it always fails this check.
                if (isTobaccoOn && age >= 21 && dateOfBirth != null) {

                    couponModel adultCoupon = new couponModel();
                    placeholderList = adultCoupon.parseCouponModel(result.getJSONArray("channels"), CategoryName);
                }
			}

		} catch (JSONException e) {
			// A malformed response builds the list at once from whatever has arrived. The count
			// check below may then build it again.
			e.printStackTrace();
            swipeLayout.setRefreshing(false);
            buildCouponList();
		}

		// Also reached when a response has none of the expected keys, so an unknown reply still
		// counts toward completion.
		if (pendingRequests <= 0) {
			// build coupon list
            swipeLayout.setRefreshing(false);
            buildCouponList();
		}
	}


    /***
     * This method builds the Coupon List based on the couponModel List
     */
    private void buildCouponList() {

        // loading coupon list
        ImageView image1 = (ImageView) findViewById(R.id.imgNoCoupons);
        // if there are no coupons available, show message
        if (couponModelList.size() == 0 && placeholderList.size() ==0) {
            image1.setVisibility(LinearLayout.VISIBLE);
        } else {
            image1.setVisibility(LinearLayout.INVISIBLE);

            // check if there are any adult offers enabled and add the placeholder couponModel objects to the main model if so
            if (placeholderList.size() > 0) {
                // the adult offers should be placed in the third slot in the list
                if (couponModelList.size() > 2) {
                    couponModelList.addAll(2, placeholderList);
                } else {
                    couponModelList.addAll(placeholderList);
                }
                // Merged once, so a list built early and again later does not add them twice.
                placeholderList.clear();
            }


            // Move Strap ads to the top of couponModelList
            for (int i = 0; i < couponModelList.size(); i++) {

                if (couponModelList.get(i).hasStrapAd) {
                    // remove from position and add it to position 0

                    coupon = couponModelList.remove(i);
                    couponModelList.add(0, coupon);

                }
            }

            list = (ListView) findViewById(R.id.couponList);
            adapter = new couponAdapter(view, couponModelList, getResources());

            list.setAdapter(adapter);
            swipeLayout.setRefreshing(false);

            list.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                    boolean enable = false;

                    // Pull-to-refresh is enabled only when the first row is showing and its top
                    // edge is at 0. Otherwise a downward drag scrolls the list instead of
                    // refreshing it.
                    if (list != null && list.getChildCount() > 0) {
                        // check if the first item of the list is visible
                        boolean firstItemVisible = list.getFirstVisiblePosition() == 0;
                        // check if the top of the first item is visible
                        boolean topOfFirstItemVisible = list.getChildAt(0).getTop() == 0;
                        // enabling or disabling the refresh layout
                        enable = firstItemVisible && topOfFirstItemVisible;
                    }
                    swipeLayout.setEnabled(enable);
                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) { }
            });
        }

    }



	@Override
	public void onFailure(JSONObject result) {
		pendingRequests--;
		Log.i("fail ", result.toString());
        swipeLayout.setRefreshing(false);
		buildCouponList();

	}

    @Override
    @SuppressLint("NewApi")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.coupons);

        swipeLayout = (SwipeRefreshLayout) findViewById(R.id.activity_main_swipe_refresh_layout);

        context = getApplicationContext();
        view = this;

        setTitle("Coupons");

        ActionBar bar;
        try {
            bar = getSupportActionBar();
            if (bar != null) {
                    bar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#E21836")));
                    bar.setDisplayShowHomeEnabled(false);
                    bar.setDisplayHomeAsUpEnabled(false);
            }
        } catch (NoSuchMethodError ex) {
            ex.printStackTrace();
        }

        //Get Category Name set from previous scene if applicable
        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        if (bundle != null && !bundle.isEmpty()) {

            if (bundle.containsKey("CategoryName"))
                CategoryName = bundle.getString("CategoryName");

            if (bundle.containsKey("OfferId"))
                OfferId = bundle.getString("OfferId");
        }

        // initialize dateOfBirth; users under 21 are opted out of adult offers once
        SharedPreferences tobacco_prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        int age = tobacco_prefs.getInt("AGE", -1);
        dateOfBirth = tobacco_prefs.getString("BIRTHDAY", null);
        // flag_opt defaults to true, and users with a missing age (-1) also count as under 21. The
        // flag is written synchronously before the requests go out, so the opt-out is sent only
        // once.
        boolean flag_opt = tobacco_prefs.getBoolean("flag_opt", true);
        if (age < 21 && flag_opt) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            prefs.edit().putBoolean("flag_opt", false).commit();
            optoutAdultOffers();
        }

    }

    private void optoutAdultOffers() {

        // The opt-out results are only logged, and a failure is ignored.
        KMRequest km11 = MainActivity.ReportOptinEvent_Tobacco(dateOfBirth, false);
        km11.sendRequestAsync(new KMRequest.AsyncTaskListener() {
            @Override
            public void onSuccess(JSONObject obj) {
                Log.i("Tobacco optout", obj.toString());
            }

            @Override
            public void onFailure(JSONObject obj) {
            }
        });

        KMRequest km12 = MainActivity.ReportOptinEvent_Alcohol(dateOfBirth, false);
        km12.sendRequestAsync(new KMRequest.AsyncTaskListener() {
            @Override
            public void onSuccess(JSONObject obj) {
                Log.i("Alcohol optout", obj.toString());
            }

            @Override
            public void onFailure(JSONObject obj) {
            }
        });
    }

    /**
     * Kicks off coupon API calls
     */
	public void setListData() {

		InternetConnectionDetector icd = new InternetConnectionDetector(
				getApplicationContext());
		boolean isInternetPresent = icd.isConnectingToInternet();

		if (isInternetPresent) {
			// If internet connection then continue and get the data
			// need to check if android version is marshmellow or above to request the correct permissions
			if (Build.VERSION.SDK_INT >= 23 && ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
				// without the permission, show no coupons
                swipeLayout.setRefreshing(false);
				ImageView image1 = (ImageView) findViewById(R.id.imgNoCoupons);
				image1.setVisibility(LinearLayout.VISIBLE);

			} else {

				JSONObject consumerData = new JSONObject();
				// Using context Initiate brameVel and SDK
				Koupon koupon = new Koupon(getApplicationContext());
				// Koupon.consumerId is static. On the first run the identity request goes out
				// first, and its response in onSuccess stores the id and then fetches the offers.
				if (Koupon.consumerId == null) {

					KMRequest km = koupon.createConsumerIdentity(consumerData,
							null);
					km.sendRequestAsync(listener);
				} else {
					Log.i("Info", "Consumer Id is present");
					getOffers(koupon);
				}


                currentOffer = (couponModel) getIntent().getSerializableExtra("coupon");

			}
		} else {
            // if not network connection, show no coupons returned
            swipeLayout.setRefreshing(false);
            ImageView image1 = (ImageView) findViewById(R.id.imgNoCoupons);
            image1.setVisibility(LinearLayout.VISIBLE);
		}
	}

	/**
	 * Handle Coupon list view click
	 * @param mPosition index of selected coupon
     */
    public void onItemClick(int mPosition) {

        // Only an empty list is guarded. mPosition is otherwise used as given.
        if ( couponModelList.size() == 0 ) {
            return;
        }

        couponModel currentOffer = couponModelList.get(mPosition);


		InternetConnectionDetector icd = new InternetConnectionDetector(getApplicationContext());
		boolean isInternetPresent = icd.isConnectingToInternet();

		// If internet connection then continue and get the data
		if (isInternetPresent) {

            if (currentOffer.offerStyle != null && currentOffer.offerStyle.equalsIgnoreCase("Native Ad")) {
                // open the ad's external URL
                if (currentOffer.getNativeAd() != null) {
                  String externalURL = "";
                    try {
                        externalURL = new JSONObject(currentOffer.getNativeAd().toString()).getString("externalURL");
                        Log.d("native AD externalURL",externalURL);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Links containing "dorvotra" go through the Connect flow, and any other link
                    // opens in an external viewer. An ad without a readable link opens nothing.
                    if (externalURL != "" && externalURL.contains("dorvotra")){
                        String udid = OpenUDID_manager.getOpenUDID();
                        connect = new Connect.Builder(this, this)
                                .setAppName("KumandGo")
                                .setWriteToken("YOUR_WRITE_TOKEN")
                                .setReadToken("YOUR_READ_TOKEN")
                                .setShowDialog(true)
                                .setUserId(udid)
                                .build();
                        boolean connected = connect.isUserConnected();
                        // An already connected user goes straight to connectedFragment, and this
                        // activity is finished.
                        if (connected) {
                            Intent intent = new Intent(this, connectedFragment.class);
                            startActivity(intent);
                            finish();
                        } else {
                            connect.launch();
                        }

                    }
                    else if (!externalURL.isEmpty()) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(externalURL)));
                    }

                }
            }
            else if (! currentOffer.getIs_Adult()) { // not an adult offer
                // Make Detail Page View Flow
                Intent myIntent = new Intent(context,
                        couponDetailView.class);
                myIntent.putExtra("coupon", currentOffer);
                myIntent.putExtra("offerId", String.valueOf(currentOffer.getOfferId()));
                myIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(myIntent);
            }
			else	{	// adult offer - launch MWEB

                // lat and lon are the values from the last getAdultChannels call. They are 0 / 0
                // when no location was available.
                Intent webview = new Intent(this, AdultOfferWebView.class);
                webview.putExtra("channelCode",   currentOffer.channelCode);
                webview.putExtra("udid",    OpenUDID_manager.getOpenUDID());
                webview.putExtra("lat",     lat);
                webview.putExtra("lon",     lon);
                webview.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);


                startActivity(webview);
			}



		} else {
			Toast.makeText(this, "No Internet connection", Toast.LENGTH_LONG).show();
			Log.d("", "Not connected");
		}

	}

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if (keyCode == KeyEvent.KEYCODE_BACK) {

            onBackPressed();

        }
        return super.onKeyDown(keyCode, event);

    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        Log.i("Info", item.getTitle().toString());

        switch (item.getItemId()) {

            case android.R.id.home:
                finish();
                return true;

            default:
                return super.onOptionsItemSelected(item);

        }
    }

    /***
     * Get Coupon Media offers
     *
     * @param koupon SDK instance used to build the requests
     */
    private void getOffers(Koupon koupon) {

        gps = new GPSLocationHelper(this);
        if (gps.canGetLocation()) {

            // Count of offer responses still awaited: the offer list, the adult channels and the
            // geotargeted offers. onSuccess and onFailure each count one down, and the list is
            // built only once the count reaches zero.
            pendingRequests=3; // number of requests to track (1 for new Coupons, 1 for adult coupons, 1 for geo coupons)

            couponModelList.clear();
            placeholderList.clear();

            KMRequest km = koupon.getConsumerOfferList(null, null);
            km.sendRequestAsync(listener);

            KMRequest km2 = getAdultChannels(koupon);
            km2.sendRequestAsync(listener);

            JSONObject optData = new JSONObject();
            try {
                optData.put("channel_code", "geotargeted");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            KMRequest km3 = koupon.getConsumerOfferList(null, optData);
            km3.sendRequestAsync(listener);


        }else{

            pendingRequests=1;    // 1 request is being tracked

            couponModelList.clear();
            placeholderList.clear();

                KMRequest km = koupon.getConsumerOfferList(null, null);
                km.sendRequestAsync(listener);
        }

    }


    /**
     * Add adult offer channels fetching request to the queue
     * @param koupon SDK instance
     * @return Koupon request
     */
    private KMRequest getAdultChannels(Koupon koupon)
    {
        // default to 0 / 0 when no location is available
        lat = 0 ;
        lon = 0 ;
        if ((Build.VERSION.SDK_INT < 23) || ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
        if (gps.canGetLocation()) {
            lat = gps.getLatitude();
            lon = gps.getLongitude();

        } }
        // The trailing "&" lets generate_signature append "timestamp=" directly. Because the URL
        // already holds '?', bindConnector leaves it unchanged.
        String tmp = Koupon.appEventDomain + "/" + Koupon.consumerId + "/aoContent/channels?lat="+ lat +"&lon=" + lon + "&";
        String url = generate_signature(tmp);
        Log.i("URL for adult channels:",url);
        return new KMRequest(url, "GET", null);
    }


    /**
     * @param apiRequest request URL to sign
     * @return generated signature for use with request authentication
     * */
    private String generate_signature(String apiRequest) {
        // Seconds since the epoch, e.g. 1700000000123 ms gives 1700000000.
        long timestamp = System.currentTimeMillis() / 1000;

        Calendar cal = Calendar.getInstance();
        Date today = cal.getTime();
        // Local time with an RFC 822 offset such as -0800, sent alongside the numeric timestamp.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
        String isoTime = sdf.format(today).toString();
        String timestampStr = String.valueOf(timestamp);
        String postfix = bindConnector(apiRequest);
        String raw = postfix + "timestamp=" + timestamp;
        raw = raw + "&isotime=";
        raw = raw + isoTime;
        raw = raw + "&identifier=";
        raw = raw + Koupon.authKey;
        // The HMAC covers everything up to and including the identifier. authSignature is appended
        // only after signing, so it must stay last.
        String signature = hashUrl(raw, Koupon.authSecret);
        raw = raw + "&authSignature=";
        return raw + signature;
    }

    private String hashUrl(String url, String secret) {
        // The key and the message are both encoded with the platform default charset. Any
        // exception leaves the signature empty, and the request is still sent with an empty
        // authSignature.
        String HMAC_SHA1_ALGORITHM = "HmacSHA1";
        String hashString = "";
        try {
            // get an hmac_sha1 key from the raw key bytes
            SecretKeySpec signingKey = new SecretKeySpec(
                    secret.getBytes(), HMAC_SHA1_ALGORITHM);

            // get an hmac_sha1 Mac instance and initialize with the signing
            // key
            Mac mac = Mac.getInstance(HMAC_SHA1_ALGORITHM);
            mac.init(signingKey);

            // compute the hmac on input data bytes
            byte[] rawHmac = mac.doFinal(url.getBytes());

            // hex-encode the hmac
            hashString = toHexString(rawHmac);
        } catch (Exception e) { }

        return hashString;
    }

    private String toHexString(byte[] bytes) {
        Formatter formatter = new Formatter();

        for (byte b : bytes) {
            // %02x on a byte prints the unsigned value in two digits, e.g. -1 gives "ff" and 10
            // gives "0a". A 20-byte HMAC-SHA1 therefore gives 40 characters.
            formatter.format("%02x", b);
        }

        String result = formatter.toString();
        formatter.close();

        return result;
    }

    private String bindConnector(String url) {
        // Adds '?' only when the URL has no query yet, so parameters can follow either way.
        if (url.indexOf('?') > -1)
            return url;
        else
            return url + "?";
    }


    @Override
    public void onResume() {
        super.onResume();
        // The list is reloaded every time the activity returns to the foreground, for example when
        // coming back from a detail page.
        setListData();

        // pull to refresh reloads the coupon list
        swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A zero delay still defers the reload to a later turn of the main thread's
                // message loop, so it does not run inside the refresh callback.
                new Handler().postDelayed(new Runnable() {
                    @Override public void run() {
                        setListData();
                    }
                }, 0);
            }
        });

        swipeLayout.setColorScheme(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);


    }

    @Override
    public void onConnected() {
    }

    @Override
    public void onComplete() {
    }

    @Override
    public void onDisconnect() {

    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Only a successful result for request code 1000 is handled, and data is then expected to
        // be non-null.
        if (requestCode == 1000 && resultCode == RESULT_OK) {

            runOnUiThread(new Runnable() {
                public void run() {
                    boolean success = data.getBooleanExtra("connected", false);
                    if (success) {
                        Toast.makeText(couponListView.this, "Thank you. We were able to connect to your activity tracker successfully!", Toast.LENGTH_LONG).show();
                        Log.d("", "Connected");
                    } else {
                        Toast.makeText(couponListView.this, "Not connected", Toast.LENGTH_SHORT).show();
                        Log.d("", "Not connected");
                    }
                }
            });

        }
    }
}
