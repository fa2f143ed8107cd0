package com.lz.qscanner.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.lz.qscanner.R;
import com.lz.qscanner.host.AppHost;
import com.lz.qscanner.model.ScanProcess;
import com.lz.qscanner.model.UserInfo;
import com.obvetro.util.AppPrefs;
import com.obvetro.util.ScannerApiClient;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/** Cloud sync and the cloud recycle bin, with the stand-in server as the cloud. */
@RunWith(RobolectricTestRunner.class)
public class CloudJobsTest {

    /** From the start: auto-sync turned on in Settings, two pages scanned and uploaded, the server list merged, a rename and a delete pushed. */
    @Test
    public void cloudSync() throws Exception {
        emptyCloud();
        AppPrefs.getInstance().putBoolean("KEY_BOL_AUTO_SYN", false);
        AppHost host = EditorSteps.toCamera();
        host.step("tap rl_wo");
        host.step("taptext Settings");
        host.step("tap customToggleButton");
        host.step("tap btn_ok");
        assertTrue(AppPrefs.getInstance().getBoolean("KEY_BOL_AUTO_SYN"));
        host.step("back");
        host.step("back");
        host.waitFor(500);
        EditorSteps.batchScan(host, EditorSteps.page("j18_s1.jpg", "Synced one", 4), EditorSteps.page("j18_s2.jpg", "Synced two", 9));
        host.waitFor(3000);

        // uploaded: each page has a server entry whose image the CDN serves
        List<ScanProcess> local = pages();
        assertEquals(2, local.size());
        ScannerApiClient api = ScannerApiClient.getInstance();
        List<ScanProcess> server = api.listFiles("0");
        for (ScanProcess p : local) {
            assertTrue(p.serverId > 0);
            assertTrue(p.fileUrl, p.fileUrl.startsWith("http://cdn.app-server.example/scanner/PICSTORE/"));
            assertNotNull(byServerId(server, p.serverId));
            assertTrue(fetch(p.fileUrl) > 1000);
        }

        // another device adds a page and renames one of ours; opening the folder merges both
        UserInfo acc = api.loadAccount(new ArrayList<>(), false);
        JSONObject added = new JSONObject(api.postJson("https://app-server.example/api/file-stores", new JSONObject()
                .put("user", new JSONObject().put("id", acc.userId)).put("parentId", 0).put("name", "From the tablet")
                .put("directory", 0).put("fileUrl", local.get(0).fileUrl).put("fileSize", 10).toString(), null, "utf-8"));
        Thread.sleep(1100);                                  // the server's times are in seconds
        api.sendRequest("https://app-server.example/api/file-stores", new JSONObject().put("id", local.get(1).serverId)
                .put("name", "Renamed on the tablet").toString(), "utf-8", "PUT");
        host.step("tap iv_dir");
        host.waitFor(3000);
        List<String> names = FolderJobsTest.names(host);
        assertTrue(names.toString(), names.contains("From the tablet"));
        assertTrue(names.toString(), names.contains("Renamed on the tablet"));
        assertEquals(1, FolderJobsTest.rows("serverId=" + added.getLong("id")));

        // renamed here while offline (not pushed) and on the tablet too: the tablet's name wins, this one is kept as a conflict copy
        ScanProcess first = FolderJobsTest.load("serverId=" + local.get(0).serverId);
        com.lz.qscanner.database.FileDao dao = new com.lz.qscanner.database.FileDao(RuntimeEnvironment.getApplication());
        dao.open();
        android.content.ContentValues offline = new android.content.ContentValues();
        offline.put("name", "Edited offline");
        offline.put("pushed", 0);
        offline.put("updateTime", System.currentTimeMillis());
        dao.updateById(offline, first.processId);
        dao.close();
        Thread.sleep(1100);
        api.sendRequest("https://app-server.example/api/file-stores", new JSONObject().put("id", local.get(0).serverId)
                .put("name", "Edited on the tablet").toString(), "utf-8", "PUT");
        // and puts another picture into its own page, which has no handle file here: the download becomes its original
        api.sendRequest("https://app-server.example/api/file-stores", new JSONObject().put("id", added.getLong("id"))
                .put("fileUrl", local.get(1).fileUrl).toString(), "utf-8", "PUT");
        host.step("tap iv_return");
        host.waitFor(500);
        host.step("tap iv_dir");
        host.waitFor(4000);
        names = FolderJobsTest.names(host);
        assertTrue(names.toString(), names.contains("Edited on the tablet"));
        assertTrue(names.toString(), names.contains("Conflict-Edited offline"));
        assertNotNull(byName(api.listFiles("0"), "Conflict-Edited offline"));
        assertEquals(fetch(local.get(1).fileUrl), new java.io.File(FolderJobsTest.load("serverId=" + added.getLong("id")).originPath).length());

        // a rename and a delete made here reach the server
        int renamed = names.indexOf("Renamed on the tablet");
        FolderJobsTest.row(host, renamed).performLongClick();
        host.settle();
        host.step("item lv_menu 1");
        host.step("type et_input Signed copy");
        host.step("tap tv_ok");
        host.waitFor(1500);
        assertEquals("Signed copy", byServerId(api.listFiles("0"), local.get(1).serverId).name);
        // an edit saved in the editor (its FileDao.updateHandled, then ACTION_HAS_HANDLED as it closes) is uploaded again
        ScanProcess page = FolderJobsTest.load("serverId=" + local.get(1).serverId);
        String oldUrl = page.fileUrl;
        dao.open();
        dao.updateHandled(page);
        dao.close();
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("ACTION_HAS_HANDLED"));
        host.waitFor(4000);
        ScanProcess edited = FolderJobsTest.load("serverId=" + local.get(1).serverId);
        assertFalse(oldUrl.equals(edited.fileUrl));
        assertEquals(edited.fileUrl, byServerId(api.listFiles("0"), local.get(1).serverId).fileUrl);

