/*
 * Drives PlaybackActivity against a camera simulated from a temporary card folder named by the
 * "wificam.card" system property, with native graphics so decoded thumbnails and photos can be
 * checked by pixel colour. Files are written to the card before the activity opens. open then
 * waits until the grid has an adapter and the first expected path has a cached thumbnail, since
 * listing and decoding run off the main thread. Helpers click views and idle the main looper, tap
 * grid cells, pick Download or Delete from the operation dialog, and report a stopped scroll to
 * trigger paging. The tests cover list order, video playback, downloads, deletion, paging above
 * 800 files and full screen, and they call CameraSetting and FileUtil directly.
 */
package com.solririo.browningtrailcam.defenderapp.activity;

import static com.solririo.browningtrailcam.defenderapp.JobTestSupport.bluetoothReady;
import static com.solririo.browningtrailcam.defenderapp.JobTestSupport.connectCamera;
import static com.solririo.browningtrailcam.defenderapp.JobTestSupport.jpeg;
import static com.solririo.browningtrailcam.defenderapp.JobTestSupport.mp4;
import static com.solririo.browningtrailcam.defenderapp.JobTestSupport.phoneOnWifi;
import static com.solririo.browningtrailcam.defenderapp.JobTestSupport.resetApp;
import static com.solririo.browningtrailcam.defenderapp.JobTestSupport.startMain;
import static com.solririo.browningtrailcam.defenderapp.JobTestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lannotix.wcmapp3.camera.MyCamera;
import com.lannotix.wificam.customer.type.ICatchFile;
import com.lannotix.wificam.customer.type.ICatchFileType;
import com.solririo.browningtrailcam.defenderapp.R;
import com.solririo.browningtrailcam.defenderapp.camera.CameraSetting;
import com.solririo.browningtrailcam.defenderapp.global.GlobalInfo;
import com.solririo.browningtrailcam.defenderapp.util.FileUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

