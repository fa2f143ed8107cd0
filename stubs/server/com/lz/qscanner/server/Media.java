package com.lz.qscanner.server;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfByte;
import org.opencv.core.MatOfPoint;
import org.opencv.core.MatOfRect;
import org.opencv.core.Point;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.CLAHE;
import org.opencv.imgproc.Imgproc;
import org.opencv.objdetect.CascadeClassifier;
import org.opencv.objdetect.QRCodeEncoder;
import org.opencv.photo.Photo;

/**
 * Stand-in server: the image, text and video work behind the services. OCR hands on to Debian's tesseract and
 * translation to Debian's apertium; image work uses OpenCV (its JNI library loaded here once, in the class loader the
 * app's classes share, as the app loads it; faces by the Haar cascade of Debian's opencv-data); videos and GIFs are
 * made by Debian's ffmpeg.
 */
final class Media {

    private static final AtomicLong SEQ = new AtomicLong();
    private static boolean openCvLoaded;
    private static Set<String> tessLangs;
    private static Set<String> apertiumModes;
    private static CascadeClassifier faces;
    private static String h264;

    private Media() {
    }

    private static synchronized void openCv() {
        if (!openCvLoaded) {
            System.loadLibrary("opencv_java4");
            openCvLoaded = true;
        }
    }

    static Mat decode(byte[] bytes) throws IOException {
        openCv();
        Mat m = Imgcodecs.imdecode(new MatOfByte(bytes), Imgcodecs.IMREAD_COLOR);
        if (m.empty()) {
            throw new IOException("not an image");
        }
        return m;
    }

    static byte[] encode(Mat m, String ext) {
        MatOfByte buf = new MatOfByte();
        Imgcodecs.imencode(ext, m, buf);
        return buf.toArray();
    }

    private static boolean isPng(byte[] b) {
        return b.length > 4 && (b[0] & 0xff) == 0x89 && b[1] == 'P' && b[2] == 'N' && b[3] == 'G';
    }

    private static File temp(String suffix) {
        return new File(StubServer.work, SEQ.incrementAndGet() + suffix);
    }

    /** OSS's image/resize,w_N: the image scaled down to N pixels wide (never up), in its own format. */
    static byte[] resizeToWidth(byte[] bytes, int width) throws IOException {
        Mat m = decode(bytes);
        if (m.cols() <= width) {
            return bytes;
        }
        Mat out = new Mat();
        Imgproc.resize(m, out, new Size(width, Math.max(1, Math.round(m.rows() * (double) width / m.cols()))), 0, 0,
                Imgproc.INTER_AREA);
        return encode(out, isPng(bytes) ? ".png" : ".jpg");
    }

    // ---- processes ----

    /** Runs a command and returns its standard output; a non-zero exit is an IOException with its error output. */
    static byte[] run(long timeoutSeconds, String... cmd) throws IOException, InterruptedException {
        return run(timeoutSeconds, null, cmd);
    }

    /** The same, with the command reading its standard input from the file input (none when null). */
    static byte[] run(long timeoutSeconds, File input, String... cmd) throws IOException, InterruptedException {
        File err = temp(".err");
        ProcessBuilder pb = new ProcessBuilder(cmd).redirectError(err);
        if (input != null) {
            pb.redirectInput(input);
        }
        pb.environment().put("OMP_THREAD_LIMIT", "1");
        Process p = pb.start();
        p.getOutputStream().close();
        byte[] out = p.getInputStream().readAllBytes();
        try {
            if (!p.waitFor(timeoutSeconds, TimeUnit.SECONDS)) {
                p.destroyForcibly();
                throw new IOException(cmd[0] + " took longer than " + timeoutSeconds + " s");
            }
            if (p.exitValue() != 0) {
                String msg = new String(Files.readAllBytes(err.toPath()), StandardCharsets.UTF_8).trim();
                throw new IOException(cmd[0] + " failed: " + msg.substring(Math.max(0, msg.length() - 400)));
            }
            return out;
        } finally {
            err.delete();
        }
    }

    static boolean installed(String command) {
        for (String d : System.getenv().getOrDefault("PATH", "/usr/bin:/bin").split(File.pathSeparator)) {
            if (new File(d, command).canExecute()) {
                return true;
            }
        }
        return false;
    }

    // ---- OCR ----

    /** One line of text found on an image, with its box and paragraph. */
    static final class Line {
        String text = "";
        int left = Integer.MAX_VALUE;
        int top = Integer.MAX_VALUE;
        int right;
        int bottom;
        int paragraph;
        double conf;
        int words;
    }

