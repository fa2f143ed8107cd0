package com.lz.qscanner.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.common.auth.OSSStsTokenCredentialProvider;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;
import com.lz.qscanner.model.CardItem;
import com.lz.qscanner.model.Counters;
import com.lz.qscanner.model.ScanProcess;
import com.lz.qscanner.model.UserInfo;
import com.obvetro.util.ScannerApiClient;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Base64;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfByte;
import org.opencv.core.Point;
import org.opencv.core.Scalar;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The stand-in server answers the app's hosts by name (hosts file and truststore from the build): the app's own
 * client (account, sys-params, packages, an order that stays unpaid), a device account and its recognition token, OCR of a rendered line of text, and an image stored through the OSS client stand-in and
 * read back resized from the CDN.
 */
@RunWith(RobolectricTestRunner.class)
public class StubServerTest {

    @BeforeClass
    public static void startServer() throws Exception {
        System.loadLibrary("opencv_java4");
        StubServer.start();
        StubServer.start();
    }

    private static String call(String method, String url, String body, String type) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestMethod(method);
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", type);
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        assertEquals(url, 200, c.getResponseCode());
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static JSONObject account() throws Exception {
        JSONObject req = new JSONObject();
        req.put("packageId", "com.lz.qscanner");
        req.put("registerUuid", "test-device");
        req.put("clientVersion", "1.0");
        req.put("regSubChannel", "official");
        return new JSONObject(call("POST", "https://app-server.example/api/users/createAndUpd", req.toString(), "application/json"));
    }

    @Test
    public void servesTheAppsOwnClient() throws Exception {
        ScannerApiClient api = ScannerApiClient.getInstance();
        // loadAccount waits 1 s for the server; the first TLS connection of a JVM can take longer
        UserInfo user = null;
        for (int i = 0; i < 20 && user == null; i++) {
            List<String> errors = new ArrayList<>();
            user = api.loadAccount(errors, false);
            if (!errors.isEmpty()) {
                user = null;
                Thread.sleep(500);
            }
        }
        assertTrue(user != null && Long.parseLong(user.userId) > 0);
        assertEquals("", user.getVipExpireDate());
        assertTrue(api.getBaiduToken("6").length() > 10);

        HashMap<String, String> params = null;
        for (int i = 0; i < 20 && params == null; i++) {
            List<String> errors = new ArrayList<>();
            params = api.loadSysParams(errors, false);
            if (!errors.isEmpty()) {
                params = null;
                Thread.sleep(500);
            }
        }
        assertEquals("https://ai.app-server.example/restore/", params.get("AI_RESTORE_URL"));

        List<Counters> packages = api.listSellPackages();
        assertEquals(3, packages.size());
        JSONObject pay = new JSONObject(api.payOrder("wechat", packages.get(0).total, user.userId,
                ScannerApiClient.PaidFeature.OCR.name()));
        assertTrue(pay.getString("prepayid").startsWith("wx"));
        // nothing completes a payment here: the account is still no member
        List<String> errors = new ArrayList<>();
        assertEquals("", api.loadAccount(errors, false).getVipExpireDate());
    }

    @Test
    public void recognisesThroughTheAppsOwnClient() throws Exception {
        Mat m = new Mat(200, 1000, CvType.CV_8UC3, new Scalar(255, 255, 255));
        Imgproc.putText(m, "RECEIPT 42", new Point(40, 90), Imgproc.FONT_HERSHEY_SIMPLEX, 2.0, new Scalar(0, 0, 0), 4);
        Imgproc.putText(m, "TOTAL 7.50", new Point(40, 170), Imgproc.FONT_HERSHEY_SIMPLEX, 2.0, new Scalar(0, 0, 0), 4);
        File image = File.createTempFile("ocr", ".jpg");
        Imgcodecs.imwrite(image.getPath(), m);
        ScannerApiClient api = ScannerApiClient.getInstance();
        for (int i = 0; i < 20; i++) {
            List<String> errors = new ArrayList<>();
            if (api.loadAccount(errors, false) != null && errors.isEmpty()) {
                break;
            }
            Thread.sleep(500);
        }

        String text = api.recognizeGeneral(new ScanProcess(), image.getPath(), "ENG");
        assertTrue(text, text.contains("RECEIPT 42") && text.contains("TOTAL"));
        String card = api.recognizeCard(CardItem.CardType.IDCard, image.getPath(), new ScanProcess());
        assertTrue(card, card.startsWith("姓名:RECEIPT 42"));
        Files.delete(image.toPath());
    }

