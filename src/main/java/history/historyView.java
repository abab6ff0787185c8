/*
 * Shows the saved history entries as a list screen. onCreate loads every entry from MySQLiteHelper
 * into historyModelList, then either hides the list and shows a placeholder image when there are
 * none, or binds the entries to a historyAdapter. The action bar gets a fixed colour, with the
 * home and up buttons hidden.
 */
package history;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.widget.ImageView;
import android.widget.ListView;

import com.bramevel.kumandgo.R;

import java.util.ArrayList;

public class historyView extends AppCompatActivity {

    public Context context;

    public historyView View = null;

    ListView list;
    historyAdapter adapter;

    public ArrayList<historyModel> historyModelList= new ArrayList();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.history);

        context = getApplicationContext();

        View = this;

        // The list must be filled before the size check below, which picks between the placeholder
        // and the adapter.
        setListData();

        Resources res =getResources();

        list= ( ListView )findViewById( R.id.historyList);

        if(historyModelList.size() == 0) {
            ImageView image1 = (ImageView) findViewById(R.id.imgNoHistory);
            list.setVisibility(android.view.View.GONE);
            image1.setVisibility(android.view.View.VISIBLE);
        }
        else {

            adapter=new historyAdapter(View,historyModelList,res );
            list.setAdapter( adapter );
        }

        // A missing action bar method is reported as NoSuchMethodError, an Error rather than an
        // Exception, so it is caught by name and the screen shows without the styling.
        try {
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null){
                actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#E21836")));
                actionBar.setDisplayShowHomeEnabled(false);
                actionBar.setDisplayHomeAsUpEnabled(false);
            }
        } catch (NoSuchMethodError ex) {
            ex.printStackTrace();
        }
    }

    public void setListData(){
        // Opens a helper, takes the fresh list from getAllHistory in place of the old one, and
        // closes the helper.
        MySQLiteHelper db = new MySQLiteHelper(this);
        historyModelList = db.getAllHistory();
        db.close();
    }

    public void onItemClick(int mPosition){


    }
}
