/*
 * Fills each store_view row from a storeModel: the name, an address made of street, city and
 * postal code joined by commas, the phone, and the distance with its unit. Rows are recycled, but
 * every field is looked up with findViewById on each bind. Each bind also sets a new listener that
 * carries the row's position and passes it to storesView.onItemClick.
 */
package stores;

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
 * Adapter over the storeModel items of the store finder, one store_view row each. A tap on a row
 * hands its position to storesView.onItemClick.
 */
public class storeAdapter extends BaseAdapter {

    private storesView activity;
    /**
     * Raw list; every element must be a storeModel, because getView casts it to one.
     */
    private ArrayList data;
    private LayoutInflater inflater = null;
    public Resources res;

    public storeAdapter(storesView a, ArrayList d, Resources resLocal) {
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
        // Answers the position, not the model.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View vi = convertView;
        // Inflates a row only when no recycled row is offered.
        if (vi == null) {
            vi = inflater.inflate(R.layout.store_view, parent, false);
        }
        // Example: address1 "12 Main St", city "Ames" and postal code "50010" read "12 Main St,
        // Ames, 50010". Empty fields still leave their commas, so a store with none of them reads
        // ", , ".
        storeModel tempValues = (storeModel) data.get(position);

        ((TextView) vi.findViewById(R.id.storeName)).setText(tempValues.getName());
        ((TextView) vi.findViewById(R.id.storeAddress)).setText(tempValues.getAddress1() + ", "
                + tempValues.getCity() + ", " + tempValues.getPostalCode());
        ((TextView) vi.findViewById(R.id.storePhone)).setText(tempValues.getPhone());
        ((TextView) vi.findViewById(R.id.storeDistance)).setText(tempValues.getDistance() + " "
                + tempValues.getDistanceUnit());

        // Replaced on every bind, because a recycled row may now stand for a different position.
        vi.setOnClickListener(new OnItemClickListener(position));
        return vi;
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
