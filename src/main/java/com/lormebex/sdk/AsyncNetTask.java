/*
 * Base class for background network tasks, started through executeIfNetOk. That method checks for
 * an active, connected network. If there is none, it shows a short toast and the task never runs.
 * Otherwise the task executes: onPreExecute shows a loading dialog when showProgress is set, and
 * onPostExecute cancels it. Subclasses supply doInBackground.
 */
package com.lormebex.sdk;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.widget.Toast;

import com.lormebex.sdk.util.ResourceUtil;

/**
 * 网络请求任务：请求时显示进度框，仅在有网络时执行
 */
public abstract class AsyncNetTask extends AsyncTask {

    private Activity activity;

    private boolean showProgress;

    ProgressDialog progressDialog;

    public AsyncNetTask(Activity activity) {
        this(activity, true);
    }

    public AsyncNetTask(Activity activity, boolean showProgress) {
        this.activity = activity;
        this.showProgress = showProgress;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (showProgress) {
            // ProgressDialog.show needs a window, so the activity passed in must still be showing
            // when the task starts.
            progressDialog = ProgressDialog.show(activity, "",
                    ResourceUtil.getString(activity, "loading"));
        }
    }

    /**
     * Subclasses that override this must call super, or the loading dialog stays open.
     */
    @Override
    protected void onPostExecute(Object o) {
        // The null check covers tasks built with showProgress false, whose dialog was never
        // created.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.cancel();
        }
    }

    /**
     * Call this on the main thread, as AsyncTask.execute requires. Without a network, neither
     * onPreExecute nor onPostExecute runs.
     */
    public void executeIfNetOk() {
        ConnectivityManager manager = (ConnectivityManager) activity
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        if (info != null && info.isConnected()) {
            execute(new Void[0]);
        } else {
            Toast.makeText(activity, ResourceUtil.getString(activity, "net_unavailable"),
                    Toast.LENGTH_SHORT).show();
        }
    }
}
