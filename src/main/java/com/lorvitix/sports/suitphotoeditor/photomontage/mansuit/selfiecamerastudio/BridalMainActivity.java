/*
 * Runs a camera screen where the user shoots a photo or picks one from the gallery, lays a men's
 * or women's outfit image over it as a draggable overlay, and saves the combined canvas as a PNG.
 * The surface callbacks open the camera, start the preview and release it. The shutter button
 * leads to pictureCallback2, which builds the canvas from the JPEG, stops the preview and shows
 * the save and discard controls. Save and discard reset the canvas to a blank image and restart
 * the preview. The list handlers and the capture callback share the last chosen outfit in bitmap
 * and its overlay id in replaceMap. The rotate handler works on the gallery image kept in bt.
 */
package com.lorvitix.sports.suitphotoeditor.photomontage.mansuit.selfiecamerastudio;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.lorvitix.sports.suitphotoeditor.photomontage.mansuit.selfiecamerastudio.constant.BridalConstant;
import com.lorvitix.sports.suitphotoeditor.photomontage.mansuit.selfiecamerastudio.dragview.BridalDraggableBitmap;
import com.lorvitix.sports.suitphotoeditor.photomontage.mansuit.selfiecamerastudio.dragview.BridalDraggableImageView;
import com.lorvitix.sports.suitphotoeditor.photomontage.mansuit.selfiecamerastudio.gallery.MyGalleryClass;
import com.lorvitix.sports.suitphotoeditor.photomontage.mansuit.selfiecamerastudio.pitcureeditor.adapter.BridalMenAdaptor;
import com.lorvitix.sports.suitphotoeditor.photomontage.mansuit.selfiecamerastudio.pitcureeditor.adapter.BridalWomenAdapter;
import com.github.javiersantos.materialstyleddialogs.MaterialStyledDialog;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;

public class BridalMainActivity extends Activity implements SurfaceHolder.Callback , View.OnClickListener {

    /**
     * Request code for the gallery picker, matched in onActivityResult. It shares the value 100
     * with the storage permission request, but the two arrive through different callbacks, so they
     * do not clash.
     */
    private static final int SELECT_PHOTO = 100;
    /**
     * True while a preview is running. surfaceChanged sets it, and surfaceChanged and
     * surfaceDestroyed clear it. surfaceChanged uses it to stop a running preview before starting
     * it again.
     */
    boolean cameraview = false;
    /**
     * Display size in pixels, read once in onCreate. Every canvas image is scaled to it, so the
     * canvas always matches the screen.
     */
    private int screenWidth;
    private int screenHeight;

    private BridalDraggableImageView canvasImage;
    private Camera.PictureCallback pictureCallback, pictureCallback2;
    private Camera.ShutterCallback shutterCallback;
    private SurfaceView surfaceView;
    private SurfaceHolder surfaceHolder;
    private ImageView openMenList, openWomenList;
    private RelativeLayout menListViewLayout, womenListViewLayout;
    private ListView menListView, womenListView;
    private BridalMenAdaptor menAdaptor;
    private BridalWomenAdapter womenAdapter;
    private RelativeLayout saveDiscardLayout, takePictureLayout;
    private ImageView takePictureBtn;
    private Bitmap captureBitmap;
    /**
     * The outfit picked last from either list. pictureCallback2 places it over each new capture,
     * so a chosen outfit stays on later shots.
     */
    private Bitmap bitmap;
    private Camera Mcamera;
    private Button discardBtn;
    private Button saveBtn;
    /**
     * One toggle shared by both list buttons. It starts false, so the first tap on either button
     * only hides that list and sets the flag to true, and the next tap shows a list and sets it
     * back to false.
     */
    private Boolean flag = false;
    Boolean flg = false;
    /**
     * Full-size decode of the gallery image. The rotate handler replaces it with each rotated and
     * rescaled copy.
     */
    Bitmap bt;
    private PowerManager.WakeLock mWakeLock;
    Activity activity  = this;
    /**
     * Save location on external storage, used when isSdPresent reports a mounted card. Otherwise
     * the same folder name is placed under the app's files directory.
     */
    private String extStorageDirectory = Environment.getExternalStorageDirectory().toString();
    private String newFolder = "/BikePhotoSuit/";
    private InterstitialAd mInterstitialAd;

