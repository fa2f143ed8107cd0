/*
 * Drives the motion feature end to end through AppHost step commands: a generated portrait is
 * picked from the album on the camera screen, cropped and sent to the motion templates. There a
 * non-member is sent to the membership screen, and a member gets a video. The path returned by
 * awaitVideo ties the later checks together: the result screen must carry it, the album copy must
 * match its size, and deleting from the history must remove that file. The second test starts
 * PlayVidActivity directly through Robolectric, with and without its URL extra.
 */
package com.lz.qscanner.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.lz.qscanner.host.AppHost;
import com.obvetro.util.FileUtil;

import org.junit.Test;
import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.videoio.VideoCapture;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

/** Photo motion: a portrait from the album made into a motion video, played, saved, listed and deleted. */
@RunWith(RobolectricTestRunner.class)
public class MotionJobTest {

    @Test
    public void portraitBecomesAMotionVideoForMembers() throws Exception {
        AppHost host = CreativeSteps.toCamera();
        CreativeSteps.cameraPage(host, 1);
        // The picture is handed to the host before ll_gallery is tapped, so the album opened next
        // can offer it as item 0.
        host.step("gallery " + CreativeSteps.portrait("portrait.jpg", 600, 800, 0x88aacc, 0x6688aa));
        host.step("tap ll_gallery");
        host.waitFor(500);
        host.step("item rcv 0");
        host.step("tap tv_confirm");
        host.waitFor(2000);
        host.step("tap ll_ocr");                               // BDCropActivity's "Generate"
        host.waitFor(4000);
        assertTrue(host.top() instanceof MotionActivity);
        assertEquals(2, ((RecyclerView) host.find("pageRecyclerViewH")).getAdapter().getItemCount());  // 3 templates, 2 a page
        assertNotNull(((android.widget.ImageView) host.find("giftView1")).getDrawable());   // its GIF preview

        host.step("tap tv_generate");                          // not a member: the membership screen
        host.waitFor(1000);
        assertTrue(host.top() instanceof MemberActivity);
        // The extra records which feature sent the user to the membership screen; PHOTO_MOTION
        // marks this one.
        assertEquals("PHOTO_MOTION", host.top().getIntent().getStringExtra("EXTRA_STRING_ORDER_FROM"));
        host.step("back");
        host.waitFor(500);

        CreativeSteps.makeMember();
        host.step("tap tv_generate");
        // Blocks for up to 60 seconds until a video is produced and returns its path, which the
        // result screen must then carry as its path extra.
        String video = CreativeSteps.awaitVideo(60000);
        host.waitFor(1000);
        assertTrue(host.top() instanceof MotionResultActivity);
        assertEquals(video, host.top().getIntent().getStringExtra("path"));
        assertMotion(video);
        host.step("tap tv_save");
        host.waitFor(2000);
        // Only .mp4 files count, so other pictures in the album are ignored. Exactly one file,
        // with the same byte length as the generated video, shows that a single full copy was
        // saved.
        File[] saved = FileUtil.getPicturesDir().listFiles((d, n) -> n.endsWith(".mp4"));
        assertEquals(1, saved.length);
        assertEquals(new File(video).length(), saved[0].length());

        host.step("tap ll_back");
        host.waitFor(500);
        host.step("tap ll_finish");                            // the history of motion videos
        host.waitFor(1000);
        assertEquals(1, ((RecyclerView) host.find("rcv")).getAdapter().getItemCount());
        host.step("item rcv 0");
        host.waitFor(1000);
        assertTrue(host.top() instanceof MotionResultActivity);
        // Opened from the history, the result screen hides ll_finish.
        assertFalse(host.top().findViewById(com.lz.qscanner.R.id.ll_finish).isShown());
        host.step("tap ll_back");
        host.waitFor(500);

        host.step("tap tv_subTitle");                          // edit, select all, delete
        host.step("tap tv_select");
        host.step("tap tv_del");
        host.step("tap btn_ok");
        host.waitFor(1000);
        assertEquals(0, ((RecyclerView) host.find("rcv")).getAdapter().getItemCount());
        // Deleting from the history removes the video file itself, not just its row.
        assertFalse(new File(video).exists());
    }

    /** A video of many frames whose picture moves: its first and last frames differ. */
    private static void assertMotion(String path) {
        // The OpenCV Java classes need their native library loaded before any Mat or VideoCapture
        // is created.
        System.loadLibrary("opencv_java4");
        VideoCapture video = new VideoCapture(path);
        assertTrue(video.isOpened());
        Mat frame = new Mat(), first = null, last = null;
        int frames = 0;
        // read reuses the one frame buffer, so first and last keep clones; without them both would
        // share the final frame's data and never differ. frames++ == 0 holds only on the first
        // read.
        while (video.read(frame)) {
            if (frames++ == 0) first = frame.clone();
            last = frame.clone();
        }
        video.release();
        assertTrue("frames: " + frames, frames >= 10);
        Mat diff = new Mat();
        Core.absdiff(first, last, diff);
        // This is the mean absolute difference of the first channel (blue in OpenCV's BGR frames)
        // on a 0 to 255 scale. For example, a mean of 3 fails the check and a mean of 12 passes.
        double change = Core.mean(diff).val[0];
        assertTrue("first to last frame: " + change, change > 5);
    }

    @Test
    public void guideVideoPlaysAndClosesOnTap() throws Exception {
        Intent intent = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), PlayVidActivity.class);
        intent.putExtra("vid_url", "https://res.appfiles.example/video/motion.mp4");
        // setup() runs create, start and resume, so the player is laid out before its visibility
        // is read.
        ActivityController<PlayVidActivity> controller = Robolectric.buildActivity(PlayVidActivity.class, intent).setup();
        PlayVidActivity activity = controller.get();
        assertEquals(View.VISIBLE, activity.videoPlayer.getVisibility());
        // A tap on the root layout closes the player.
        activity.findViewById(com.lz.qscanner.R.id.rl_parent).performClick();
        assertTrue(activity.isFinishing());

        // without a URL the screen closes in onCreate (a phone then skips onStart/onResume)
        PlayVidActivity noUrl = Robolectric.buildActivity(PlayVidActivity.class,
                new Intent(activity, PlayVidActivity.class)).create().get();
        assertTrue(noUrl.isFinishing());
    }
}
