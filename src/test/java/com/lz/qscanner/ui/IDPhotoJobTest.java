/*
 * Drives the ID-photo feature through AppHost, whose step() runs scripted taps, list picks and
 * queued camera or album pictures, and whose top() is the current activity. The first test is one
 * ordered flow: size, camera portrait, face rectangle, result screen, saving as non-member then
 * member, an album portrait, a recoloured background photo and reopening history. Later checks
 * depend on the history file and membership state earlier steps leave, so steps cannot be
 * reordered freely. The second test checks the message when no person is found.
 */
package com.lz.qscanner.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.RectF;
import android.widget.ImageView;
import android.widget.TextView;

import com.lz.qscanner.host.AppHost;
import com.lz.qscanner.model.IdPhoto;
import com.obvetro.util.FileUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.List;

/** ID photo: from the camera's ID-photo sizes, portraits from the camera app and the album, cropped round
 * their faces, segmented, saved, and reopened from the history. */
@RunWith(RobolectricTestRunner.class)
public class IDPhotoJobTest {

    @Test
    public void portraitsBecomeIdPhotosThatAreSavedAndReopenFromHistory() throws Exception {
        AppHost host = CreativeSteps.toCamera();
        CreativeSteps.cameraPage(host, 0);
        host.step("item rcv_idPhoto 1");                       // 2 inch
        assertEquals("2 inch", ((TextView) host.find("tv_sizeName")).getText().toString());
        host.step("tap ll_share");                             // nothing to share yet
        host.waitFor(500);
        // The 500 ms wait lets the toast post before lastToast reads it.
        assertEquals("Choose a portrait photo first", CreativeSteps.lastToast());

        // The camera step queues a 600×800 portrait from CreativeSteps.portrait that the next
        // "Take a photo" choice returns.
        host.step("camera " + CreativeSteps.portrait("portrait.jpg", 600, 800, 0x88aacc, 0x6688aa));
        host.step("tap btn_select");
        host.step("taptext Take a photo");
        host.waitFor(1000);
        assertTrue(host.top() instanceof CropActivity);
        // The rectangle travels as the crop screen's "rectf" extra; the check below only needs it
        // to straddle x=300, half the 600-pixel width, and end below y=700.
        RectF face = host.top().getIntent().getParcelableExtra("rectf");   // the Haar cascade found the face
        assertNotNull(face);
        assertTrue(face.left < 300 && face.right > 300 && face.bottom > 700);

        host.step("tap btn_ok");
        host.waitFor(8000);                                    // segmented by the server, rendered red
        assertTrue(host.top() instanceof IDPhotoActivity);
        ImageView pic = (ImageView) host.find("iv_pic");
        // The picture keeps the chosen size's proportion: width over height must be 700/980, about
        // 0.714, within 0.01.
        assertEquals(700f / 980f, pic.getLayoutParams().width / (float) pic.getLayoutParams().height, 0.01f);
        // History is a serialized list in the file idPhoto of the external idPhoto folder; one
        // confirmed portrait gives one entry.
        List<IdPhoto> history = (List<IdPhoto>) FileUtil.readObjectFile(new File(FileUtil.getExternalFilesSubDir("idPhoto"), "idPhoto"));
        assertEquals(1, history.size());
        assertEquals(1, history.get(0).getType());

        host.step("tap btn_save");                             // a non-member: the membership screen, nothing saved
        host.waitFor(2000);
        assertTrue(host.top() instanceof MemberActivity);
        assertEquals("IDPHOTO", host.top().getIntent().getStringExtra("EXTRA_STRING_ORDER_FROM"));
        // No .jpg in the pictures folder shows the non-member save wrote nothing.
        assertEquals(0, FileUtil.getPicturesDir().list((d, n) -> n.endsWith(".jpg")).length);
        host.step("back");
        host.waitFor(500);

        // After makeMember the same save button writes, so exactly one .jpg must appear.
        CreativeSteps.makeMember();
        host.step("tap v_blue");
        host.waitFor(3000);
        host.step("tap btn_save");
        host.waitFor(3000);
        assertEquals(1, FileUtil.getPicturesDir().list((d, n) -> n.endsWith(".jpg")).length);

        host.step("tap ll_size");                              // 1 inch, then another portrait from the album
        host.step("item rcv 0");
        host.waitFor(2000);
        host.step("gallery " + CreativeSteps.portrait("album.jpg", 900, 1200, 0xcfd8c0, 0xa0b090));
        host.step("tap btn_select");
        host.step("taptext Choose from album");
        host.waitFor(500);
        host.step("item rcv 0");
        host.step("tap tv_confirm");
        host.waitFor(1000);
        assertNotNull(host.top().getIntent().getParcelableExtra("rectf"));
        host.step("tap btn_ok");
        host.waitFor(8000);
        history = (List<IdPhoto>) FileUtil.readObjectFile(new File(FileUtil.getExternalFilesSubDir("idPhoto"), "idPhoto"));
        // A count of two shows the album portrait was added beside the first entry.
        assertEquals(2, history.size());

        // "Background photo": a portrait on a pale plain wall keeps its face and hair, only the wall takes the colour
        host.step("gallery " + CreativeSteps.portrait("wall.jpg", 600, 800, 0xf0dccd, 0xf0dccd));
        host.step("tap btn_changeBg");
        host.waitFor(500);
        host.step("item rcv 0");
        host.step("tap tv_confirm");
        host.waitFor(5000);
        // The corner pixel (10,10) must match colorForIndex in RGB only, red at index 0, blue at
        // 1, white at 2; skin at (300,330) must stay near red 225 and blue 150 within 12, and hair
        // at (300,160) below 70, so the colour stayed off the person.
        for (String swatch : new String[] {"v_red", "v_white", "v_blue"}) {
            host.step("tap " + swatch);
            host.waitFor(4000);
            android.graphics.Bitmap result = ((android.graphics.drawable.BitmapDrawable) ((ImageView) host.find("iv_pic")).getDrawable()).getBitmap();
            int colour = IDPhotoActivity.colorForIndex(swatch.equals("v_red") ? 0 : swatch.equals("v_blue") ? 1 : 2);
            assertEquals(swatch + " wall", colour & 0xffffff, result.getPixel(10, 10) & 0xffffff);
            int skin = result.getPixel(300, 330), hair = result.getPixel(300, 160);
            assertEquals(swatch + " face", 225, android.graphics.Color.red(skin), 12);
            assertEquals(swatch + " face", 150, android.graphics.Color.blue(skin), 12);
            assertTrue(swatch + " hair", android.graphics.Color.red(hair) < 70 && android.graphics.Color.blue(hair) < 70);
        }

        host.step("tap ll_his");
        host.waitFor(1000);
        // Index 1 holding the 2 inch entry means the list shows newer entries first.
        host.step("item rcv 1");                               // the first entry still opens with its picture
        host.waitFor(3000);
        assertTrue(host.top() instanceof IDPhotoActivity);
        assertEquals("2 inch", ((TextView) host.find("tv_sizeName")).getText().toString());   // as the entry was made
        assertNotNull(((ImageView) host.find("iv_pic")).getDrawable());
        assertTrue(host.find("btn_save").isShown());
    }

    @Test
    public void aPictureWithoutAPersonGetsTheNoFaceMessage() throws Exception {
        AppHost host = CreativeSteps.toCamera();
        CreativeSteps.cameraPage(host, 0);
        host.step("item rcv_idPhoto 0");
        // CreativeSteps.page builds the picture without a person that the camera step returns.
        host.step("camera " + CreativeSteps.page("no_person.jpg", "Minutes", 0));
        host.step("tap btn_select");
        host.step("taptext Take a photo");
        host.waitFor(1000);
        host.step("tap btn_ok");
        host.waitFor(8000);                                    // the server finds no person
        // The failure shows in tv_message while IDPhotoActivity stays on top.
        assertEquals("No face was detected", ((TextView) host.find("tv_message")).getText().toString());
        assertTrue(host.top() instanceof IDPhotoActivity);
    }
}
