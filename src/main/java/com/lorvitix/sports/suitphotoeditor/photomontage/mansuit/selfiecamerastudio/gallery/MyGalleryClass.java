/*
 * Shows the app folder's saved photos as a grid; each cell's height is a third of the screen
 * width. Every onResume clears the state and starts MyGalleryAsy. In the background, readImage
 * decodes each listed file at half size into the task's own list. onPostExecute then moves that
 * list into photo and attaches a new ImageAdapter. getView asks cacheImage for a thumbnail halved
 * again and kept by position. Tapping a cell opens ImageDetailClass with the file name at that
 * position in imageFileList.
 */
package com.lorvitix.sports.suitphotoeditor.photomontage.mansuit.selfiecamerastudio.gallery;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.lorvitix.sports.suitphotoeditor.photomontage.mansuit.selfiecamerastudio.R;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

@SuppressLint("InflateParams")
public class MyGalleryClass extends Activity {
    private GridView gridView;
    /**
     * _location is assigned inside readImage, on the background thread.
     */
    private String _location, newFolder = "/BikePhotoSuit/";
    /**
     * Holds the names from the latest listing. The click listener indexes it by grid position.
     */
    private String[] imageFileList;
    private String extStorageDirectory = Environment.getExternalStorageDirectory().toString();
    /**
     * photo is replaced, not changed in place. onResume gives it a fresh empty list, and
     * onPostExecute hands it the loaded list.
     */
    private ArrayList<Bitmap> photo = new ArrayList<Bitmap>();
    /**
     * Keyed by grid position. It is emptied in onResume and whenever scaling runs out of memory.
     */
    private HashMap<Integer, Bitmap> cache = new HashMap<Integer, Bitmap>();
    private ImageAdapter imageAdapter;
    /**
     * Kept so onDestroy can reach the task's progress dialog.
     */
    private MyGalleryAsy loadTask;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.bridalmygallery);

        final AdView mAdView1 = (AdView) findViewById(R.id.adView1);
        AdRequest adRequest2 = new AdRequest.Builder().build();
        mAdView1.loadAd(adRequest2);

        mAdView1.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                mAdView1.setVisibility(View.VISIBLE);
                super.onAdLoaded();
            }
        });
        gridView = (GridView) findViewById(R.id.gridView);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                Intent intent = new Intent(MyGalleryClass.this, ImageDetailClass.class);
                // Sends only the bare file name; ImageDetailClass adds the folder path using the
                // same storage rule.
                intent.putExtra("ImgUrl", imageFileList[position]);
                startActivity(intent);
            }
        });
    }

    /**
     * Runs on the background thread; fills list, the loading task's own, from the folder
     * contents, decoding each file at half size.
     */
    private void readImage(ArrayList<Bitmap> list) {
        File listFile;
        try {
            if (isSdPresent()) {
                _location = extStorageDirectory + newFolder;
            } else {
                _location = getFilesDir() + newFolder;
            }
            listFile = new File(_location);
            if (listFile.isDirectory()) {
                imageFileList = listFile.list();
                // File.list() returns null when the directory cannot be read, hence the check.
                if (imageFileList != null) {
                    for (int i = 0; i < imageFileList.length; i++) {
                        try {
                            // trim guards against stray whitespace in listed names. Half size is
                            // a quarter of the memory, as every image is held at once.
                            BitmapFactory.Options half = new BitmapFactory.Options();
                            half.inSampleSize = 2;
                            list.add(BitmapFactory.decodeFile(_location + imageFileList[i].trim(), half));
                        } catch (Exception e) {
                        }
                    }
                }
            }
        } catch (Exception ee) {
        }
    }

    public static boolean isSdPresent() {
        return android.os.Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED);
    }

    public class ImageAdapter extends BaseAdapter {
        private Context context;
        private LayoutInflater layoutInflater;
        private int width, mGalleryItemBackground;
        public ImageAdapter(Context context) {
            this.context = context;
        }

        public ImageAdapter(Context context, int itemWidth) {
            this.context = context;
            this.width = itemWidth;
        }

        /**
         * The count comes from the outer photo field. After onResume empties it, the grid shows no
         * cells until loading finishes.
         */
        public int getCount() {
            return photo.size();
        }

        public Object getItem(int position) {
            return null;
        }

        public long getItemId(int position) {
            return 0;
        }

        /**
         * Inflates a new cell on every call, without reusing convertView. The thumbnail and its
         * cell are both given the item width as their height.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = layoutInflater.inflate(R.layout.bridalgalleryadapter, null);
            RelativeLayout galleryLayout = (RelativeLayout) view.findViewById(R.id.galleryLayout);
            ImageView thumbnail = new ImageView(context);
            galleryLayout.addView(thumbnail, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, width));
            thumbnail.setScaleType(ImageView.ScaleType.FIT_XY);
            galleryLayout.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, width));
            try {
                // cacheImage can return null, and a null bitmap leaves the cell blank.
                thumbnail.setImageBitmap(cacheImage(position));
            } catch (Exception e) {
                e.printStackTrace();
            }
            return view;
        }

        /**
         * Replaces the outer photo list and asks the grid to redraw.
         */
        public void updateItemList(ArrayList<Bitmap> temp) {
            photo = temp;
            notifyDataSetChanged();
        }
    }

    /**
     * Returns a half-size copy of photo[position], memoised by position; e.g. a 1080x1920 image,
     * held at 540x960, gives a 270x480 thumbnail.
     */
    private Bitmap cacheImage(Integer position) {
        Bitmap photoImage = null;
        BitmapFactory.Options bfo;
        try {
            if (cache.containsKey(position)) {
                photoImage = cache.get(position);
            } else {
                bfo = new BitmapFactory.Options();
                bfo.inPurgeable = true;
                photoImage = photo.get(position);
                // Integer division rounds down; for example, a 541-pixel-wide bitmap gives 270.
                photoImage = Bitmap.createScaledBitmap(photo.get(position), photoImage.getWidth() / 2,
                        photoImage.getHeight() / 2, true);
                cache.put(position, photoImage);
            }
        } catch (OutOfMemoryError e) {
            cache.clear();
        }
        return photoImage;
    }

    public class MyGalleryAsy extends AsyncTask<Void, Void, Void> {
        private ProgressDialog dialog;
        Bitmap mBitmap;
        /**
         * Filled off the main thread and handed to photo only in onPostExecute, so the adapter
         * never reads a half-filled list.
         */
        private final ArrayList<Bitmap> list = new ArrayList<Bitmap>();

        @Override
        protected void onPreExecute() {
            try {
                dialog = ProgressDialog.show(MyGalleryClass.this, "", "Loading ...", true);
            } catch (Exception e) {
            }
            dialog.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            readImage(list);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            dialog.dismiss();
            DisplayMetrics dmPhone = new DisplayMetrics();
            Display display;
            display = getWindowManager().getDefaultDisplay();
            display.getMetrics(dmPhone);
            // Cell size is a third of the screen width; for example, 1080 pixels gives 360.
            int width = dmPhone.widthPixels / 3;
            photo = list;
            if (photo.size() >= 0) {
                imageAdapter = new ImageAdapter(MyGalleryClass.this, width);
                gridView.setAdapter(imageAdapter);
            }
        }
    }

    @Override
    protected void onResume() {
        // Runs each time the screen returns, for example after a delete in the detail screen. The
        // grid is emptied first, and then the folder is listed and decoded again.
        photo = null;
        cache.clear();
        photo = new ArrayList<Bitmap>();
        if (imageAdapter != null) {
            imageAdapter.notifyDataSetChanged();
        }
        loadTask = new MyGalleryAsy();
        loadTask.execute();
        // Clears the flag that the detail screen sets after a successful delete.
        ImageDetailClass.deleted = false;
        super.onResume();
    }

    /**
     * The loading dialog belongs to this window, so it closes with it; the task's own dismiss
     * then does nothing.
     */
    @Override
    protected void onDestroy() {
        if (loadTask != null && loadTask.dialog != null) {
            loadTask.dialog.dismiss();
        }
        super.onDestroy();
    }

}
