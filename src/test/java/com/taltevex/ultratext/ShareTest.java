/*
 * Tests the share screen end to end. A caption is typed, the app moves to ShareTextFragment, and
 * the animation is sent as a GIF or MP4 to installed apps, saved to external storage, or returned
 * as an activity result for pick and Messenger intents. install registers fake receivers with
 * Robolectric's package manager, so the share dialog has rows to offer. Encoding finishes off the
 * main looper, so waitFor alternates looper idling with real sleeps until an intent, file, toast
 * or finish appears. Output is decoded with ImageIO for GIFs and mp4parser for MP4s to check frame
 * count, size, colors, watermark and timing.
 */
package com.taltevex.ultratext;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.coremedia.iso.boxes.SampleDescriptionBox;
import com.facebook.messenger.sdk.MessengerUtils;
import com.googlecode.mp4parser.FileDataSourceImpl;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.taltevex.ultratext.billing.IabHelper;
import com.taltevex.ultratext.host.HostAvcEncoder;
import com.taltevex.ultratext.misc.PackageDescriptor;
import com.taltevex.ultratext.misc.ShareHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import static com.taltevex.ultratext.EditorTest.type;
import static com.taltevex.ultratext.EditorTest.word;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShareTest {
    /**
     * The two example package names exist only as fake share targets registered through install.
     */
    static final String GIF_APP = "com.example.gifs";
    static final String VIDEO_APP = "com.example.movies";
    /**
     * DARK and PURPLE are the first and second words' backgrounds. The preview and output frames
     * are checked against them.
     */
    static final int DARK = 0xff141414;
    static final int PURPLE = 0xff765cf7;

    @Before
    public void setUp() {
        IabHelper.resetForTest();
        // Codecs registered by HostAvcEncoder.install are cleared, so a test has an H.264 encoder
        // only when it installs one itself.
        ShadowMediaCodecList.reset();
        ShadowMediaCodec.clearCodecs();
    }

    /** Installs an app whose activity takes ACTION_SEND for each MIME type. */
    static void install(String packageName, String... mimeTypes) throws Exception {
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        ComponentName component = new ComponentName(packageName, packageName + ".Send");
        // Each MIME type gets its own filter on the same activity, so an app with two types still
        // resolves to one component. CATEGORY_DEFAULT lets the activity match implicit ACTION_SEND
        // queries.
        packages.addActivityIfNotPresent(component);
        for (String mimeType : mimeTypes) {
            IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            filter.addDataType(mimeType);
            packages.addIntentFilterForActivity(component, filter);
        }
    }

    static MainActivity shareScreen(Intent launch) {
        // The launch intent sets the screen's mode: launcher, ACTION_GET_CONTENT, or a Messenger
        // reply.
        MainActivity activity = TestApp.launch(launch).get();
        forward(activity, "HELLO WORLD", 600);
        return activity;
    }

    /** Types to make two words, gives them known background colours and goes on to the share screen. */
    static void forward(MainActivity activity, String text, long idle) {
        type(activity, text);
        // Two different backgrounds make the frames alternate visibly, so frame order can be
        // checked by color.
        word(activity, 0).setBackgroundColor(0, DARK);
        word(activity, 1).setBackgroundColor(0, PURPLE);
        activity.findViewById(R.id.MainForwardButtonImageView).performClick();
        TestApp.idle(idle);
        // The forward button only leaves the editor when there are at least two words;
        // previewLoopsAndButtonsNavigate shows that one word keeps the editor open.
        assertTrue(TestApp.screen(activity) instanceof ShareTextFragment);
    }

    static void waitFor(BooleanSupplier done) {
        // Waits at most 1200 rounds, each idling the looper for 10 ms and sleeping 50 ms. The real
        // sleep lets background threads progress, and the idle delivers their results to the main
        // looper.
        for (int i = 0; i < 1200 && !done.getAsBoolean(); i++) {
            TestApp.idle(10);
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // The condition is checked once more after the loop, so a condition met on the last round
        // still passes.
        assertTrue("timed out", done.getAsBoolean());
    }

    /** Opens the share dialog; its rows' package names, in order. */
    static List<String> openShareDialog(MainActivity activity) {
        // Each call clicks the message frame again and opens a new dialog. The package names come
        // from the ResolveInfo behind each row.
        activity.findViewById(R.id.MainShareTextMessageFrameLayout).performClick();
        TestApp.idle(100);
        ListView rows = ShadowAlertDialog.getLatestAlertDialog().getListView();
        List<String> packages = new ArrayList<>();
        for (int i = 0; i < rows.getAdapter().getCount(); i++)
            packages.add(((ResolveInfo) rows.getAdapter().getItem(i)).activityInfo.packageName);
        return packages;
    }

    static void choose(MainActivity activity, String packageName) {
        List<String> packages = openShareDialog(activity);
        ListView rows = ShadowAlertDialog.getLatestAlertDialog().getListView();
        // The row is clicked at that package's position, so the package must be in the list the
        // dialog just built.
        int position = packages.indexOf(packageName);
        rows.performItemClick(rows.getAdapter().getView(position, null, rows), position, position);
    }

    static String rowLabel(int position) {
        ListView rows = ShadowAlertDialog.getLatestAlertDialog().getListView();
        View row = rows.getAdapter().getView(position, null, rows);
        return ((TextView) row.findViewById(R.id.ShareListItemTextView)).getText().toString();
    }

    static boolean near(int expected, int actual) {
        // Allows each of red, green and blue to differ by up to 23 and ignores alpha, so small
        // color changes from encoding still match.
        return Math.abs(Color.red(expected) - Color.red(actual)) < 24 && Math.abs(Color.green(expected) - Color.green(actual)) < 24
                && Math.abs(Color.blue(expected) - Color.blue(actual)) < 24;
    }

    static List<BufferedImage> gifFrames(File file) throws Exception {
        List<BufferedImage> frames = new ArrayList<>();
        try (ImageInputStream in = ImageIO.createImageInputStream(file)) {
            // getNumImages(true) reads the whole stream to count the frames.
            ImageReader reader = ImageIO.getImageReadersByFormatName("gif").next();
            reader.setInput(in);
            for (int i = 0; i < reader.getNumImages(true); i++)
                frames.add(reader.read(i));
        }
        return frames;
    }

    /** The watermark is a light bar 20 pixels in from the bottom-right corner. */
    static boolean watermarked(BufferedImage frame) {
        // A point counts as light when both its red and green channels are above 180.
        return Color.red(frame.getRGB(560, 604)) > 180 && Color.green(frame.getRGB(560, 604)) > 180;
    }

    static int previewPixel(MainActivity activity) {
        ImageView preview = (ImageView) activity.findViewById(R.id.MainPreviewImageView);
        // Reads the bitmap the preview is showing at the moment, so repeated calls between idles
        // follow the animation.
        return ((BitmapDrawable) preview.getDrawable()).getBitmap().getPixel(1, 1);
    }

    @Test
    public void previewLoopsAndButtonsNavigate() {
        MainActivity activity = TestApp.start();
        // A single word stays on the editor and brings up the not-done dialog, which must be
        // dismissed before typing more.
        type(activity, "ALONE");
        activity.findViewById(R.id.MainForwardButtonImageView).performClick();
        TestApp.idle(100);
        assertTrue(TestApp.screen(activity) instanceof CreateTextFragment);
        EditorTest.notDoneDialog(activity).dismiss();

        // " PAIR" makes "ALONE PAIR" two words. The preview shows DARK, then PURPLE after 500 ms,
        // then DARK again after another 500 ms, so it loops.
        forward(activity, " PAIR", 100);
        assertEquals(DARK, previewPixel(activity));
        TestApp.idle(500);
        assertEquals(PURPLE, previewPixel(activity));
        TestApp.idle(500);
        assertEquals(DARK, previewPixel(activity));

        activity.findViewById(R.id.MainBackImageButton).performClick();
        TestApp.idle(600);
        assertTrue(TestApp.screen(activity) instanceof CreateTextFragment);
        assertEquals("ALONE PAIR", activity.getTextItemManager().getCaption());

        activity.findViewById(R.id.MainForwardButtonImageView).performClick();
        TestApp.idle(600);
        // The unlock button shows in the free version. The new button asks for confirmation, and
        // its positive button clears all words and returns to the editor.
        View upgrade = activity.findViewById(R.id.MainShareUnlockButton);
        assertEquals(View.VISIBLE, upgrade.getVisibility());
        activity.findViewById(R.id.MainNewImageButton).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestApp.idle(600);
        assertTrue(TestApp.screen(activity) instanceof CreateTextFragment);
        assertTrue(activity.getTextItemManager().isEmpty());
    }

    @Test
    public void upgradeOpensUnlock() {
        MainActivity activity = shareScreen(TestApp.launcherIntent());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.MainShareUnlockButton).getVisibility());
        activity.findViewById(R.id.MainShareUnlockButton).performClick();
        TestApp.idle(600);
        assertTrue(TestApp.screen(activity) instanceof UnlockFragment);
    }

    @Test
    public void gifAppGetsAWatermarkedGif() throws Exception {
        install(GIF_APP, "image/gif");
        install(VIDEO_APP, "video/*");
        install("com.facebook.katana", "image/gif", "video/*");
        MainActivity activity = shareScreen(TestApp.launcherIntent());

        List<String> rows = openShareDialog(activity);
        // The two save rows always come first, with their own labels. The Facebook app, although
        // it accepts both types, is left out, so the four rows are the two save rows plus the two
        // example apps.
        assertEquals(ShareHelper.PACKAGE_NAME_SAVE_GIF, rows.get(0));
        assertEquals(ShareHelper.PACKAGE_NAME_SAVE_VIDEO, rows.get(1));
        assertEquals(activity.getString(R.string.share_save_gif), rowLabel(0));
        assertEquals(activity.getString(R.string.share_save_video), rowLabel(1));
        assertEquals(4, rows.size());
        assertTrue(rows.contains(GIF_APP) && rows.contains(VIDEO_APP));
        ShadowAlertDialog.getLatestAlertDialog().cancel();

        choose(activity, GIF_APP);
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals(GIF_APP, sent.getComponent().getPackageName());
        assertEquals("image/gif", sent.getType());
        // The free version adds the promotional message as the send's text.
        assertEquals(activity.getString(R.string.free_version_promotional_message), sent.getStringExtra(Intent.EXTRA_TEXT));

        List<BufferedImage> frames = gifFrames(new File(((Uri) sent.getParcelableExtra(Intent.EXTRA_STREAM)).getPath()));
        // Two words give two 640 × 640 frames, the first DARK and the second PURPLE, and the free
        // version stamps the watermark on them.
        assertEquals(2, frames.size());
        assertEquals(640, frames.get(0).getWidth());
        assertEquals(640, frames.get(0).getHeight());
        assertTrue(near(DARK, frames.get(0).getRGB(5, 5)));
        assertTrue(near(PURPLE, frames.get(1).getRGB(5, 5)));
        assertTrue(watermarked(frames.get(0)));
    }

    @Test
    public void videoOnlyAppGetsAnMp4() throws Exception {
        // Registers an H.264 encoder for 640 × 640 frames, without which no video can be made.
        HostAvcEncoder.install(640, 640);
        install(VIDEO_APP, "video/*");
        MainActivity activity = shareScreen(TestApp.launcherIntent());

        choose(activity, VIDEO_APP);
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals("video/*", sent.getType());

        Track track = h264Track(new File(((Uri) sent.getParcelableExtra(Intent.EXTRA_STREAM)).getPath()), 2);
        // With a timescale of 2 and every sample lasting 1 tick, each sample lasts half a second.
        // The 10 samples of two words therefore make 5 seconds.
        assertEquals(2, track.getTrackMetaData().getTimescale());
        for (long duration : track.getSampleDurations())
            assertEquals(1, duration);
    }

    /** The MP4's one track: H.264 video, five samples a word. */
    static Track h264Track(File mp4, int words) throws Exception {
        // Checks that the file holds exactly one track: a video track whose sample entry is avc1,
        // with five samples per word.
        Movie movie = MovieCreator.build(new FileDataSourceImpl(mp4));
        assertEquals(1, movie.getTracks().size());
        Track track = movie.getTracks().get(0);
        assertEquals("vide", track.getHandler());
        assertEquals("avc1", track.getSampleDescriptionBox().getSampleEntry().getType());
        assertEquals(5 * words, track.getSamples().size());
        return track;
    }

    private static File saved(String name) {
        // Saved files go into an Ultratext folder in external storage, named after the caption.
        return new File(Environment.getExternalStorageDirectory(), "Ultratext/" + name);
    }

    @Test
    public void saveMovesFilesToUltratextFolder() throws Exception {
        HostAvcEncoder.install(640, 640);
        MainActivity activity = shareScreen(TestApp.launcherIntent());

        choose(activity, ShareHelper.PACKAGE_NAME_SAVE_GIF);
        waitFor(() -> saved("HELLO WORLD.gif").isFile());
        // A successful save shows the save-location toast.
        assertEquals(activity.getString(R.string.share_save_location), ShadowToast.getTextOfLatestToast());
        assertEquals(2, gifFrames(saved("HELLO WORLD.gif")).size());

        choose(activity, ShareHelper.PACKAGE_NAME_SAVE_GIF);
        // Saving the same caption again gets " (1)" added to the name instead of overwriting the
        // first file.
        waitFor(() -> saved("HELLO WORLD (1).gif").isFile());

        choose(activity, ShareHelper.PACKAGE_NAME_SAVE_VIDEO);
        waitFor(() -> saved("HELLO WORLD.mp4").isFile());
        h264Track(saved("HELLO WORLD.mp4"), 2);

        // Each video is a new stream from the same encoder, as on a phone.
        choose(activity, ShareHelper.PACKAGE_NAME_SAVE_VIDEO);
        waitFor(() -> saved("HELLO WORLD (1).mp4").isFile());
        h264Track(saved("HELLO WORLD (1).mp4"), 2);
    }

    @Test
    public void saveWithoutTheFolderSaysSo() throws Exception {
        // A file stands where the folder would be made.
        File blocker = new File(Environment.getExternalStorageDirectory(), "Ultratext");
        blocker.getParentFile().mkdirs();
        // A file named Ultratext prevents the folder from being created, so the save has to fail.
        assertTrue(blocker.createNewFile());
        MainActivity activity = shareScreen(TestApp.launcherIntent());

        choose(activity, ShareHelper.PACKAGE_NAME_SAVE_GIF);
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(activity.getString(R.string.share_save_failed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void videoWithoutAnEncoderSendsNothing() throws Exception {
        // AsyncTasks run inline, so the failed encode has finished by the 100 ms idle. No activity
        // starts, and the progress bar is hidden again.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        install(VIDEO_APP, "video/*");
        MainActivity activity = shareScreen(TestApp.launcherIntent());

        choose(activity, VIDEO_APP);
        TestApp.idle(100);
        assertNull(shadowOf(activity).peekNextStartedActivity());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.MainShareProgressBar).getVisibility());
    }

    @Test
    public void pickReturnsTheFileAsResult() throws Exception {
        Intent pick = new Intent(Intent.ACTION_GET_CONTENT).setType("image/gif");
        MainActivity activity = shareScreen(pick);
        // In pick mode the back and new buttons are hidden, and the first two rows read "as GIF"
        // and "as video" instead of "save".
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.MainBackImageButton).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.MainNewImageButton).getVisibility());

        openShareDialog(activity);
        assertEquals(activity.getString(R.string.share_as_gif), rowLabel(0));
        assertEquals(activity.getString(R.string.share_as_video), rowLabel(1));
        ShadowAlertDialog.getLatestAlertDialog().cancel();

        choose(activity, ShareHelper.PACKAGE_NAME_SAVE_GIF);
        // Choosing the GIF row finishes the activity with RESULT_OK. The result's data points to a
        // non-empty file and carries the promotional text.
        waitFor(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        assertTrue(new File(result.getData().getPath()).length() > 0);
        assertEquals(activity.getString(R.string.free_version_promotional_message), result.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void messengerReplyGetsAGifWithoutWatermark() throws Exception {
        // An ACTION_PICK in the Messenger thread category with a thread token starts reply mode.
        Intent reply = new Intent(Intent.ACTION_PICK).addCategory(MessengerUtils.THREAD_CATEGORY)
                .putExtra(MessengerUtils.EXTRA_THREAD_TOKEN, "thread-1");
        MainActivity activity = shareScreen(reply);
        // Reply mode swaps the message frame for the Messenger frame and hides unlock.
        // navigateToUnlockFragment also stays on the share screen.
        assertEquals(View.GONE, activity.findViewById(R.id.MainShareTextMessageFrameLayout).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.MainShareFacebookMessengerFrameLayout).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.MainShareUnlockButton).getVisibility());
        activity.navigateToUnlockFragment();
        TestApp.idle(100);
        assertTrue(TestApp.screen(activity) instanceof ShareTextFragment);

        activity.findViewById(R.id.MainShareFacebookMessengerFrameLayout).performClick();
        waitFor(activity::isFinishing);
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("image/gif", result.getType());
        // The reply returns a two-frame GIF without the watermark. After finishing, the activity
        // goes back to the editor.
        List<BufferedImage> frames = gifFrames(new File(result.getData().getPath()));
        assertEquals(2, frames.size());
        assertFalse(watermarked(frames.get(0)));
        TestApp.idle(600);
        assertTrue(TestApp.screen(activity) instanceof CreateTextFragment);
    }

    @Test
    public void messengerAsShareTargetStartsItsSend() throws Exception {
        install(MessengerUtils.PACKAGE_NAME, "image/gif");
        MainActivity activity = shareScreen(TestApp.launcherIntent());

        // Messenger chosen as an ordinary target is started for a result with request code 1, with
        // its package set on a GIF intent.
        choose(activity, MessengerUtils.PACKAGE_NAME);
        waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        org.robolectric.shadows.ShadowActivity.IntentForResult send = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(1, send.requestCode);
        assertEquals(MessengerUtils.PACKAGE_NAME, send.intent.getPackage());
        assertEquals("image/gif", send.intent.getType());
    }

    @Test
    public void blackListAndMimeTypes() throws Exception {
        install("com.whatsapp", "image/gif", "video/*");
        install("com.facebook.katana", "image/gif", "video/*");
        install("com.example.both", "image/gif", "video/*");
        install(VIDEO_APP, "video/*");
        MainActivity activity = shareScreen(TestApp.launcherIntent());
        ShareHelper share = activity.getShareHelper();

        // A null MIME type marks a package the share helper leaves out; the Facebook app gets null
        // and is missing from the rows. An app that takes both types gets GIF, and one that takes
        // only video gets video.
        assertNull(share.getMimeTypeByPackage("com.facebook.katana"));
        assertEquals(PackageDescriptor.MIME_TYPE_VIDEO, share.getMimeTypeByPackage("com.whatsapp"));
        assertEquals(PackageDescriptor.MIME_TYPE_GIF, share.getMimeTypeByPackage("com.example.both"));
        assertEquals(PackageDescriptor.MIME_TYPE_VIDEO, share.getMimeTypeByPackage(VIDEO_APP));
        assertEquals(PackageDescriptor.MIME_TYPE_GIF, share.getMimeTypeByPackage(ShareHelper.PACKAGE_NAME_SAVE_GIF));
        assertEquals(PackageDescriptor.MIME_TYPE_VIDEO, share.getMimeTypeByPackage(ShareHelper.PACKAGE_NAME_SAVE_VIDEO));
        assertNull(share.getMimeTypeByPackage("com.example.unknown"));

        List<String> rows = openShareDialog(activity);
        // com.example.both has two filters but appears in only one row.
        assertEquals(1, rows.stream().filter("com.example.both"::equals).count());
        assertFalse(rows.contains("com.facebook.katana"));
    }

    @Test
    public void sanitizedCaptionKeepsPlainCharacters() {
        TextItemManager manager = new TextItemManager();
        // The first caption has an accented letter, a slash and a question mark. The second uses
        // only '-', '_' and '.'. The third starts with the picture code.
        String[] captions = {"HÉLLO/WORLD?", "a-b_c.d", TextItemManager.PICTURE_CODE + "9"};
        for (String caption : captions) {
            TextItemManager.TextItem item = new TextItemManager.TextItem(java.util.UUID.randomUUID());
            item.setCaption(caption);
            manager.getItems().add(item);
        }
        // Each caption is cleaned and the results are joined with spaces. 'É', '/' and '?' each
        // become '_', giving "H_LLO_WORLD_". "a-b_c.d" is kept as it is, and the picture code
        // comes out as a single '_' before "9".
        assertEquals("H_LLO_WORLD_ a-b_c.d _9", manager.getSanitizedCaption());
    }
}
