/*
 * Shows the one coupon passed in the Intent's "coupon" extra and reports its life cycle to the
 * coupon service through Koupon requests. onCreate styles the action bar and calls setListData,
 * which fills the views, starts a countdown in minutes, and then either requests a consumer
 * identity or marks the offer PRESENTED. Every request reports back to this activity's onSuccess.
 * A consumer_identity reply is stored in the static Koupon.consumerId and followed by PRESENTED,
 * while a kmstateresp reply decides how the barcode is drawn. The offer is marked DONE and
 * MainActivity started when the countdown ends, when a multi-use coupon's button is tapped, or
 * when the user confirms the leave dialog.
 */
package coupons;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bramevel.kouponsdk.KMRequest;
import com.bramevel.kouponsdk.Koupon;
import com.bramevel.kumandgo.MainActivity;
import com.bramevel.kumandgo.R;

import history.historyImageLoader;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
@TargetApi(11)
public class couponRedeemView extends AppCompatActivity implements KMRequest.AsyncTaskListener{
	public Context context;
	public couponRedeemView view = null;
	/**
	 * setListData and onSuccess both load images through this one loader into the same image
	 * views.
	 */
	public  historyImageLoader historyImageLoader;
	public ArrayList<couponModel> couponModelList = new ArrayList<couponModel>();

