/*
 * Drives BridalMainActivity under Robolectric through its permission dialogs, overlay lists,
 * dragging, photo capture, rotation, discard and save, gallery picks, wake lock and cache
 * trimming. start() mounts external storage, clears the stubbed camera frame and builds a fresh
 * activity. The helpers click and then run the main looper, pick list rows, raise a fake preview
 * surface, build two-colour JPEGs and compare colours with a tolerance. Overlay positions come
 * from the screen size, since a picked overlay is expected at the centre of a canvas as wide as
 * the screen.
 */
package com.lorvitix.sports.suitphotoeditor.photomontage.mansuit.selfiecamerastudio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.ads.AdView;
import com.lorvitix.sports.suitphotoeditor.photomontage.mansuit.selfiecamerastudio.pitcureeditor.adapter.BridalMenAdaptor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Collections;

import stubs.device.ShadowFrameCamera;

@RunWith(RobolectricTestRunner.class)
public class BridalMainActivityTest {

    /**
     * These are the expected colours at the centre of the second men's overlay and the first
     * women's overlay, compared through near().
     */
    private static final int MEN_2 = 0xFF424242, WOMEN_1 = 0xFFE91E63;

    /**
     * The controller is kept so the lifecycle test can pause, stop, restart and destroy the same
     * activity.
     */
    private ActivityController<BridalMainActivity> controller;
    private Activity activity;
    /**
     * The display size stands in for the canvas size in pick() and in the photo size checks.
     */
    private int width, height;

