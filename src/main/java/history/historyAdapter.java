/*
 * Binds each historyModel in the list to a history_view row. Rows are reused through a ViewHolder
 * kept in the view tag, so findViewById runs only when a row is first inflated. Images go through
 * one historyImageLoader, and a row without an image URL has its image cleared instead. Each bind
 * sets a new click listener holding that row's position, which historyView.onItemClick receives.
 */
package history;

import android.content.Context;
import android.content.res.Resources;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bramevel.kumandgo.R;

import java.util.ArrayList;

/**
 * Adapter over historyModel items, one row a redeemed coupon with its image, title, subtitle and
 * date. A tap on a row calls historyView's onItemClick with the row position.
 */
public class historyAdapter extends BaseAdapter {

    private historyView activity;
    /**
     * Raw list; every element must be a historyModel, because getView casts it to one.
     */
    private ArrayList data;
    private LayoutInflater inflater = null;
    public Resources res;
    /**
     * Scratch field that each getView call overwrites with the current row's model.
     */
    historyModel tempValues = null;
    public historyImageLoader historyImageLoader;

    public historyAdapter(historyView a, ArrayList d, Resources resLocal) {

        activity = a;
        data = d;
        res = resLocal;

        inflater = (LayoutInflater) activity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The loader gets the application context, which it uses to find the cache directory.
        historyImageLoader = new historyImageLoader(activity.getApplicationContext());
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Object getItem(int position) {
        // Answers the position itself, not the model, so a caller that needs the item must index
        // the list.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View vi = convertView;
        ViewHolder holder;

        // A new row is inflated only when the list has no recycled view to hand back.
        if (vi == null) {
            vi = inflater.inflate(R.layout.history_view, parent, false);
            holder = new ViewHolder();
            holder.historyImage = (ImageView) vi.findViewById(R.id.historyImage);
            holder.historyTitle = (TextView) vi.findViewById(R.id.historyTitle);
            holder.historySubTitle = (TextView) vi.findViewById(R.id.historySubTitle);
            holder.historyDate = (TextView) vi.findViewById(R.id.historyDate);
            vi.setTag(holder);
        } else {
            holder = (ViewHolder) vi.getTag();
        }

        tempValues = (historyModel) data.get(position);
        holder.historyTitle.setText(tempValues.getHistoryTitle());
        // The subtitle is stored as the offer gave it, which may hold HTML markup.
        holder.historySubTitle.setText(Html.fromHtml(tempValues.getHistorySubTitle()));
        holder.historyDate.setText(tempValues.getHistoryDate());

        String imageurl = tempValues.getHistoryImage();
        // The literal text "null" is treated like a missing URL, as are an empty or null one.
        if (!TextUtils.isEmpty(imageurl) && !imageurl.equals("null")) {
            historyImageLoader.DisplayImage(imageurl, holder.historyImage);
        } else {
            // Cleared so that a recycled row does not show the image of the item it held before.
            holder.historyImage.setImageDrawable(null);
        }

        // Replaced on every bind, because a recycled row may now stand for a different position.
        vi.setOnClickListener(new OnItemClickListener(position));
        return vi;
    }

    public static class ViewHolder {
        public ImageView historyImage;
        public TextView historyTitle;
        public TextView historySubTitle;
        public TextView historyDate;
    }

    private class OnItemClickListener implements View.OnClickListener {
        private int mPosition;

        OnItemClickListener(int position) {
            mPosition = position;
        }

        @Override
        public void onClick(View view) {
            activity.onItemClick(mPosition);
        }
    }
}