/**
 * Native graphics makes Bitmap pixels real; the custom SurfaceView shadow gives video drawing a
 * canvas.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = PlaybackActivityTest.ShadowCanvasSurfaceView.class)
public class PlaybackActivityTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Card folder whose files the app lists under the path /DCIM/<name>.
     */
    private File card;
    /**
     * Download target: the app-named folder on external storage. It is computed here but not
     * created.
     */
    private File downloads;
    /**
     * Kept so tests can drive the lifecycle and configuration changes after open.
     */
    private ActivityController<PlaybackActivity> controller;

    /** A surface that hands out a canvas, as a device's does once the surface is created. */
    @Implements(SurfaceView.class)
    public static class ShadowCanvasSurfaceView extends ShadowSurfaceView {
        private final FakeSurfaceHolder holder = new FakeSurfaceHolder() {
            @Override
            public Canvas lockCanvas() {
                // Each lock returns a fresh 64 x 36 canvas backed by its own bitmap.
                return new Canvas(Bitmap.createBitmap(64, 36, Bitmap.Config.ARGB_8888));
            }
        };

        @Implementation
        protected SurfaceHolder getHolder() {
            return holder;
        }
    }

    @Before
    public void setUp() throws Exception {
        resetApp();
        card = tmp.newFolder("card");
        System.setProperty("wificam.card", card.getPath());
        // External storage is marked mounted so downloads have a writable location.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        downloads = new File(Environment.getExternalStorageDirectory(),
                RuntimeEnvironment.getApplication().getString(R.string.app_name));
    }

    @After
    public void tearDown() {
        System.clearProperty("wificam.card");
    }

    /** The main screen's Playback button, then the chooser's button: the activity it starts. */
    static Intent chooseFromMainScreen(int button, Class<?> next) throws Exception {
        phoneOnWifi("TRAILCAM");
        bluetoothReady();

        MainActivity main = startMain().get();
        // Whether a camera should answer depends on whether the caller set the card property. The
        // wait lasts until the session state matches, up to 15 units of waitFor's timeout.
        boolean camera = System.getProperty("wificam.card") != null;
        waitFor(15, () -> GlobalInfo.getInstance().isWifiDeviceConnected() == camera);
        main.findViewById(R.id.playback_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowDialog.getLatestDialog().findViewById(button).performClick();
        // The started intent is returned without launching it; the caller passes it to open.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(next.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /**
     * A null intent means connecting the camera directly and opening the activity without going
     * through the main screen.
     */
    private PlaybackActivity open(Intent intent, String firstPath) throws Exception {
        if (intent == null) {
            connectCamera();
            intent = new Intent(RuntimeEnvironment.getApplication(), PlaybackActivity.class);
        }
        controller = Robolectric.buildActivity(PlaybackActivity.class, intent);
        PlaybackActivity activity = controller.setup().get();
        GridView grid = (GridView) activity.findViewById(R.id.photo_wall);
        waitFor(15, () -> grid.getAdapter() != null && activity.getThreadInfoFromMemoryCache(firstPath) != null);
        return activity;
    }

    private static void click(PlaybackActivity activity, int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void tapGrid(GridView grid, int position) {
        // Passes the child at the same index as the position, which matches only while the grid's
        // first visible item is position 0.
        grid.performItemClick(grid.getChildAt(position), position, 0);
    }

    /** The operation button's item: 0 Download, 1 Delete (confirmed). */
    private static void operate(PlaybackActivity activity, int item) {
        click(activity, R.id.btn_operation);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, item, item);
        shadowOf(Looper.getMainLooper()).idle();
        if (item == 1) {
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        }
    }

    /**
     * setSelection moves the grid and the idle lays it out. The adapter, which also implements the
     * scroll listener, is then told the scroll stopped, which is when the activity checks whether
     * to page.
     */
    private static void scrolledTo(GridView grid, int position) {
        grid.setSelection(position);
        shadowOf(Looper.getMainLooper()).idle();
        ((AbsListView.OnScrollListener) grid.getAdapter()).onScrollStateChanged(grid, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
    }

    /** That many red photos on the card, IMG_0000.JPG upwards. */
    private void redPhotos(int count) throws Exception {
        byte[] red = jpeg(Color.RED);
        for (int i = 0; i < count; i++) {
            // "%04d" pads the index, so 1000 photos run from IMG_0000.JPG to IMG_0999.JPG.
            Files.write(new File(card, String.format("IMG_%04d.JPG", i)).toPath(), red);
        }
    }

    private static int border(GridView grid, int child) {
        // Visibility of the selection border in the grid child at that index.
        return grid.getChildAt(child).findViewById(R.id.photo_boarder).getVisibility();
    }

    private static int center(ImageView view) {
        Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    private static String path(GridView grid, int position) {
        // Returns null past the end instead of failing, so waits can poll while the grid shrinks
        // or pages.
        return grid.getAdapter().getCount() <= position ? null : ((ICatchFile) grid.getAdapter().getItem(position)).getFilePath();
    }

    @Test
    public void playbackFromMainScreenListsCardNewestFirstWithThumbnailsAndShowsPhoto() throws Exception {
        Files.write(new File(card, "IMG_0001.JPG").toPath(), jpeg(Color.BLUE));
        Files.write(new File(card, "IMG_0002.JPG").toPath(), jpeg(Color.RED));
        Intent intent = chooseFromMainScreen(R.id.btn_camera_playback, PlaybackActivity.class);
        PlaybackActivity activity = open(intent, "/DCIM/IMG_0002.JPG");
        GridView grid = (GridView) activity.findViewById(R.id.photo_wall);
        assertEquals(2, grid.getAdapter().getCount());
        // Newest first: IMG_0002 comes before IMG_0001.
        assertEquals("/DCIM/IMG_0002.JPG", path(grid, 0));
        waitFor(15, () -> activity.getThreadInfoFromMemoryCache("/DCIM/IMG_0001.JPG") != null);
        // A blue channel above 200 at the thumbnail's centre allows for JPEG loss while still
        // telling blue from red.
        assertTrue(Color.blue(center((ImageView) grid.findViewWithTag("/DCIM/IMG_0001.JPG"))) > 200);

        // The newest file is selected at once and its quickview shows.
        ImageView photo = (ImageView) activity.findViewById(R.id.playback_photo);
        waitFor(15, () -> Color.red(center(photo)) > 200);
        assertEquals("IMG_0002.JPG", ((TextView) activity.findViewById(R.id.txt_filename)).getText().toString());
    }

    @Test
    public void emptyCardShowsEmptyView() throws Exception {
        // Empty card: the loading dialog closes, the empty view shows and the playback controls
        // are hidden.
        connectCamera();
        PlaybackActivity activity = Robolectric.buildActivity(PlaybackActivity.class).setup().get();
        waitFor(15, () -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.empty_photo_wall).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.plackback_controller).getVisibility());
    }

    @Test
    public void videoPlaysWithProgressPausesResumesAndResetsAtItsEnd() throws Exception {
        mp4(new File(card, "VID_0002.MP4"), 3000, 32, 18);
        Files.write(new File(card, "IMG_0001.JPG").toPath(), jpeg(Color.RED));
        PlaybackActivity activity = open(null, "/DCIM/VID_0002.MP4");
        View select = activity.findViewById(R.id.btn_select);
        ProgressBar bar = (ProgressBar) activity.findViewById(R.id.progress_bar_playback);
        waitFor(15, () -> activity.findViewById(R.id.btn_play).getVisibility() == View.VISIBLE);
        // Select mode empties the selection: the play button, still shown, starts nothing.
        click(activity, R.id.btn_select);
        click(activity, R.id.btn_play);
        assertEquals(View.VISIBLE, select.getVisibility());
        click(activity, R.id.btn_select);

        click(activity, R.id.btn_play);
        assertEquals(300, bar.getMax());
        assertEquals(View.INVISIBLE, select.getVisibility());
        SurfaceView video = (SurfaceView) activity.findViewById(R.id.playback_video);
        // The fake holder never creates a surface by itself, so surfaceCreated is fired for each
        // registered callback; progress only advances after that.
        for (SurfaceHolder.Callback callback : ((ShadowSurfaceView.FakeSurfaceHolder) video.getHolder()).getCallbacks()) {
            callback.surfaceCreated(video.getHolder());
        }
        waitFor(15, () -> bar.getProgress() > 0);

        click(activity, R.id.btn_play);
        assertEquals(View.VISIBLE, select.getVisibility());
        // Paused: after 300 ms and an idle, the progress has not moved.
        int paused = bar.getProgress();
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(paused, bar.getProgress());

        click(activity, R.id.btn_play);
        assertEquals(View.INVISIBLE, select.getVisibility());
        waitFor(15, () -> bar.getProgress() > paused);
        // At the end of the video the player resets.
        waitFor(15, () -> select.getVisibility() == View.VISIBLE);
        assertEquals(0, bar.getProgress());
        assertEquals(View.GONE, video.getVisibility());
    }

    @Test
    public void downloadPutsSelectedFilesInAppFolderRenamingTakenNames() throws Exception {
        byte[] red = jpeg(Color.RED);
        Files.write(new File(card, "IMG_0001.JPG").toPath(), jpeg(Color.BLUE));
        Files.write(new File(card, "IMG_0002.JPG").toPath(), red);
        assertTrue(downloads.mkdirs());
        // A one-byte file already holds the name IMG_0002.JPG, so the download of that photo must
        // be renamed.
        Files.write(new File(downloads, "IMG_0002.JPG").toPath(), new byte[]{1});
        PlaybackActivity activity = open(null, "/DCIM/IMG_0002.JPG");
        GridView grid = (GridView) activity.findViewById(R.id.photo_wall);

        click(activity, R.id.btn_select);
        tapGrid(grid, 0);
        tapGrid(grid, 1);
        operate(activity, 0);
        waitFor(15, () -> activity.getString(R.string.msg_download_success).equals(ShadowToast.getTextOfLatestToast()));

        // The existing file is untouched, and the red photo lands under the first free name
        // IMG_0002(1).JPG.
        assertArrayEquals(new byte[]{1}, Files.readAllBytes(new File(downloads, "IMG_0002.JPG").toPath()));
        assertArrayEquals(red, Files.readAllBytes(new File(downloads, "IMG_0002(1).JPG").toPath()));
        assertTrue(new File(downloads, "IMG_0001.JPG").isFile());
        Uri scanned = Uri.fromFile(new File(downloads, "IMG_0002(1).JPG"));
        // The new file is announced to the media scanner by its file Uri.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream().anyMatch(
                i -> scanned.equals(i.getData()) && Intent.ACTION_MEDIA_SCANNER_SCAN_FILE.equals(i.getAction())));
        // The select button reads "select" again, so select mode ended after the download.
        assertEquals(activity.getString(R.string.select), ((TextView) activity.findViewById(R.id.btn_select)).getText().toString());
    }

    @Test
    public void downloadRefusesNameLeavingTheFolder() throws Exception {
        Files.write(new File(card, "IMG_0001.JPG").toPath(), jpeg(Color.RED));
        PlaybackActivity activity = open(null, "/DCIM/IMG_0001.JPG");
        GridView grid = (GridView) activity.findViewById(R.id.photo_wall);
        click(activity, R.id.btn_select);
        tapGrid(grid, 0);
        // A camera file whose name climbs out of the download folder.
        ReflectionHelpers.<List<ICatchFile>>getField(activity, "mActionList")
                .add(0, new ICatchFile(7, ICatchFileType.ICH_TYPE_IMAGE, "/DCIM/IMG_0001.JPG", "../IMG_0001.JPG"));
        operate(activity, 0);
        waitFor(15, () -> activity.getString(R.string.msg_download_failed).equals(ShadowToast.getTextOfLatestToast()));

        // Nothing reaches the parent of the download folder, while the selected file still
        // downloads and the failure toast appears.
        assertFalse(new File(downloads.getParentFile(), "IMG_0001.JPG").exists());
        assertTrue(new File(downloads, "IMG_0001.JPG").isFile());
    }

    @Test
    public void deleteRemovesFromCardAndGridAndKeepsFailuresSelected() throws Exception {
        for (int i = 1; i <= 4; i++) {
            Files.write(new File(card, "IMG_000" + i + ".JPG").toPath(), jpeg(Color.RED));
        }
        PlaybackActivity activity = open(null, "/DCIM/IMG_0004.JPG");
        GridView grid = (GridView) activity.findViewById(R.id.photo_wall);
        click(activity, R.id.btn_select);
        // The first two cells are IMG_0004 and IMG_0003; after the delete, IMG_0002 is first.
        tapGrid(grid, 0);
        tapGrid(grid, 1);
        operate(activity, 1);
        waitFor(15, () -> grid.getAdapter().getCount() == 2);
        assertFalse(new File(card, "IMG_0004.JPG").exists());
        assertFalse(new File(card, "IMG_0003.JPG").exists());
        assertEquals("/DCIM/IMG_0002.JPG", path(grid, 0));

        // The camera fails to delete one of two: that one stays listed and selected.
        click(activity, R.id.btn_select);
        tapGrid(grid, 0);
        tapGrid(grid, 1);
        // Removing IMG_0001 from the card first makes the camera's delete of it fail, so it stays
        // listed with its border visible.
        assertTrue(new File(card, "IMG_0001.JPG").delete());
        operate(activity, 1);
        waitFor(15, () -> grid.getAdapter().getCount() == 1);
        assertFalse(new File(card, "IMG_0002.JPG").exists());
        assertEquals("/DCIM/IMG_0001.JPG", path(grid, 0));
        assertEquals(View.VISIBLE, border(grid, 0));
    }

    @Test
    public void cardAbove800FilesPagesAtEitherEndOfTheGrid() throws Exception {
        redPhotos(1000);
        PlaybackActivity activity = open(null, "/DCIM/IMG_0999.JPG");
        GridView grid = (GridView) activity.findViewById(R.id.photo_wall);
        // A 1000-file card shows a window of 800, newest first: IMG_0999 down to IMG_0200, since
        // 999 - 799 = 200.
        assertEquals(800, grid.getAdapter().getCount());
        assertEquals("/DCIM/IMG_0200.JPG", path(grid, 799));
        // Select mode clears the selected file's border, also on a cell scrolled away meanwhile.
        grid.setSelection(100);
        shadowOf(Looper.getMainLooper()).idle();
        click(activity, R.id.btn_select);
        grid.setSelection(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, border(grid, 0));

        scrolledTo(grid, 799);
        // Paging forward can't move a whole step past the end, so the window stays full at
        // 200..999 in newest-first order. Its first file is IMG_0799, and IMG_0000 is last.
        waitFor(15, () -> "/DCIM/IMG_0799.JPG".equals(path(grid, 0)));
        assertEquals(800, grid.getAdapter().getCount());
        assertEquals("/DCIM/IMG_0000.JPG", path(grid, 799));

        scrolledTo(grid, 0);
        // Scrolling to the top pages back to the first window, with IMG_0999 first again.
        waitFor(15, () -> "/DCIM/IMG_0999.JPG".equals(path(grid, 0)));
    }

    @Test
    public void emptiedCardsNextPageEmptiesTheGridAndTheVideoStillStaysDrawable() throws Exception {
        redPhotos(900);
        assertTrue(new File(card, "IMG_0898.JPG").delete());
        // IMG_0898 becomes a video, which sits at position 1 after IMG_0899; the tap selects it.
        mp4(new File(card, "IMG_0898.MP4"), 3000, 32, 18);
        PlaybackActivity activity = open(null, "/DCIM/IMG_0899.JPG");
        GridView grid = (GridView) activity.findViewById(R.id.photo_wall);
        // A video's still is its thumbnail.
        waitFor(15, () -> activity.getThreadInfoFromMemoryCache("/DCIM/IMG_0898.MP4") != null);
        tapGrid(grid, 1);
        shadowOf(Looper.getMainLooper()).idle();

        for (File file : card.listFiles()) {
            assertTrue(file.delete());
        }
        // Every card file is deleted, then the next page is loaded from the empty card, which
        // empties the grid.
        scrolledTo(grid, 799);
        waitFor(15, () -> activity.findViewById(R.id.empty_photo_wall).getVisibility() == View.VISIBLE);
        // Drawing the photo view must still succeed after the grid has emptied under the selected
        // video's still.
        activity.findViewById(R.id.playback_photo).draw(new Canvas(Bitmap.createBitmap(64, 36, Bitmap.Config.ARGB_8888)));
    }

    @Test
    public void closingWhileTheCardPreparesAPagePostsNothing() throws Exception {
        redPhotos(801);
        PlaybackActivity activity = open(null, "/DCIM/IMG_0800.JPG");
        // With 801 files, reaching the grid's end starts loading the next page off the main
        // thread.
        scrolledTo((GridView) activity.findViewById(R.id.photo_wall), 799);
        shadowOf(Looper.getMainLooper()).idle();
        activity.finish();
        controller.pause().stop().destroy();
        // The sleep gives that load time to finish after destroy, and the idle runs anything it
        // posted; the test passes if this raises nothing.
        Thread.sleep(1200);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void fullScreenButtonTogglesLandscapeWithPhotoAlone() throws Exception {
        Files.write(new File(card, "IMG_0001.JPG").toPath(), jpeg(Color.RED));
        PlaybackActivity activity = open(null, "/DCIM/IMG_0001.JPG");
        waitFor(15, () -> activity.findViewById(R.id.btn_playback_full_screen).getVisibility() == View.VISIBLE);
        // The manifest keeps the screen in portrait; the host does not apply it by itself.
        int manifest = activity.getPackageManager().getActivityInfo(activity.getComponentName(), 0).screenOrientation;
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, manifest);
        // Applies the manifest's portrait orientation so the toggle starts from it.
        activity.setRequestedOrientation(manifest);
        click(activity, R.id.btn_playback_full_screen);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
        Configuration config = new Configuration(activity.getResources().getConfiguration());
        config.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // Delivering the landscape configuration hides the grid and the controller, leaving the
        // photo alone.
        controller.configurationChange(config);
        assertEquals(View.GONE, activity.findViewById(R.id.photo_wall).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.plackback_controller).getVisibility());

        click(activity, R.id.btn_playback_full_screen);
        // A second press asks for portrait again.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
    }

    @Test
    public void fileListWindowMovesHalfAPageAndStaysFullAtBothEnds() throws Exception {
        for (int i = 0; i < 1300; i++) {
            new File(card, String.format("IMG_%04d.JPG", i)).createNewFile();
        }
        MyCamera camera = connectCamera();
        CameraSetting setting = CameraSetting.getInstance();
        setting.initCameraSetting();
        // 1300 files with a window of 800: previous stays at 0, next moves by 400 to 400, then is
        // capped at 1300 - 800 = 500 and stays there. Previous then moves back to 100, and the
        // next previous is capped at 0.
        String[] expected = {"0 800", "400 800", "500 800", "500 800", "100 800", "0 800"};
        boolean[] next = {false, true, true, true, false, false};
        for (int i = 0; i < expected.length; i++) {
            // Each call returns true even when the window cannot move.
            assertTrue(next[i] ? setting.offsetNextFileList() : setting.offsetPreviousFileList());
            assertEquals(expected[i], camera.getCameraPropertyClint().getCurrentStringPropertyValue(0xD821));
            assertEquals(expected[i].equals("0 800"), setting.isFileListStart());
            assertEquals(expected[i].equals("500 800"), setting.isFileListEnd());
        }

        // 800 files or fewer make one window of all, with no range sent.
        File small = tmp.newFolder("small");
        new File(small, "IMG_0001.JPG").createNewFile();
        System.setProperty("wificam.card", small.getPath());
        // The session is prepared again so the camera reads the new card.
        camera.getSDKsession().prepareSession();
        // With one file, a single window holds it all: a next call succeeds and the window is at
        // both ends.
        assertTrue(setting.offsetNextFileList() && setting.isFileListStart() && setting.isFileListEnd());
        assertEquals("", camera.getCameraPropertyClint().getCurrentStringPropertyValue(0xD821));
    }

    @Test
    public void duplicateNamesGetTheFirstFreeNumber() throws Exception {
        File folder = tmp.newFolder("dup");
        // A free name is returned unchanged.
        assertEquals(new File(folder, "A.JPG"), FileUtil.processDuplicateFile(new File(folder, "A.JPG")));
        new File(folder, "A.JPG").createNewFile();
        new File(folder, "A(1).JPG").createNewFile();
        // With A.JPG and A(1).JPG taken, the first free number is 2, placed before the extension.
        assertEquals(new File(folder, "A(2).JPG"), FileUtil.processDuplicateFile(new File(folder, "A.JPG")));
        new File(folder, "README").createNewFile();
        // A name without an extension gets the number appended at its end.
        assertEquals(new File(folder, "README(1)"), FileUtil.processDuplicateFile(new File(folder, "README")));
    }
}
