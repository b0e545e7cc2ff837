/*
 * Robolectric tests of the local playback screen, run against real files written into a folder
 * under external storage. setUp marks storage as mounted and creates the folder before each test.
 * Each test writes JPG or MP4 files, opens the activity, and waits for the grid to fill. It then
 * checks the list order, thumbnail and frame pixels, select-mode deletion, and the empty view.
 * Every expected list is in descending name order, so the highest-numbered file is row 0 and is
 * the one shown large.
 */
package com.solririo.browningtrailcam.defenderapp.activity;

import static com.solririo.browningtrailcam.defenderapp.JobTestSupport.jpeg;
import static com.solririo.browningtrailcam.defenderapp.JobTestSupport.mp4;
import static com.solririo.browningtrailcam.defenderapp.JobTestSupport.resetApp;
import static com.solririo.browningtrailcam.defenderapp.JobTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;
import com.solririo.browningtrailcam.defenderapp.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Native graphics mode gives bitmaps real pixels, which center() reads to tell the decoded images
 * apart by colour.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LocalPlaybackActivityTest {
    /**
     * This is the folder the activity is expected to list. setUp creates it fresh for each test.
     */
    private File folder;

    @Before
    public void setUp() throws Exception {
        resetApp();
        // Storage must report mounted before the folder is created and files are written to it.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Context context = RuntimeEnvironment.getApplication();
        // The folder is named by the app_name string resource, under the external storage root.
        // mkdirs does nothing if the folder already exists.
        folder = new File(Environment.getExternalStorageDirectory(), context.getString(R.string.app_name));
        folder.mkdirs();
    }

    /**
     * Reads the middle pixel of the bitmap Glide loaded; for a 32x18 frame that is pixel (16, 9).
     * The cast throws if the view still holds any other drawable, so callers first wait for a
     * GlideBitmapDrawable.
     */
    private static int center(ImageView view) {
        Bitmap bitmap = ((GlideBitmapDrawable) view.getDrawable()).getBitmap();
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    /**
     * Collects each grid item's file name in adapter order. The adapter is null-checked on every
     * pass, so an unset adapter gives an empty list.
     */
    private static List<String> names(GridView grid) {
        List<String> names = new ArrayList<>();
        for (int i = 0; grid.getAdapter() != null && i < grid.getAdapter().getCount(); i++) {
            names.add(((File) grid.getAdapter().getItem(i)).getName());
        }
        return names;
    }

    @Test
    public void localPlaybackFromMainScreenListsDownloadsWithThumbnailsAndShowsPhoto() throws Exception {
        Files.write(new File(folder, "IMG_0001.JPG").toPath(), jpeg(Color.BLUE));
        Files.write(new File(folder, "IMG_0002.JPG").toPath(), jpeg(Color.RED));
        Files.write(new File(folder, "notes.txt").toPath(), new byte[]{1});
        Intent intent = PlaybackActivityTest.chooseFromMainScreen(R.id.btn_local_playback, LocalPlaybackActivity.class);
        LocalPlaybackActivity activity = Robolectric.buildActivity(LocalPlaybackActivity.class, intent).setup().get();
        GridView grid = (GridView) activity.findViewById(R.id.photo_wall);
        ImageView photo = (ImageView) activity.findViewById(R.id.playback_photo);
        // notes.txt is not listed, so two rows means both JPGs are in. The wait also covers the
        // second row's thumbnail and the large photo both finishing their Glide loads.
        waitFor(15, () -> grid.getChildCount() == 2
                && grid.getChildAt(1).findViewById(R.id.photo_playback) instanceof ImageView
                && ((ImageView) grid.getChildAt(1).findViewById(R.id.photo_playback)).getDrawable() instanceof GlideBitmapDrawable
                && photo.getDrawable() instanceof GlideBitmapDrawable);
        // With descending names, IMG_0002 (red) is row 0 and IMG_0001 (blue) is row 1. That is why
        // the blue check reads child 1.
        assertEquals(Arrays.asList("IMG_0002.JPG", "IMG_0001.JPG"), names(grid));
        assertTrue(Color.blue(center((ImageView) grid.getChildAt(1).findViewById(R.id.photo_playback))) > 200);
        // The large photo shows the first listed file, IMG_0002, which was written red.
        assertTrue(Color.red(center(photo)) > 200);
        assertEquals("IMG_0002.JPG", ((TextView) activity.findViewById(R.id.txt_filename)).getText().toString());

        // Started in portrait as the manifest says (the host does not apply it), full screen turns it.
        activity.setRequestedOrientation(activity.getPackageManager().getActivityInfo(activity.getComponentName(), 0).screenOrientation);
        activity.findViewById(R.id.btn_playback_full_screen).performClick();
        // Runs the posted work from the click so the orientation request is applied before it is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
    }

    /**
     * Opens the activity with a plain intent of its own, not through the main screen's chooser.
     */
    private static LocalPlaybackActivity open() {
        return Robolectric.buildActivity(LocalPlaybackActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), LocalPlaybackActivity.class)).setup().get();
    }

    @Test
    public void videoShowsFrameAndPlayButtonOpeningLocalVideoActivity() throws Exception {
        File video = new File(folder, "VID_0002.MP4");
        mp4(video, 2000, 32, 18);
        Files.write(new File(folder, "IMG_0001.JPG").toPath(), jpeg(Color.RED));
        // The host's video decoder gives this frame for the video.
        Bitmap frame = Bitmap.createBitmap(32, 18, Bitmap.Config.ARGB_8888);
        frame.eraseColor(Color.GREEN);
        // Maps every file descriptor the retriever is given to the key "video". The frame
        // registered under that key is then returned whichever descriptor the activity opens.
        DataSource.setFileDescriptorTransform((fd, offset) -> "video");
        ShadowMediaMetadataRetriever.addFrame(DataSource.toDataSource("video"), 1, frame);
        // VID_0002 sorts above IMG_0001, so the video is the item shown first.
        LocalPlaybackActivity activity = open();
        View play = activity.findViewById(R.id.btn_play_local);
        // The play button only becomes visible for a video item, so its visibility marks the video
        // as loaded.
        waitFor(15, () -> play.getVisibility() == View.VISIBLE);
        // The large view holds the green frame from the retriever, not anything decoded from the
        // MP4 bytes.
        assertTrue(Color.green(center((ImageView) activity.findViewById(R.id.playback_photo))) > 200);
        play.performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // The play click passes the video's absolute path under the extra key "file path".
        assertEquals(video.getAbsolutePath(), intent.getStringExtra("file path"));

        // Feeds the same intent into the video screen to check that the path reaches its VideoView
        // and playback is started.
        LocalVideoActivity player = Robolectric.buildActivity(LocalVideoActivity.class, intent).setup().get();
        ShadowVideoView videoView = shadowOf((VideoView) player.findViewById(R.id.local_video_view));
        assertEquals(video.getAbsolutePath(), videoView.getVideoPath());
        assertEquals(ShadowVideoView.START, videoView.getCurrentVideoState());
    }

    /**
     * The position doubles as the item id. The child index matches the position only while the
     * grid is scrolled to the top.
     */
    private static void tapGrid(GridView grid, int position) {
        grid.performItemClick(grid.getChildAt(position), position, position);
    }

    /**
     * Opens the operation list, picks its first entry, then confirms with the positive button. The
     * idles let each dialog show before getLatestDialog reads it. The last click is not idled, so
     * callers wait for the list to shrink themselves.
     */
    private static void delete(LocalPlaybackActivity activity) {
        activity.findViewById(R.id.btn_operation).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /**
     * Returns the visibility of the row's border view, which these tests use to tell whether a row
     * is marked.
     */
    private static int border(GridView grid, int position) {
        return grid.getChildAt(position).findViewById(R.id.photo_boarder).getVisibility();
    }

    @Test
    public void selectModeDeleteRemovesFilesAndKeepsFailuresSelected() throws Exception {
        for (int i = 1; i <= 4; i++) {
            Files.write(new File(folder, "IMG_000" + i + ".JPG").toPath(), jpeg(Color.RED));
        }
        LocalPlaybackActivity activity = open();
        GridView grid = (GridView) activity.findViewById(R.id.photo_wall);
        waitFor(15, () -> grid.getChildCount() == 4);
        // Outside select mode, the first row's border is visible as the current item.
        assertEquals(View.VISIBLE, border(grid, 0));
        activity.findViewById(R.id.btn_select).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Entering select mode clears that border until rows are tapped.
        assertEquals(View.GONE, border(grid, 0));
        // Rows 0 and 1 hold IMG_0004 and IMG_0003 under descending order, so those are the two
        // deleted.
        tapGrid(grid, 0);
        tapGrid(grid, 1);
        delete(activity);
        waitFor(15, () -> grid.getAdapter().getCount() == 2);
        assertFalse(new File(folder, "IMG_0004.JPG").exists());
        assertFalse(new File(folder, "IMG_0003.JPG").exists());
        assertEquals(Arrays.asList("IMG_0002.JPG", "IMG_0001.JPG"), names(grid));

        // A file that cannot be deleted stays listed and selected.
        activity.findViewById(R.id.btn_select).performClick();
        // After the first delete, rows 0 and 1 are IMG_0002 and IMG_0001.
        tapGrid(grid, 0);
        tapGrid(grid, 1);
        // Removing IMG_0001 beforehand makes the app's own delete of it fail.
        assertTrue(new File(folder, "IMG_0001.JPG").delete());
        delete(activity);
        waitFor(15, () -> grid.getAdapter().getCount() == 1);
        assertFalse(new File(folder, "IMG_0002.JPG").exists());
        assertEquals(Arrays.asList("IMG_0001.JPG"), names(grid));
        shadowOf(Looper.getMainLooper()).idle();
        // The row that failed to delete keeps its border, which shows it is still selected.
        assertEquals(View.VISIBLE, border(grid, 0));
    }

    @Test
    public void deletingTheFilesAtTheGridsEndSelectsTheNewLastFile() throws Exception {
        for (int i = 0; i < 40; i++) {
            // Makes 40 empty files, IMG_0000 to IMG_0039. Under descending order, position p holds
            // IMG_(39 - p).
            new File(folder, String.format("IMG_%04d.JPG", i)).createNewFile();
        }
        LocalPlaybackActivity activity = open();
        GridView grid = (GridView) activity.findViewById(R.id.photo_wall);
        waitFor(15, () -> grid.getChildCount() > 0);
        // Scrolls to the last position. first > 0 then proves that the deleted rows run to the
        // grid's end and not from its top.
        grid.setSelection(39);
        shadowOf(Looper.getMainLooper()).idle();
        int first = grid.getFirstVisiblePosition();
        assertTrue(first > 0);

        activity.findViewById(R.id.btn_select).performClick();
        for (int i = first; i < 40; i++) {
            // Children are numbered from the first visible position, so position i is child i -
            // first.
            grid.performItemClick(grid.getChildAt(i - first), i, i);
        }
        delete(activity);
        waitFor(15, () -> grid.getAdapter().getCount() == first);
        // The new last position is first - 1, which holds IMG_(40 - first). For example, first =
        // 20 deletes positions 20 to 39 and selects IMG_0020.
        assertEquals(String.format("IMG_%04d.JPG", 40 - first),
                ((TextView) activity.findViewById(R.id.txt_filename)).getText().toString());
    }

    @Test
    public void emptyFolderShowsEmptyView() throws Exception {
        LocalPlaybackActivity activity = open();
        // Waits for the latest dialog shown during opening to close, so the views are checked
        // after loading ends.
        waitFor(15, () -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.empty_photo_wall).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.plackback_controller).getVisibility());
    }

    @Test
    public void onlyJpgAndMp4NamesCountAsPhotoOrVideo() throws Exception {
        // Only .JPG and .MP4 names count, in either case. .png, .txt, .JPEG and .mov stay out,
        // which leaves four rows.
        for (String name : new String[]{"A.JPG", "B.jpg", "C.MP4", "D.mp4", "E.png", "F.txt", "G.JPEG", "H.mov"}) {
            new File(folder, name).createNewFile();
        }
        LocalPlaybackActivity activity = open();
        GridView grid = (GridView) activity.findViewById(R.id.photo_wall);
        waitFor(15, () -> grid.getChildCount() == 4);
        // Descending name order puts both videos (D, C) above both photos (B, A).
        assertEquals(Arrays.asList("D.mp4", "C.MP4", "B.jpg", "A.JPG"), names(grid));
        for (int i = 0; i < 4; i++) {
            // Only the first two rows, the MP4 files, show the video icon.
            assertEquals(i < 2 ? View.VISIBLE : View.GONE, grid.getChildAt(i).findViewById(R.id.ic_video).getVisibility());
        }
    }
}
