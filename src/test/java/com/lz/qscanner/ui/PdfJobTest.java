package com.lz.qscanner.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import androidx.recyclerview.widget.RecyclerView;

import com.itextpdf.text.PageSize;
import com.lowagie.text.pdf.PdfDictionary;
import com.lowagie.text.pdf.PdfName;
import com.lowagie.text.pdf.PdfReader;
import com.lz.qscanner.host.AppHost;
import com.obvetro.util.FileUtil;
import com.obvetro.util.PdfExporter;
import com.obvetro.util.ScannerApiClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/** PDF export: the camera strip's pages shared as one PDF through the preview screen. */
@RunWith(RobolectricTestRunner.class)
public class PdfJobTest {

    @Test
    public void stripPagesAreExportedAsOnePdf() throws Exception {
        AppHost host = CreativeSteps.toCamera();
        CreativeSteps.cameraPage(host, 4);                     // batch
        host.step("gallery " + CreativeSteps.page("p1.jpg", "Page One", 3) + " " + CreativeSteps.page("p2.jpg", "Page Two", -4));
        for (int i = 0; i < 2; i++) {
            host.step("tap ll_gallery");
            host.waitFor(500);
            host.step("item rcv " + i);
            host.step("tap tv_confirm");
            host.waitFor(3000);
        }
        host.step("tap ll_more");
        host.step("taptext Share");
        host.step("taptext Share as PDF");                     // PDF sharing is for members (ADR_PDF_IS_VIP)
        host.waitFor(1000);
        assertTrue(host.top() instanceof MemberActivity);
        assertEquals("SHARE_PDF", host.top().getIntent().getStringExtra("EXTRA_STRING_ORDER_FROM"));
        host.step("back");
        host.waitFor(500);

        CreativeSteps.makeMember();
        host.step("tap ll_more");
        host.step("taptext Share");
        String name = ((android.widget.TextView) host.find("tv_name")).getText().toString();
        host.step("taptext Share as PDF");
        host.waitFor(3000);
        assertTrue(host.top() instanceof PdfActivity);
        assertEquals(2, ((RecyclerView) host.find("rcv")).getAdapter().getItemCount());   // a preview card a page
        assertFalse(host.top().findViewById(com.lz.qscanner.R.id.ll_water).isShown());   // no watermark for a member

        host.step("tap ll_menu");
        host.waitFor(6000);
        File[] pdfs = FileUtil.getExternalFilesSubDir(".pdf").listFiles();
        assertEquals(1, pdfs.length);
        assertEquals(name + ".pdf", pdfs[0].getName());         // under the name the share sheet showed
        PdfReader reader = new PdfReader(pdfs[0].getPath());
        assertEquals(2, reader.getNumberOfPages());
        for (int page = 1; page <= 2; page++) {
            assertEquals(PageSize.A4.getHeight(), reader.getPageSize(page).getHeight(), 1f);
            assertEquals(1, images(reader, page));              // the page's picture, no watermark
        }
        reader.close();
        assertTrue(host.findText("Save to device").isShown());   // then shared or saved
    }

    /**
     * The non-member export of the builds that are not an "other package" (this one is, so its screens never take this
     * branch): each page gets the QR-code and text watermarks that sys-params name.
     */
    @Test
    public void nonMemberPdfCarriesTheWatermarks() throws Exception {
        AppHost.start();
        ScannerApiClient.getInstance().loadSysParams(new ArrayList<>(), false);   // as the app start does: names the watermark files
        File pdf = new File(FileUtil.getExternalFilesSubDir(".pdf"), "water.pdf");
        PdfExporter.writePdfWithWatermarks(pdf, Arrays.asList(new File(CreativeSteps.page("p1.jpg", "Page One", 0)),
                new File(CreativeSteps.page("p2.jpg", "Page Two", 0))), PageSize.A4);
        PdfReader reader = new PdfReader(pdf.getPath());
        assertEquals(2, reader.getNumberOfPages());
        assertTrue(images(reader, 2) >= 3);                    // the page, the text and the code (with their masks)
        reader.close();
    }

    private static int images(PdfReader reader, int page) {
        PdfDictionary resources = reader.getPageN(page).getAsDict(PdfName.RESOURCES);
        return resources.getAsDict(PdfName.XOBJECT).size();
    }
}