    /** Baidu's language_type → tesseract languages; a language whose data is not installed reads as Chinese+English. */
    static synchronized String tessLanguages(String baidu) throws Exception {
        if (tessLangs == null) {
            tessLangs = new LinkedHashSet<>();
            String list = new String(run(30, "tesseract", "--list-langs"), StandardCharsets.UTF_8);
            for (String l : list.split("\n")) {
                if (!l.contains(" ") && !l.trim().isEmpty()) {
                    tessLangs.add(l.trim());
                }
            }
        }
        Map<String, String> map = new LinkedHashMap<>();
        map.put("CHN_ENG", "chi_sim+eng");
        map.put("ENG", "eng");
        map.put("JAP", "jpn");
        map.put("KOR", "kor");
        map.put("FRE", "fra");
        map.put("SPA", "spa");
        map.put("POR", "por");
        map.put("GER", "deu");
        map.put("ITA", "ita");
        map.put("RUS", "rus");
        for (String candidate : new String[]{map.get(baidu == null ? "" : baidu), "chi_sim+eng", "eng"}) {
            if (candidate == null) {
                continue;
            }
            List<String> have = new ArrayList<>();
            for (String l : candidate.split("\\+")) {
                if (tessLangs.contains(l)) {
                    have.add(l);
                }
            }
            if (!have.isEmpty()) {
                return String.join("+", have);
            }
        }
        throw new IOException("no tesseract language data installed");
    }

    /** The lines tesseract reads on the image, in reading order. */
    static List<Line> ocr(byte[] image, String baiduLanguage) throws Exception {
        if (!installed("tesseract")) {
            throw new IOException("tesseract is not installed (apt-get install tesseract-ocr tesseract-ocr-eng tesseract-ocr-chi-sim)");
        }
        String langs = tessLanguages(baiduLanguage);
        File in = temp(isPng(image) ? ".png" : ".jpg");
        Files.write(in.toPath(), image);
        String tsv;
        try {
            tsv = new String(run(120, "tesseract", in.getPath(), "stdout", "-l", langs, "--psm", "3", "tsv"),
                    StandardCharsets.UTF_8);
        } finally {
            in.delete();
        }
        Map<String, Line> lines = new LinkedHashMap<>();
        Map<String, Integer> paragraphs = new LinkedHashMap<>();
        for (String row : tsv.split("\n")) {
            String[] c = row.split("\t", -1);
            if (c.length < 12 || !c[0].equals("5")) {
                continue;
            }
            String word = c[11].trim();
            if (word.isEmpty()) {
                continue;
            }
            String par = c[2] + "." + c[3];
            Line line = lines.computeIfAbsent(par + "." + c[4], k -> new Line());
            line.paragraph = paragraphs.computeIfAbsent(par, k -> paragraphs.size());
            if (!line.text.isEmpty() && !isCjk(line.text.codePointBefore(line.text.length())) && !isCjk(word.codePointAt(0))) {
                line.text += " ";
            }
            line.text += word;
            int left = Integer.parseInt(c[6]);
            int top = Integer.parseInt(c[7]);
            line.left = Math.min(line.left, left);
            line.top = Math.min(line.top, top);
            line.right = Math.max(line.right, left + Integer.parseInt(c[8]));
            line.bottom = Math.max(line.bottom, top + Integer.parseInt(c[9]));
            line.conf += Double.parseDouble(c[10]);
            line.words++;
        }
        List<Line> result = new ArrayList<>();
        for (Line l : lines.values()) {
            l.conf = l.words == 0 ? 0 : l.conf / l.words;
            result.add(l);
        }
        return result;
    }

    private static boolean isCjk(int cp) {
        return cp >= 0x2E80;
    }

    // ---- translation ----

    /** The translate API's language codes → the codes apertium's pair names use for them (only languages it serves). */
    private static final Map<String, String[]> APERTIUM_CODES = new LinkedHashMap<>();

    static {
        APERTIUM_CODES.put("en", new String[]{"eng", "en"});
        APERTIUM_CODES.put("spa", new String[]{"spa", "es"});
        APERTIUM_CODES.put("pt", new String[]{"por", "pt"});
        APERTIUM_CODES.put("fra", new String[]{"fra", "fr"});
        APERTIUM_CODES.put("it", new String[]{"ita", "it"});
        APERTIUM_CODES.put("rom", new String[]{"ron", "ro"});
        APERTIUM_CODES.put("swe", new String[]{"swe", "sv"});
        APERTIUM_CODES.put("dan", new String[]{"dan", "da"});
    }