        FolderJobsTest.row(host, FolderJobsTest.names(host).indexOf("From the tablet")).performLongClick();
        host.settle();
        host.step("item lv_menu 0");
        host.step("tap btn_ok");
        host.waitFor(1500);
        assertNull(byServerId(api.listFiles("0"), added.getLong("id")));
        assertNotNull(byServerId(api.searchRecoverFiles(""), added.getLong("id")));
        assertEquals(0, FolderJobsTest.rows("serverId=" + added.getLong("id")));
    }

    /** The bin lists the server's deleted pages with thumbnails; recovering is for members only; delete for good empties it. */
    @Test
    public void recycleBin() throws Exception {
        emptyCloud();
        AppHost host = EditorSteps.toCamera();
        AppPrefs.getInstance().putBoolean("KEY_BOL_AUTO_SYN", true);
        EditorSteps.batchScan(host, EditorSteps.page("j18_r1.jpg", "Binned one", 4), EditorSteps.page("j18_r2.jpg", "Binned two", 9));
        host.waitFor(3000);
        List<ScanProcess> local = pages();
        host.step("tap iv_dir");
        host.waitFor(1500);
        host.step("tap iv_select");
        host.step("item rcv 0");
        host.step("item rcv 1");
        host.step("tap tv_del");
        host.step("tap btn_ok");
        host.waitFor(1500);
        assertEquals(0, pages().size());

        host.step("tap iv_recover");
        host.waitFor(2000);
        assertTrue(host.top() instanceof RecoverActivity);
        RecyclerView rcv = (RecyclerView) host.find("rcv");
        assertEquals(2, rcv.getAdapter().getItemCount());
        ImageView thumb = FolderJobsTest.row(host, 0).findViewById(R.id.iv_pic);
        assertTrue(thumb.getDrawable() instanceof BitmapDrawable);

        host.step("tap tv_subTitle");                        // select all
        assertEquals("2 selected", FolderJobsTest.text(host, "tv_title"));
        host.step("tap tv_recover");                         // not a member: the membership screen
        assertTrue(host.top() instanceof MemberActivity);
        host.waitFor(1500);
        host.step("back");
        assertTrue(host.top() instanceof RecoverActivity);
        assertEquals(0, pages().size());

        CreativeSteps.makeMember();                          // test-only: the account becomes a member
        host.step("item rcv 1");                             // keep one page selected
        assertEquals("1 selected", FolderJobsTest.text(host, "tv_title"));
        host.step("tap tv_recover");
        host.waitFor(2000);
        assertEquals(1, rcv.getAdapter().getItemCount());
        assertEquals(1, pages().size());
        ScanProcess back = pages().get(0);
        assertTrue(new java.io.File(back.originPath).length() > 1000);

        FolderJobsTest.row(host, 0).performLongClick();
        host.settle();
        host.step("item rcv 0");
        host.step("tap tv_del");                             // for good
        host.waitFor(1500);
        assertEquals(0, rcv.getAdapter().getItemCount());
        assertNull(ScannerApiClient.getInstance().searchRecoverFiles(""));
        assertTrue(local.size() == 2);
    }

    // ---- helpers ----

    /**
     * Empties this device's cloud before the app starts: the stand-in server lives as long as the test JVM, and every
     * test's app registers the same device account, so pages another test uploaded would otherwise merge in.
     */
    static void emptyCloud() throws Exception {
        Class.forName("com.lz.qscanner.server.StubServer").getMethod("start").invoke(null);
        ScannerApiClient api = ScannerApiClient.getInstance();
        UserInfo acc = null;
        for (int i = 0; i < 20 && acc == null; i++) acc = api.loadAccount(new ArrayList<>(), false);
        StringBuilder ids = new StringBuilder();
        for (ScanProcess p : api.listFiles("0")) ids.append(ids.length() > 0 ? "," : "").append(p.serverId);
        List<ScanProcess> bin = api.searchRecoverFiles("");
        if (bin != null) for (ScanProcess p : bin) ids.append(ids.length() > 0 ? "," : "").append(p.serverId);
        if (ids.length() > 0) api.sendRequest("https://files.example/api/file-stores/" + ids, null, "utf-8", "DELETE");
    }

    private static List<ScanProcess> pages() {
        com.lz.qscanner.database.FileDao dao = new com.lz.qscanner.database.FileDao(RuntimeEnvironment.getApplication());
        dao.open();
        List<ScanProcess> list = dao.listFiles(0, false);
        dao.close();
        return list;
    }

    private static ScanProcess byServerId(List<ScanProcess> list, long serverId) {
        if (list == null) return null;
        for (ScanProcess p : list) {
            if (p.serverId == serverId) return p;
        }
        return null;
    }

    private static ScanProcess byName(List<ScanProcess> list, String name) {
        for (ScanProcess p : list) {
            if (name.equals(p.name)) return p;
        }
        return null;
    }

    private static int fetch(String url) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        try (InputStream in = c.getInputStream()) {
            return in.readAllBytes().length;
        }
    }
}
