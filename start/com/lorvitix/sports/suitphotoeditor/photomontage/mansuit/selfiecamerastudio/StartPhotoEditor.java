/*
 * A single test drives the launch and then produces both outputs. The printed tree comes from the
 * recursive print helper. The picture is the decor view drawn onto a bitmap of its own size, with
 * every dialog still showing drawn centered on top.
 */
package com.lorvitix.sports.suitphotoeditor.photomontage.mansuit.selfiecamerastudio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;

/**
 * The start of the photo editor, not part of the suite: under Robolectric it creates the
 * launcher activity as its launcher intent would, lets the device show the preview surface,
 * prints what the screen shows and writes target/start-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
public class StartPhotoEditor {

    @Test
    public void start() throws Exception {
        // The intent is limited to the app's own package, and the first resolved activity is used;
        // if none resolves, get(0) throws.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(launcher, 0).get(0);
        // asSubclass fails at once if the resolved class is not an Activity; the launcher intent
        // becomes the activity's start intent.
        Class<? extends Activity> type = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, launcher).setup().get();

        SurfaceView preview = activity.findViewById(R.id.cameraview);
        // Calls surfaceCreated on each callback registered with the fake holder, as a device would
        // when the surface appears. It then reports a 320 by 470 opaque surface, and idling runs
        // whatever those callbacks posted.
        for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(preview.getHolder());
        }
        shadowOf(preview).getFakeSurfaceHolder().emitSurfaceChanged(PixelFormat.OPAQUE, 320, 470);
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("Screen: " + type.getSimpleName());
        print(activity.getWindow().getDecorView(), "  ");
        View root = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size; a zero width or height would make
        // createBitmap throw.
        Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(screen);
        root.draw(canvas);
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                View window = dialog.getWindow().getDecorView();
                System.out.println("Dialog:");
                print(window, "  ");
                canvas.save();
                // Centers the dialog's window over the screen: a 280-wide dialog on a 320-wide
                // screen moves right by (320 - 280) / 2 = 20. Save and restore undo the shift
                // before the next dialog.
                canvas.translate((screen.getWidth() - window.getWidth()) / 2f, (screen.getHeight() - window.getHeight()) / 2f);
                window.draw(canvas);
                canvas.restore();
            }
        }
        // The path is relative to the working directory, and FileOutputStream does not create the
        // target folder, so that folder must already exist.
        try (FileOutputStream out = new FileOutputStream("target/start-screen.png")) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/start-screen.png");
    }

    /** Prints each shown view of the app's that has an id, with its text if it has one. */
    private static void print(View view, String indent) {
        // A hidden view returns before the recursion, so its whole subtree is skipped; a TextView
        // with empty text is skipped as well.
        if (view.getVisibility() != View.VISIBLE
                || view instanceof TextView && ((TextView) view).getText().length() == 0) {
            return;
        }
        // Prints only ids in the app's own resource package, whose top byte is 0x7f. This leaves
        // out framework views and views without an id, while their children are still visited.
        if (view.getId() > 0 && (view.getId() >>> 24) == 0x7f) {
            String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
            System.out.println(indent + view.getResources().getResourceEntryName(view.getId())
                    + " (" + view.getClass().getSimpleName() + ")" + text);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
