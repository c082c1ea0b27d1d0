/*
 * Shows one saved photo full screen and lets the user delete it, mail it, or share a link to the
 * app. onCreate starts an interstitial ad that shows itself as soon as it loads, and a banner that
 * becomes visible once loaded. It then builds the photo's path from the bare file name in the
 * "ImgUrl" extra, decodes it into the main view, and wires the listeners. Each tap on the image
 * toggles the top and bottom menus, with the current state kept in onOff. A successful delete sets
 * the static deleted flag (MyGalleryClass clears it in onResume), asks the media scanner to rescan
 * the file, and closes the screen.
 */
package com.lorvitix.sports.suitphotoeditor.photomontage.mansuit.selfiecamerastudio.gallery;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.Toast;

import com.lorvitix.sports.suitphotoeditor.photomontage.mansuit.selfiecamerastudio.R;
import com.lorvitix.sports.suitphotoeditor.photomontage.mansuit.selfiecamerastudio.constant.BridalConstant;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.io.File;

public class ImageDetailClass extends Activity implements View.OnTouchListener, View.OnClickListener {
    private ImageView mainImageView, delButton, shareButton, mailButton;
    /**
     * imgUrl starts as the bare file name from the extras and becomes a full path in onCreate.
     * newFolder has a slash at each end, so the pieces join as, for example, extStorageDirectory +
     * "/BikePhotoSuit/" + "a.jpg". extStorageDirectory is read once, when the activity object is
     * built.
     */
    private String imgUrl = null, newFolder = "/BikePhotoSuit/", extStorageDirectory = Environment.getExternalStorageDirectory().toString();
    private RelativeLayout menuTop;
    private TableLayout menuBottom;
    /**
     * True while the menus are shown; each ACTION_UP on the image flips it.
     */
    private Boolean onOff = true;
    /**
     * Static, so it is visible to the gallery screen. It is set only after a file is actually
     * removed, and MyGalleryClass.onResume resets it to false.
     */
    public static boolean deleted = false;