    /** The installed apertium mode that translates from into to (translate API codes); null when none does. */
    static synchronized String apertiumMode(String from, String to) throws Exception {
        if (apertiumModes == null) {
            if (!installed("apertium")) {
                throw new IOException("apertium is not installed (apt-get install apertium apertium-eng-spa)");
            }
            apertiumModes = new LinkedHashSet<>();
            for (String l : new String(run(30, "apertium", "-l"), StandardCharsets.UTF_8).split("\n")) {
                apertiumModes.add(l.trim());
            }
        }
        for (String a : APERTIUM_CODES.getOrDefault(from, new String[0])) {
            for (String b : APERTIUM_CODES.getOrDefault(to, new String[0])) {
                if (apertiumModes.contains(a + "-" + b)) {
                    return a + "-" + b;
                }
            }
        }
        return null;
    }

    /** The text translated by apertium in mode, line for line (-u: unknown words as they are, unmarked). */
    static String[] translate(String mode, String text) throws Exception {
        File in = temp(".txt");
        Files.write(in.toPath(), (text + "\n").getBytes(StandardCharsets.UTF_8));
        try {
            return new String(run(120, in, "apertium", "-u", mode), StandardCharsets.UTF_8).split("\n", -1);
        } finally {
            in.delete();
        }
    }

    // ---- image services ----

    /** A person cut-out: a score map (255 = foreground) of the whole image and the foreground's box. */
    static final class Segment {
        byte[] scoreMapPng;
        Rect box;
    }

    /** Whether the Haar face cascade finds a face on the image (scaled to 480 px at most). */
    static synchronized boolean hasFace(byte[] image) throws IOException {
        Mat src = decode(image);
        if (faces == null) {
            String cascade = "/usr/share/opencv4/haarcascades/haarcascade_frontalface_default.xml";
            faces = new CascadeClassifier(cascade);
            if (faces.empty()) {
                faces = null;
                throw new IOException(cascade + " not found (apt-get install opencv-data)");
            }
        }
        double scale = Math.min(1.0, 480.0 / Math.max(src.cols(), src.rows()));
        Mat gray = new Mat();
        Imgproc.resize(src, gray, new Size(Math.max(8, src.cols() * scale), Math.max(8, src.rows() * scale)), 0, 0,
                Imgproc.INTER_AREA);
        Imgproc.cvtColor(gray, gray, Imgproc.COLOR_BGR2GRAY);
        Imgproc.equalizeHist(gray, gray);
        int minSide = Math.max(20, Math.min(gray.cols(), gray.rows()) / 10);
        MatOfRect found = new MatOfRect();
        faces.detectMultiScale(gray, found, 1.1, 3, 0, new Size(minSide, minSide), new Size());
        return !found.empty();
    }

    /** Foreground around the centre by OpenCV's grabCut; null when nothing stands out. */
    static Segment segment(byte[] image) throws IOException {
        Mat src = decode(image);
        double scale = Math.min(1.0, 480.0 / Math.max(src.cols(), src.rows()));
        Mat small = new Mat();
        Imgproc.resize(src, small, new Size(Math.max(8, src.cols() * scale), Math.max(8, src.rows() * scale)), 0, 0,
                Imgproc.INTER_AREA);
        int w = small.cols();
        int h = small.rows();
        // a portrait: the person fills the middle and reaches the bottom edge
        Rect rect = new Rect((int) (w * 0.1), (int) (h * 0.05), (int) (w * 0.8), h - (int) (h * 0.05) - 1);
        Mat mask = new Mat();
        Imgproc.grabCut(small, mask, rect, new Mat(), new Mat(), 5, Imgproc.GC_INIT_WITH_RECT);
        // GC_FGD (1) and GC_PR_FGD (3) are the odd values
        Mat fg = new Mat();
        Core.bitwise_and(mask, new Mat(mask.size(), mask.type(), new Scalar(1)), fg);
        Core.multiply(fg, new Scalar(255), fg);
        Imgproc.morphologyEx(fg, fg, Imgproc.MORPH_OPEN,
                Imgproc.getStructuringElement(Imgproc.MORPH_ELLIPSE, new Size(5, 5)));
        Mat score = new Mat();
        Imgproc.resize(fg, score, src.size(), 0, 0, Imgproc.INTER_LINEAR);
        Imgproc.GaussianBlur(score, score, new Size(5, 5), 0);
        Mat bin = new Mat();
        Imgproc.threshold(score, bin, 127, 255, Imgproc.THRESH_BINARY);
        if (Core.countNonZero(bin) < 16) {
            return null;
        }
        MatOfPoint points = new MatOfPoint();
        Core.findNonZero(bin, points);
        Segment s = new Segment();
        s.box = Imgproc.boundingRect(points);
        s.scoreMapPng = encode(score, ".png");
        return s;
    }

