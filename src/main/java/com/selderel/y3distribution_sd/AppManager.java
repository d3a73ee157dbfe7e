package com.selderel.y3distribution_sd;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Message;
import android.util.Patterns;

import com.androidquery.AQuery;
import com.selderel.y3distribution_sd.entities.settings.Brands;
import com.selderel.y3distribution_sd.entities.settings.States;

public class AppManager {

    private static AppManager instance;

    /** The fixed visit comments. A comment's id is its 1-based position. */
    public static String[] comments = {"Interested", "Not interested", "Call again later", "Order placed"};

    /** Address of the consumer update on the server; it points at this machine by default. */
    public String URL_UPDATE_CONSUMER = "http://localhost:8080/api/update_consumer";

    /**
     * Synchronized, so threads racing on the first call still share one instance.
     */
    public static synchronized AppManager getInstance() {
        if (instance == null) {
            instance = new AppManager();
        }
        return instance;
    }

    public Brands getBrands(AQuery aq) {
        // Brands keep the resource array's order, which fixes each brand's id.
        return new Brands(aq.getContext().getResources().getStringArray(R.array.brands));
    }

    public States getStates(AQuery aq) {
        return new States(aq.getContext().getResources().getStringArray(R.array.states));
    }

    /** A list dialog: a pick sends handler a Message with arg1 = flag, arg2 = index, obj = item. */
    public void showSelectionAlertDialog(Activity activity, final Handler handler, final int flag, final String[] items) {
        new AlertDialog.Builder(activity).setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // what is always 0, so a handler tells pickers apart only by arg1.
                handler.sendMessage(handler.obtainMessage(0, flag, which, items[which]));
            }
        }).show();
    }

    public boolean isValidEmailId(String email) {
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /** True for digits and signed decimal numbers such as -33.87. */
    public boolean isValidNumber(String number) {
        // The whole string must match: "19.07" and "-72.87" pass, "north", "12." and "" fail.
        return number.matches("[-+]?\\d+(\\.\\d+)?");
    }

    public static boolean isOnline(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // getActiveNetworkInfo gives null when no network is active, which counts as offline.
        return info != null && info.isConnected();
    }
}
