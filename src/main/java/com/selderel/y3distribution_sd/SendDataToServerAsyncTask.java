/*
 * Sends a record to the server on a background thread and reports the outcome on the UI thread.
 * doInBackground builds a form holding the JSON as bytes and, when there is a path, the image
 * file. It runs the AQuery call synchronously and keeps the call's AjaxStatus in a field that
 * onPostExecute reads afterwards. The answer is parsed as JSON: a "success" status shows the given
 * toast and can pop the back stack, and any other answer shows a message instead.
 */
package com.selderel.y3distribution_sd;

import android.os.AsyncTask;
import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Posts a JSON record, and a photo file when there is one, to the server, then shows the answer.
 */
public class SendDataToServerAsyncTask<T> extends AsyncTask<Void, Void, String> {

    private final FragmentActivity activity;
    private final String json;
    private final String imagePath;
    private final String url;
    private final String successMessage;
    private final boolean popBackOnSuccess;
    /**
     * Written in doInBackground and read in onPostExecute, which AsyncTask runs after
     * doInBackground, so it is always set by the time it is read.
     */
    private AjaxStatus status;

    /** The only caller passes null, null and -1 for item, listener and position: they go unused, as opcode. */
    public SendDataToServerAsyncTask(FragmentActivity activity, String json, String imagePath, String url,
            String successMessage, boolean popBackOnSuccess, T item, Object listener, int position, int opcode) {
        this.activity = activity;
        this.json = json;
        this.imagePath = imagePath;
        this.url = url;
        this.successMessage = successMessage;
        this.popBackOnSuccess = popBackOnSuccess;
    }

    @Override
    protected String doInBackground(Void... params) {
        Map<String, Object> form = new HashMap<>();
        // As bytes, the JSON makes AQuery send multipart form data, with or without a photo.
        form.put("json", json.getBytes());
        if (imagePath != null) {
            form.put("image", new File(imagePath));
        }
        AjaxCallback<String> cb = new AjaxCallback<>();
        cb.url(url).type(String.class).params(form).uiCallback(false);
        new AQuery(activity).sync(cb);
        status = cb.getStatus();
        // Returns the response body when one came back and otherwise the status's error text, so
        // onPostExecute can receive text that is not JSON.
        return cb.getResult() != null ? cb.getResult() : status.getError();
    }

    @Override
    protected void onPostExecute(String answer) {
        // This is the fallback text, used when the answer is null, is not JSON, or lacks a
        // readable message.
        String message = status.getMessage();
        if (answer != null) {
            try {
                JSONObject result = new JSONObject(answer);
                // For example, {"status":"fail","message":"The consumer has no id."} skips this
                // branch, and the toast shows that message.
                if ("success".equals(result.getString("status"))) {
                    Toast.makeText(activity, successMessage, Toast.LENGTH_SHORT).show();
                    if (popBackOnSuccess) {
                        activity.getSupportFragmentManager().popBackStack();
                    }
                    // Returning here stops the second toast below from also being shown after a
                    // success.
                    return;
                }
                message = result.getString("message");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
    }
}