	TextView imageView1;
	TextView imageView2;
	TextView imageView4;
	TextView imageView5;
	String consumerId = null;
	/**
	 * The coupon's offerId as a string, set in setListData. setOfferState sends this value with
	 * every status update.
	 */
	String offerId;
	couponModel currentOffer;
	/**
	 * The activity itself, so identity replies and state replies all return to onSuccess and
	 * onFailure.
	 */
	KMRequest.AsyncTaskListener listener = this;
	FrameLayout pnlTimer;
	/** The countdown; leaving before it ends cancels it. */
	CountDownTimer countDownTimer;
	/**
	 * Cleared when the leave dialog opens, and set again when the user taps Stay.
	 */
	Boolean flag=true;
	@Override
	public void onSuccess(JSONObject response) {
		JSONArray redemptionAssets =null;
		try {
			if(response.has("consumer_identity") == true){
				consumerId = response.getString("consumer_identity");
				Log.i("consumerId",consumerId);
				// The identity is kept in a static field, so later coupon screens in the same
				// process skip createConsumerIdentity and go straight to PRESENTED.
				Koupon koupon =  new Koupon(getApplicationContext());
				Koupon.consumerId = consumerId;
				setOfferState(koupon,"PRESENTED");
			}	
			if(response.has("kmstateresp") == true ){
				JSONArray Offers = response.getJSONArray("kmstateresp");
				ImageView imgCompany2 = (ImageView) findViewById(R.id.imgCompany2);
				TextView plutext = (TextView)findViewById(R.id.plutext);
				for (int i=0; i <= Offers.length()-1 ; i++) {
					JSONObject Offer = new JSONObject(Offers.getString(i));
					
					// This is read outside the inner try, so an offer without redemptionAssets
					// throws to the outer catch and ends the loop for all remaining offers.
					redemptionAssets = Offer.getJSONArray("redemptionAssets");
					Log.i("redemptionassets",redemptionAssets.toString());
					
				try {
					// Nothing changes when BarcodeSymbology is a JSON null or the text "null"; the
					// UPC image set in setListData then stays as it is.
					if(!JSONObject.NULL.equals(Offer.get("BarcodeSymbology")) && !Offer.get("BarcodeSymbology").equals(null) && !Offer.get("BarcodeSymbology").equals("null")){
						String BarcodeSymbology = String.valueOf(Offer.get("BarcodeSymbology"));
						String BarcodeImage;
						// With two or more assets, each asset is shown by its own symbology.
						// PLAINTEXT puts its BarcodeDisplayString into plutext, and any other
						// symbology shows the offer-level BarcodeImage, so several image assets
						// all load the same image.
						if(redemptionAssets.length() > 1){
							for (int j=0; j <= redemptionAssets.length()-1 ; j++) {
								
								JSONObject assets = redemptionAssets.getJSONObject(j);
								
								String BarcodeSym = assets.getString("BarcodeSymbology");
								if(BarcodeSym.equalsIgnoreCase("PLAINTEXT")){
									
									String BarcodeString = String.valueOf(assets.get("BarcodeDisplayString"));
									plutext.setText(BarcodeString);
									plutext.setVisibility(View.VISIBLE);
									
								}else{
									  imgCompany2.setVisibility(View.VISIBLE);
									  if((JSONObject.NULL.equals(Offer.get("BarcodeImage")))  || (Offer.get("BarcodeImage").equals(null))|| Offer.get("BarcodeImage").equals("null")){
											  imgCompany2.setVisibility(View.GONE);
									  }else{
										  BarcodeImage = String.valueOf(Offer.get("BarcodeImage"));
										  if(null != BarcodeImage && !BarcodeImage.isEmpty()){
											  Log.i("BarcodeImage" ,BarcodeImage);
											  historyImageLoader.DisplayImage(BarcodeImage, imgCompany2);
											  imgCompany2.setVisibility(View.VISIBLE);
										  	}else{
										  		imgCompany2.setVisibility(View.GONE);
										  	}
									  }
									}
								
							}
						}else{
							// With zero assets or one asset, the offer-level BarcodeSymbology
							// decides. PLAINTEXT shows the text and hides the image; anything else
							// hides the text and shows BarcodeImage.
							if(BarcodeSymbology.equalsIgnoreCase("PLAINTEXT")){
								
								String BarcodeDisplayString = String.valueOf(Offer.get("BarcodeDisplayString"));
								plutext.setText(BarcodeDisplayString);
								plutext.setVisibility(View.VISIBLE);
								imgCompany2.setVisibility(View.GONE);
								
							}else{
								plutext.setVisibility(View.GONE);
								 imgCompany2.setVisibility(View.VISIBLE);
								  if((JSONObject.NULL.equals(Offer.get("BarcodeImage")))  || (Offer.get("BarcodeImage").equals(null))|| Offer.get("BarcodeImage").equals("null")){
									  imgCompany2.setVisibility(View.GONE);
								  }else{
									  BarcodeImage = String.valueOf(Offer.get("BarcodeImage"));
									  if(null != BarcodeImage && !BarcodeImage.isEmpty()){
										  Log.i("BarcodeImage" ,BarcodeImage);
										  historyImageLoader.DisplayImage(BarcodeImage, imgCompany2);
										  imgCompany2.setVisibility(View.VISIBLE);
									  	}else{
									  		imgCompany2.setVisibility(View.GONE);
									  	}
								  }
							}
							
						}
					}
				}catch(Exception e){
					// Any error while reading one offer, such as a missing BarcodeImage key, hides
					// the barcode image. Text already shown stays, and the loop moves on to the
					// next offer.
					imgCompany2.setVisibility(View.GONE);
				}
				}
			}
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
	}
	@Override
	public void onFailure(JSONObject response) {
		// Only logs the reply; the screen stays as it is and no retry is made.
		Log.i("fail ", response.toString());
	}
	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before setListData looks up its views.
		setContentView(R.layout.coupon_redeem);
		context = this.getApplicationContext();
		view = this;
		setTitle("Redeem");
		try{
			ActionBar bar = getSupportActionBar();
			if (bar != null) {
				ColorDrawable colorDrawable = new ColorDrawable(Color.parseColor("#E21836"));
				bar.setBackgroundDrawable(colorDrawable);
				bar.setDisplayShowHomeEnabled(false);

			}
			}catch (NoSuchMethodError ex){
				// A NoSuchMethodError from the action bar calls is caught, so the screen still
				// loads, just without the styling.
				ex.printStackTrace();
			}
		Log.i("Page ", "Loaded");
		historyImageLoader = new historyImageLoader(context);
		// Runs last, after the image loader exists, because setListData loads images with it.
		this.setListData();
	}
	public void setListData(){
		// When the Intent has no "coupon" extra, nothing below runs and the views keep their
		// layout defaults.
		this.currentOffer = (couponModel)getIntent().getSerializableExtra("coupon");
		if(currentOffer != null){
			Log.i("Page ", "Intent found");
			// Set before any of the requests below are sent, because setOfferState sends this
			// value.
			offerId = String.valueOf(currentOffer.getOfferId());
			TextView offerDisclaimer2 = (TextView) findViewById(R.id.offerDisclaimer2);
			ImageView imgCompany2 = (ImageView) findViewById(R.id.imgCompany2);
			ImageView imgCounter = (ImageView) findViewById(R.id.imgCounter);
			TextView offerTitle2 = (TextView) findViewById(R.id.offerTitle2);
			TextView offerSubTitle2 = (TextView) findViewById(R.id.offerSubTitle2);
			TextView offerValidDesc2 = (TextView) findViewById(R.id.offerValidDesc2);
			Button btnTabWhenDone = (Button) findViewById(R.id.btnTabWhenDone);
			TextView plutext = (TextView)findViewById(R.id.plutext);
			
			offerTitle2.setText(currentOffer.getOfferTitle());
			// The subtitle and the disclaimer are rendered as HTML; the title and the date text
			// are shown as plain text.
			offerSubTitle2.setText(Html.fromHtml(currentOffer.getOfferSubtitle()));
			offerValidDesc2.setText(currentOffer.getValidDateDescription());
			String disclaimer = currentOffer.getOfferDisclaimer();
			if(disclaimer != null && disclaimer != ""){
				offerDisclaimer2.setText(Html.fromHtml(disclaimer));
			}
			
			offerTitle2.setTextSize(20);
			offerSubTitle2.setTextSize(15);
			offerValidDesc2.setTextSize(12);
			btnTabWhenDone.setTextSize(20);
			offerDisclaimer2.setTextSize(12);
			
			offerTitle2.setTextColor(Color.parseColor("#333333"));
			offerSubTitle2.setTextColor(Color.parseColor("#778384"));
			offerDisclaimer2.setTextColor(Color.parseColor("#778384"));
			btnTabWhenDone.setBackgroundColor(Color.parseColor("#E21836"));
			btnTabWhenDone.setTextColor(Color.parseColor("#ffffff"));

			btnTabWhenDone.setOnClickListener(onClickListener);

			String Timer;
			// The timer value counts minutes; 0 or less hides the timer panel.
			if(currentOffer.getTimer() > 0){
				Timer = String.valueOf(currentOffer.getTimer());
			}else{
				Timer = "0";
			}
			Log.i("Timer ", Timer);
			if(!TextUtils.isEmpty(Timer) && Timer.trim() != "0"){
				
				 imageView1 = (TextView)findViewById(R.id.imageView1);
				 imageView2 = (TextView)findViewById(R.id.imageView2);
				 imageView4 = (TextView)findViewById(R.id.imageView4);
				 imageView5 = (TextView)findViewById(R.id.imageView5);
				
			int Time = Integer.parseInt(Timer);
			if(Time != 0){
				// Count down the offer's minutes, showing each digit in its own view
				 countDownTimer = new CountDownTimer(60000 * Time, 1000) {
					 @Override
					 public void onTick(long millisUntilFinished) {
						 
						    // For example, a timer of 3 gives 180000 ms with one tick per second.
						    // At 125000 ms left, the minute string is "02", and 125 % 60 = 5 gives
						    // "05", so the four views read 0, 2, 0, 5.
						    String minute = String.format("%02d", millisUntilFinished / 60000);
						    String seconds = String.format("%02d", millisUntilFinished / 1000 % 60);
						    String minute1 = minute.substring(0,1);
						    String minute2 = minute.substring(1);
						    String seconds1 = seconds.substring(0,1);
						    String seconds2 = seconds.substring(1);
						    imageView1.setText(minute1);
						    imageView2.setText(minute2);
						    imageView4.setText(seconds1);
						    imageView5.setText(seconds2);
					 }
					 @Override
					 public void onFinish() {
						 
						 // Expiry sends the same DONE report and opens MainActivity, just as the
						 // leave dialog's Continue button does.
						 Koupon koupon =  new Koupon(getApplicationContext());
						 setOfferState(koupon,"DONE");
						 Intent myIntent = new Intent(couponRedeemView.this.context, MainActivity.class);
						 couponRedeemView.this.startActivity(myIntent);
					 }
					};
		    countDownTimer.start();
			}else{
				Log.i("Timer1 ", "No Timer");
				pnlTimer = (FrameLayout)findViewById(R.id.pnlTimer);
				pnlTimer.setVisibility(View.GONE);
			}
			}else{
				Log.i("Timer ", "No Timer");
				pnlTimer = (FrameLayout)findViewById(R.id.pnlTimer);
				pnlTimer.setVisibility(View.GONE);
			}
			
			// Primary image
			String Imagepath = currentOffer.getPrimaryImage();
			// A missing image path, or the text "null", hides the view instead of loading it.
			if(!TextUtils.isEmpty(Imagepath) && !Imagepath.equals("null")){
				historyImageLoader.DisplayImage(Imagepath, imgCounter);
			}else{
				imgCounter.setVisibility(View.GONE);
			}
			String UPC = currentOffer.getUPC();
			Log.i("UPC ", UPC);
			// The UPC value is loaded as an image path into the barcode view; a later kmstateresp
			// reply may replace this image or hide it.
			if(!TextUtils.isEmpty(UPC) && !UPC.equals("null")){
				historyImageLoader.DisplayImage(UPC, imgCompany2);
			}else{
						imgCompany2.setVisibility(View.GONE);
			}
			
			JSONObject consumerData = new JSONObject();
			Koupon koupon =  new Koupon(getApplicationContext());
			// With no identity yet, the PRESENTED update waits until onSuccess receives
			// consumer_identity.
			if(Koupon.consumerId == null){
			// Call createConsumerIdentity.
			KMRequest km = koupon.createConsumerIdentity(consumerData, null);
			// Send the request asynchronously
			km.sendRequestAsync(listener);
			}else{
				Log.i("Info" , "Consumer Id is present");
				setOfferState(koupon,"PRESENTED");
			}
		}

	}
	private View.OnClickListener onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
		Log.i("Page ","Button Click");
        // Multi-use coupons finish at once. The countdown is cancelled first so onFinish cannot
        // send a second DONE. Single-use coupons ask for confirmation first.
        if(currentOffer.getIs_multi()){
        	Koupon koupon =  new Koupon(getApplicationContext());
        	 if (countDownTimer != null) countDownTimer.cancel();
        	 setOfferState(koupon,"DONE");
			 Intent myIntent1 = new Intent(couponRedeemView.this.context, MainActivity.class);
			 couponRedeemView.this.startActivity(myIntent1);
        }else{
        	showAlertDialog();
        }
		}
		
	};
	/**
	 * Sends the status for offerId without waiting. The reply goes to onSuccess, which ignores any
	 * reply that has neither consumer_identity nor kmstateresp.
	 */
	void setOfferState(Koupon koupon,String offerStatus){
		KMRequest km = koupon.updateConsumerState(offerStatus, offerId, null);
		km.sendRequestAsync(listener);
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    // Every menu item, including the up button, opens the leave dialog and is reported as
	    // handled.
	    showAlertDialog();
	    return true;
	}
	@Override
	public void onBackPressed() {
		// Back only opens the leave dialog; the activity stays until the user confirms with
		// Continue.
		showAlertDialog();
	}
	/**
	 * show() returns before the user chooses, so the value returned is the false set on entry, and
	 * Stay sets the flag back to true later. Continue cancels the countdown before sending DONE,
	 * so the timer cannot send it a second time.
	 */
	private boolean showAlertDialog(){
		flag = false;
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setTitle("Sure you're done?");
		alertDialogBuilder
			.setMessage("Leaving this page will cause the coupon to expire")
			.setPositiveButton("Continue",new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface arg0, int arg1) {
				     Koupon koupon =  new Koupon(getApplicationContext());
					 if (countDownTimer != null) countDownTimer.cancel();
					 setOfferState(koupon,"DONE");
					 Intent myIntent = new Intent(couponRedeemView.this.context, MainActivity.class);
					 couponRedeemView.this.startActivity(myIntent);
				}
			  });
		alertDialogBuilder.setNegativeButton("Stay", new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog,int which) {    
        	Log.i("Clicked", " Negative Button");
        	flag = true;
            }
        });
	
		AlertDialog alertDialog = alertDialogBuilder.create();

		alertDialog.show();
		return flag;
	}
}