    @Before
    public void start() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The frame is set through a static call, so clearing it here stops a frame set by one
        // test from reaching the next.
        ShadowFrameCamera.setFrame(null);
        controller = Robolectric.buildActivity(BridalMainActivity.class).setup();
        activity = controller.get();
        width = activity.getResources().getDisplayMetrics().widthPixels;
        height = activity.getResources().getDisplayMetrics().heightPixels;
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        // Running the main looper lets work posted by the click, such as dialogs and view changes,
        // finish before the test asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private int[] pick(int listId, int position) {
        ListView list = activity.findViewById(listId);
        // The row's id is passed as its position, matching the adapter's getItemId.
        list.performItemClick(null, position, position);
        // where the overlay's centre stands: it is added centred on the canvas
        return new int[]{width / 2, height / 2};
    }

    private Bitmap canvasImage() {
        // This returns only the view's image bitmap, without the overlays drawn over it, so it
        // shows the bare photo or the cleared canvas.
        return ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.canvasImage)).getDrawable()).getBitmap();
    }

    /** The canvas as drawn: its image with the overlay on top. */
    private Bitmap drawnCanvas() {
        View canvas = activity.findViewById(R.id.canvasImage);
        // The bitmap matches the view's own size, so its pixel coordinates match touch and overlay
        // coordinates.
        Bitmap drawn = Bitmap.createBitmap(canvas.getWidth(), canvas.getHeight(), Bitmap.Config.ARGB_8888);
        canvas.draw(new Canvas(drawn));
        return drawn;
    }

    private void showPreview() {
        // The camera permission is granted before the surface appears, so the preview can open the
        // camera.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        createSurface();
    }

    private void createSurface() {
        SurfaceView preview = activity.findViewById(R.id.cameraview);
        // Each registered callback is told the surface exists, and then a surface change at screen
        // size follows, as a real preview would report.
        for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(preview.getHolder());
        }
        shadowOf(preview).getFakeSurfaceHolder().emitSurfaceChanged(PixelFormat.OPAQUE, width, height);
    }

    /** A JPEG whose first half (left, or top when tall) is red and second half blue. */
    private static byte[] twoHalves(int w, int h) {
        Bitmap frame = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        frame.eraseColor(Color.BLUE);
        Canvas canvas = new Canvas(frame);
        // The clip picks the red half: for a 400x300 frame it is x below 200, and for 200x300 it
        // is y below 150.
        canvas.clipRect(0, 0, w > h ? w / 2 : w, w > h ? h : h / 2);
        canvas.drawColor(Color.RED);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // JPEG is lossy even at quality 95, which is why colours are checked with near() and not
        // compared exactly.
        frame.compress(Bitmap.CompressFormat.JPEG, 95, out);
        return out.toByteArray();
    }

    private static boolean near(int expected, int actual) {
        // Each channel may differ by under 40, and alpha above 200 requires an opaque pixel, so a
        // transparent pixel never counts as a match.
        return Math.abs(Color.red(expected) - Color.red(actual)) < 40 && Math.abs(Color.green(expected) - Color.green(actual)) < 40
                && Math.abs(Color.blue(expected) - Color.blue(actual)) < 40 && Color.alpha(actual) > 200;
    }

    @Test
    public void mainScreenAsksForStorageThenCamera() {
        // Before any photo, the ad container holds an AdView, and the canvas image spans the
        // screen width but is transparent at its centre.
        assertTrue(((ViewGroup) activity.findViewById(R.id.adlayout)).getChildAt(0) instanceof AdView);
        assertEquals(width, canvasImage().getWidth());
        assertEquals(0, Color.alpha(canvasImage().getPixel(width / 2, height / 2)));
        // the device refuses the camera until the permission is granted: no picture is taken
        createSurface();
        click(R.id.takePictureBtn);
        assertEquals(View.GONE, activity.findViewById(R.id.saveDiscardLayout).getVisibility());

        // The camera dialog is the latest one shown, while the storage dialog is the first, so
        // storage was asked about before the camera.
        MaterialDialog camera = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals("Camera Permission Required", camera.getTitleView().getText().toString());
        // The positive button should start the camera permission request, which the activity tags
        // with code 101.
        camera.getActionButton(DialogAction.POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(101, request.requestCode);
        assertEquals(Manifest.permission.CAMERA, request.requestedPermissions[0]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // Granting the permission and delivering the result lets the next shutter click produce a
        // picture and show the save and discard controls.
        activity.onRequestPermissionsResult(101, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        click(R.id.takePictureBtn);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.saveDiscardLayout).getVisibility());

        MaterialDialog storage = (MaterialDialog) ShadowDialog.getShownDialogs().get(0);
        assertEquals("Storage Permission Required", storage.getTitleView().getText().toString());
        // The negative button only closes the storage dialog: the last request stays the camera
        // one with code 101.
        storage.getActionButton(DialogAction.NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(storage.isShowing());
        assertEquals(101, shadowOf(activity).getLastRequestedPermission().requestCode);
    }

    @Test
    public void grantedPermissionsShowNoDialog() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Resetting dialogs means any dialog found afterwards can only come from the new activity
        // built with both permissions granted.
        ShadowDialog.reset();
        Robolectric.buildActivity(BridalMainActivity.class).setup();
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void listButtonsToggleTheirListsAndAPickReplacesTheOverlay() {
        click(R.id.openMenList);
        // The men's list starts visible, so the first click hides it and the second shows it
        // again, while the women's button becomes invisible.
        assertEquals(View.GONE, activity.findViewById(R.id.menListViewLayout).getVisibility());
        click(R.id.openMenList);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.menListViewLayout).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.openWomenList).getVisibility());
        assertTrue(((ListView) activity.findViewById(R.id.menListView)).getAdapter() instanceof BridalMenAdaptor);

        int[] centre = pick(R.id.menListView, 1);
        assertTrue(near(MEN_2, drawnCanvas().getPixel(centre[0], centre[1])));

        // The men's list is closed before the women's list opens, and the men's list then has no
        // adapter.
        click(R.id.openMenList);
        click(R.id.openWomenList);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.womenListViewLayout).getVisibility());
        assertNull(((ListView) activity.findViewById(R.id.menListView)).getAdapter());
        pick(R.id.womenListView, 0);
        // the women's oval fills the left edge of its box at mid height, where the men's overlay
        // is clear: a second overlay on top would leave the first one's colour beside it
        Bitmap drawn = drawnCanvas();
        assertTrue(near(WOMEN_1, drawn.getPixel(centre[0], centre[1])));
        assertTrue(near(WOMEN_1, drawn.getPixel(centre[0] - 55, centre[1])));
    }

    @Test
    public void dragMovesTheOverlayByTheFingersTravel() {
        int[] centre = pick(R.id.menListView, 1);
        View canvas = activity.findViewById(R.id.canvasImage);
        long now = SystemClock.uptimeMillis();
        // All three events use the same timestamps, and only their coordinates matter to the drag.
        canvas.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, centre[0], centre[1], 0));
        canvas.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, centre[0] + 20, centre[1] + 60, 0));
        canvas.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, centre[0] + 20, centre[1] + 60, 0));

        Bitmap drawn = drawnCanvas();
        // the overlay is 160 high: its old top edge is now clear, its centre under the finger
        assertEquals(0, Color.alpha(drawn.getPixel(centre[0], centre[1] - 75)));
        assertTrue(near(MEN_2, drawn.getPixel(centre[0] + 20, centre[1] + 60)));
    }

    @Test
    public void pictureBecomesTheUprightCanvasPhotoUnderTheOverlayAndSaveWritesBoth() {
        showPreview();
        int[] centre = pick(R.id.menListView, 1);
        // The 400x300 frame is wider than tall with red on its left, which the activity is
        // expected to turn upright.
        ShadowFrameCamera.setFrame(twoHalves(400, 300));
        click(R.id.takePictureBtn);

        Bitmap photo = canvasImage();
        assertEquals(width, photo.getWidth());
        // The photo is scaled to the full screen size, whatever the frame's own size.
        assertEquals(height, photo.getHeight());
        // turned a quarter clockwise: the frame's left half is now the top
        assertTrue(near(Color.RED, photo.getPixel(width / 2, 5)));
        assertTrue(near(Color.BLUE, photo.getPixel(width / 2, height - 5)));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.saveDiscardLayout).getVisibility());
        // After a picture, save and discard replace the shutter controls.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.takePictureLayout).getVisibility());

        click(R.id.saveBtn);
        assertEquals("Successfully saved", ShadowToast.getTextOfLatestToast());
        // The save goes under external storage, which start() mounted, and exactly one file is
        // expected.
        File[] saved = new File(Environment.getExternalStorageDirectory(), "BikePhotoSuit").listFiles();
        assertEquals(1, saved.length);
        Bitmap png = BitmapFactory.decodeFile(saved[0].getPath());
        // The saved PNG holds both the upright photo and the overlay at the centre where it was
        // picked.
        assertTrue(near(Color.RED, png.getPixel(5, 5)));
        assertTrue(near(Color.BLUE, png.getPixel(5, height - 5)));
        assertTrue(near(MEN_2, png.getPixel(centre[0], centre[1])));
        // After saving, the canvas is cleared again, the shutter controls return and the rotate
        // button is hidden.
        assertEquals(0, Color.alpha(canvasImage().getPixel(5, 5)));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.takePictureLayout).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.btn_rotates).getVisibility());
    }

    @Test
    public void discardResetsTheCanvas() {
        showPreview();
        click(R.id.takePictureBtn);
        // With no frame set in start(), the picture taken is expected to be grey at its corner.
        assertTrue(near(Color.GRAY, canvasImage().getPixel(5, 5)));
        click(R.id.discardBtn);
        // Discard clears the canvas image back to transparent and hides the save and discard
        // controls.
        assertEquals(0, Color.alpha(canvasImage().getPixel(5, 5)));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.saveDiscardLayout).getVisibility());
    }

    /** Picks from the device gallery, which answers with a content Uri whose row holds path, or no row for null. */
    private void pickFromGallery(String path) {
        click(R.id.G_button);
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        // Each path gets its own content Uri, and a null path uses id 0 with no cursor, so the
        // activity's query finds no row.
        Uri uri = Uri.parse("content://gallery.example/images/" + (path == null ? 0 : path.hashCode()));
        if (path != null) {
            RoboCursor row = new RoboCursor();
            row.setColumnNames(Collections.singletonList(MediaStore.Images.Media.DATA));
            row.setResults(new Object[][]{{path}});
            shadowOf(activity.getContentResolver()).setCursor(uri, row);
        }
        // The result comes back as RESULT_OK with the Uri as data, as a gallery app would return
        // it.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(uri));
    }

    @Test
    public void galleryPickShowsThePhotoAndRotateTurnsIt() throws Exception {
        File picked = new File(activity.getCacheDir(), "picked.jpg");
        try (FileOutputStream out = new FileOutputStream(picked)) {
            // A 200x300 frame is taller than wide, so red fills its top half.
            out.write(twoHalves(200, 300));
        }
        pickFromGallery(picked.getPath());

        assertTrue(near(Color.RED, canvasImage().getPixel(width / 2, 5)));
        assertTrue(near(Color.BLUE, canvasImage().getPixel(width / 2, height - 5)));
        // The rotate button shows only after a gallery pick, and the save test expects it hidden
        // again after saving.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_rotates).getVisibility());

        click(R.id.btn_rotates);
        // a quarter clockwise: the top half is now on the right
        assertTrue(near(Color.BLUE, canvasImage().getPixel(5, height / 2)));
        assertTrue(near(Color.RED, canvasImage().getPixel(width - 5, height / 2)));
        // no camera was opened here: discard still resets the canvas
        click(R.id.discardBtn);
        assertEquals(0, Color.alpha(canvasImage().getPixel(5, 5)));
    }

    @Test
    public void aPickThatCannotBeReadSaysErrorAndShowsNoControls() throws Exception {
        File notes = new File(activity.getCacheDir(), "notes.jpg");
        Files.write(notes.toPath(), "no image".getBytes());
        // Both cases must fail the same way: a Uri with no row, and a file whose bytes are text
        // rather than an image.
        for (String path : new String[]{null, notes.getPath()}) {
            pickFromGallery(path);
            assertEquals("Error", ShadowToast.getTextOfLatestToast());
            assertEquals(View.GONE, activity.findViewById(R.id.saveDiscardLayout).getVisibility());
            // The toast is reset so the second case has to raise its own Error toast.
            ShadowToast.reset();
        }
    }

    @Test
    public void theScreenLockIsHeldOnlyWhileTheScreenIsStarted() {
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        // The wake lock is taken by the time setup finishes, is released by stop, and is taken
        // again on restart.
        assertTrue(lock.isHeld());
        controller.pause().stop();
        assertFalse(lock.isHeld());
        controller.restart();
        assertTrue(lock.isHeld());
        // The activity is destroyed so its lock does not carry over into other tests.
        controller.pause().stop().destroy();
    }

    @Test
    public void trimCacheEmptiesTheCacheDirectoryDepthFirst() throws Exception {
        // A nested folder with a file inside checks that trimCache removes contents before their
        // folders, since a folder must be empty before it can be deleted.
        File nested = new File(activity.getCacheDir(), "a/b");
        assertTrue(nested.mkdirs());
        assertTrue(new File(nested, "c.bin").createNewFile());
        BridalMainActivity.trimCache(activity);
        // Only the top folder's absence is checked, which also proves that everything beneath it
        // was removed.
        assertFalse(new File(activity.getCacheDir(), "a").exists());
    }
}