    @Test
    public void registersTheDeviceAndHandsOutATokenAndTheParams() throws Exception {
        JSONObject user = account();
        assertTrue(user.getLong("id") > 0);
        assertEquals(0, user.getInt("vip"));
        assertEquals("", user.getString("vipExpireDate"));
        // the same device again is the same account
        assertEquals(user.getLong("id"), account().getLong("id"));

        JSONObject token = new JSONObject(call("GET",
                "https://app-server.example/api/file-stores/getBaiduToken/" + user.getLong("id") + "/0", null, null));
        assertEquals("0", token.getString("code"));
        assertTrue(token.getString("obj").length() > 10);

        JSONArray params = new JSONArray(call("GET", "https://app-server.example/api/sys-params/clients", null, null));
        boolean restore = false;
        for (int i = 0; i < params.length(); i++) {
            restore |= params.getJSONObject(i).getString("paramName").equals("AI_RESTORE_URL");
        }
        assertTrue(restore);
    }

    @Test
    public void readsTextWithTesseract() throws Exception {
        Mat m = new Mat(160, 1000, CvType.CV_8UC3, new Scalar(255, 255, 255));
        Imgproc.putText(m, "STAND IN SERVER 2026", new Point(40, 100), Imgproc.FONT_HERSHEY_SIMPLEX, 2.0,
                new Scalar(0, 0, 0), 4);
        MatOfByte jpg = new MatOfByte();
        Imgcodecs.imencode(".jpg", m, jpg);
        String token = new JSONObject(call("GET",
                "https://app-server.example/api/file-stores/getBaiduToken/" + account().getLong("id") + "/0", null, null))
                .getString("obj");

        String form = "image=" + URLEncoder.encode(Base64.getMimeEncoder().encodeToString(jpg.toArray()), "utf-8")
                + "&language_type=ENG&paragraph=true";
        JSONObject r = new JSONObject(call("POST", "https://aip.baidubce.com/rest/2.0/ocr/v1/general_basic?access_token="
                + token, form, "application/x-www-form-urlencoded"));
        String words = r.getJSONArray("words_result").getJSONObject(0).getString("words");
        assertTrue(words, words.contains("SERVER"));
        assertEquals(0, r.getJSONArray("paragraphs_result").getJSONObject(0).getJSONArray("words_result_idx").getInt(0));

        JSONObject refused = new JSONObject(call("POST",
                "https://aip.baidubce.com/rest/2.0/ocr/v1/general_basic?access_token=none", form, "application/x-www-form-urlencoded"));
        assertEquals(110, refused.getInt("error_code"));
    }

    @Test
    public void storesThroughTheOssClientAndServesFromTheCdn() throws Exception {
        JSONObject key = new JSONObject(call("GET", "https://app-server.example/api/sys-params/cloudUploadToken", null, null));
        File file = File.createTempFile("page", ".jpg");
        Mat m = new Mat(300, 800, CvType.CV_8UC3, new Scalar(30, 120, 200));
        Imgcodecs.imwrite(file.getPath(), m);

        String objectKey = "scanner/PICSTORE/test-" + System.nanoTime() + ".jpg";
        OSSClient oss = new OSSClient(RuntimeEnvironment.getApplication(), "oss-cn-qingdao.aliyuncs.com",
                new OSSStsTokenCredentialProvider(key.getString("accessKeyId"), key.getString("accessKeySecret"),
                        key.getString("securityToken")), null);
        CountDownLatch done = new CountDownLatch(1);
        Object[] outcome = new Object[1];
        oss.asyncPutObject(new PutObjectRequest("YOUR_OSS_BUCKET", objectKey, file.getPath()),
                new OSSCompletedCallback<PutObjectRequest, PutObjectResult>() {
                    @Override
                    public void onSuccess(PutObjectRequest request, PutObjectResult result) {
                        done.countDown();
                    }

                    @Override
                    public void onFailure(PutObjectRequest request, ClientException c, ServiceException s) {
                        outcome[0] = c != null ? c : s;
                        done.countDown();
                    }
                });
        assertTrue(done.await(30, TimeUnit.SECONDS));
        assertNull(outcome[0]);

        HttpURLConnection c = (HttpURLConnection) new URL("http://cdn.app-server.example/" + objectKey
                + "?x-oss-process=image/resize,w_200").openConnection();
        assertEquals(200, c.getResponseCode());
        Mat small = Imgcodecs.imdecode(new MatOfByte(c.getInputStream().readAllBytes()), Imgcodecs.IMREAD_COLOR);
        assertEquals(200, small.cols());
        assertEquals(75, small.rows());

        HttpURLConnection missing = (HttpURLConnection) new URL("http://pages.example/no-such-page.html").openConnection();
        assertEquals(404, missing.getResponseCode());
        Files.delete(file.toPath());
    }
}
