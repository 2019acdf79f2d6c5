/*
 * Robolectric tests of MainActivity's photo path and of BitmapHelper. Each test registers cameras
 * in ShadowCamera's static list and, where needed, an in-test gallery provider. Only then does it
 * launch the app and type a word, so the focused word can take the picture. Pictures come from the
 * camera's trigger or from the gallery button's GET_CONTENT request. The tests then check the
 * focused word's image by sampling pixels of red and blue test JPEGs. The static EXIF orientation
 * and sample size helpers are checked without the app.
 */
package com.taltevex.ultratext;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.Camera;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.widget.TextView;

import com.taltevex.ultratext.billing.IabHelper;
import com.taltevex.ultratext.host.LensCamera;
import com.taltevex.ultratext.misc.BitmapHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import static com.taltevex.ultratext.EditorTest.focusedWord;
import static com.taltevex.ultratext.EditorTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * NATIVE graphics gives real pixels when bitmaps are drawn, compressed and read back. LensCamera
 * replaces the camera shadow for every test here.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = LensCamera.class)
public class CameraTest {
    /**
     * Pure red and blue are only compared through near(), because JPEG coding shifts channel
     * values a little.
     */
    private static final int RED = Color.rgb(255, 0, 0);
    private static final int BLUE = Color.rgb(0, 0, 255);

    private ActivityController<MainActivity> _controller;
    private MainActivity _activity;

    @Before
    public void setUp() {
        // ShadowCamera's camera list is static and would carry over from the last test, so it is
        // cleared here. The default lens lists only auto focus and no flash modes; tests that need
        // flash call setModes again before start().
        IabHelper.resetForTest();
        ShadowCamera.clearCameraInfo();
        LensCamera.setModes(new String[]{Camera.Parameters.FOCUS_MODE_AUTO});
    }

    private void start() {
        // Launches only after the test's cameras and gallery are registered. The typed word then
        // gives a focused word to receive the image.
        _controller = TestApp.launch(TestApp.launcherIntent());
        _activity = _controller.get();
        type(_activity, "PHOTO");
    }

    private static void addCamera(int id, int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        // The id is the index passed to Camera.open, and the facing decides front or back.
        ShadowCamera.addCameraInfo(id, info);
    }

    /** A JPEG whose left half is red and right half blue. */
    static byte[] jpeg(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // Red fills the whole bitmap, then blue covers x from width/2 to the right edge; for
        // 800x600 that is x 400 to 800.
        bitmap.eraseColor(RED);
        Paint paint = new Paint();
        paint.setColor(BLUE);
        new Canvas(bitmap).drawRect(width / 2f, 0, width, height, paint);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Even at quality 100, JPEG is lossy, so decoded pixels are only near these colours.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        return out.toByteArray();
    }

    static File file(String name, byte[] data) throws IOException {
        // Written into the app's cache directory, replacing any file of that name.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
        return file;
    }

    static File jpegFile(String name, int orientation) throws IOException {
        // A 200x100 picture, red left and blue right, whose EXIF orientation tag is rewritten in
        // place. For example, 6 is read back as 90 degrees in exifOrientationTurnsByDegrees.
        File file = file(name, jpeg(200, 100));
        android.media.ExifInterface exif = new android.media.ExifInterface(file.getAbsolutePath());
        exif.setAttribute(android.media.ExifInterface.TAG_ORIENTATION, Integer.toString(orientation));
        exif.saveAttributes();
        return file;
    }

    private static boolean near(int expected, int actual) {
        // Every channel must differ by less than 24; a decoded (250, 4, 3) counts as RED.
        return Math.abs(Color.red(expected) - Color.red(actual)) < 24 && Math.abs(Color.blue(expected) - Color.blue(actual)) < 24
                && Math.abs(Color.green(expected) - Color.green(actual)) < 24;
    }

    private void click(int id) {
        // The camera controls live in the latest shown dialog. The 600 ms idle lets the click's
        // posted work finish before the next check.
        ShadowDialog.getLatestDialog().findViewById(id).performClick();
        TestApp.idle(600);
    }

    @Test
    public void noCameraFallsBackToKeyboard() {
        // setUp left no cameras registered, so this run has none.
        start();
        _activity.findViewById(R.id.MainCameraRadioButton).performClick();
        TestApp.idle(600);
        // With no camera, no camera fragment is added and the radio button goes back to unchecked.
        assertNull(TestApp.screen(_activity).getChildFragmentManager().findFragmentById(R.id.MainCameraFragmentContainer));
        assertFalse(((android.widget.RadioButton) _activity.findViewById(R.id.MainCameraRadioButton)).isChecked());
    }

