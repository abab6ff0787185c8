/*
 * Shows the list of offer categories for the current consumer and opens a coupon list for the
 * tapped one. setListData starts the chain: if the shared Koupon.consumerId is unset it first
 * requests a consumer identity, otherwise it goes straight to getOffers. Both requests answer
 * through onSuccess on this activity, which tells the two replies apart by their keys. An identity
 * reply stores the id and requests offers, and an offers reply turns tags into categoryModel rows
 * for the list. onItemClick maps a list position back to categoryModelList and passes its name to
 * couponListView as the "CategoryName" extra.
 */
package categories;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.ImageView;
import android.widget.ListView;

import com.bramevel.kouponsdk.KMRequest;
import com.bramevel.kouponsdk.Koupon;
import com.bramevel.kumandgo.R;

import coupons.couponListView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class categoriesView extends AppCompatActivity implements KMRequest.AsyncTaskListener {

    categoryAdapter adapter;

    ListView list;

    String consumerId = "";

    public ArrayList<categoryModel> categoryModelList = new ArrayList<categoryModel>();
    /**
     * Names already added; it is never cleared, so offers replies from later setListData calls add
     * only categories not seen before on this instance.
     */
    ArrayList<String> TempList = new ArrayList<String>();


    /**
     * Set to this activity in onCreate and given to categoryAdapter, so the adapter can call back
     * into this activity.
     */
    public categoriesView View = null;

    KMRequest.AsyncTaskListener listener = this;

    @Override
    public void onSuccess(JSONObject result) {
        try {
            categoryModel category = null;
            String TempValue1 = null;
            // An identity reply triggers the offers request, so the screen fills after the second
            // round trip.
            if (result.has("consumer_identity")) {
                consumerId = result.getString("consumer_identity");
                Log.i("consumerId", consumerId);
                Koupon koupon = new Koupon(getApplicationContext());
                // Koupon.consumerId is read through the class in setListData, so it is a static
                // field and this write makes later setListData calls skip the identity request.
                koupon.consumerId = consumerId;
                getOffers(koupon);
            } else if (result.has("Offers")) {

                JSONObject data = null;
                String[] tags = null;

                JSONArray JArray = result.getJSONArray("Offers");
                for (int i = 0; i <= JArray.length() - 1; i++) {
                    data = new JSONObject(JArray.getString(i));
                    // Offers without a tags entry add no category.
                    if (data.has("tags") && data.getString("tags") != null) {

                        String TempValue = data.getString("tags");
                        if (TempValue.indexOf(";") > -1) {
                            // Several tags are joined by ";", e.g. "NEW;CATEGORIES:Food" splits
                            // into "NEW" and "CATEGORIES:Food".
                            tags =
                                    TempValue.split(";");
                            for (int j = 0; j <= tags.length - 1; j++) {
                                TempValue1 =
                                        tags[j];
                                Log.i("item ", TempValue1);

                                if (TempValue1.indexOf("CATEGORIES") > -1) {
                                    category = new categoryModel();

                                    // Keeps the text between the first and second colon, so
                                    // "CATEGORIES:Food" gives "Food".
                                    TempValue1 = TempValue1.split(":")[1];

                                    Log.i("Category ", TempValue1);

                                    if (!TempList.contains(TempValue1)) {
                                        TempList.add(TempValue1);
                                        category.setCategoryName(TempValue1);
                                        categoryModelList.add(category);
                                    }
                                }
                            }
                        } else if (TempValue.indexOf("CATEGORIES") > -1) {
                            category = new categoryModel();

                            TempValue = TempValue.split(":")[1];

                            Log.i("Category ", TempValue);

                            if (!TempList.contains(TempValue)) {
                                TempList.add(TempValue);
                                category.setCategoryName(TempValue);
                                categoryModelList.add(category);
                            }
                        }
                    }
                }

                Resources res = getResources();
                list = (ListView) findViewById(R.id.CategoryList);

                // No categories at all swaps the list for the placeholder image instead of showing
                // an empty list.
                if (categoryModelList.size() == 0) {

                    ImageView image1 = (ImageView) findViewById(R.id.imgNoCategories1);

                    list.setVisibility(android.view.View.GONE);
                    image1.setVisibility(android.view.View.VISIBLE);
                } else {
                    adapter = new categoryAdapter(View, categoryModelList, res);
                    list.setAdapter(adapter);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onFailure(JSONObject result) {
        Log.i("fail ", result.toString());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.categories);

        // Must be set before setListData, since a reply can reach onSuccess and build the adapter
        // with it.
        View = this;

        setListData();


        try {
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#E21836")));

                actionBar.setDisplayShowHomeEnabled(false);
                actionBar.setDisplayHomeAsUpEnabled(false);
            }
        } catch (NoSuchMethodError ex) {
            ex.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs after onCreate as well, so a fresh start sends the request chain twice; TempList
        // keeps the rows from doubling.
        setListData();
    }

    public void setListData() {
        KMRequest km;
        JSONObject jo = new JSONObject();
        Koupon koupon = new Koupon(getApplicationContext());
        if (Koupon.consumerId == null) {
            km = koupon.createConsumerIdentity(jo, null);
            km.sendRequestAsync(listener);
        } else {
            Log.i("Info", "Consumer Id is present");
            getOffers(koupon);
        }
    }

    public void onItemClick(int mPosition) {
        // mPosition indexes categoryModelList, the list the adapter was built from.
        categoryModel tempValues = categoryModelList.get(mPosition);


        String currenttext = tempValues.getCategoryName();

        Log.i("Info", currenttext);

        Intent myIntent = new Intent(this, couponListView.class);
        myIntent.putExtra("CategoryName", currenttext);
        startActivity(myIntent);
    }

    private void getOffers(Koupon koupon) {
        KMRequest km;
        km = koupon.getConsumerOfferList(null, null);
        km.sendRequestAsync(listener);
    }
}
