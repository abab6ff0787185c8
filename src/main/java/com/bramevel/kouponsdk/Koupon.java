/*
 * Builds HTTP request descriptions (URL, method and JSON body) for a consumer and offer web
 * service, and signs each URL. The constructor loads credentials and endpoints from a properties
 * asset into mostly static fields, starts a location service and syncs OpenUDID. Each request
 * method builds a path from `domain` and `consumerId`, then adds optional query pairs through
 * `bindConnector` and `formatUrlParameters`. `generate_signature` then appends a timestamp, the
 * location and identity fields, plus an HMAC-SHA1 signature of everything before it. Nothing is
 * sent here: every method returns a `KMRequest`, or null when a required value such as
 * `consumerId` is missing.
 */
package com.bramevel.kouponsdk;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.location.LocationManager;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.bramevel.kouponsdk.push.GPSLocationHelper;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Formatter;
import java.util.Iterator;
import java.util.Properties;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Koupon implements IKoupon{
    /**
     * Static, so every Koupon instance shares it; it is also the value sent as the `identifier`
     * query field of every signed URL.
     */
    public static String authKey = null;
    /**
     * HMAC key for `hashUrl`; it is never itself placed in a URL, and the constructor logs only
     * that it loaded.
     */
    public static String authSecret = null;
    /**
     * Base for the consumer endpoints; the constructor and `initWithAuthKey` both make it end with
     * "/", because the request methods append paths with no leading slash.
     */
    public static String domain = null;
    /**
     * Unlike `domain`, no trailing slash is added here; `reportAppEvent` inserts its own "/".
     */
    public static String appEventDomain = null;
    /**
     * Starts null and nothing in this class assigns it, yet every request method except
     * `createConsumerIdentity` returns null until it is set.
     */
    public static String consumerId = null;
    private LocationManager locationManager;
    /**
     * Appended to signed URLs as `aoToken` when set; this class only reads it.
     */
    public static String aoToken = null;
	/**
	 * Instance fields, unlike the credentials, so only an object built by the constructor carries
	 * `channel` and `dpCode` into its signatures.
	 */
	String channel = null;
    String dpCode = null;
    public static String GCM_SENDER_ID = null;
    /**
     * Default endpoints, used when the properties file names none or when `initWithAuthKey` is
     * called.
     */
    public static final String KMDomain = "https://consumer.dev2.offers.example/v2";
    public static final String KMAppEventDomain = "https://appevent.dev2.offers.example/v2";
    public static Context context = null;
    /**
     * Replaced by a new helper on each `generate_signature` call.
     */
    GPSLocationHelper gps;

    /**
     * Setup runs in one pass: load the properties, store them, check the two credentials, then
     * apply endpoint defaults and start location tracking.
     */
    public Koupon(Context aContext) {
        Koupon.context = aContext;
        locationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);

        try {
            int validationCheck = 0;
            Resources resources = Koupon.context.getResources();
            AssetManager assetManager = resources.getAssets();
            Properties properties = new Properties();
            try {
                // If the asset is missing, the IOException is only logged, `properties` stays
                // empty, every lookup below returns null, and initialization reports failure.
                InputStream inputStream = assetManager.open("properties/kouponconfiguration.properties");
                properties.load(inputStream);
                inputStream.close();
            } catch (IOException e) {
                Log.e("error", e.getMessage());
            }

            // These assignments go through `this` but write the static fields, so a second
            // construction overwrites values for all instances.
            this.authSecret = properties.getProperty("authSecret");

            if (this.authSecret != null) {
                Log.i("authSecret", "loaded");
                validationCheck++;
            }

            this.authKey = properties.getProperty("authKey");

            if (this.authKey != null) {
                Log.i("authKey", this.authKey);
                validationCheck++;
            }

            this.channel = properties.getProperty("channel");
            if (this.channel != null) {
                Log.i("channel", this.channel);
            }

            this.dpCode = properties.getProperty("dpCode");
            if (this.dpCode != null) {
                Log.i("DPCode", this.dpCode);
            }

            this.domain = properties.getProperty("domain");
            if (this.domain != null) {
                Log.i("domain", this.domain);
            }

            this.appEventDomain = properties.getProperty("appEventDomain");
            if (this.appEventDomain != null) {
                Log.i("appEventDomain", this.appEventDomain);
            }

            this.GCM_SENDER_ID = properties.getProperty("gcmSenderId");
            if (this.GCM_SENDER_ID != null) {
                Log.i("gcmSenderId", this.GCM_SENDER_ID);
            }



            // A value of 2 means both `authSecret` and `authKey` were present; otherwise domains
            // stay null and no location service or UDID sync runs.
            if (validationCheck < 2) {
                Log.i("Koupon: ", "Couldn't initialize Koupon SDK");
                Log.i("Koupon: ", "Make sure the authKey and authSecret are present in the kouponconfiguration.properties");
            }
            else
            {
                if (this.domain == null) {
                    this.domain = KMDomain;
                }
                if (!this.domain.endsWith("/")) {
                    this.domain = this.domain + "/";
                }

                if (this.appEventDomain == null) {
                    this.appEventDomain = KMAppEventDomain;
                }

                // From API 23, location permission is a runtime grant, so the service starts only
                // if it is already held; below that it starts unconditionally.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    getPermissionsFromUser();
                }
                else {
                    ComponentName comp = new ComponentName(context.getPackageName(),
                                                           KMLocationService.class.getName());
                    Intent locIntent = new Intent();
                    locIntent.setComponent(comp);
                    context.startService(locIntent);
                }

                // UDID sync comes last, so `createConsumerIdentity` can later read an identifier
                // when `isInitialized` reports true.
                OpenUDID_manager.sync(Koupon.context);
            }
        } catch (Exception e) {
            // Catches anything thrown above, such as a failed `startService`, so construction
            // never fails; setup may then be partly done.
            Log.e("Koupon: ", e.getLocalizedMessage());
        }
    }

    /**
     * Only checks the permission and starts the service when it is granted; it never asks the
     * user, so without the grant nothing happens.
     */
    private void getPermissionsFromUser() {
        if (ContextCompat.checkSelfPermission(
                context, Manifest.permission.ACCESS_FINE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED) {

            ComponentName comp = new ComponentName(context.getPackageName(),
                                                   KMLocationService.class.getName());
            Intent locIntent = new Intent();
            locIntent.setComponent(comp);
            context.startService(locIntent);
        }
    }

    /**
     * Sets credentials in code instead of from the file. It always resets `domain` to the built-in
     * default, dropping any configured domain. It keeps an existing `appEventDomain`, and it
     * starts no location service. An empty or null value for either argument leaves all state
     * untouched.
     */
    @Override
    public void initWithAuthKey(String aSecret, String aKey) {
        if(aSecret != null && !aSecret.isEmpty()){
            if(aKey != null && !aKey.isEmpty()){
                this.authSecret = aSecret;
                this.authKey = aKey;
                if(KMDomain.endsWith("/")){
                    this.domain = KMDomain;
                }else{
                    this.domain = KMDomain + "/";
                }
                if(this.appEventDomain == null){
                    this.appEventDomain = KMAppEventDomain;
                }

                OpenUDID_manager.sync(context);
            }else{
                Log.i("Koupon: ", "Couldn't initialize Koupon SDK");
                Log.i("Koupon: ", "Make sure the authKey and authSecret are present");
            }
        }else{
            Log.i("Koupon: ", "Couldn't initialize Koupon SDK");
            Log.i("Koupon: ", "Make sure the authKey and authSecret are present");
        }
    }

    /**
     * The only request method that needs no `consumerId`. `consumerData` must be non-null, because
     * `put` on it is unguarded and a NullPointerException is not caught here.
     */
    @Override
    public KMRequest createConsumerIdentity(JSONObject consumerData, JSONObject optionalData) {
        String tmp = this.domain + "consumer";
        if(optionalData != null){
            String parameters = formatUrlParameters(optionalData);
            // When there are no keys, `formatUrlParameters` returns the very `""` literal it
            // started with, so this identity test skips the connector for empty input.
            if(parameters != ""){
                tmp = bindConnector(tmp);
                tmp = tmp + parameters;
            }
        }
        try {
            // An empty `udid` is sent when OpenUDID has not finished initializing.
            String uuid = "";
            if(OpenUDID_manager.isInitialized()){
                uuid = OpenUDID_manager.getOpenUDID();
            }
            consumerData.put("udid", uuid);
            // If no history is stored, `getString` yields null and the parse of "null]" throws.
            // The outer catch then skips `locHistory` and the clearing below, but the request is
            // still built.
            if(KMLocationService.prefs != null){
                // Stored location history is kept without its closing bracket
                JSONArray loc = new JSONArray(KMLocationService.prefs.getString("KM_LOCATIONS", null) + "]");
                try{
                    consumerData.put("locHistory", loc);
                }catch(Exception e){
                    e.printStackTrace();
                }

                // Clearing after the history is attached means each stored batch is sent at most
                // once. All keys in those preferences are removed, not only `KM_LOCATIONS`.
                KMLocationService.editor.clear();
                KMLocationService.editor.commit();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String url = this.generate_signature(tmp);
        KMRequest request = new KMRequest(url, "POST", consumerData);
        return request;
    }

    @Override
    public KMRequest updateConsumerData(JSONObject consumerData, JSONObject optionalData) {
        // All of the consumer-scoped methods below follow one shape: null when a required argument
        // or `consumerId` is missing, otherwise path, optional query, signature, `KMRequest`.
        KMRequest request = null;
        if(this.consumerId != null){
            String tmp = this.domain + "consumer/" + this.consumerId;
            if(optionalData != null){
                String parameters = formatUrlParameters(optionalData);
                if(parameters != ""){
                    tmp = bindConnector(tmp);
                    tmp = tmp + parameters;
                }
            }
            String url = this.generate_signature(tmp);
            request = new KMRequest(url, "PUT", consumerData);
        }
        return request;
    }

    @Override
    public KMRequest getConsumerData(JSONObject optionalData) {
        KMRequest request = null;
        if(this.consumerId != null){
            String tmp = this.domain + "consumer/" + this.consumerId;
            if(optionalData != null){
                String parameters = formatUrlParameters(optionalData);
                if(parameters != ""){
                    tmp = bindConnector(tmp);
                    tmp = tmp + parameters;
                }
            }
            String url = this.generate_signature(tmp);
            // GET requests carry a null body; everything is in the signed URL.
            request = new KMRequest(url, "GET", null);
        }
        return request;
    }

    @Override
    public KMRequest getConsumerOfferList(JSONObject offerFilterDictionary, JSONObject optionalData) {
        KMRequest request = null;
        if(this.consumerId != null){
            // Offer paths put `consumerId` directly under the domain, without the "consumer/"
            // segment.
            String tmp = this.domain + this.consumerId + "/offers";
            if(optionalData != null){
                String parameters = formatUrlParameters(optionalData);
                if(parameters != ""){
                    tmp = bindConnector(tmp);
                    tmp = tmp + parameters;
                }
            }
            // Filters are appended after the optional data. For example, `{"a":1}` then `{"b":2}`
            // gives "offers?a=1&b=2&". The second `bindConnector` call is a no-op because "?" is
            // already present.
            if(offerFilterDictionary != null){
                String oparameters = formatUrlParameters(offerFilterDictionary);
                if(oparameters != ""){
                    tmp = bindConnector(tmp);
                    tmp = tmp + oparameters;
                }
            }
            String url = this.generate_signature(tmp);
            request = new KMRequest(url, "GET", null);
        }
        return request;
    }

    @Override
    public KMRequest getConsumerOffer(String offerId, JSONObject optionalData) {
        KMRequest request = null;
        if(this.consumerId != null){
            String tmp = this.domain + this.consumerId + "/offers/" + offerId;
            if(optionalData != null){
                String parameters = formatUrlParameters(optionalData);
                if(parameters != ""){
                    tmp = bindConnector(tmp);
                    tmp = tmp + parameters;
                }
            }
            String url = this.generate_signature(tmp);
            request = new KMRequest(url, "GET", null);
        }
        return request;
    }

    @Override
    public KMRequest updateConsumerState(String aState, String anOffer, JSONObject optionalData) {
        KMRequest request = null;
        if(this.consumerId != null && aState != null && anOffer != null){
            String tmp = this.domain + this.consumerId + "/offers/" + anOffer;
            if(optionalData != null){
                String parameters = formatUrlParameters(optionalData);
                if(parameters != ""){
                    tmp = bindConnector(tmp);
                    tmp = tmp + parameters;
                }
            }
            // Only the state travels in the body; the offer is named by the path.
            JSONObject consumerData = new JSONObject();
            try {
                consumerData.put("state", aState);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            String url = this.generate_signature(tmp);
            request = new KMRequest(url, "PUT", consumerData);
        }
        return request;
    }

    @Override
    public KMRequest addOfferToConsumer(String anOffer, JSONObject optionalData) {
        KMRequest request = null;
        if(this.consumerId != null && anOffer != null){
            String tmp = this.domain + this.consumerId + "/offers/" + anOffer;
            if(optionalData != null){
                String parameters = formatUrlParameters(optionalData);
                if(parameters != ""){
                    tmp = bindConnector(tmp);
                    tmp = tmp + parameters;
                }
            }
            String url = this.generate_signature(tmp);
            // POST without a body; the offer id in the path is the whole payload.
            request = new KMRequest(url, "POST", null);
        }
        return request;
    }

    @Override
    public KMRequest addMultipleOffersToConsumer(JSONArray offerList, JSONObject optionalData) {
        KMRequest request = null;
        if(this.consumerId != null && offerList != null){
            String tmp = this.domain + this.consumerId + "/offers";
            if(optionalData != null){
                String parameters = formatUrlParameters(optionalData);
                if(parameters != ""){
                    tmp = bindConnector(tmp);
                    tmp = tmp + parameters;
                }
            }
            JSONObject offerData = new JSONObject();

            try {
                offerData.put("offerList", offerList);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            String url = this.generate_signature(tmp);
            request = new KMRequest(url, "POST", offerData);
        }
        return request;
    }

    @Override
    public KMRequest registerDeviceToken(String deviceToken, JSONObject optionalData) {
        KMRequest request = null;
        if(this.consumerId != null && deviceToken != null){
            String tmp = this.domain + this.consumerId + "/push";
            if(optionalData != null){
                String parameters = formatUrlParameters(optionalData);
                if(parameters != ""){
                    tmp = bindConnector(tmp);
                    tmp = tmp + parameters;
                }
            }
            JSONObject deviceData = new JSONObject();

            try {
                deviceData.put("device_id", deviceToken);
                // Fixed platform tag sent with every device token.
                deviceData.put("platform", "and");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            String url = this.generate_signature(tmp);
            request = new KMRequest(url, "POST", deviceData);
        }
        return request;
    }

    @Override
    public KMRequest generatePassbookOffer(String offerId, JSONObject optionalData) {
        KMRequest request = null;
        if(this.consumerId != null && offerId != null){
            String tmp = this.domain + this.consumerId + "/passbook/" + offerId;
            if(optionalData != null){
                String parameters = formatUrlParameters(optionalData);
                if(parameters != ""){
                    tmp = bindConnector(tmp);
                    tmp = tmp + parameters;
                }
            }
            String url = this.generate_signature(tmp);
            request = new KMRequest(url, "GET", null);
        }
        return request;
    }

    @Override
    public KMRequest reportGeofenceEvent(String fenceEvent, String fenceName, String fenceId, String dwellTime, JSONObject optionalData) {
        KMRequest request = null;
        if(this.consumerId != null && fenceEvent != null && fenceName != null && fenceId !=null){
            String tmp = this.domain + this.consumerId + "/fence";
            if(optionalData != null){
                String parameters = formatUrlParameters(optionalData);
                if(parameters != ""){
                    tmp = bindConnector(tmp);
                    tmp = tmp + parameters;
                }
            }

            JSONObject consumerData = new JSONObject();
            try {
                consumerData.put("fenceEvent", fenceEvent);
                consumerData.put("fenceId", fenceId);
                consumerData.put("fenceName", fenceName);
                // Dwell time is optional and simply omitted from the body when null.
                if(dwellTime != null){
                    consumerData.put("dwellTime", dwellTime);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            String url = this.generate_signature(tmp);
            request = new KMRequest(url, "POST", consumerData);
        }
        return request;
    }

    @Override
    public KMRequest reportAppEvent(final String eventType, final JSONObject eventData) {
        KMRequest request = null;
        if(this.consumerId != null && eventType != null){
            // Optional data is not accepted here, and the event type becomes the last path
            // segment.
            String tmp = this.appEventDomain + "/" + this.consumerId +"/appevent/" + eventType;

            String url = this.generate_signature(tmp);
            request = new KMRequest(url, "POST", eventData);
        }
        return request;
    }

    // Helpers //

    private String bindConnector(String url){
        // Adds "?" only when the URL has none, so callers can append "key=value&" pairs
        // repeatedly. For example, "a/b" becomes "a/b?", while "a/b?x=1&" is returned unchanged.
        if(url.indexOf('?') <= -1) {
            return url + "?";
        }
        return url;
    }

    /**
     * Returns each key and value URL-encoded in UTF-8 as "key=value&", in the object's key
     * iteration order. For example, `{"q":"a b","n":2}` can give "q=a+b&n=2&". The trailing "&"
     * lets `generate_signature` append "timestamp=" straight after it.
     */
    private String formatUrlParameters(JSONObject data){
        String result = "";
        if(data == null) {
            result = "";
        }else{
            Iterator<String> iter = data.keys();
            while (iter.hasNext()) {
                String key = iter.next();
                try {
                    Object value = data.get(key);
                    result = result + URLEncoder.encode(key, "UTF-8");
                    result = result + "=";
                    // `String.valueOf` turns any JSON value, including nested objects or arrays,
                    // into its text form before encoding.
                    result = result + URLEncoder.encode(String.valueOf(value), "UTF-8");
                    result = result + "&";

                    // Logs the partial string after every pair, so parameter values appear in the
                    // log.
                    Log.i("formatUrlParameters", result);

                } catch (JSONException | UnsupportedEncodingException e) {
                }
            }
            Log.i("result format url", result);
        }
        return result;
    }

    /**
     * Writes each byte as two lowercase hex digits; a negative byte such as -1 becomes "ff". A
     * 20-byte HMAC-SHA1 result therefore gives 40 characters.
     */
    private static String toHexString(byte[] bytes) {
        Formatter formatter = new Formatter();

        for (byte b : bytes) {
            formatter.format("%02x", b);
        }
        String result = formatter.toString();
        formatter.close();
        return result;
    }

    /**
     * Signs the URL text with HMAC-SHA1 keyed by the secret's bytes in the platform default
     * charset. Any failure, for example a null secret causing a NullPointerException, yields an
     * empty signature rather than an error.
     */
    private String hashUrl(String url, String secret){
        String HMAC_SHA1_ALGORITHM = "HmacSHA1";
        String hashString = "";

        try {
            SecretKeySpec signingKey = new SecretKeySpec(secret.getBytes(), HMAC_SHA1_ALGORITHM);
            Mac mac = Mac.getInstance(HMAC_SHA1_ALGORITHM);
            mac.init(signingKey);
            hashString = toHexString(mac.doFinal(url.getBytes()));
        } catch (Exception e) {

        }
        return hashString;
    }

    /**
     * The signed string covers the whole URL, with scheme, host, path and query, in the exact
     * order built below. Any change to field order or formatting changes the signature the server
     * must reproduce.
     */
    public String generate_signature(String apiRequest){
        String result = "";

        // Unix time in whole seconds: for example, 1,500,000,999 ms gives 1500000.
        long timestamp = System.currentTimeMillis()/1000;
        Date today = Calendar.getInstance().getTime();
        // Local time with milliseconds and a numeric zone offset such as "+0000", appended to the
        // URL without encoding.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");

        String isoTime = sdf.format(today);
        String timestampString = String.valueOf(timestamp);
        // Coordinates default to 0.0 when the helper cannot give a location or throws, so the URL
        // always carries `lat` and `lon`.
        Double lat = 0.0;
        Double lon = 0.0;

        try {
            gps = new GPSLocationHelper(this.context);
            if(gps.canGetLocation()){
                lat = gps.getLatitude();
                lon = gps.getLongitude();
            }
        }catch(Exception e){
            e.printStackTrace();
        }

        // Query pairs from the caller already end with "&", so "timestamp=" follows directly; with
        // no query, the "?" added here starts it.
        result = bindConnector(apiRequest);
        result = result + "timestamp=" + timestamp;
        result = result + "&lat=";
        result = result + lat;
        result = result + "&lon=";
        result = result + lon;
        result = result + "&isotime=";
        result = result + isoTime;
        result = result + "&identifier=";
        // A null `authKey` is concatenated as the text "null".
        result = result + authKey;
        if(this.channel != null && !this.channel.isEmpty()){
            result = result + "&channel=" + this.channel;
        }
        if(this.dpCode != null && !this.dpCode.isEmpty()){
            result = result + "&digital_property_code=" + this.dpCode;
        }
        // `aoToken` is skipped when null or when it is the empty literal itself.
        if(this.aoToken != null && this.aoToken != ""){
            result = result + "&aoToken=" + this.aoToken;
        }

        // Result now holds first part of url. Hash result and add the authSignature
        String signature = hashUrl(result, this.authSecret);
        // The signature is appended last and is not part of the hashed text, so the server must
        // strip it before recomputing.
        result = result + "&authSignature=";
        result = result + signature;

        return result;
    }
}
