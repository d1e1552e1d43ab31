/*
 * Shows one photo full screen, loaded from the filePath extra through the shared ImageLoader. The
 * viewer can close it, delete it if they own it, save it if someone else owns it, and like or
 * unlike it. onCreate reads the extras and stored credentials, wires the buttons, starts the image
 * load and, when a photoId is given, fetches the like and view counts. Each server call runs on an
 * AsyncTask whose onPostExecute parses the response code and updates the UI. showPhoto and doLike
 * share the canLike flag and the counter views, and onDestroy cancels their tasks.
 */
package com.briteno.pictalk.ui;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.briteno.pictalk.R;
import com.briteno.pictalk.app.ImApp;
import com.briteno.pictalk.global.GlobalFunc;
import com.briteno.pictalk.util.BitmapUtil;
import com.briteno.pictalk.util.WebApiUtility;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.HashMap;

public class ImageViewActivity extends BaseActivity implements View.OnClickListener {

    ImageView imageView;
    View viewBottom;

    ImageView btnTrash;
    ImageView btnClose;
    ImageView btnDownload;
    ImageView ivLike;
    TextView tvLikes;
    TextView tvShows;

    ProgressBar progressLoading;
    /**
     * Intent extras. uid is the photo's owner and is compared with myuid, the signed-in user read
     * from shared preferences, to decide which buttons appear.
     */
    String filePath = null;
    String photoId = null;
    String uid = null;
    String apikey = null;

    String myuid = null;

    ProgressDialog mProgressDialog;

    /**
     * Held so that a repeated request can cancel the previous one and onDestroy can cancel
     * whatever is still running.
     */
    AsyncTask<Void, Void, HashMap<String, String>> mTaskLikePhoto;
    AsyncTask<Void, Void, HashMap<String, String>> mTaskShowPhoto;

    /**
     * Set only once a photo owned by someone else finishes loading; doDownload writes nothing
     * while it is null.
     */
    Bitmap resultImage;

