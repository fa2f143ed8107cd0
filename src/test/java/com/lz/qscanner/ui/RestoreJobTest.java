/*
 * Takes a picture from the album on the camera's page 2 and opens the restore screen from the crop
 * screen. It waits for the result screen and checks the restored file and the before/after view. A
 * non-member's save opens the membership screen and writes no JPEG; after makeMember the save
 * writes exactly one. Finishing returns to the crop screen, and the restore history then lists
 * that single result, which reopens on the same new path.
 */
package com.lz.qscanner.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import androidx.recyclerview.widget.RecyclerView;

import com.lz.qscanner.host.AppHost;
import com.lz.qscanner.model.OldRestore;
import com.obvetro.util.FileUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/** Old-photo restore: a photo from the album restored by the server, compared, saved and reopened from history. */
@RunWith(RobolectricTestRunner.class)
public class RestoreJobTest {

    @Test
    public void oldPhotoIsRestoredSavedByMembersAndListed() throws Exception {
        AppHost host = CreativeSteps.toCamera();
        CreativeSteps.cameraPage(host, 2);
        host.step("gallery " + CreativeSteps.portrait("old.jpg", 900, 1200, 0xcfd8c0, 0xa0b090));
        host.step("tap ll_gallery");
        host.waitFor(500);
        // The only gallery picture, at index 0, is picked.
        host.step("item rcv 0");
        host.step("tap tv_confirm");
        host.waitFor(2000);
        host.step("tap ll_ocr");                               // BDCropActivity's "Restore"
        host.waitFor(2000);
        assertTrue(host.top() instanceof OldRestoreActivity);
        host.step("tap tv_generate");
        // Up to 8 s for the server result.
        host.waitFor(8000);
        assertTrue(host.top() instanceof RestoreResultActivity);
        OldRestore restored = (OldRestore) host.top().getIntent().getSerializableExtra("oldRestore");
        // The restored file must exist and be non-empty.
        assertTrue(new File(restored.getNewPath()).length() > 0);
        assertTrue(host.find("ivPicContract").isShown());      // before / after comparison
        assertFalse(host.top().findViewById(com.lz.qscanner.R.id.tv_share).isShown());  // this build is an "other package"

        host.step("tap tv_save");                              // not a member: the membership screen, nothing saved
        host.waitFor(1000);
        assertTrue(host.top() instanceof MemberActivity);
        // Nothing reaches the pictures folder for a non-member.
        assertEquals(0, FileUtil.getPicturesDir().list((d, n) -> n.endsWith(".jpg")).length);
        host.step("back");
        host.waitFor(500);
        CreativeSteps.makeMember();
        host.step("tap tv_save");
        host.waitFor(2000);
        // The member's save writes one JPEG.
        assertEquals(1, FileUtil.getPicturesDir().list((d, n) -> n.endsWith(".jpg")).length);

        host.step("tap ll_finish");                            // done: the result and the restore screen close
        host.waitFor(500);
        assertTrue(host.top() instanceof BDCropActivity);
        host.step("tap ll_ocr");
        host.waitFor(2000);
        host.step("tap ll_finish");                            // the restore history
        host.waitFor(1000);
        // The history holds exactly the one restore made above.
        assertEquals(1, ((RecyclerView) host.find("rcv")).getAdapter().getItemCount());
        host.step("item rcv 0");
        host.waitFor(1000);
        assertTrue(host.top() instanceof RestoreResultActivity);
        // The reopened result points at the same restored file.
        assertEquals(restored.getNewPath(), ((OldRestore) host.top().getIntent().getSerializableExtra("oldRestore")).getNewPath());
    }
}
