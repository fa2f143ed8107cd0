package com.lz.qscanner.server;

import com.sun.net.httpserver.HttpExchange;

import java.util.Base64;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in server: the recognition services, answering in the services' own reply shapes. Text recognition
 * (aip.baidubce.com ocr/v1/general_basic and handwriting) is Debian's tesseract; translation (fanyi-api.baidu.com) is
 * Debian's apertium, for the language pairs installed (any other pair gets the API's unsupported-pair error). The rest
 * have no served equivalent here, so each is a plain stand-in that still works from its input: card and receipt fields
 * are filled with the image's OCR lines in reading order; classify lists the text lines it reads and the image's main
 * colour; body segmentation finds a person by the Haar face cascade (none: the service's recognize error) and cuts it
 * out by OpenCV's grabCut around the centre; the old-photo restore (AI_RESTORE_URL) is the image denoised and
 * equalized; the photo motion (AI_MOTION_URL) is a short MP4 of the portrait zoomed or panned by ffmpeg; the table
 * (scanner.example/api/third/getExcel, called from AppApi) is one cell per OCR line.
 */
final class AiServices {

    private static final String[] ID_CARD = {"姓名", "性别", "民族", "出生", "住址", "公民身份号码"};
    private static final String[] BUSINESS_LICENSE = {"单位名称", "类型", "法人", "地址", "有效期", "证件编号", "社会信用代码",
            "成立日期", "注册资本", "经营范围"};
    private static final String[] PASSPORT = {"国家码", "护照号码", "姓名", "姓名拼音", "性别", "出生日期", "出生地点", "签发日期",
            "签发地点", "有效期至"};
    private static final String[] VEHICLE_LICENSE = {"号牌号码", "车辆类型", "所有人", "住址", "使用性质", "品牌型号", "车辆识别代号",
            "发动机号码", "注册日期", "发证日期"};
    private static final String[] DRIVING_LICENSE = {"证号", "姓名", "性别", "国籍", "住址", "出生日期", "初次领证日期", "准驾车型",
            "有效起始日期", "有效期限"};
    private static final String[] VAT_INVOICE = {"InvoiceType", "InvoiceCode", "InvoiceNum", "InvoiceDate", "PurchaserName",
            "PurchaserRegisterNum", "PurchaserAddress", "PurchaserBank", "CommodityName", "CommodityType", "CommodityUnit",
            "CommodityNum", "CommodityPrice", "CommodityAmount", "CommodityTaxRate", "CommodityTax", "SellerName",
            "SellerRegisterNum", "SellerAddress", "SellerBank", "TotalAmount", "TotalTax", "AmountInWords",
            "AmountInFiguers", "Payee", "Checker", "NoteDrawer", "Remarks"};
    private static final String[] INVOICE = {"InvoiceType", "InvoiceCode", "InvoiceNum", "InvoiceDate", "Time",
            "MachineCode", "CheckCode", "PurchaserName", "PurchaserRegisterNum", "CommodityName", "CommodityUnit",
            "CommodityNum", "CommodityPrice", "CommodityAmount", "SellerName", "SellerRegisterNum", "AmountInWords",
            "AmountInFiguers", "Remarks"};
    private static final String[] QUOTA_INVOICE = {"invoice_code", "invoice_number", "invoice_rate", "location", "province",
            "city"};
    private static final String[] TRAIN_TICKET = {"ticket_num", "starting_station", "train_num", "destination_station",
            "date", "time", "ticket_rates", "seat_category", "seat_num", "name", "id_num", "serial_number", "sales_station"};
    private static final String[] TAXI_RECEIPT = {"InvoiceCode", "InvoiceNum", "TaxiNum", "Date", "Time", "PricePerkm",
            "Distance", "FuelOilSurcharge", "CallServiceSurcharge", "Fare", "Province", "City"};

    private AiServices() {
    }

    static void handle(HttpExchange ex, String host) throws Exception {
        String path = ex.getRequestURI().getPath();
        if (host.equals("fanyi-api.baidu.com")) {
            if (path.equals("/api/trans/vip/translate")) {
                StubServer.sendJson(ex, translate(StubServer.query(ex)));
            } else {
                StubServer.notFound(ex);
            }
            return;
        }
        if (host.equals("ai.app-server.example")) {
            String p = path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
            if (p.equals("/restore") && ex.getRequestMethod().equals("POST")) {
                StubServer.sendJson(ex, restore(StubServer.json(ex)));
            } else if (p.equals("/motion") && ex.getRequestMethod().equals("POST")) {
                StubServer.sendJson(ex, motion(StubServer.json(ex)));
            } else {
                StubServer.notFound(ex);
            }
            return;
        }
        // aip.baidubce.com: every service takes an access token from /api/file-stores/getBaiduToken
        String token = StubServer.query(ex).get("access_token");
        boolean known;
        synchronized (AppApi.class) {
            known = token != null && AppApi.aiTokens.containsKey(token);
        }
        String service;
        if (path.startsWith("/rest/2.0/ocr/v1/")) {
            service = path.substring("/rest/2.0/ocr/v1/".length());
        } else if (path.equals("/rest/2.0/image-classify/v1/body_seg")) {
            service = "body_seg";
        } else if (path.equals("/api/v1/solution/direct/imagerecognition/combination")) {
            service = "combination";
        } else {
            StubServer.notFound(ex);
            return;
        }
        if (!known) {
            StubServer.body(ex);
            StubServer.sendJson(ex, error(110, "Access token invalid or no longer valid"));
            return;
        }
        Map<String, String> form;
        byte[] image;
        if (service.equals("combination")) {
            JSONObject req = StubServer.json(ex);
            form = null;
            image = image(req.optString("image"));
            if (image == null) {
                StubServer.sendJson(ex, error(216101, "param image not exist"));
                return;
            }
            StubServer.sendJson(ex, classify(image, req.optJSONArray("scenes")));
            return;
        }
        form = StubServer.form(StubServer.text(ex));
        image = image(form.get("image"));
        if (image == null) {
            StubServer.sendJson(ex, error(216101, "param image not exist"));
            return;
        }
        JSONObject answer;
        switch (service) {
            case "general_basic":
                answer = general(image, form.get("language_type"), "true".equals(form.get("paragraph")));
                break;
            case "handwriting":
                answer = handwriting(image);
                break;
            case "body_seg":
                answer = bodySeg(image);
                break;
            case "idcard":
                answer = card(image, ID_CARD);
                break;
            case "business_license":
                answer = card(image, BUSINESS_LICENSE);
                break;
            case "passport":
                answer = card(image, PASSPORT);
                break;
            case "vehicle_license":
                answer = card(image, VEHICLE_LICENSE);
                break;
            case "driving_license":
                answer = card(image, DRIVING_LICENSE);
                break;
            case "bankcard":
                answer = bankCard(image);
                break;
            case "vat_invoice":
                answer = receipt(image, VAT_INVOICE);
                break;
            case "invoice":
                answer = receipt(image, INVOICE);
                break;
            case "quota_invoice":
                answer = receipt(image, QUOTA_INVOICE);
                break;
            case "train_ticket":
                answer = receipt(image, TRAIN_TICKET);
                break;
            case "taxi_receipt":
                answer = receipt(image, TAXI_RECEIPT);
                break;
            case "receipt":
                answer = receipt(image, null);
                break;
            default:
                StubServer.notFound(ex);
                return;
        }
        StubServer.sendJson(ex, answer);
    }

    /** Base64 as the app sends it (Android's Base64.DEFAULT wraps lines); null when absent or not Base64. */
    private static byte[] image(String b64) {
        if (b64 == null || b64.isEmpty()) {
            return null;
        }
        try {
            return Base64.getMimeDecoder().decode(b64);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private static JSONObject error(int code, String msg) throws Exception {
        JSONObject j = new JSONObject();
        j.put("log_id", System.nanoTime());
        j.put("error_code", code);
        j.put("error_msg", msg);
        return j;
    }

    private static JSONObject reply() throws Exception {
        JSONObject j = new JSONObject();
        j.put("log_id", System.nanoTime());
        return j;
    }

    private static List<Media.Line> lines(byte[] image, String language) throws Exception {
        return Media.ocr(image, language);
    }

    private static JSONObject location(Media.Line l) throws Exception {
        JSONObject loc = new JSONObject();
        loc.put("left", l.left);
        loc.put("top", l.top);
        loc.put("width", l.right - l.left);
        loc.put("height", l.bottom - l.top);
        return loc;
    }

    /** general_basic: words_result lines and, when asked, paragraphs_result as indexes into them. */
    private static JSONObject general(byte[] image, String language, boolean paragraphs) throws Exception {
        List<Media.Line> lines = lines(image, language);
        JSONObject j = reply();
        JSONArray words = new JSONArray();
        JSONArray pars = new JSONArray();
        for (int i = 0; i < lines.size(); i++) {
            Media.Line l = lines.get(i);
            words.put(new JSONObject().put("words", l.text));
            while (pars.length() <= l.paragraph) {
                pars.put(new JSONObject().put("words_result_idx", new JSONArray()));
            }
            pars.getJSONObject(l.paragraph).getJSONArray("words_result_idx").put(i);
        }
        j.put("words_result_num", words.length());
        j.put("words_result", words);
        if (paragraphs) {
            j.put("paragraphs_result_num", pars.length());
            j.put("paragraphs_result", pars);
        }
        return j;
    }

    /** handwriting: the lines with their boxes. */
    private static JSONObject handwriting(byte[] image) throws Exception {
        JSONObject j = reply();
        JSONArray words = new JSONArray();
        for (Media.Line l : lines(image, "CHN_ENG")) {
            words.put(new JSONObject().put("words", l.text).put("location", location(l)));
        }
        j.put("words_result_num", words.length());
        j.put("words_result", words);
        return j;
    }

    /** Field i gets OCR line i; the last field also takes any lines left over. */
    private static String[] fill(List<Media.Line> lines, int fields) {
        String[] v = new String[fields];
        for (int i = 0; i < fields; i++) {
            v[i] = i < lines.size() ? lines.get(i).text : "";
        }
        for (int i = fields; i < lines.size(); i++) {
            v[fields - 1] += " " + lines.get(i).text;
        }
        return v;
    }

    private static JSONObject card(byte[] image, String[] fields) throws Exception {
        List<Media.Line> lines = lines(image, "CHN_ENG");
        if (lines.isEmpty()) {
            return error(282103, "target recognize error");
        }
        String[] v = fill(lines, fields.length);
        JSONObject result = new JSONObject();
        for (int i = 0; i < fields.length; i++) {
            JSONObject f = new JSONObject().put("words", v[i]);
            if (i < lines.size()) {
                f.put("location", location(lines.get(i)));
            }
            result.put(fields[i], f);
        }
        JSONObject j = reply();
        j.put("words_result_num", fields.length);
        j.put("words_result", result);
        if (fields == ID_CARD) {
            j.put("image_status", "normal");
        }
        return j;
    }

    private static JSONObject bankCard(byte[] image) throws Exception {
        List<Media.Line> lines = lines(image, "CHN_ENG");
        if (lines.isEmpty()) {
            return error(282103, "target recognize error");
        }
        String[] v = fill(lines, 4);
        JSONObject result = new JSONObject();
        result.put("bank_name", v[0]);
        result.put("bank_card_number", v[1]);
        result.put("valid_date", v[2]);
        result.put("holder_name", v[3]);
        // 0: the type is not known (the stand-in cannot tell debit from credit)
        result.put("bank_card_type", 0);
        return reply().put("result", result);
    }

    /** Named receipt fields (the commodity lines as the services' [{row, word}] lists), or for "receipt" all lines. */
    private static JSONObject receipt(byte[] image, String[] fields) throws Exception {
        List<Media.Line> lines = lines(image, "CHN_ENG");
        if (lines.isEmpty()) {
            return error(282103, "target recognize error");
        }
        JSONObject j = reply();
        if (fields == null) {
            JSONArray words = new JSONArray();
            for (Media.Line l : lines) {
                words.put(new JSONObject().put("words", l.text).put("location", location(l)));
            }
            j.put("words_result_num", words.length());
            j.put("words_result", words);
            return j;
        }
        String[] v = fill(lines, fields.length);
        JSONObject result = new JSONObject();
        for (int i = 0; i < fields.length; i++) {
            if (fields[i].startsWith("Commodity")) {
                result.put(fields[i], new JSONArray().put(new JSONObject().put("row", "1").put("word", v[i])));
            } else {
                result.put(fields[i], v[i]);
            }
        }
        j.put("words_result_num", fields.length);
        j.put("words_result", result);
        return j;
    }

    /** The colour names the classify stand-in uses, RGB. */
    private static final Object[][] COLORS = {{"black", 0, 0, 0}, {"white", 255, 255, 255}, {"gray", 128, 128, 128},
            {"red", 200, 30, 30}, {"orange", 240, 140, 20}, {"yellow", 230, 220, 40}, {"green", 40, 160, 60},
            {"blue", 40, 80, 200}, {"purple", 130, 50, 160}, {"brown", 120, 80, 40}, {"pink", 240, 150, 180}};

    /** Per scene: the text lines read on the image (score = OCR confidence) and its main colour. */
    private static JSONObject classify(byte[] image, JSONArray scenes) throws Exception {
        List<Media.Line> lines = lines(image, "CHN_ENG");
        double[] rgb = Media.meanColor(image);
        String best = "";
        double bestDist = Double.MAX_VALUE;
        for (Object[] c : COLORS) {
            double d = Math.pow(rgb[0] - (int) c[1], 2) + Math.pow(rgb[1] - (int) c[2], 2) + Math.pow(rgb[2] - (int) c[3], 2);
            if (d < bestDist) {
                bestDist = d;
                best = (String) c[0];
            }
        }
        double colorScore = Math.max(0.05, 1 - Math.sqrt(bestDist) / 441.7);
        JSONObject results = new JSONObject();
        for (int s = 0; scenes != null && s < scenes.length(); s++) {
            String scene = scenes.getString(s);
            String nameKey = scene.equals("advanced_general") ? "keyword" : "name";
            JSONArray list = new JSONArray();
            for (int i = 0; i < lines.size() && list.length() < 5; i++) {
                Media.Line l = lines.get(i);
                list.put(new JSONObject().put(nameKey, l.text).put("score", Math.max(0, Math.min(1, l.conf / 100)))
                        .put("baike_info", new JSONObject().put("description", "Text read on the image")));
            }
            list.put(new JSONObject().put(nameKey, best).put("score", colorScore)
                    .put("baike_info", new JSONObject().put("description",
                            String.format("Main colour of the image: #%02X%02X%02X", (int) rgb[0], (int) rgb[1], (int) rgb[2]))));
            results.put(scene, new JSONObject().put("result", list).put("result_num", list.length()));
        }
        return reply().put("result", results);
    }

    /** body_seg (type=scoremap): the score map of the whole image and the person's box; no face, no person. */
    private static JSONObject bodySeg(byte[] image) throws Exception {
        if (!Media.hasFace(image)) {
            return error(216630, "recognize error");
        }
        Media.Segment seg = Media.segment(image);
        JSONObject j = reply();
        JSONArray persons = new JSONArray();
        if (seg != null) {
            // The person score is fixed at 0.9 here, whereas Baidu's body_seg reports a confidence
            // computed for each detected person.
            persons.put(new JSONObject().put("left", seg.box.x).put("top", seg.box.y).put("width", seg.box.width)
                    .put("height", seg.box.height).put("score", 0.9));
            j.put("scoremap", Base64.getEncoder().encodeToString(seg.scoreMapPng));
        }
        j.put("person_num", persons.length());
        j.put("person_info", persons);
        return j;
    }

    /** Each source line and its translation by apertium; the same language comes back as it is. */
    private static JSONObject translate(Map<String, String> q) throws Exception {
        String text = q.get("q");
        String from = q.get("from");
        String to = q.get("to");
        if (text == null || text.isEmpty() || from == null || to == null || q.get("appid") == null
                || q.get("salt") == null || q.get("sign") == null) {
            JSONObject j = new JSONObject();
            j.put("error_code", "54000");
            j.put("error_msg", "PARAM_FROM_TO_OR_Q_EMPTY");
            return j;
        }
        if (from.equals("auto")) {
            // Here auto becomes only zh or en: zh when any code point is at or above U+2E80, the
            // start of the CJK blocks. The Baidu API detects among its much wider set of source
            // languages.
            from = text.codePoints().anyMatch(c -> c >= 0x2E80) ? "zh" : "en";
        }
        String mode = from.equals(to) ? null : Media.apertiumMode(from, to);
        if (!from.equals(to) && mode == null) {
            JSONObject j = new JSONObject();
            j.put("error_code", "58001");
            j.put("error_msg", "INVALID_TO_PARAM");
            return j;
        }
        String[] lines = text.split("\n");
        String[] dst = mode == null ? lines : Media.translate(mode, text);
        JSONArray result = new JSONArray();
        for (int i = 0; i < lines.length; i++) {
            if (!lines[i].isEmpty()) {
                result.put(new JSONObject().put("src", lines[i]).put("dst", i < dst.length ? dst[i] : ""));
            }
        }
        JSONObject j = new JSONObject();
        j.put("from", from);
        j.put("to", to);
        j.put("trans_result", result);
        return j;
    }

    /** The app's request token: 32 characters of the Base64 image, 133 from its end. */
    private static String requestToken(String data) {
        return data.length() < 133 ? null : data.substring(data.length() - 133, data.length() - 133 + 32);
    }

    private static JSONObject aiError(int code, String msg) throws Exception {
        JSONObject j = new JSONObject();
        j.put("error_code", code);
        j.put("msg", msg);
        return j;
    }

    /** AI_RESTORE_URL: {withRestore, withScratch, withColor, withScale, scaleFactor, token, data} → img. */
    private static JSONObject restore(JSONObject req) throws Exception {
        String data = req.optString("data");
        String token = requestToken(data);
        if (token == null || !token.replace("+", "").replace("/", "").replace("=", "").equals(req.optString("token"))) {
            return aiError(401, "token error");
        }
        byte[] image = image(data);
        if (image == null) {
            return aiError(400, "no image");
        }
        JSONObject j = aiError(0, "success");
        // Only withScratch is read from the request; withRestore, withColor, withScale and
        // scaleFactor have no effect on the result here.
        j.put("img", Base64.getEncoder().encodeToString(Media.restore(image, req.optInt("withScratch") == 1)));
        return j;
    }

    /** AI_MOTION_URL: {video (the motion type), token, data} → video, a Base64 MP4. */
    private static JSONObject motion(JSONObject req) throws Exception {
        String data = req.optString("data");
        String token = requestToken(data);
        if (token == null || !token.equals(req.optString("token"))) {
            return aiError(401, "token error");
        }
        byte[] image = image(data);
        if (image == null) {
            return aiError(400, "no image");
        }
        byte[] video = Media.motionVideo(image, req.optInt("video"));
        if (video == null) {
            return aiError(404, "unknown motion type " + req.optInt("video"));
        }
        JSONObject j = aiError(0, "success");
        j.put("video", Base64.getEncoder().encodeToString(video));
        return j;
    }

    /** scanner.example/api/third/getExcel {data}: obj is the sheets JSON BDExcelActivity parses. */
    static JSONObject table(JSONObject req) throws Exception {
        byte[] image = image(req.optString("data"));
        if (image == null) {
            return StubServer.fail("1", "no image");
        }
        List<Media.Line> lines = lines(image, "CHN_ENG");
        if (lines.isEmpty()) {
            return StubServer.fail("1", "no TableDetections");
        }
        JSONArray body = new JSONArray();
        for (int i = 0; i < lines.size(); i++) {
            body.put(new JSONObject().put("row", new JSONArray().put(i + 1)).put("column", new JSONArray().put(1))
                    .put("word", lines.get(i).text));
        }
        JSONObject form = new JSONObject().put("header", new JSONArray()).put("body", body).put("footer", new JSONArray());
        JSONArray sheets = new JSONArray().put(new JSONObject().put("forms", new JSONArray().put(form)));
        return StubServer.ok(sheets.toString());
    }
}