    /**
     * When true, the next tap on ivLike sends like; when false, it sends unlike. It is refreshed
     * from the canlike field of each server response.
     */
    boolean canLike = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.imageview_activity);
        actionbar.hide();

        filePath = getIntent().getStringExtra("filePath");
        photoId = getIntent().getStringExtra("photoId");
        uid = getIntent().getStringExtra("uid");
        myuid = ImApp.getInstance().getSharedPrefValueString("user_id");
        apikey = ImApp.getInstance().getSharedPrefValueString("api_key");

        // Without an API key no server call can be made, and without a path there is nothing to
        // show, so the screen closes before any view is bound.
        if (apikey == null) {
            finish();
            return;
        }

        if (filePath == null) {
            finish();
            return;
        }

        imageView = (ImageView) findViewById(R.id.imageView);
        viewBottom = findViewById(R.id.viewBottom);

        tvShows = (TextView) findViewById(R.id.tvShows);
        tvLikes = (TextView) findViewById(R.id.tvLikes);

        ivLike = (ImageView) findViewById(R.id.ivLike);
        ivLike.setOnClickListener(this);

        // The counters stay hidden until the first showPhoto or like response arrives.
        viewBottom.setVisibility(View.GONE);

        btnClose = (ImageView) findViewById(R.id.btnClose);
        btnClose.setOnClickListener(this);

        btnTrash = (ImageView) findViewById(R.id.btnDelete);
        btnTrash.setOnClickListener(this);

        btnDownload = (ImageView) findViewById(R.id.btnDownload);
        btnDownload.setOnClickListener(this);

        // Delete is offered only for the user's own photo, and only when there is a photoId to
        // send to the server.
        if (myuid != null && uid != null && photoId != null) {
            if (myuid.equals(uid)) {
                btnTrash.setVisibility(View.VISIBLE);
            }
        }

        progressLoading = (ProgressBar) findViewById(R.id.progressLoading);
        ImageLoader.getInstance().displayImage(filePath, imageView, ImApp.getInstance().image_options, new ImageLoadingListener() {

            @Override
            public void onLoadingStarted(String imageUri, View view) {

                progressLoading.setVisibility(View.VISIBLE);
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

                progressLoading.setVisibility(View.GONE);

            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {

                progressLoading.setVisibility(View.GONE);
                // This is the opposite case from delete: saving is offered only for someone else's
                // photo, and only after its bitmap is in memory.
                if (myuid != null && uid != null) {
                    if (!myuid.equals(uid)) {
                        btnDownload.setVisibility(View.VISIBLE);
                        resultImage = loadedImage;
                    }
                }

            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {

                progressLoading.setVisibility(View.GONE);

            }
        });

        // One non-cancelable dialog is reused by delete and like; after each request it is hidden
        // rather than dismissed.
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setCancelable(false);
        mProgressDialog.setCanceledOnTouchOutside(false);
        mProgressDialog.setMessage(getString(R.string.please_wait_momment));

        // Without a photoId no lookup runs, so the counters row never becomes visible.
        if (photoId != null) {
            showPhoto(photoId);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The dialog is only hidden after a request, so its window is released here.
        if (mProgressDialog != null)
            mProgressDialog.dismiss();
        resultImage = null;
        // cancel(true) interrupts the background call, and a cancelled AsyncTask skips
        // onPostExecute, so no views are touched after destruction.
        if (mTaskShowPhoto != null && mTaskShowPhoto.isCancelled() == false) {
            mTaskShowPhoto.cancel(true);
        }

        if (mTaskLikePhoto != null && mTaskLikePhoto.isCancelled() == false) {
            mTaskLikePhoto.cancel(true);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.btnClose:
            finish();
            break;
        case R.id.btnDelete:

            doDelete();

            break;
        case R.id.btnDownload:

            doDownload();

            break;
        case R.id.ivLike:

            doLike();

            break;
        default:
            break;
        }
    }

    private void doDelete() {

        AsyncTask<Void, Void, HashMap<String, String>> task = new AsyncTask<Void, Void, HashMap<String, String>>() {

            @Override
            protected void onPreExecute() {

                mProgressDialog.show();
            }

            @Override
            protected HashMap<String, String> doInBackground(Void... params) {

                return WebApiUtility.DeletePublicPhoto(apikey, photoId);
            }

            @Override
            protected void onPostExecute(HashMap<String, String> result) {

                mProgressDialog.hide();

                // Integer.valueOf throws on null or non-numeric text, and the catch absorbs it,
                // leaving -1. A code of "0" gives 0 and success, while a missing code or a value
                // like "error" counts as failure.
                String resCode = result.get("code");

                int nResCode = -1;

                try {
                    nResCode = Integer.valueOf(resCode);
                } catch (Exception e) {

                    e.printStackTrace();
                }

                // Only code 0 counts as success. Any other value, including the -1 fallback, shows
                // a failure toast and keeps the screen open.
                if (nResCode == 0) {

                    GlobalFunc.showToast(ImageViewActivity.this, R.string.deleted_success, false);

                    btnTrash.setVisibility(View.GONE);

                    finish();

                } else {

                    GlobalFunc.showToast(ImageViewActivity.this, R.string.alert_operation_failed, false);
                }
            }

        };

        task.execute();
    }

    private void doDownload() {

        if (resultImage != null) {

            // This local filePath shadows the field. The file goes under DCIM on external storage,
            // named after the current time in milliseconds with a .jpg extension.
            String filePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/DCIM/" + System.currentTimeMillis() + ".jpg";

            boolean bRet = BitmapUtil.writeBmpToFile(resultImage, filePath);

            if (bRet == true)
                GlobalFunc.showToast(this, R.string.download_success, false);
            else
                GlobalFunc.showToast(this, R.string.alert_operation_failed, false);
        }
    }

    private void showPhoto(final String photoId) {

        // Starting a new lookup cancels one still in flight, so only the latest response updates
        // the counters.
        if (mTaskShowPhoto != null && mTaskShowPhoto.isCancelled() == false) {

            mTaskShowPhoto.cancel(true);
        }
        mTaskShowPhoto = null;

        mTaskShowPhoto = new AsyncTask<Void, Void, HashMap<String, String>>() {

            @Override
            protected HashMap<String, String> doInBackground(Void... params) {

                return WebApiUtility.ShowPhoto(apikey, photoId);
            }

            @Override
            protected void onPostExecute(HashMap<String, String> result) {

                String resCode = result.get("code");

                int nResCode = -1;

                viewBottom.setVisibility(View.VISIBLE);

                try {
                    nResCode = Integer.valueOf(resCode);
                } catch (Exception e) {

                    e.printStackTrace();
                }
                // Defaults are set before the result is read, so a failed response shows 0 likes,
                // 0 views and the ic_like2 icon, with canLike false.
                tvLikes.setText("0");
                tvShows.setText("0");
                canLike = false;

                if (nResCode == 0) {

                    String liked = result.get("liked");
                    String showed = result.get("showed");
                    String canlike = result.get("canlike");

                    if (liked != null)
                        tvLikes.setText(liked);

                    if (showed != null)
                        tvShows.setText(showed);

                    // Only the exact string "1" enables liking; "0", "true" or a missing field all
                    // leave canLike false.
                    if (canlike != null)
                        if (canlike.equals("1"))
                            canLike = true;

                }

                // ic_like means the photo can still be liked; ic_like2 means the next tap would
                // unlike it.
                if (canLike)
                    ivLike.setImageResource(R.drawable.ic_like);
                else
                    ivLike.setImageResource(R.drawable.ic_like2);

            }

        };

        mTaskShowPhoto.execute();
    }

    private void doLike() {

        // A like tap while an earlier one is pending cancels the earlier task, and the dialog is
        // shown before the new task starts.
        if (mTaskLikePhoto != null && mTaskLikePhoto.isCancelled() == false) {

            mTaskLikePhoto.cancel(true);
        }
        mTaskLikePhoto = null;

        mProgressDialog.show();

        mTaskLikePhoto = new AsyncTask<Void, Void, HashMap<String, String>>() {

            @Override
            protected HashMap<String, String> doInBackground(Void... params) {

                // canLike decides whether this click likes or unlikes the photo
                return WebApiUtility.LikePhoto(apikey, photoId, canLike ? "like" : "unlike");
            }

            @Override
            protected void onPostExecute(HashMap<String, String> result) {

                // The dialog is hidden only while the activity is still running, since onDestroy
                // dismisses it otherwise.
                if (mProgressDialog != null && ImageViewActivity.this.isFinishing() == false) {

                    mProgressDialog.hide();
                }

                String resCode = result.get("code");

                int nResCode = -1;

                viewBottom.setVisibility(View.VISIBLE);

                try {
                    nResCode = Integer.valueOf(resCode);
                } catch (Exception e) {

                    e.printStackTrace();
                }
                // The response is handled exactly as in showPhoto: the counters reset, then are
                // overwritten from liked, showed and canlike. The icon and the next action
                // therefore flip to whatever the server reports.
                tvLikes.setText("0");
                tvShows.setText("0");
                canLike = false;

                if (nResCode == 0) {

                    String liked = result.get("liked");
                    String showed = result.get("showed");
                    String canlike = result.get("canlike");

                    if (liked != null)
                        tvLikes.setText(liked);

                    if (showed != null)
                        tvShows.setText(showed);

                    if (canlike != null)
                        if (canlike.equals("1"))
                            canLike = true;
                }

                if (canLike)
                    ivLike.setImageResource(R.drawable.ic_like);
                else
                    ivLike.setImageResource(R.drawable.ic_like2);
            }
        };

        mTaskLikePhoto.execute();

    }
}
