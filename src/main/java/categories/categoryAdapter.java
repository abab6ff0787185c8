/*
 * Feeds a list view with one row per categoryModel in the list it is given. Inflated rows are
 * reused through a ViewHolder kept in the row's tag. Each bind attaches a listener that forwards
 * the row's position to the hosting screen. getCount reports the list's size at the moment it is
 * called.
 */
package categories;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.bramevel.kumandgo.R;

import java.util.ArrayList;

/**
 * Adapter over categoryModel items, one row a category. A tap on a row calls the hosting
 * categoriesView's onItemClick with the row position.
 */
public class categoryAdapter extends BaseAdapter {

    private Activity activity;
    /**
     * Raw list whose every element must be a categoryModel, or the cast in getView throws.
     */
    private ArrayList data;
    private LayoutInflater inflater = null;
    public Resources res;
    categoryModel tempValues = null;

    public categoryAdapter(Activity a, ArrayList d, Resources resLocal) {

        activity = a;
        data = d;
        res = resLocal;

        inflater = (LayoutInflater) activity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the position itself, not the categoryModel at it.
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

        // Only a fresh row is inflated and searched with findViewById; a recycled row already
        // carries its holder as its tag.
        if (vi == null) {
            vi = inflater.inflate(R.layout.category_view, parent, false);
            holder = new ViewHolder();
            holder.categoryName = (TextView) vi.findViewById(R.id.categoryName);
            vi.setTag(holder);
        } else {
            holder = (ViewHolder) vi.getTag();
        }

        tempValues = (categoryModel) data.get(position);
        holder.categoryName.setText(tempValues.getCategoryName());
        // A new listener is set on every bind because a recycled view may have shown another
        // position; this one captures the current position.
        vi.setOnClickListener(new OnItemClickListener(position));
        return vi;
    }

    public static class ViewHolder {
        public TextView categoryName;
    }

    private class OnItemClickListener implements View.OnClickListener {
        private int mPosition;

        OnItemClickListener(int position) {
            mPosition = position;
        }

        @Override
        public void onClick(View view) {
            // The adapter's activity must be a categoriesView, or a tap throws ClassCastException.
            categoriesView screen = (categoriesView) activity;
            screen.onItemClick(mPosition);
        }
    }
}
