/*
 * Shows a dialog that names an app and, on OK, starts ConnectUserActivity for a result, passing on
 * the user id, app name and both tokens. onCreate reads these four values from the fragment's
 * arguments before onCreateView builds the view, so the arguments must be set before the fragment
 * is shown. Cancel only closes the dialog.
 */
package com.dorvotra.connect.android.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.dorvotra.connect.android.R;
import com.dorvotra.connect.android.ui.activity.ConnectUserActivity;

public class LaunchConnectDialogFragment extends DialogFragment {
    private final static String TAG = "CONNECT:CONNECTDIALOG";
    private String appName;
    private String writeToken;
    private String readToken;
    private String guid;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.launch_dialog_fragment, container, false);
        Button okButton = (Button)view.findViewById(R.id.button_ok);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), ConnectUserActivity.class);
                intent.putExtra("user_id", guid);
                intent.putExtra("write_token", writeToken);
                intent.putExtra("app_name", appName);
                intent.putExtra("read_token", readToken);
                // The activity starts the screen, not the fragment, so the result with request
                // code 1000 goes to the host activity's onActivityResult. The dialog then closes
                // itself.
                getActivity().startActivityForResult(intent, 1000);
                dismiss();
            }
        });
        Button cancelButton = (Button)view.findViewById(R.id.button_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        TextView titleView = (TextView)view.findViewById(R.id.dialog_title);
        // The title is title_begin + appName + title_end. If app_name is absent, appName is null
        // and string concatenation shows it as "null".
        titleView.setText(getString(R.string.title_begin) + appName + getString(R.string.title_end));
        TextView bodyView = (TextView)view.findViewById(R.id.dialog_body);
        bodyView.setText(getString(R.string.body_begin) + appName + getString(R.string.body_end));
        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setStyle has to run in onCreate, before the dialog is built, for the no-title style and
        // the light Holo dialog theme to apply.
        setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Holo_Light_Dialog);
        loadArguments(getArguments());
    }

    /**
     * Needs the Bundle given through setArguments. Any key missing from it leaves its field null.
     */
    private void loadArguments(Bundle args) {
        appName = args.getString("app_name");
        writeToken = args.getString("write_token");
        guid = args.getString("user_id");
        readToken = args.getString("read_token");
    }
}