    private ImageView galleryBtn, m_imagview;
    private Button Galery_button;
    /**
     * Selects the rotation angle in the rotate handler. At 0 each press turns the image 90
     * degrees.
     */
    int x = 0;
    private static final int MY_PERMISSIONS_REQUESTS = 4114;
    private Button btn_rotate;
    public Context context;
    /**
     * Key 1 holds the id that addOverlayBitmap returned for the single outfit overlay. Later picks
     * call replaceOverlayBitmap with that id, so the canvas never stacks more than one outfit.
     */
    private HashMap<Integer, Integer> replaceMap = new HashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        PowerManager mgr = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
        // The screen-bright lock keeps the display on while the camera is in use. It is acquired
        // in onStart and released in onStop, so it is not held while the screen is in the
        // background.
        mWakeLock = mgr.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "My Tag");

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.bridalactivity_main);

        // Both checks run before the views are set up. On API 23 and above, each missing
        // permission shows its own dialog, and only the dialog's OK button sends the system
        // request.
        permission();

        cameraPermission();

        // A banner ad is built in code and added to the adlayout container, then loaded with a
        // default request.
        LinearLayout ad_parent = (LinearLayout) findViewById(R.id.adlayout);
        AdView mAdView = new AdView(BridalMainActivity.this);
        mAdView.setAdSize(AdSize.BANNER);
        mAdView.setAdUnitId("YOUR_BANNER_AD_UNIT_ID");
        ad_parent.addView(mAdView);
        AdRequest adRequest = new AdRequest.Builder()
                .build();
        mAdView.loadAd(adRequest);

        // The display metrics are read before any bitmap is scaled, because the scaling below
        // depends on screenWidth and screenHeight.
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        screenWidth = displaymetrics.widthPixels;
        screenHeight = displaymetrics.heightPixels;


        //init views
        saveDiscardLayout = (RelativeLayout) findViewById(R.id.saveDiscardLayout);
        takePictureLayout = (RelativeLayout) findViewById(R.id.takePictureLayout);
        menListViewLayout = (RelativeLayout) findViewById(R.id.menListViewLayout);
        womenListViewLayout = (RelativeLayout) findViewById(R.id.womenListViewLayout);

        takePictureBtn = (ImageView) findViewById(R.id.takePictureBtn);
        galleryBtn = (ImageView) findViewById(R.id.galleryBtn);
        openMenList = (ImageView) findViewById(R.id.openMenList);
        openWomenList = (ImageView) findViewById(R.id.openWomenList);
        m_imagview = (ImageView) findViewById(R.id.m_imagview);

        discardBtn = (Button) findViewById(R.id.discardBtn);

        takePictureBtn.setVisibility(View.VISIBLE);

        btn_rotate = (Button) findViewById(R.id.btn_rotates);
        saveBtn = (Button) findViewById(R.id.saveBtn);
        Galery_button = (Button) findViewById(R.id.G_button);
        canvasImage = (BridalDraggableImageView) findViewById(R.id.canvasImage);

        // The transparent drawable, stretched to the full screen, serves as the blank canvas. The
        // save and discard handlers reset the canvas with the same two steps.
        Bitmap b = BitmapFactory.decodeResource(getResources(), R.drawable.trans);
        Bitmap btp = Bitmap.createScaledBitmap(b, screenWidth, screenHeight, true);
        canvasImage.setImageBitmap(btp);

        discardBtn.setOnClickListener(this);
        saveBtn.setOnClickListener(this);
        openMenList.setOnClickListener(this);
        openWomenList.setOnClickListener(this);
        takePictureBtn.setOnClickListener(this);
        galleryBtn.setOnClickListener(this);
        Galery_button.setOnClickListener(this);
        btn_rotate.setOnClickListener(this);

        menListView = (ListView) findViewById(R.id.menListView);
        womenListView = (ListView) findViewById(R.id.womenListView);

        btn_rotate.setVisibility(View.GONE);
        saveDiscardLayout.setVisibility(View.GONE);

        // Registering this activity as the holder's callback makes the surface lifecycle drive the
        // camera.
        surfaceView = (SurfaceView) findViewById(R.id.cameraview);
        surfaceHolder = surfaceView.getHolder();
        surfaceHolder.addCallback(this);
        // The push-buffers type lets the camera draw its preview frames straight onto this
        // surface.
        surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

        //init callbacks
        shutterCallback = new Camera.ShutterCallback() {
            public void onShutter() {
            }
        };

        pictureCallback = new Camera.PictureCallback() {
            public void onPictureTaken(byte[] data, Camera camera) {
            }
        };

        // Receives the JPEG. The image is scaled to screenHeight by screenWidth and then turned 90
        // degrees, so it ends up at screen size. For example, on a 1080 by 1920 screen it is
        // scaled to 1920 by 1080 and rotated to 1080 by 1920.
        pictureCallback2 = new Camera.PictureCallback() {
            public void onPictureTaken(byte[] data, Camera camera) {
                Matrix matrix = new Matrix();
                matrix.postRotate(90);
                try {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inPurgeable = true;
                    captureBitmap = BitmapFactory.decodeByteArray(data, 0, data.length,options);
                    captureBitmap = Bitmap.createScaledBitmap(captureBitmap, screenHeight, screenWidth, true);
                    captureBitmap = Bitmap.createBitmap(captureBitmap, 0, 0, captureBitmap.getWidth(), captureBitmap.getHeight(), matrix, true);
                    canvasImage.setImageBitmap(captureBitmap);
                    // If an outfit was chosen earlier, it goes on top of the new capture, either
                    // as a new overlay or by replacing the one stored under key 1.
                    if(bitmap != null)
                    {
                        BridalDraggableBitmap drag_up = new BridalDraggableBitmap(bitmap);
                        if(!replaceMap.containsKey(1)){
                            replaceMap.put(1, canvasImage.addOverlayBitmap(drag_up));
                        }else{
                            canvasImage.replaceOverlayBitmap(drag_up, replaceMap.get(1));
                        }
                    }
                } catch (Throwable t) {
                    Toast.makeText(getApplicationContext(), t.toString(), Toast.LENGTH_LONG).show();
                    t.printStackTrace();
                }
                finally {
                    camera.stopPreview();
                    takePictureLayout.setVisibility(View.INVISIBLE);
                    saveDiscardLayout.setVisibility(View.VISIBLE);
                }
            }
        };

        // The tapped position indexes BridalConstant.menAddress, so that array needs an entry for
        // every row the adapter shows. The decoded outfit is kept in bitmap for later captures.
        menListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                canvasImage.setVisibility(View.VISIBLE);
                bitmap = BitmapFactory.decodeResource(getResources(), BridalConstant.menAddress[position]);
                BridalDraggableBitmap drag_up = new BridalDraggableBitmap(bitmap);
                if(!replaceMap.containsKey(1)){
                    replaceMap.put(1, canvasImage.addOverlayBitmap(drag_up));
                }else{
                    canvasImage.replaceOverlayBitmap(drag_up, replaceMap.get(1));
                }
            }
        });

        // Same as the men's list, but indexing BridalConstant.womenAddress.
        womenListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                canvasImage.setVisibility(View.VISIBLE);
                bitmap = BitmapFactory.decodeResource(getResources(), BridalConstant.womenAddress[position]);
                BridalDraggableBitmap drag_up = new BridalDraggableBitmap(bitmap);
                if(!replaceMap.containsKey(1)){
                    replaceMap.put(1, canvasImage.addOverlayBitmap(drag_up));
                }else{
                    canvasImage.replaceOverlayBitmap(drag_up, replaceMap.get(1));
                }
            }
        });
    }

    /**
     * Below API 23 nothing is asked here. Request code 101 is the one handled in
     * onRequestPermissionsResult, which opens the camera once permission is granted.
     */
    private void cameraPermission() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                new MaterialStyledDialog.Builder(this)
                        .setTitle("Camera Permission Required")
                        .setDescription("This permission is required to access your device Camera")
                        .setPositiveText(getString(R.string.ok))
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                dialog.dismiss();
                                ActivityCompat.requestPermissions(BridalMainActivity.this,
                                        new String[]{Manifest.permission.CAMERA},
                                        101);

                            }
                        })
                        .setNegativeText(getString(R.string.dismiss))
                        .onNegative(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                dialog.dismiss();

                            }
                        })
                        .show();

            }
        }
    }

    /**
     * Asks for storage access with request code 100. Saving in the save handler writes to external
     * storage when a card is mounted.
     */
    private void permission() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                new MaterialStyledDialog.Builder(this)
                        .setTitle("Storage Permission Required")
                        .setDescription("This permission is required to access your device video and images")
                        .setPositiveText(getString(R.string.ok))
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                dialog.dismiss();
                                ActivityCompat.requestPermissions(BridalMainActivity.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        100);

                            }
                        })
                        .setNegativeText(getString(R.string.dismiss))
                        .onNegative(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                dialog.dismiss();

                            }
                        })
                        .show();

            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            // A storage grant needs no follow-up here, because the save handler checks the storage
            // state each time it runs.
            case 100: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                }
                return;
            }
            case 101:

                // The camera could not open before this grant, so it is opened and previewed now.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    surfaceCreated(surfaceHolder);
                    // surfaceChanged ignores its format and size arguments, so passing zeros only
                    // restarts the preview on the already existing surface.
                    surfaceChanged(surfaceHolder, 0, 0, 0);
                }

                return;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
        super.onActivityResult(requestCode, resultCode, imageReturnedIntent);

        if (requestCode == SELECT_PHOTO) {
            // A cancelled pick, or one that returns no intent, leaves the screen as it was.
            if (resultCode == RESULT_OK && imageReturnedIntent != null) {
                Uri uri = imageReturnedIntent.getData();
                String[] filePath = {MediaStore.Images.Media.DATA};
                // MediaStore.Images.Media.DATA is read to get a file path, which decodeFile
                // needs. If the provider returns no cursor, no row or no path, reading or
                // decoding fails and the catch below handles it.
                try {
                    Cursor c = getContentResolver().query(uri, filePath, null, null, null);
                    c.moveToFirst();
                    int columnIndex = c.getColumnIndex(filePath[0]);
                    String picturePath = c.getString(columnIndex);
                    c.close();
                    m_imagview.setVisibility(View.GONE);
                    Matrix matrix = new Matrix();
                    // A rotation of 0 leaves the matrix as the identity, so createBitmap makes a
                    // same-size copy. The next line then stretches it to the screen size without
                    // keeping its aspect ratio.
                    matrix.postRotate(0);
                    Bitmap b = BitmapFactory.decodeFile(picturePath);
                    Bitmap rotatedBitmap = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), matrix, true);
                    rotatedBitmap = Bitmap.createScaledBitmap(rotatedBitmap, screenWidth, screenHeight, true);
                    canvasImage.setImageBitmap(rotatedBitmap);

                    // A second, unscaled decode is kept in bt, so rotations start from the full
                    // image rather than from the screen-sized copy.
                    bt = BitmapFactory.decodeFile(picturePath);
                    canvasImage.setImageBitmap(rotatedBitmap);
                    canvasImage.setVisibility(View.VISIBLE);
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(this, "Error", Toast.LENGTH_SHORT).show();
                    return;
                }

                // After a gallery pick, the capture button is hidden and the rotate button
                // appears. Rotating applies only to picked images, which are held in bt; a
                // pick that could not be shown returned above and shows neither.
                takePictureBtn.setVisibility(View.GONE);
                saveDiscardLayout.setVisibility(View.VISIBLE);
                btn_rotate.setVisibility(View.VISIBLE);

            }
        }


    }

    /**
     * Returns true only when the storage state equals MEDIA_MOUNTED. A read-only mount counts as
     * not present.
     */
    public static boolean isSdPresent() {
        return android.os.Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED);
    }


    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        Log.e("tag","surface_changed_called");
        // A running preview is stopped first, so the display and preview can be set again on a
        // surface that has changed.
        if (cameraview) {
            Mcamera.stopPreview();
            cameraview = false;
            Log.e("tag", "cameraView false");
        }

        // Mcamera is null when Camera.open failed or the surface was destroyed. In that case the
        // preview is not started and cameraview stays false.
        if (Mcamera != null) {
            try {
                Mcamera.setPreviewDisplay(surfaceHolder);
                Mcamera.startPreview();
                cameraview = true;
                Log.e("tag", "cameraView true");
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Log.e("tag","surface_created_called");
        // The camera is opened when the surface appears and released in surfaceDestroyed. This
        // ties the camera's lifetime to the preview surface rather than to the activity. Before
        // the camera permission is granted the device refuses it, and Mcamera stays null.
        try {
            Mcamera = Camera.open();
            // A display orientation of 90 suits a portrait screen over a sensor that reads in
            // landscape, and it matches the 90-degree turn in pictureCallback2.
            Mcamera.setDisplayOrientation(90);
        } catch (RuntimeException e) {
            e.printStackTrace();
        }

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Log.e("tag","surface_destroyted_called");

        // If the camera never opened, calling stopPreview on null throws, and the empty catch
        // absorbs it. Mcamera is set to null only when the release succeeds.
        try{
            Mcamera.stopPreview();
            Mcamera.release();
            Mcamera=null;
            cameraview=false;

        }catch(Exception e)
        {

        }

    }

    @Override
    public void onClick(View v) {

        switch (v.getId())
        {
            case R.id.takePictureBtn:

                // Without an open camera, the tap does nothing.
                if (Mcamera == null) {
                    break;
                }
                // Save and rotate are hidden while the shot is taken. pictureCallback2 shows the
                // save and discard layout again once the JPEG arrives.
                saveDiscardLayout.setVisibility(View.GONE);
                btn_rotate.setVisibility(View.GONE);
                Mcamera.takePicture(shutterCallback, pictureCallback, pictureCallback2);

                break;

            case R.id.openMenList:

                // Before the men's list is toggled, the women's adapter is detached and dropped,
                // so at most one adapter is in use.
                womenListView.setAdapter(null);

                if (womenAdapter != null) {
                    womenAdapter = null;
                }

                System.gc();

                // If flag is true, a new men's adapter is built each time and the women button is
                // hidden while the list is open. If flag is false, the list is hidden and the
                // women button comes back.
                if (flag) {
                    menAdaptor = new BridalMenAdaptor(BridalMainActivity.this);
                    menListView.setAdapter(menAdaptor);

                    openWomenList.setVisibility(View.INVISIBLE);
                    menListViewLayout.setVisibility(View.VISIBLE);

                    flag = false;
                }else {
                    openWomenList.setVisibility(View.VISIBLE);
                    menListViewLayout.setVisibility(View.GONE);

                    flag = true;
                }

                break;


            case R.id.openWomenList:

                // The men's adapter is dropped the same way. Unlike the men's branch, this branch
                // leaves the other list's button visible.
                menListView.setAdapter(null);

                if (menAdaptor != null) {
                    menAdaptor = null;
                }

                if (flag) {
                    womenAdapter = new BridalWomenAdapter(BridalMainActivity.this);
                    womenListView.setAdapter(womenAdapter);
                    womenListViewLayout.setVisibility(View.VISIBLE);

                    flag = false;
                }else {
                    womenListViewLayout.setVisibility(View.GONE);

                    flag = true;
                }

                break;

            case R.id.saveBtn:

                // Rotate works on a picked image only, and the canvas is reset below.
                btn_rotate.setVisibility(View.GONE);
                takePictureBtn.setVisibility(View.VISIBLE);

                canvasImage.setVisibility(View.GONE);

                String folder_main = "";

                // With a mounted card the folder is created with mkdirs, including any parents.
                // Otherwise a single mkdir is used under the files directory, which already
                // exists.
                if (isSdPresent()) {
                    File f = new File(extStorageDirectory + newFolder);
                    if (!f.exists()) {
                        f.mkdirs();
                    }
                    folder_main = extStorageDirectory + newFolder;
                } else {

                    try {
                        File f = new File(getFilesDir() + newFolder);
                        if (!f.exists()) {
                            f.mkdir();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    folder_main = getFilesDir() + newFolder;

                }

                Calendar calender = Calendar.getInstance();
                // The pattern gives year, short month name, day, hour without padding, minutes and
                // seconds. Two saves within the same second produce the same name, and the second
                // one overwrites the first.
                SimpleDateFormat df = new SimpleDateFormat("yyyyMMMddHmmss");
                String date = df.format(calender.getTime());

                File f = new File(folder_main + date + ".9.PNG");

                try {
                    Log.e("tag","picture save");
                    FileOutputStream fos = new FileOutputStream(f);
                    // The drawing cache is the view's rendered content, so the saved PNG holds the
                    // background together with any overlays drawn on it. The cache is turned off
                    // again once it has been copied.
                    canvasImage.setDrawingCacheEnabled(true);
                    Bitmap bmp = Bitmap.createBitmap(canvasImage.getDrawingCache());
                    canvasImage.setDrawingCacheEnabled(false);
                    // PNG is lossless, so the quality value of 100 has no effect on the output.
                    bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
                    try {
                        fos.flush();
                        fos.close();
                        // After the stream is closed, the media scanner is told about the file,
                        // and the broadcast further down asks for the same scan again.
                        scanPhoto(f.toString());
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    Toast.makeText(this, "Successfully saved", Toast.LENGTH_SHORT).show();

                    System.gc();
                    // pictureCallback2 stopped the preview, so it is started again here for the
                    // next capture.
                    if (Mcamera != null) {
                        Mcamera.startPreview();
                    }

                    takePictureLayout.setVisibility(View.VISIBLE);
                    saveDiscardLayout.setVisibility(View.GONE);

                    // The canvas goes back to the blank transparent image, although canvasImage
                    // stays GONE from the step above.
                    Bitmap b = BitmapFactory.decodeResource(getResources(), R.drawable.trans);
                    Bitmap btp = Bitmap.createScaledBitmap(b, screenWidth, screenHeight, true);
                    canvasImage.setImageBitmap(btp);

                    sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(f)));
                } catch (FileNotFoundException e) {
                    Toast.makeText(this, "Error", Toast.LENGTH_SHORT).show();
                }

                break;

            case R.id.discardBtn:

                // Discarding keeps the selected outfit in bitmap, so the next capture still
                // receives it.
                m_imagview.setVisibility(View.GONE);
                takePictureBtn.setVisibility(View.VISIBLE);
                if (Mcamera != null) {
                    Mcamera.startPreview();
                }

                System.gc();

                // The save and discard layout is made invisible here, while the save handler sets
                // it to GONE.
                takePictureLayout.setVisibility(View.VISIBLE);
                saveDiscardLayout.setVisibility(View.INVISIBLE);

                Bitmap b = BitmapFactory.decodeResource(getResources(), R.drawable.trans);
                Bitmap btp = Bitmap.createScaledBitmap(b, screenWidth, screenHeight, true);
                canvasImage.setImageBitmap(btp);


                break;
                // This runs only after a successful gallery pick, because only that path shows the
                // button and sets bt. Each press builds on the previous result. With x at 0, a w
                // by h image becomes h by w, and it is then stretched back to the screen size.
                case R.id.btn_rotates:

                    Matrix raotematrix = new Matrix();
                    try {
                        switch (x) {
                            case 0:
                                raotematrix.postRotate(90);
                                break;
                            case 1:
                                raotematrix.postRotate(180);
                                break;
                            case 2:
                                raotematrix.postRotate(360);
                                break;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    bt = Bitmap.createBitmap(bt, 0, 0, bt.getWidth(), bt.getHeight(), raotematrix, true);
                    bt = Bitmap.createScaledBitmap(bt, screenWidth, screenHeight, true);

                    canvasImage.setImageBitmap(bt);

                    break;

            // Opens MyGalleryClass, which is reached only from this button.
            case R.id.galleryBtn:

                startActivity(new Intent(this, MyGalleryClass.class));

                break;


            case R.id.G_button:


                // The picker result comes back to onActivityResult under SELECT_PHOTO.
                Intent photoPickerIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                photoPickerIntent.setType("image/*");
                startActivityForResult(photoPickerIntent, SELECT_PHOTO);

                // An interstitial is created on every tap and is shown as soon as it loads, which
                // can be while the picker is open.
                mInterstitialAd = new InterstitialAd(this);
                mInterstitialAd.setAdUnitId("YOUR_INTERSTITIAL_AD_UNIT_ID");
                AdRequest adRequesta = new AdRequest.Builder().build();
                mInterstitialAd.loadAd(adRequesta);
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

                break;

        }
    }

    /**
     * Asks the media scanner to index one file by path, so it appears in gallery apps.
     */
    private void scanPhoto(final String imageFileName) {
        Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        scanIntent.setData(Uri.fromFile(new File(imageFileName)));
        sendBroadcast(scanIntent);
    }

    /**
     * Deletes the app's cache directory and everything inside it, including the directory itself.
     * Any exception is ignored.
     */
    public static void trimCache(Context context) {
        try {
            File dir = context.getCacheDir();
            if (dir != null && dir.isDirectory()) {
                deleteDir(dir);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Deletes depth-first: the children of a directory are removed before the directory itself. It
     * stops and returns false at the first child that cannot be deleted, leaving the rest in
     * place. For a plain file the loop is skipped and the file is deleted directly.
     */
    public static boolean deleteDir(File dir) {
        if (dir != null && dir.isDirectory()) {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                boolean success = deleteDir(new File(dir, children[i]));
                if (!success) {
                    return false;
                }
            }
        }
        return dir.delete();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Each onStart acquires the lock once, and the matching onStop releases it once, so the
        // acquire count stays balanced.
        mWakeLock.acquire();
    }

    @Override
    protected void onStop() {
        // This release matches the acquire in onStart.
        mWakeLock.release();
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A fresh map drops the stored overlay id, and removeAll clears the overlays from the
        // canvas.
        replaceMap = new HashMap<>();
        canvasImage.removeAll();
        // The captured bitmap is recycled and set to null, so it cannot be drawn again after this
        // point.
        if (captureBitmap != null) {
            captureBitmap.recycle();
            captureBitmap = null;
        }
        womenListView.setAdapter(null);
        if (womenAdapter != null) {
            womenAdapter = null;
        }
        menListView.setAdapter(null);
        if (menAdaptor != null) {
            menAdaptor = null;
        }
        System.gc();
    }

}
