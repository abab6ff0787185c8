/*
 * Shows one coupon offer, passed in the "coupon" extra, and lets the user redeem it. onCreate
 * first asks the Koupon service whether the offer in the "offerId" extra still exists. If it does
 * not, the app returns to MainActivity on a cleared task. onCreate then fills the views and
 * reports the offer as VIEWED. If the static Koupon.consumerId is unset, it first creates a
 * consumer identity, and onSuccess stores the id and sends the state. onResume hides the redeem
 * button while the offer's start time has not passed. Redeeming saves the offer to the local
 * history database and opens couponRedeemView, asking for confirmation first for timed single-use
 * offers.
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
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bramevel.kouponsdk.KMRequest;
import com.bramevel.kouponsdk.Koupon;
import com.bramevel.kumandgo.MainActivity;
import com.bramevel.kumandgo.R;

import history.MySQLiteHelper;
import history.historyImageLoader;
import history.historyModel;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
@TargetApi(11)
public class couponDetailView  extends AppCompatActivity implements KMRequest.AsyncTaskListener  {

    /**
     * Gets both the identity response and the state-update response, since both requests use
     * listener. A response without consumer_identity is ignored.
     */
    @Override
    public void onSuccess(JSONObject result) {
        try {
            if(result.has("consumer_identity")) {
                consumerId = result.getString("consumer_identity");
                Log.i("consumerId", consumerId);
                Koupon koupon = new Koupon(getApplicationContext());
                // Koupon.consumerId is static, so later setListData calls skip creating an
                // identity. The VIEWED update uses offerId, which setListData has already set.
                Koupon.consumerId = consumerId;
                this.setOfferState(koupon,"VIEWED");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }


    }

    @Override
    public void onFailure(JSONObject result) {
       // Failures are only logged, and the offer is then not marked VIEWED.
       Log.i("fail ",result.toString());
    }
    /**
     * The application context, used to build intents and the image loader.
     */
    public Context context;
    public couponDetailView view = null;
    private Button btnTabToRedeem ;
    private TextView futureOfferText;
    public historyImageLoader historyImageLoader;
    private ImageView imgCompany1;
    public ArrayList<couponModel> couponModelList = new ArrayList<couponModel>();
    couponModel currentOffer;
    String consumerId = null;
    String offerId = null;
    /**
     * Points at this activity so that each Koupon response comes back through onSuccess and
     * onFailure.
     */
    KMRequest.AsyncTaskListener listener = this;
    private RelativeLayout relativeLayout;
    private LinearLayout linearLayout;
    @Override
    @SuppressLint("NewApi")
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.coupon_detail);

        context=getApplicationContext();
        view = this;
        // The validity check runs asynchronously, so its redirect can happen after this screen is
        // already showing.
        this.checkOfferValid();

        this.setTitle("Details");
        try {
            ActionBar bar = this.getSupportActionBar();
            if (bar != null) {
                bar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#E21836")));
                bar.setDisplayShowHomeEnabled(false);
            }
        }
        catch(NoSuchMethodError e)
        {
            e.printStackTrace();
        }
        this.historyImageLoader = new historyImageLoader(this.context);
        // Must run before onResume, which reads currentOffer, the redeem button, futureOfferText
        // and imgCompany1 set here.
        this.setListData();
    }

    @Override
    protected void onResume() {
        super.onResume();

        String startDate = currentOffer.getOfferStart();
        Date date=null;
        // The pattern has a two-digit month, day and year and a 12-hour clock with an AM/PM
        // marker, parsed in the US locale.
        SimpleDateFormat sdf = new SimpleDateFormat("MM-dd-yy hh:mm:ss a", Locale.US);
        try
        {
            date = sdf.parse(startDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }


        SimpleDateFormat dateFormat = new SimpleDateFormat("MM-dd-yy hh:mm:ss a", Locale.US);
        Date c = new Date();

        // The current time is formatted and parsed again with the same pattern, so both times
        // share its whole-second precision before they are compared.
        String formattedDate = dateFormat.format(c);
        Date cDate = null;
        try {
            cDate = sdf.parse(formattedDate);
        } catch (ParseException e1) {
            e1.printStackTrace();
        }

        // Offers that have not started yet cannot be redeemed
        if(!date.before(cDate))
        {
            // before() is strict, so an offer that starts at this exact second still counts as not
            // started.
            btnTabToRedeem.setVisibility(View.GONE );
            date.before(cDate);
            futureOfferText.setVisibility(View.VISIBLE);
            // An alpha of 20 out of 255 fades the image of an offer that has not started.
            imgCompany1.setAlpha(20);
        }
        else
        {
            btnTabToRedeem.setVisibility(View.VISIBLE);
            futureOfferText.setVisibility(View.INVISIBLE);
            imgCompany1.setAlpha(255);
        }

    }

    public void setListData() {

        // The offer comes from the serializable "coupon" extra. If it is absent, no view is
        // filled.
        currentOffer = (couponModel) this.getIntent().getSerializableExtra("coupon");
        if (currentOffer != null) {

            // Kept as a string for the state update request.
            offerId = String.valueOf(currentOffer.getOfferId());
            Log.i("message",currentOffer.getOfferTitle());
            this.imgCompany1 = (ImageView) findViewById(R.id.imgCompany1);
            TextView offerDisclaimer1 = (TextView) findViewById(R.id.offerDisclaimer1);
            TextView offerTitle1 = (TextView) findViewById(R.id.offerTitle1);
            TextView offerSubTitle1 = (TextView) findViewById(R.id.offerSubTitle1);
            TextView offerValidDesc1 = (TextView) findViewById(R.id.offerValidDesc1);
            TextView offerMinText1 = (TextView) findViewById(R.id.offerMinText1);
            this.btnTabToRedeem = (Button) findViewById(R.id.btnTabToRedeem);
            this.futureOfferText = (TextView) findViewById(R.id.textview);
            this.relativeLayout = (RelativeLayout) findViewById(R.id.rl);
            this.linearLayout = (LinearLayout) findViewById(R.id.ll);
            this.futureOfferText.setVisibility(View.INVISIBLE);
            offerTitle1.setText(currentOffer.getOfferTitle());
            offerSubTitle1.setText(Html.fromHtml(currentOffer.getOfferSubtitle()));
            offerValidDesc1.setText(currentOffer.getValidDateDescription());
            // The timer is in minutes.
            offerMinText1.setText("Once tapped, coupon will be expired in " + currentOffer.getTimer()
                    + " minutes.");

            String disclaimer = currentOffer.getOfferDisclaimer();
            // The literal text "null" is treated as no disclaimer, as is an empty string.
            if (disclaimer != null && !disclaimer.isEmpty() && !disclaimer.equals("null")) {
                offerDisclaimer1.setText(Html.fromHtml(disclaimer));
            }

            offerTitle1.setTextSize(20);
            offerSubTitle1.setTextSize(15);
            offerValidDesc1.setTextSize(12);
            offerMinText1.setTextSize(10);
            btnTabToRedeem.setTextSize(20);
            offerDisclaimer1.setTextSize(12);
            offerMinText1.setTextColor(Color.parseColor("#E21836"));
            offerTitle1.setTextColor(Color.parseColor("#333333"));
            offerSubTitle1.setTextColor(Color.parseColor("#778384"));
            offerValidDesc1.setTextColor(Color.parseColor("#778384"));
            offerDisclaimer1.setTextColor(Color.parseColor("#778384"));
            btnTabToRedeem.setBackgroundColor(Color.parseColor("#E21836"));
            btnTabToRedeem.setTextColor(Color.parseColor("#ffffff"));
            btnTabToRedeem.setOnClickListener(onClickListener);

            String imgUrl = currentOffer.getPrimaryImage();
            // As with the disclaimer, an image URL of "null" hides the image view.
            if (!TextUtils.isEmpty(imgUrl) && !imgUrl.equals("null")) {
                this.historyImageLoader.DisplayImage(imgUrl, this.imgCompany1);

            } else {

                this.imgCompany1.setVisibility(View.GONE);
            }

            // The expiry note is hidden in the same cases in which redeeming skips the
            // confirmation dialog.
            if (currentOffer.getIs_multi() || currentOffer.getTimer() <= 0) {
                offerMinText1.setVisibility(View.GONE);
            }
            KMRequest km = null;
            JSONObject consumerDetails = new JSONObject();
            final Koupon koupon = new Koupon(getApplicationContext());
            // With no stored consumer id, the VIEWED state is sent from onSuccess after the
            // identity arrives. Otherwise it is sent here at once.
            if(Koupon.consumerId == null){

                km = koupon.createConsumerIdentity(consumerDetails,null);
                km.sendRequestAsync(listener);

            }else{
                Log.i("Info","Consumer Id is present");
                this.setOfferState(koupon,"VIEWED");
            }


        }

    }

    /**
     * Sends the state for the current offerId asynchronously. The result reaches this activity's
     * onSuccess or onFailure.
     */
    void setOfferState(Koupon koupon, String offerState){

        KMRequest km = koupon.updateConsumerState(offerState,offerId,null);
        km.sendRequestAsync(listener);
    }

    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            // Multi-use offers and a timer of 0 or less open the redeem screen at once. Other timed
            // offers first ask for confirmation.
            if (currentOffer.getIs_multi() == true || currentOffer.getTimer() <= 0)
            {
                // History is written before the redeem screen opens, both here and after the
                // dialog's Continue.
                AddToHistory();
                Intent myIntent = new Intent(context,
                        couponRedeemView.class);
                myIntent.putExtra("coupon", currentOffer);
                myIntent.putExtra("offerId",String.valueOf(currentOffer.getOfferId()));
                // FLAG_ACTIVITY_NO_HISTORY keeps the redeem screen off the back stack once the
                // user leaves it.
                myIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                startActivity(myIntent);
            }

            else

            {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
                        couponDetailView.this);

                // set title
                alertDialogBuilder.setTitle("Expires in " + currentOffer.getTimer()
                        + " Minutes");

                // set dialog message
                alertDialogBuilder
                        .setMessage(
                                "You will have " + currentOffer.getTimer()
                                        + " minutes to use your coupon before it expires.")

                        .setPositiveButton("Continue",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int id) {

                                        AddToHistory();
                                        Intent myIntent = new Intent(context,
                                                couponRedeemView.class);
                                        myIntent.putExtra("coupon", currentOffer);
                                        myIntent.putExtra("offerId",String.valueOf(currentOffer.getOfferId()));
                                        myIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                                        startActivity(myIntent);



                                    }


                                });
                alertDialogBuilder.setNegativeButton("Cancel",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,int id) {
                                // Action for 'NO' Button

                                Log.i("Clicked", " Negative Button");
                            }
                        });




                // create alert dialog
                AlertDialog alertDialog = alertDialogBuilder.create();

                // show it
                alertDialog.show();
            }
        }

        // Saves the offer's title, subtitle and image with today's date as MM-dd-yyyy, which has a
        // four-digit year, unlike the offer start pattern.
        private void AddToHistory() {
            Calendar c = Calendar.getInstance();
            SimpleDateFormat df = new SimpleDateFormat("MM-dd-yyyy");
            String formattedDate = df.format(c.getTime());
            MySQLiteHelper db = new MySQLiteHelper(couponDetailView.this);
            historyModel hModel = new historyModel(currentOffer.getOfferTitle(),currentOffer.getOfferSubtitle(),currentOffer.getPrimaryImage(), formattedDate);
            db.addHistory(hModel);

        }
    };

    private void checkOfferValid() {

        Intent intent = this.getIntent();
        // The id comes from the "offerId" string extra, not from the serialized coupon.
        String stringOfferId = intent.getStringExtra("offerId");
        KMRequest request = null;
        final Koupon koupon = new Koupon(getApplicationContext());
        request = koupon.getConsumerOffer(stringOfferId,null);
        request.sendRequestAsync(new KMRequest.AsyncTaskListener() {
            @Override
            public void onSuccess(JSONObject result) {
                boolean isOfferExpired = false;

                try {
                    // An offerId of zero or less counts as expired. So does a missing or
                    // non-numeric offerId field, which throws JSONException.
                    if(result.getLong("offerId")<=0){
                        isOfferExpired = true;
                    }
                } catch (JSONException e) {
                   isOfferExpired = true;
                }
                if(isOfferExpired){
                    Intent myIntent = new Intent(context, MainActivity.class);
                    // NEW_TASK with CLEAR_TASK clears the task, so the user cannot go back to this
                    // screen from MainActivity.
                    myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK| Intent.FLAG_ACTIVITY_CLEAR_TASK);

                    startActivity(myIntent);

                }


            }

            // If the check itself fails, the screen stays open and the offer is treated as valid.
            @Override
            public void onFailure(JSONObject result) {

            }
        });
    }


}