    @Test
    public void triggerTakesThePictureAfterFocus() {
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
        addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT);
        LensCamera.putInFrontOfLens(jpeg(800, 600));
        start();

        _activity.findViewById(R.id.MainCameraRadioButton).performClick();
        TestApp.idle(600);
        assertTrue(TestApp.screen(_activity).getChildFragmentManager().findFragmentById(R.id.MainCameraFragmentContainer)
                instanceof com.taltevex.ultratext.camera.UltratextCameraFragment);
        // With a back camera at 0 and a front one at 1, the front camera (id 1) is the one opened.
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        Camera camera = LensCamera.getLastOpened();
        assertTrue(shadowOf(camera).isPreviewing());

        click(R.id.CameraTriggerImageButton);
        // The trigger alone gives no image; the picture is only taken once the autofocus callback
        // reports success.
        assertFalse(focusedWord(_activity).getTextItem().hasImage());
        shadowOf(camera).invokeAutoFocusCallback(true, camera);
        TestApp.idle(600);

        Bitmap image = focusedWord(_activity).getTextItem().getImage();
        // An 800x600 shot ends up as a 640x640 image, with red at the left edge and blue at the
        // right.
        assertEquals(640, image.getWidth());
        assertEquals(640, image.getHeight());
        Bitmap frame = _activity.getAnimationHelper().createFrame(0, false);
        assertTrue(near(RED, frame.getPixel(10, 10)));
        assertTrue(near(BLUE, frame.getPixel(630, 630)));
    }

    @Test
    public void flashCyclesAndSwitchChangesCamera() {
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
        addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT);
        // No focus modes and three flash modes. The controls start at OFF, and each tap moves one
        // step through the list, wrapping from AUTO back to OFF.
        LensCamera.setModes(new String[]{}, Camera.Parameters.FLASH_MODE_OFF, Camera.Parameters.FLASH_MODE_ON, Camera.Parameters.FLASH_MODE_AUTO);
        start();
        _activity.findViewById(R.id.MainCameraRadioButton).performClick();
        TestApp.idle(600);
        Camera camera = LensCamera.getLastOpened();
        TextView mode = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.CameraFlashModeTextView);
        assertEquals("OFF", mode.getText().toString());

        String[] cycle = {"ON", "AUTO", "OFF"};
        for (String expected : cycle) {
            click(R.id.CameraToggleFlashImageButton);
            assertEquals(expected, mode.getText().toString());
            // The label is the upper-case form of the camera parameter, such as "ON" for
            // Camera.Parameters.FLASH_MODE_ON, which is "on".
            assertEquals(expected.toLowerCase(), camera.getParameters().getFlashMode());
        }

        click(R.id.CameraSwitchCameraImageButton);
        // Switching from the front camera (1) reopens the back one (0).
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
    }

    private Bitmap pick(Uri picked) {
        _activity.findViewById(R.id.MainCameraRadioButton).performClick();
        TestApp.idle(600);
        click(R.id.CameraGalleryImageButton);
        Intent chooser = shadowOf(_activity).getNextStartedActivityForResult().intent;
        Intent request = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, request.getAction());
        assertEquals("image/*", request.getType());

        shadowOf(_activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));
        // The result is delivered first, then pause and resume run the activity through onResume
        // after it, as on a device returning from the picker.
        _controller.pause().resume();
        // Waits at most 100 rounds for an image or a toast, the failure path. Each round runs 50
        // ms of main looper time and sleeps 20 ms of real time so work on other threads can go on,
        // about 2 s of real time at most.
        for (int i = 0; i < 100 && !focusedWord(_activity).getTextItem().hasImage() && ShadowToast.getLatestToast() == null; i++) {
            TestApp.idle(50);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // Null when no image arrived, as in notAnImageShowsTheMessage.
        return focusedWord(_activity).getTextItem().getImage();
    }

    /** A gallery that answers with a file path, or with a display name and the file's bytes, or with no row. */
    public static class Gallery extends ContentProvider {
        /**
         * Static because Robolectric creates the provider instance; the tests set these fields to
         * steer its answers. They are not reset between tests, so startWithGallery sets all three.
         */
        static File picture;
        static boolean withPath;
        static boolean withRow;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // A row carries the file path in DATA, or null there when withPath is off, so the app
            // must use DISPLAY_NAME and openFile instead. Without withRow the cursor is empty.
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.DISPLAY_NAME});
            if (withRow)
                cursor.addRow(new Object[]{withPath ? picture.getAbsolutePath() : null, picture.getName()});
            return cursor;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            // Every URI opens the same picture read-only, whatever the path or mode.
            return ParcelFileDescriptor.open(picture, ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public String getType(Uri uri) {
            // Claims JPEG for every URI, even for the text file in notAnImageShowsTheMessage.
            return "image/jpeg";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** Starts with a back camera and a gallery provider that answers with the picture. */
    private void startWithGallery(File picture, boolean withPath) {
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
        Gallery.picture = picture;
        Gallery.withPath = withPath;
        Gallery.withRow = true;
        Robolectric.setupContentProvider(Gallery.class, "gallery");
        start();
    }

    /** Turned by 90 degrees, the red left half is on top: the 640x640 crop is red above, blue below. */
    private static void assertTurned(Bitmap image) {
        assertEquals(640, image.getWidth());
        // 160 and 480 are a quarter and three quarters of 640, so each point sits well inside one
        // coloured half.
        assertTrue(near(RED, image.getPixel(100, 160)));
        assertTrue(near(BLUE, image.getPixel(100, 480)));
    }

    @Test
    public void galleryPathIsLoadedAndTurned() throws IOException {
        startWithGallery(jpegFile("turned.jpg", 6), true);

        // Orientation 6 is read as a 90 degree turn, and the file is found through the DATA path.
        assertTurned(pick(Uri.parse("content://gallery/images/1")));
    }

    @Test
    public void galleryDisplayNameIsReadThroughTheProvider() throws IOException {
        startWithGallery(jpegFile("named.jpg", 6), false);

        // DATA is null here, so the picture can only be read through the display name and the
        // provider's openFile.
        assertTurned(pick(Uri.parse("content://gallery/images/2")));
    }

    @Test
    public void galleryWithNoRowIsReadThroughTheUri() throws IOException {
        startWithGallery(jpegFile("rowless.jpg", 6), false);
        // Set after start() but before the pick, which is when the provider is queried, so the
        // cursor comes back empty.
        Gallery.withRow = false;

        assertTurned(pick(Uri.parse("content://gallery/images/4")));
    }

    @Test
    public void unansweredUriIsReadAsUrl() throws IOException {
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
        File picture = jpegFile("url.jpg", 1);
        start();

        Bitmap image = pick(Uri.fromFile(picture));
        assertTrue(near(RED, image.getPixel(100, 320)));
        assertTrue(near(BLUE, image.getPixel(540, 320)));
        // Orientation 1 leaves the 2:1 picture wide. Red and blue sit on the middle row, y 320,
        // while the top of the square, y 40, stays transparent.
        assertEquals(Color.TRANSPARENT, image.getPixel(320, 40));
    }

    @Test
    public void notAnImageShowsTheMessage() throws IOException {
        startWithGallery(file("notes.txt", "not a picture".getBytes()), true);

        // The text file does not decode as an image, so no image arrives and the loop ends on the
        // toast.
        assertNull(pick(Uri.parse("content://gallery/files/3")));
        // The message shown for this failure is the error_out_of_memory_message string.
        assertEquals(_activity.getString(R.string.error_out_of_memory_message), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void exifOrientationTurnsByDegrees() throws IOException {
        // EXIF tag to degrees: 1 gives 0, 3 gives 180, 6 gives 90 and 8 gives 270. The mirrored
        // value 2 gives 0.
        int[][] orientations = {{1, 0}, {3, 180}, {6, 90}, {8, 270}, {2, 0}};
        for (int[] pair : orientations)
            assertEquals(pair[1], BitmapHelper.getExifOrientation(jpegFile("o" + pair[0] + ".jpg", pair[0]).getAbsolutePath()));
        // A JPEG with no orientation tag and a path that does not exist both give 0 rather than
        // throwing.
        assertEquals(0, BitmapHelper.getExifOrientation(file("plain.jpg", jpeg(20, 10)).getAbsolutePath()));
        assertEquals(0, BitmapHelper.getExifOrientation("/no/such/file.jpg"));
    }

    @Test
    public void sampleSizeKeepsBothSidesAboveTheTarget() {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Each case is width, height and expected sample size for a 640x640 target. The cases fit
        // halving while both half sides divided by the size stay above 640. For 2600, the half
        // 1300 gives 1300, then 650, then 325 at 4, so the result is 4. For 1280, the half is
        // exactly 640, so it stays 1. For 5200x700, the half height 350 is already below 640, so
        // it is 1.
        int[][] cases = {{640, 640, 1}, {1280, 1280, 1}, {2600, 2600, 4}, {5200, 5200, 8}, {5200, 700, 1}};
        for (int[] c : cases) {
            options.outWidth = c[0];
            options.outHeight = c[1];
            assertEquals(c[2], BitmapHelper.calculateBitmapFactoryInSampleSize(options, 640, 640));
        }
    }
}