    /** Old-photo restore: OpenCV's non-local-means denoising, then the brightness equalized (CLAHE on luma). */
    static byte[] restore(byte[] image, boolean scratches) throws IOException {
        Mat src = decode(image);
        Mat out = new Mat();
        Photo.fastNlMeansDenoisingColored(src, out, 6, 6, 7, 21);
        if (scratches) {
            Imgproc.medianBlur(out, out, 3);
        }
        Mat ycc = new Mat();
        Imgproc.cvtColor(out, ycc, Imgproc.COLOR_BGR2YCrCb);
        List<Mat> ch = new ArrayList<>();
        Core.split(ycc, ch);
        CLAHE clahe = Imgproc.createCLAHE(2.0, new Size(8, 8));
        clahe.apply(ch.get(0), ch.get(0));
        Core.merge(ch, ycc);
        Imgproc.cvtColor(ycc, out, Imgproc.COLOR_YCrCb2BGR);
        return encode(out, ".jpg");
    }

    /** Mean colour and the share of the image near it, for the classify stand-in. */
    static double[] meanColor(byte[] image) throws IOException {
        Scalar m = Core.mean(decode(image));
        return new double[]{m.val[2], m.val[1], m.val[0]};
    }

    /** A PNG of text on white (or on transparent), for the share picture and the watermark lines. */
    static byte[] textImage(String text, int width, int height, boolean transparent) {
        openCv();
        Mat m = new Mat(height, width, transparent ? CvType.CV_8UC4 : CvType.CV_8UC3,
                transparent ? new Scalar(0, 0, 0, 0) : new Scalar(250, 245, 240));
        int[] base = new int[1];
        double fontScale = 1.0;
        Size size = Imgproc.getTextSize(text, Imgproc.FONT_HERSHEY_SIMPLEX, fontScale, 2, base);
        fontScale = Math.min((width * 0.9) / size.width, (height * 0.6) / size.height);
        size = Imgproc.getTextSize(text, Imgproc.FONT_HERSHEY_SIMPLEX, fontScale, 2, base);
        Point org = new Point((width - size.width) / 2, (height + size.height) / 2);
        Imgproc.putText(m, text, org, Imgproc.FONT_HERSHEY_SIMPLEX, fontScale,
                transparent ? new Scalar(128, 128, 128, 255) : new Scalar(160, 110, 40), 2, Imgproc.LINE_AA);
        return encode(m, ".png");
    }

    /** A QR code of text (OpenCV's encoder), 8 px a module, on white with a quiet zone. */
    static byte[] qrCode(String text) {
        openCv();
        Mat qr = new Mat();
        QRCodeEncoder.create().encode(text, qr);
        Mat big = new Mat();
        Imgproc.resize(qr, big, new Size(qr.cols() * 8, qr.rows() * 8), 0, 0, Imgproc.INTER_NEAREST);
        Core.copyMakeBorder(big, big, 32, 32, 32, 32, Core.BORDER_CONSTANT, new Scalar(255));
        return encode(big, ".png");
    }

    // ---- video ----

    /** The zoompan motion of each PHOTO_MOTION_TYPE type over n frames; null for an unknown type. */
    private static String motion(int type, int w, int h, int n) {
        String z;
        String x = "iw/2-(iw/zoom/2)";
        String y = "ih/2-(ih/zoom/2)";
        switch (type) {
            case 1: // zoom in
                z = "1+0.3*on/" + (n - 1);
                break;
            case 2: // zoom out
                z = "1.3-0.3*on/" + (n - 1);
                break;
            case 3: // pan from left to right
                z = "1.25";
                x = "(iw-iw/zoom)*on/" + (n - 1);
                break;
            default:
                return null;
        }
        // scaled up first: zoompan rounds its window to whole pixels, which shakes at the image's own size
        return "scale=" + (w * 4) + ":" + (h * 4) + ",zoompan=z='" + z + "':x='" + x + "':y='" + y + "':d=" + n
                + ":s=" + w + "x" + h + ":fps=25";
    }