    private InterstitialAd mInterstitialAd;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.bridalimage_detail);


        mInterstitialAd = new InterstitialAd(ImageDetailClass.this);
        mInterstitialAd.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");

        AdRequest adRequest = new AdRequest.Builder().build();
        mInterstitialAd.loadAd(adRequest);
        // The listener calls show() as soon as the ad arrives, so the interstitial appears over
        // the photo once it is ready, with no user action.
        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                mInterstitialAd.show();
                super.onAdLoaded();
            }

            @Override
            public void onAdLeftApplication() {
                super.onAdLeftApplication();
            }
        });


        // The banner, view lookups, path building and listener setup share one try block. Any
        // exception stops the remaining steps, so listeners may be left unattached, and its text
        // is shown as a toast.
        try {
            final AdView mAdView = (AdView) findViewById(R.id.adView);
            AdRequest adRequest1 = new AdRequest.Builder().build();
            mAdView.loadAd(adRequest1);

            mAdView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    // The banner is made visible only after an ad has loaded.
                    mAdView.setVisibility(View.VISIBLE);
                    super.onAdLoaded();
                }
            });

            mainImageView = (ImageView) findViewById(R.id.mainImageView);
            menuTop = (RelativeLayout) findViewById(R.id.menuTop);
            menuBottom = (TableLayout) findViewById(R.id.menuBottom);
            delButton = (ImageView) findViewById(R.id.delButton);
            mailButton = (ImageView) findViewById(R.id.mailButton);
            shareButton = (ImageView) findViewById(R.id.shareButton);
            Bundle newBundle = this.getIntent().getExtras();


            if (newBundle != null) {
                imgUrl = newBundle.getString("ImgUrl");
            }
            // Uses the same storage rule as MyGalleryClass.readImage: external storage when
            // mounted, otherwise the app's files directory. This makes the path match the folder
            // the gallery listed.
            if (isSdPresent()) {
                imgUrl = extStorageDirectory + newFolder + imgUrl;
            } else {
                imgUrl = getFilesDir() + newFolder + imgUrl;
            }
            if (imgUrl != null) {
                // Decodes at full size. decodeFile returns null for a file it cannot read, and
                // that leaves the view empty.
                Bitmap bitmap = BitmapFactory.decodeFile(imgUrl);
                mainImageView.setImageBitmap(bitmap);
            }

            mainImageView.setOnTouchListener(this);
            delButton.setOnClickListener(this);
            mailButton.setOnClickListener(this);
            shareButton.setOnClickListener(this);
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_SHORT).show();
        }
    }

    public static boolean isSdPresent() {
        return android.os.Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Only ACTION_UP acts, so one tap toggles the menus once rather than on every down or move
        // event.
        switch (event.getAction()) {
            case MotionEvent.ACTION_UP: {
                Animation animation;
                if (onOff) {
                    onOff = false;
                    // Hiding slides the top menu up and the bottom menu down. bringToFront keeps
                    // both menus drawn above the image.
                    animation = AnimationUtils.loadAnimation(this, R.anim.bridelmenu_top_slide_up);
                    menuTop.setVisibility(View.GONE);
                    menuTop.startAnimation(animation);
                    menuTop.bringToFront();
                    animation = AnimationUtils.loadAnimation(this, R.anim.bridalmenu_bottom_slide_down);
                    menuBottom.setVisibility(View.GONE);
                    menuBottom.startAnimation(animation);
                    menuBottom.bringToFront();
                } else {
                    onOff = true;

                    // Showing reverses both slides and makes the menus visible again.
                    animation = AnimationUtils.loadAnimation(this, R.anim.bridalmenu_top_slide_down);
                    menuTop.setVisibility(View.VISIBLE);
                    menuTop.startAnimation(animation);
                    menuTop.bringToFront();
                    animation = AnimationUtils.loadAnimation(this, R.anim.bridalmenu_bottom_slide_up);
                    menuBottom.setVisibility(View.VISIBLE);
                    menuBottom.startAnimation(animation);
                    menuBottom.bringToFront();
                }
            }
        }
        // Returning true for every event, including ACTION_DOWN, keeps the gesture with this view;
        // that is what lets ACTION_UP reach it.
        return true;
    }

    @Override
    public void onClick(View v) {
        // All three buttons share this activity as listener, so the view id picks the action.
        switch (v.getId()) {
            case R.id.delButton:
                deleted();
                break;
            case R.id.mailButton:
                sendemail();
                break;
            case R.id.shareButton:
                btnShareOnClick();
                break;
            default:
                break;

        }
    }

    /**
     * Attaches the photo file as EXTRA_STREAM, with body text that ends in the app link.
     */
    private void sendemail() {
        try {
            Uri uri = Uri.fromFile(new File(imgUrl));

            String url = BridalConstant.AppUrl;

            SpannableStringBuilder builder = new SpannableStringBuilder();
            builder.append("Bike Photo Suit App Available here..Play Link");
            // index marks where the URL starts, so the URLSpan covers exactly the URL. The prefix
            // is 45 characters, so the span runs from 45 to 45 plus the URL's length.
            int index = builder.length();
            builder.append(url);
            builder.setSpan(new URLSpan(url), index, builder.length(),

                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            Intent i = new Intent(Intent.ACTION_SEND);
            i.putExtra(Intent.EXTRA_EMAIL, new String[]{"mymail@mail.example", ""});
            i.putExtra(Intent.EXTRA_SUBJECT, "Sample mail");
            i.putExtra(Intent.EXTRA_STREAM, uri);
            i.putExtra(Intent.EXTRA_TEXT, builder);
            i.setType("text/html");
            // The second setType replaces the first, so the intent is sent as "image/JPEG".
            i.setType("image/JPEG");
            startActivity(Intent.createChooser(i, "Send mail client :"));
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Asks for confirmation before anything is removed. Only the "Yes" button touches the file.
     */
    private void deleted() {

        AlertDialog.Builder builder = new AlertDialog.Builder(ImageDetailClass.this);
        builder.setTitle("Remove Option!");
        builder.setMessage("Are You sure to want to deleted ?");
        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                File file = new File(imgUrl);
                // delete() returns false when the file is missing or cannot be removed. In that
                // case an "error" toast is shown and the screen stays open.
                if (file.delete()) {
                    deleted = true;
                    // Asks the media scanner to rescan the removed file's URI, so the media store
                    // can drop its entry.
                    sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
                    // Returns to the gallery, whose onResume reloads the folder, so the deleted
                    // photo no longer appears.
                    finish();
                } else {
                    Toast.makeText(getApplicationContext(), "error", Toast.LENGTH_LONG).show();
                }

            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void btnShareOnClick() {

        // Shares plain text with the app link only; the photo itself is not attached.
        String url = BridalConstant.AppUrl;
        Intent i = new Intent(Intent.ACTION_SEND);
        i.setType("text/plain");
        // The app picked from the chooser is cleared from this task when the task is reset from
        // the launcher.
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        i.putExtra(Intent.EXTRA_SUBJECT, "Bike Photo Suit");
        i.putExtra(Intent.EXTRA_TEXT, "Bike Photo Suit App Available here..Play Link "
                + url);
        startActivity(Intent.createChooser(i, "Share this app via"));

    }

    /**
     * Returns true whenever an active network is reported, whether or not it is connected yet.
     */
    private boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm.getActiveNetworkInfo() != null;
    }
}
