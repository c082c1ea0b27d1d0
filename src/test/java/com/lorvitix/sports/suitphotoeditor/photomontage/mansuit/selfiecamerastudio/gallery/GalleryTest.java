/*
 * Drives the gallery screen and the image detail screen under Robolectric, with two PNGs written
 * to a folder on emulated external storage before each test. The grid tests build MyGalleryClass
 * and use loadedGrid to poll until its background load has set an adapter. The detail tests build
 * ImageDetailClass through detail, with a file name in the "ImgUrl" extra, and confirmDelete opens
 * its delete dialog. Deletion ties the two screens together: a file removed from the detail screen
 * must be gone from the grid the next time the gallery resumes and loads again.
 */
package com.lorvitix.sports.suitphotoeditor.photomontage.mansuit.selfiecamerastudio.gallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;

import com.lorvitix.sports.suitphotoeditor.photomontage.mansuit.selfiecamerastudio.R;
import com.lorvitix.sports.suitphotoeditor.photomontage.mansuit.selfiecamerastudio.constant.BridalConstant;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class GalleryTest {

    /**
     * The folder the tests expect both screens to read; each test starts with a.PNG and b.PNG in
     * it.
     */
    private File folder;

    @Before
    public void saveTwoImages() throws Exception {
        // Marks emulated external storage as mounted before the folder is made under it; mkdirs
        // reports no error if the folder is already there.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        folder = new File(Environment.getExternalStorageDirectory(), "BikePhotoSuit");
        folder.mkdirs();
        // The two heights differ (120 and 40), so the detail test can tell from the bitmap's
        // height which file was shown.
        save("a.PNG", 80, 120);
        save("b.PNG", 60, 40);
    }

    /**
     * Writes a blank ARGB_8888 bitmap of the given size as a PNG at quality 100;
     * try-with-resources closes the stream even if compress throws.
     */
    private void save(String name, int width, int height) throws Exception {
        try (FileOutputStream out = new FileOutputStream(new File(folder, name))) {
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** The gallery's grid once its loading task has posted its adapter. */
    private static GridView loadedGrid(Activity gallery) throws InterruptedException {
        GridView grid = gallery.findViewById(R.id.gridView);
        // Polls at most 400 times with a 10 ms sleep, about four seconds in all. The sleep gives
        // the load's worker thread time, and idling the main looper runs the result it posted. A
        // grid still without an adapter is returned as it is, so the caller's getAdapter call
        // fails instead of hanging.
        for (int i = 0; i < 400 && grid.getAdapter() == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return grid;
    }

    private ImageDetailClass detail(String name) {
        // The detail screen gets a bare file name, not a path, in the "ImgUrl" extra; setup takes
        // the screen through create, start and resume.
        Intent intent = new Intent().putExtra("ImgUrl", name);
        return Robolectric.buildActivity(ImageDetailClass.class, intent).setup().get();
    }

    private static AlertDialog confirmDelete(ImageDetailClass detail) {
        detail.findViewById(R.id.delButton).performClick();
        // getLatestDialog returns the dialog the click has just shown; the message check makes
        // sure it is the delete confirmation.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Are You sure to want to deleted ?", shadowOf(dialog).getMessage().toString());
        return dialog;
    }

    @Test
    public void gridListsTheFolderAndATapOpensThatImage() throws Exception {
        ActivityController<MyGalleryClass> controller = Robolectric.buildActivity(MyGalleryClass.class).setup();
        GridView grid = loadedGrid(controller.get());
        assertEquals(2, grid.getAdapter().getCount());
        // getView with no recycled view must still build a cell.
        assertNotNull(grid.getAdapter().getView(0, null, grid));

        // The detail screen is expected to get the name at the clicked position in File.list
        // order, so the test takes the same listing to compare against.
        String[] names = folder.list();
        // Clicks position 1 with a null view and an id of 1.
        grid.performItemClick(null, 1, 1);
        Intent opened = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(ImageDetailClass.class.getName(), opened.getComponent().getClassName());
        assertEquals(names[1], opened.getStringExtra("ImgUrl"));
    }

    @Test
    public void emptyFolderGivesAnEmptyGrid() throws Exception {
        // Empties the folder but keeps it in place; the load must still set an adapter, one with
        // zero items.
        for (File file : folder.listFiles()) {
            file.delete();
        }
        assertEquals(0, loadedGrid(Robolectric.buildActivity(MyGalleryClass.class).setup().get()).getAdapter().getCount());
    }

    @Test
    public void aResumeDuringALoadListsEachImageOnceAndDestroyClosesTheLoadingDialog() {
        // Holds each AsyncTask's background work until runAll is called, so the load from setup
        // and any load from the resume are both still pending when the screen resumes.
        PausedExecutorService background = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(background);
        ActivityController<MyGalleryClass> gallery = Robolectric.buildActivity(MyGalleryClass.class).setup();
        // Resumes the screen while the first load is held. Once all the held work has run, the
        // grid must hold 2 items, not 4, so overlapping loads must not list the images twice.
        gallery.pause().resume();
        background.runAll();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, ((GridView) gallery.get().findViewById(R.id.gridView)).getAdapter().getCount());

        gallery.pause().resume();
        // The new resume shows a loading dialog while its work is held by the paused executor.
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        // a rotation destroys the screen while its images load
        gallery.pause().stop().destroy();
        // The destroyed screen must not leave its loading dialog showing.
        assertFalse(loading.isShowing());
        // Runs the held load after the destroy, so its result reaches a screen that is already
        // destroyed; the test fails if that throws.
        background.runAll();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void detailShowsTheImageAndATapTogglesTheMenus() {
        ImageDetailClass detail = detail("a.PNG");
        ImageView image = detail.findViewById(R.id.mainImageView);
        // A height of 120 belongs to a.PNG, so the decoded image is the file named in the extra
        // (b.PNG is 40 high).
        assertEquals(120, ((BitmapDrawable) image.getDrawable()).getBitmap().getHeight());

        View top = detail.findViewById(R.id.menuTop), bottom = detail.findViewById(R.id.menuBottom);
        long now = SystemClock.uptimeMillis();
        // A lone ACTION_UP at (10, 10). The same event object is dispatched twice, first to hide
        // the menus and then to show them again.
        MotionEvent up = MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, 10, 0);
        image.dispatchTouchEvent(up);
        assertEquals(View.GONE, top.getVisibility());
        assertEquals(View.GONE, bottom.getVisibility());
        // Hiding starts an animation on both menus, and both are already GONE when the dispatch
        // returns.
        assertNotNull(top.getAnimation());
        assertNotNull(bottom.getAnimation());
        image.dispatchTouchEvent(up);
        assertEquals(View.VISIBLE, top.getVisibility());
        assertEquals(View.VISIBLE, bottom.getVisibility());
    }

    @Test
    public void confirmedDeleteRemovesTheFileAndClosesAndTheGridDropsIt() throws Exception {
        ActivityController<MyGalleryClass> gallery = Robolectric.buildActivity(MyGalleryClass.class).setup();
        // Loads once so that the later count of 1 is a drop from 2; the gallery is then paused, as
        // it would be under the detail screen.
        assertEquals(2, loadedGrid(gallery.get()).getAdapter().getCount());
        gallery.pause();

        ImageDetailClass detail = detail("a.PNG");
        // The positive button must delete a.PNG and finish the detail screen.
        confirmDelete(detail).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(new File(folder, "a.PNG").exists());
        assertTrue(detail.isFinishing());

        GridView grid = gallery.get().findViewById(R.id.gridView);
        // Clears the old adapter so that loadedGrid waits for the adapter from the resume's new
        // load, instead of returning the stale two-item adapter at once.
        grid.setAdapter(null);
        gallery.resume();
        assertEquals(1, loadedGrid(gallery.get()).getAdapter().getCount());
    }

    @Test
    public void cancelKeepsTheFileAndAFailedDeleteSaysErrorAndStays() {
        ImageDetailClass detail = detail("b.PNG");
        // Cancel must leave b.PNG in place.
        confirmDelete(detail).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(new File(folder, "b.PNG").exists());

        // a name that stands for a non-empty folder cannot be deleted
        assertTrue(new File(folder, "held.PNG/inside").mkdirs());
        ImageDetailClass held = detail("held.PNG");
        confirmDelete(held).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // A failed delete shows an "error" toast, and the screen stays open.
        assertEquals("error", ShadowToast.getTextOfLatestToast());
        assertFalse(held.isFinishing());
        assertTrue(new File(folder, "held.PNG").exists());
    }

    @Test
    public void mailSendsTheImageWithTheLinkAndShareSendsTheLink() {
        ImageDetailClass detail = detail("a.PNG");
        detail.findViewById(R.id.mailButton).performClick();
        Intent chooser = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals(Uri.fromFile(new File(folder, "a.PNG")), mail.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals("Sample mail", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        // The body text must end with the app link held in BridalConstant.AppUrl.
        assertTrue(mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().endsWith(BridalConstant.AppUrl));

        detail.findViewById(R.id.shareButton).performClick();
        // Each click starts its own chooser, so getNextStartedActivity now returns the share
        // chooser; its inner intent carries only plain text that ends with the same link.
        Intent share = shadowOf(detail).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", share.getType());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith(BridalConstant.AppUrl));
    }
}