    private static synchronized String h264() throws Exception {
        if (h264 == null) {
            String enc = new String(run(30, "ffmpeg", "-hide_banner", "-encoders"), StandardCharsets.UTF_8);
            h264 = enc.contains(" libx264 ") ? "libx264" : "mpeg4";
        }
        return h264;
    }

    private static void requireFfmpeg() throws IOException {
        if (!installed("ffmpeg")) {
            throw new IOException("ffmpeg is not installed (apt-get install ffmpeg)");
        }
    }

    /** A 3 s MP4 of the portrait in the motion of type; null for an unknown type. */
    static byte[] motionVideo(byte[] image, int type) throws Exception {
        requireFfmpeg();
        Mat src = decode(image);
        double s = Math.min(1.0, 720.0 / Math.max(src.cols(), src.rows()));
        int w = Math.max(2, (int) Math.round(src.cols() * s / 2) * 2);
        int h = Math.max(2, (int) Math.round(src.rows() * s / 2) * 2);
        String vf = motion(type, w, h, 75);
        if (vf == null) {
            return null;
        }
        Mat sized = new Mat();
        Imgproc.resize(src, sized, new Size(w, h), 0, 0, Imgproc.INTER_AREA);
        File in = temp(".png");
        File out = temp(".mp4");
        Files.write(in.toPath(), encode(sized, ".png"));
        try {
            run(120, "ffmpeg", "-hide_banner", "-loglevel", "error", "-y", "-i", in.getPath(), "-vf", vf,
                    "-frames:v", "75", "-c:v", h264(), "-pix_fmt", "yuv420p", "-movflags", "+faststart", out.getPath());
            return Files.readAllBytes(out.toPath());
        } finally {
            in.delete();
            out.delete();
        }
    }

    /** The preview GIF of a motion type: the motion over a drawn head-and-shoulders figure; null for an unknown type. */
    static byte[] motionPreview(int type) throws Exception {
        requireFfmpeg();
        int w = 240;
        int h = 300;
        String vf = motion(type, w, h, 40);
        if (vf == null) {
            return null;
        }
        openCv();
        Mat m = new Mat(h, w, CvType.CV_8UC3, new Scalar(200, 180, 150));
        Imgproc.ellipse(m, new Point(w / 2.0, h * 1.05), new Size(w * 0.42, h * 0.3), 0, 180, 360, new Scalar(90, 60, 40), -1);
        Imgproc.ellipse(m, new Point(w / 2.0, h * 0.42), new Size(w * 0.2, h * 0.2), 0, 0, 360, new Scalar(150, 180, 225), -1);
        Imgproc.circle(m, new Point(w * 0.43, h * 0.4), 5, new Scalar(40, 40, 40), -1);
        Imgproc.circle(m, new Point(w * 0.57, h * 0.4), 5, new Scalar(40, 40, 40), -1);
        Imgproc.ellipse(m, new Point(w / 2.0, h * 0.5), new Size(16, 7), 0, 0, 180, new Scalar(60, 60, 160), 2);
        File in = temp(".png");
        File out = temp(".gif");
        Files.write(in.toPath(), encode(m, ".png"));
        try {
            run(120, "ffmpeg", "-hide_banner", "-loglevel", "error", "-y", "-i", in.getPath(), "-filter_complex",
                    vf + ",split[a][b];[a]palettegen[p];[b][p]paletteuse", "-frames:v", "40", "-loop", "0", out.getPath());
            return Files.readAllBytes(out.toPath());
        } finally {
            in.delete();
            out.delete();
        }
    }

    /** A short guide video (ffmpeg's test pattern, tinted per name). */
    static byte[] guideVideo(String name) throws Exception {
        requireFfmpeg();
        File out = temp(".mp4");
        int hue = Math.floorMod(Arrays.hashCode(name.toCharArray()), 360);
        try {
            run(120, "ffmpeg", "-hide_banner", "-loglevel", "error", "-y", "-f", "lavfi", "-i",
                    "testsrc2=size=480x270:rate=25:duration=3", "-vf", "hue=h=" + hue, "-c:v", h264(), "-pix_fmt",
                    "yuv420p", "-movflags", "+faststart", out.getPath());
            return Files.readAllBytes(out.toPath());
        } finally {
            out.delete();
        }
    }
}
