/*
 * Builds the rows of a coupon offer list from a raw list of couponModel objects. getView picks one
 * of two layouts for each offer. Adult, strap-ad and "Native Ad" offers get an image with two text
 * lines. Other offers get a title, an HTML subtitle, a hidden client id and an image. Images load
 * through a historyImageLoader built on the application context. Each offer row gets a click
 * listener that casts the host activity to couponListView and passes it the row position, so the
 * adapter must be built with that activity. An empty list still yields one blank placeholder row.
 */
package coupons;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bramevel.kumandgo.R;

import history.historyImageLoader;

import java.util.ArrayList;

public class couponAdapter extends BaseAdapter implements
        View.OnClickListener {

    private Activity activity;
    /**
     * A raw list whose elements getView casts to couponModel.
     */
    private ArrayList data;
    private LayoutInflater inflater = null;
    public Resources res;
    /**
     * Shared between getView calls. It holds the current call's offer, and null marks the
     * placeholder row.
     */
    couponModel tempValues = null;
    public historyImageLoader historyImageLoader;
    public couponAdapter(Activity a, ArrayList d, Resources resLocal) {

        activity = a;
        data = d;
        res = resLocal;

        inflater = (LayoutInflater) activity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        historyImageLoader = new historyImageLoader(activity.getApplicationContext());

    }

    @Override
    public int getCount() {
        // An empty list reports one row so the placeholder can show. A list of three reports
        // three.
        return data.size() <= 0 ? 1 : data.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the position itself, not the model, and getItemId does the same.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }
    @Override
    @SuppressLint("NewApi")
    public View getView(final int position, View convertView, ViewGroup parent) {
        View vi = convertView;

        getItemViewType(position);
        tempValues = null;
        if (data.size() > 0) {

            tempValues = (couponModel) data.get(position);

            ViewHolder holder = new ViewHolder();
            // The adult layout is used if any of the three tests holds. offerStyle is only read
            // when both flags are false, and then it must be non-null.
            if (tempValues.is_Adult || tempValues.hasStrapAd || tempValues.offerStyle.equalsIgnoreCase("Native Ad")) {
                // A fresh row is inflated on every call, and convertView is never handed back.
                vi = inflater.inflate(R.layout.coupon_view_adult, null);
                if (vi != null) {
                    holder.offerImage = (ImageView) vi.findViewById(R.id.adult_image);
                    holder.adultTitle = (TextView) vi.findViewById(R.id.adult_title);
                    holder.adultSubTitle = (TextView) vi.findViewById(R.id.adult_subtitle);
                    vi.setTag(holder);
                    String imageurl = tempValues.getPrimaryImage();

                    if (imageurl != null && !imageurl.isEmpty()) {
                        ImageView imgView= holder.offerImage;
                        historyImageLoader.DisplayImage(imageurl, imgView);
                    }

                    // Strap and native ads show the offer title and subtitle. Plain adult offers
                    // show the headline and subheadline.
                    if (tempValues.hasStrapAd || tempValues.offerStyle.equalsIgnoreCase("Native Ad")) {
                        holder.adultTitle.setText(tempValues.getOfferTitle());
                        holder.adultSubTitle.setText(tempValues.getOfferSubtitle());
                    }else{
                        holder.adultTitle.setText(tempValues.getHeadline());
                        holder.adultSubTitle.setText(tempValues.getSubHeadLine());
                    }


                    vi.setOnClickListener(new OnItemClickListener(position));

                }
            }else{
                vi = inflater.inflate(R.layout.coupon_view, null);

                if (vi != null) {
                    holder.offerImage = (ImageView) vi.findViewById(R.id.offerImage);
                    holder.offerTitle = (TextView) vi.findViewById(R.id.offerTitle);
                    holder.offerSubTitle = (TextView) vi.findViewById(R.id.offerSubTitle);
                    holder.hidden = (TextView) vi.findViewById(R.id.hidden);

                    vi.setTag(holder);

                    if(data.size()<=0)
                    {
                        holder.offerImage.setVisibility(View.GONE);
                        holder.offerTitle.setVisibility(View.GONE);
                        holder.offerSubTitle.setVisibility(View.GONE);
                        holder.hidden.setVisibility(View.GONE);
                        LinearLayout offerImageWrap = (LinearLayout)vi.findViewById(R.id.offerImageWrap);
                        offerImageWrap.setVisibility(View.GONE);
                        try {
                            vi.setBackground(null);
                        } catch (NoSuchMethodError e) {
                            e.printStackTrace();
                        }
                        vi.setBackgroundColor(Color.parseColor("#ecf0f1"));
                    }
                    else
                    {
                        holder.offerTitle.setText(tempValues.getOfferTitle());
                        // Only the subtitle is rendered as HTML. The title is set as plain text.
                        holder.offerSubTitle.setText(Html.fromHtml(tempValues.getOfferSubtitle()));
                        long clientID = tempValues.getClientid();
                        // The client id is stored as text in the hidden view.
                        holder.hidden.setText(String.valueOf(clientID));

                        holder.offerTitle.setTextSize(17);
                        holder.offerSubTitle.setTextSize(12);

                        holder.offerTitle.setTextColor(Color.parseColor("#333333"));
                        holder.offerSubTitle.setTextColor(Color.parseColor("#778384"));

                        String imageurl = tempValues.getPrimaryImage();

                        if (imageurl != null && !imageurl.isEmpty()) {
                            ImageView imgView= holder.offerImage;
                            historyImageLoader.DisplayImage(imageurl, imgView);
                        }
                        vi.setOnClickListener(new OnItemClickListener(position));

                    }
                }
            }
        }

        // The placeholder row is always a fresh one: a recycled row would keep an offer's
        // content and click listener. getView never returns null.
        if (tempValues == null) {
            vi = inflater.inflate(R.layout.coupon_view, parent, false);
        }
        return vi;
    }

    @Override
    public void onClick(View v) {
        // Rows use OnItemClickListener. This handler only writes a log line.
        Log.v("CustomAdapter", "=====Row button clicked=====");
    }

    /**
     * Each layout fills its own set of fields. Adult rows set offerImage, adultTitle and
     * adultSubTitle. Other rows set offerImage, offerTitle, offerSubTitle and hidden.
     */
    public static class ViewHolder {
        public TextView offerTitle;
        public TextView offerSubTitle;
        public ImageView image;
        public ImageView offerImage;
        public TextView hidden;
        public TextView adultTitle;
        public TextView adultSubTitle;
    }

    /**
     * Keeps the position given when the row was bound, so a click reports that row.
     */
    private class OnItemClickListener implements View.OnClickListener {
        private int mPosition;

        OnItemClickListener(int position) {
            mPosition = position;
        }

        @Override
        public void onClick(View view) {
            // Throws ClassCastException unless the adapter was built with a couponListView.
            couponListView screen = (couponListView) activity;
            screen.onItemClick(mPosition);

        }
    }
}
