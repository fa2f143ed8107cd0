// The natives of com.obvetro.util.OCVUtil, on OpenCV 4 (the same library as the app's Java
// classes, so every long Mat argument is a Java Mat.nativeObj, a cv::Mat*).
//
// Argument roles follow the callers, which in places differ from the Java parameter names:
// - getTransformedImageArray(srcMat, bNeedBig, rotation, dstMat): ScanImageUtil.detectCorners and
//   CameraActivity.CornerDetectThread pass the image first and the camera passes its
//   displayOrientation as the int, reading the corners in the rotated (on-screen) frame.
// - cutRect(ctx, dstMat, srcMat, corners), transformTs(ctx, dstMat, srcMat, corners): the output
//   first, then the input (ScanImageUtil.cropAndWarp).
// - filterByIndex(ctx, srcMat, dstMat, index, noEffect); detectFace(ctx, mat, modelPath);
//   changeBGColor(ctx, hasTrans, photo, smoothed, dst, r, g, b);
//   getIDPhoto(ctx, image, scoreMask, dst, r, g, b, w:h ratio, mirror) (IDPhotoActivity).
// Corners are double[]{x, y}, four of them, ordered top-left, bottom-left, bottom-right,
// top-right (the order ScrapEdgeActivity, BDCutActivity and renderPage use); null when no
// document outline is found.
// Mats from Utils.bitmapToMat are RGBA. changeBGColor and getIDPhoto hand back BGRA, because
// their callers convert the result with matToBitmap(mat, true) (BGRA to RGBA).
#include <jni.h>

#include <opencv2/core.hpp>
#include <opencv2/imgproc.hpp>
#include <opencv2/objdetect.hpp>

#include <algorithm>
#include <cmath>
#include <string>
#include <vector>

using namespace cv;

namespace {

// The native helper a Java caller holds between createOCVUtil and cleanOCVUtil.
struct OCVContext {
    Point2f offset;                          // top-left of the last cutRect crop in its source
};

OCVContext *ctxOf(jlong p) { return reinterpret_cast<OCVContext *>(p); }

Mat *matOf(jlong p) { return reinterpret_cast<Mat *>(p); }

std::string jstr(JNIEnv *env, jstring s) {
    if (s == nullptr) return std::string();
    const char *c = env->GetStringUTFChars(s, nullptr);
    std::string r(c ? c : "");
    if (c) env->ReleaseStringUTFChars(s, c);
    return r;
}

void toGray(const Mat &src, Mat &gray) {
    if (src.channels() == 4) cvtColor(src, gray, COLOR_BGRA2GRAY);
    else if (src.channels() == 3) cvtColor(src, gray, COLOR_BGR2GRAY);
    else src.copyTo(gray);
}

// Orders four points top-left, bottom-left, bottom-right, top-right.
std::vector<Point2f> orderCorners(std::vector<Point2f> pts) {
    Point2f c(0, 0);
    for (const Point2f &p : pts) c += p;
    c *= 0.25f;
    std::sort(pts.begin(), pts.end(), [&c](const Point2f &a, const Point2f &b) {
        return std::atan2(a.y - c.y, a.x - c.x) > std::atan2(b.y - c.y, b.x - c.x);
    });
    size_t tl = 0;
    for (size_t i = 1; i < pts.size(); i++) {
        if (pts[i].x + pts[i].y < pts[tl].x + pts[tl].y) tl = i;
    }
    std::rotate(pts.begin(), pts.begin() + tl, pts.end());
    return pts;
}

// The largest convex four-sided outline among the contours of a binary image, if it covers at
// least minArea.
bool quadFromBinary(const Mat &bin, double minArea, std::vector<Point2f> &quad) {
    std::vector<std::vector<Point> > contours;
    findContours(bin, contours, RETR_EXTERNAL, CHAIN_APPROX_SIMPLE);
    double best = minArea;
    bool found = false;
    for (const std::vector<Point> &contour : contours) {
        if (contourArea(contour) < minArea) continue;
        std::vector<Point> hull, approx;
        convexHull(contour, hull);
        double peri = arcLength(hull, true);
        for (double k = 0.01; k <= 0.1; k += 0.01) {
            approxPolyDP(hull, approx, k * peri, true);
            if (approx.size() <= 4) break;
        }
        if (approx.size() != 4 || !isContourConvex(approx)) continue;
        double area = contourArea(approx);
        // The frame itself is no outline, nor is a shape cut by two of its corners.
        int onFrame = 0;
        for (const Point &p : approx) {
            if (p.x <= 1 || p.y <= 1 || p.x >= bin.cols - 2 || p.y >= bin.rows - 2) onFrame++;
        }
        if (area > bin.total() * 0.98 || onFrame >= 2) continue;
        if (area > best) {
            best = area;
            quad.clear();
            for (const Point &p : approx) quad.push_back(Point2f((float) p.x, (float) p.y));
            found = true;
        }
    }
    return found;
}

// Finds the document's four corners in src, in src's pixels.
bool findCorners(const Mat &src, std::vector<Point2f> &corners) {
    if (src.empty()) return false;
    Mat gray;
    toGray(src, gray);
    double scale = std::min(1.0, 500.0 / std::max(gray.cols, gray.rows));
    Mat small;
    if (scale < 1.0) resize(gray, small, Size(), scale, scale, INTER_AREA);
    else small = gray;
    GaussianBlur(small, small, Size(5, 5), 0);
    double minArea = small.total() * 0.1;
    std::vector<Point2f> quad;

    // A light page on a darker ground: the bright region, with the text inside closed up.
    Scalar mean, dev;
    meanStdDev(small, mean, dev);
    if (dev[0] < 8) return false;
    Mat bin;
    threshold(small, bin, 0, 255, THRESH_BINARY | THRESH_OTSU);
    morphologyEx(bin, bin, MORPH_CLOSE, getStructuringElement(MORPH_RECT, Size(9, 9)));
    bool found = quadFromBinary(bin, minArea, quad);
    if (!found) {
        // Otherwise the page's edges.
        Mat edges;
        Canny(small, edges, 30, 90);
        dilate(edges, edges, getStructuringElement(MORPH_RECT, Size(3, 3)));
        found = quadFromBinary(edges, minArea, quad);
    }
    if (!found) return false;
    corners.clear();
    for (const Point2f &p : quad) corners.push_back(Point2f((float) (p.x / scale), (float) (p.y / scale)));
    corners = orderCorners(corners);
    return true;
}

// Turns corners of a w x h frame into the frame turned clockwise by degrees (the camera's
// displayOrientation).
std::vector<Point2f> rotateCorners(const std::vector<Point2f> &pts, int degrees, int w, int h) {
    std::vector<Point2f> out;
    for (const Point2f &p : pts) {
        switch (((degrees % 360) + 360) % 360) {
            case 90: out.push_back(Point2f(h - p.y, p.x)); break;
            case 180: out.push_back(Point2f(w - p.x, h - p.y)); break;
            case 270: out.push_back(Point2f(p.y, w - p.x)); break;
            default: out.push_back(p); break;
        }
    }
    return orderCorners(out);
}

// Perspective warp of the quad in src (TL, BL, BR, TR) to an upright rectangle.
void warpQuad(const Mat &src, const std::vector<Point2f> &quad, Mat &dst) {
    double w = std::max(norm(quad[3] - quad[0]), norm(quad[2] - quad[1]));
    double h = std::max(norm(quad[1] - quad[0]), norm(quad[2] - quad[3]));
    if (src.empty() || w < 1 || h < 1) {
        dst.release();
        return;
    }
    std::vector<Point2f> to = {Point2f(0, 0), Point2f(0, (float) h), Point2f((float) w, (float) h),
                               Point2f((float) w, 0)};
    Mat m = getPerspectiveTransform(quad, to);
    Mat out;
    warpPerspective(src, out, m, Size((int) std::lround(w), (int) std::lround(h)), INTER_LINEAR,
                    BORDER_REPLICATE);
    dst = out;
}

jobjectArray cornersToJava(JNIEnv *env, const std::vector<Point2f> &corners) {
    jclass cls = env->FindClass("[D");
    jobjectArray arr = env->NewObjectArray((jsize) corners.size(), cls, nullptr);
    for (size_t i = 0; i < corners.size(); i++) {
        jdouble xy[2] = {corners[i].x, corners[i].y};
        jdoubleArray p = env->NewDoubleArray(2);
        env->SetDoubleArrayRegion(p, 0, 2, xy);
        env->SetObjectArrayElement(arr, (jsize) i, p);
        env->DeleteLocalRef(p);
    }
    return arr;
}

std::vector<Point2f> cornersFromJava(JNIEnv *env, jobjectArray arr) {
    std::vector<Point2f> pts;
    if (arr == nullptr) return pts;
    jsize n = env->GetArrayLength(arr);
    for (jsize i = 0; i < n; i++) {
        jdoubleArray p = (jdoubleArray) env->GetObjectArrayElement(arr, i);
        jdouble xy[2] = {0, 0};
        if (p != nullptr && env->GetArrayLength(p) >= 2) env->GetDoubleArrayRegion(p, 0, 2, xy);
        pts.push_back(Point2f((float) xy[0], (float) xy[1]));
        if (p != nullptr) env->DeleteLocalRef(p);
    }
    return pts;
}

// Splits an 8-bit image into its colour planes (1 or 3) and its alpha plane (empty if none).
void splitColor(const Mat &src, std::vector<Mat> &color, Mat &alpha) {
    std::vector<Mat> planes;
    split(src, planes);
    if (planes.size() == 4) {
        alpha = planes[3];
        planes.pop_back();
    } else if (planes.size() == 2) {
        alpha = planes[1];
        planes.pop_back();
    }
    color = planes;
}

void mergeColor(const std::vector<Mat> &color, const Mat &alpha, Mat &dst) {
    std::vector<Mat> planes = color;
    if (!alpha.empty()) planes.push_back(alpha);
    merge(planes, dst);
}

// The brightness of the paper under each pixel (text removed), for one 8-bit plane.
Mat paperLevel(const Mat &plane) {
    double scale = std::min(1.0, 600.0 / std::max(plane.cols, plane.rows));
    Mat small;
    resize(plane, small, Size(), scale, scale, INTER_AREA);
    int k = std::max(3, (int) (std::min(small.cols, small.rows) / 60) | 1);
    dilate(small, small, getStructuringElement(MORPH_ELLIPSE, Size(k, k)));
    medianBlur(small, small, std::min(21, (std::min(small.cols, small.rows) / 2) | 1) | 1);
    Mat level;
    resize(small, level, plane.size(), 0, 0, INTER_LINEAR);
    return level;
}

// The filters FilterItem names: 0 original, 1 enhance, 2 lighten, 3 gray, 4 black and white.
void applyFilter(const Mat &src, Mat &dst, int index) {
    if (src.empty()) return;
    std::vector<Mat> color;
    Mat alpha;
    splitColor(src, color, alpha);
    switch (index) {
        case 1: {
            // Enhance: even out the lighting so the paper turns white, then stretch the contrast.
            for (Mat &plane : color) {
                Mat level = paperLevel(plane);
                Mat flat;
                divide(plane, level, flat, 255.0);
                flat.convertTo(plane, CV_8U, 255.0 / 215.0, -40.0 * 255.0 / 215.0);
            }
            break;
        }
        case 2: {
            // Lighten: a brightening gamma curve, colours kept.
            Mat lut(1, 256, CV_8U);
            for (int i = 0; i < 256; i++) {
                lut.at<uchar>(i) = saturate_cast<uchar>(255.0 * std::pow(i / 255.0, 0.6));
            }
            for (Mat &plane : color) LUT(plane, lut, plane);
            break;
        }
        case 3:
        case 4: {
            Mat gray;
            if (color.size() == 3) {
                Mat rgb;
                merge(color, rgb);
                cvtColor(rgb, gray, COLOR_RGB2GRAY);
            } else {
                gray = color[0].clone();
            }
            if (index == 4) {
                // Black and white: ink black, paper white, against the local paper level.
                int block = std::max(15, (std::min(gray.cols, gray.rows) / 30) | 1);
                adaptiveThreshold(gray, gray, 255, ADAPTIVE_THRESH_GAUSSIAN_C, THRESH_BINARY, block, 12);
            }
            for (Mat &plane : color) plane = gray;
            break;
        }
        default:
            break;
    }
    mergeColor(color, alpha, dst);
}

// Pixels of an 8-bit image as RGB planes, whatever its layout (rgba says 4-channel input is RGBA).
void rgbPlanes(const Mat &src, bool rgba, Mat &r, Mat &g, Mat &b) {
    std::vector<Mat> planes;
    split(src, planes);
    if (planes.size() >= 3) {
        r = planes[rgba ? 0 : 2];
        g = planes[1];
        b = planes[rgba ? 2 : 0];
    } else {
        r = g = b = planes[0];
    }
}

// out = fg * (1 - a) + colour * a, as BGRA. a is CV_32F in [0, 1] (1 = background).
void blendBGRA(const Mat &fg, const Mat &a, int red, int green, int blue, bool transparent, Mat &out) {
    Mat r, g, b;
    rgbPlanes(fg, true, r, g, b);
    Mat inv = 1.0 - a;
    std::vector<Mat> planes(4);
    Mat fgs[3] = {b, g, r};
    int bg[3] = {blue, green, red};
    for (int i = 0; i < 3; i++) {
        Mat f;
        fgs[i].convertTo(f, CV_32F);
        Mat v = f.mul(inv) + a * bg[i];
        v.convertTo(planes[i], CV_8U);
    }
    if (transparent) inv.convertTo(planes[3], CV_8U, 255.0);
    else planes[3] = Mat(fg.size(), CV_8U, Scalar(255));
    merge(planes, out);
}

// A background mask for a photo on a plain ground: pixels near the colour of the top and side
// borders and joined to those borders. 1 = background, soft at the edges, CV_32F.
Mat plainBackground(const Mat &photo) {
    double scale = std::min(1.0, 512.0 / std::max(photo.cols, photo.rows));
    Mat small;
    resize(photo, small, Size(), scale, scale, INTER_AREA);
    Mat r, g, b, rgb, lab;
    rgbPlanes(small, true, r, g, b);
    merge(std::vector<Mat>{r, g, b}, rgb);
    cvtColor(rgb, lab, COLOR_RGB2Lab);
    int edge = std::max(2, std::min(lab.cols, lab.rows) / 50);
    std::vector<Vec3b> border;
    for (int y = 0; y < lab.rows; y++) {
        for (int x = 0; x < lab.cols; x++) {
            if (y < edge || x < edge || x >= lab.cols - edge) border.push_back(lab.at<Vec3b>(y, x));
        }
    }
    Vec3f ground;
    for (int c = 0; c < 3; c++) {
        std::vector<uchar> v;
        for (const Vec3b &p : border) v.push_back(p[c]);
        std::nth_element(v.begin(), v.begin() + v.size() / 2, v.end());
        ground[c] = v[v.size() / 2];
    }
    Mat dist(lab.size(), CV_8U);
    for (int y = 0; y < lab.rows; y++) {
        for (int x = 0; x < lab.cols; x++) {
            Vec3b p = lab.at<Vec3b>(y, x);
            double d = std::sqrt(std::pow(p[0] - ground[0], 2) + std::pow(p[1] - ground[1], 2) +
                                 std::pow(p[2] - ground[2], 2));
            dist.at<uchar>(y, x) = saturate_cast<uchar>(d);
        }
    }
    Mat near;
    double t = threshold(dist, near, 0, 255, THRESH_BINARY_INV | THRESH_OTSU);
    // a plain ground's own shading stays within about 24; skin on a pale ground lies 30 or more away
    t = std::max(10.0, std::min(24.0, t));
    threshold(dist, near, t, 255, THRESH_BINARY_INV);
    morphologyEx(near, near, MORPH_OPEN, getStructuringElement(MORPH_ELLIPSE, Size(3, 3)));
    Mat labels;
    int n = connectedComponents(near, labels, 8, CV_32S);
    std::vector<bool> keep(n, false);
    for (int y = 0; y < labels.rows; y++) {
        for (int x = 0; x < labels.cols; x++) {
            if (y == 0 || x == 0 || x == labels.cols - 1) {
                int l = labels.at<int>(y, x);
                if (l > 0) keep[l] = true;
            }
        }
    }
    Mat mask(labels.size(), CV_32F, Scalar(0));
    for (int y = 0; y < labels.rows; y++) {
        for (int x = 0; x < labels.cols; x++) {
            if (keep[labels.at<int>(y, x)]) mask.at<float>(y, x) = 1.0f;
        }
    }
    GaussianBlur(mask, mask, Size(5, 5), 0);
    Mat full;
    resize(mask, full, photo.size(), 0, 0, INTER_LINEAR);
    return full;
}

} // namespace

extern "C" {

JNIEXPORT jlong JNICALL
Java_com_obvetro_util_OCVUtil_createOCVUtil(JNIEnv *, jobject) {
    return reinterpret_cast<jlong>(new OCVContext());
}

JNIEXPORT void JNICALL
Java_com_obvetro_util_OCVUtil_cleanOCVUtil(JNIEnv *, jobject, jlong ctx) {
    delete ctxOf(ctx);
}

// The bounding box of the corners, cut out of the source; the context keeps the box's offset for
// transformTs.
JNIEXPORT void JNICALL
Java_com_obvetro_util_OCVUtil_cutRect(JNIEnv *env, jobject, jlong ctx, jlong dstMat, jlong srcMat,
                                      jobjectArray corners) {
    OCVContext *c = ctxOf(ctx);
    Mat &src = *matOf(srcMat);
    std::vector<Point2f> pts = cornersFromJava(env, corners);
    Rect box(0, 0, src.cols, src.rows);
    if (!pts.empty()) {
        Rect r = boundingRect(pts) & Rect(0, 0, src.cols, src.rows);
        if (r.area() > 0) box = r;
    }
    c->offset = Point2f((float) box.x, (float) box.y);
    src(box).copyTo(*matOf(dstMat));
}

// Perspective warp of srcMat to the given corners, which are in the coordinates of the image
// the last cutRect cut from (so they are shifted by its offset).
JNIEXPORT void JNICALL
Java_com_obvetro_util_OCVUtil_transformTs(JNIEnv *env, jobject, jlong ctx, jlong dstMat, jlong srcMat,
                                          jobjectArray corners) {
    OCVContext *c = ctxOf(ctx);
    std::vector<Point2f> pts = cornersFromJava(env, corners);
    if (pts.size() != 4) {
        matOf(srcMat)->copyTo(*matOf(dstMat));
        return;
    }
    for (Point2f &p : pts) p -= c->offset;
    warpQuad(*matOf(srcMat), pts, *matOf(dstMat));
}

JNIEXPORT void JNICALL
Java_com_obvetro_util_OCVUtil_changeBGColor(JNIEnv *, jobject, jlong, jboolean hasTrans, jlong srcMat,
                                            jlong smoothMat, jlong dstMat, jint red, jint green, jint blue) {
    Mat &photo = *matOf(srcMat);
    Mat fg = *matOf(smoothMat);
    if (fg.empty() || fg.size() != photo.size()) fg = photo;
    Mat a = plainBackground(photo);
    blendBGRA(fg, a, red, green, blue, hasTrans, *matOf(dstMat));
}

JNIEXPORT void JNICALL
Java_com_obvetro_util_OCVUtil_filterByIndex(JNIEnv *, jobject, jlong, jlong srcMat, jlong dstMat, jint index,
                                            jboolean noEffect) {
    Mat &src = *matOf(srcMat);
    Mat &dst = *matOf(dstMat);
    if (noEffect) {
        if (&src != &dst) src.copyTo(dst);
        return;
    }
    Mat out;
    applyFilter(src, out, index);
    if (!out.empty()) dst = out;
    else if (&src != &dst) src.copyTo(dst);
}

// Faces found with the Haar cascade at modelPath: double[]{left, top, width, height} each.
JNIEXPORT jobjectArray JNICALL
Java_com_obvetro_util_OCVUtil_detectFace(JNIEnv *env, jobject, jlong, jlong mat, jstring modelPath) {
    CascadeClassifier cascade;
    if (!cascade.load(jstr(env, modelPath))) return nullptr;
    Mat gray;
    toGray(*matOf(mat), gray);
    if (gray.empty()) return nullptr;
    equalizeHist(gray, gray);
    std::vector<Rect> faces;
    int minSide = std::max(20, std::min(gray.cols, gray.rows) / 10);
    cascade.detectMultiScale(gray, faces, 1.1, 3, 0, Size(minSide, minSide));
    jclass cls = env->FindClass("[D");
    jobjectArray arr = env->NewObjectArray((jsize) faces.size(), cls, nullptr);
    for (size_t i = 0; i < faces.size(); i++) {
        jdouble v[4] = {(double) faces[i].x, (double) faces[i].y, (double) faces[i].width, (double) faces[i].height};
        jdoubleArray p = env->NewDoubleArray(4);
        env->SetDoubleArrayRegion(p, 0, 4, v);
        env->SetObjectArrayElement(arr, (jsize) i, p);
        env->DeleteLocalRef(p);
    }
    return arr;
}

// The values blur1/blur2 handed back are hidden in the original (the translate service's keys).
// They are not restored or decoded here: both return an empty string.
JNIEXPORT jstring JNICALL
Java_com_obvetro_util_OCVUtil_blur1(JNIEnv *env, jobject) {
    return env->NewStringUTF("");
}

JNIEXPORT jstring JNICALL
Java_com_obvetro_util_OCVUtil_blur2(JNIEnv *env, jobject) {
    return env->NewStringUTF("");
}

// Signature strokes of a photo on a transparent background (BGRA, the strokes in their own ink
// colour). hasTransparent: the photo has an alpha channel of its own, which is kept.
JNIEXPORT void JNICALL
Java_com_obvetro_util_OCVUtil_sign(JNIEnv *, jobject, jlong, jlong srcMat, jlong dstMat,
                                   jboolean hasTransparent) {
    Mat &src = *matOf(srcMat);
    if (src.empty()) return;
    Mat bgr, gray;
    if (src.channels() == 4) cvtColor(src, bgr, COLOR_BGRA2BGR);
    else if (src.channels() == 1) cvtColor(src, bgr, COLOR_GRAY2BGR);
    else bgr = src;
    cvtColor(bgr, gray, COLOR_BGR2GRAY);
    Mat flat;
    divide(gray, paperLevel(gray), flat, 255.0);
    Mat ink;
    double t = threshold(flat, ink, 0, 255, THRESH_BINARY_INV | THRESH_OTSU);
    threshold(flat, ink, std::min(t, 200.0), 255, THRESH_BINARY_INV);
    // Specks smaller than a dot of the pen are dropped.
    Mat labels, stats, centroids;
    int n = connectedComponentsWithStats(ink, labels, stats, centroids, 8, CV_32S);
    int minArea = std::max(4, (int) (ink.total() / 20000));
    for (int y = 0; y < labels.rows; y++) {
        for (int x = 0; x < labels.cols; x++) {
            int l = labels.at<int>(y, x);
            if (l > 0 && l < n && stats.at<int>(l, CC_STAT_AREA) < minArea) ink.at<uchar>(y, x) = 0;
        }
    }
    Mat alpha;
    GaussianBlur(ink, alpha, Size(3, 3), 0);
    if (hasTransparent && src.channels() == 4) {
        std::vector<Mat> planes;
        split(src, planes);
        multiply(alpha, planes[3], alpha, 1.0 / 255.0);
    }
    std::vector<Mat> planes;
    split(bgr, planes);
    planes.push_back(alpha);
    merge(planes, *matOf(dstMat));
}

// Corners of the document in srcMat (rotated clockwise by the given degrees, as the camera
// preview is shown); with bNeedBig the unrotated warp of the document goes into dstMat.
JNIEXPORT jobjectArray JNICALL
Java_com_obvetro_util_OCVUtil_getTransformedImageArray(JNIEnv *env, jobject, jlong srcMat, jboolean bNeedBig,
                                                       jint rotation, jlong dstMat) {
    Mat &src = *matOf(srcMat);
    std::vector<Point2f> corners;
    if (!findCorners(src, corners)) return nullptr;
    if (bNeedBig && dstMat != 0) warpQuad(src, corners, *matOf(dstMat));
    return cornersToJava(env, rotateCorners(corners, rotation, src.cols, src.rows));
}

// The ID photo: the person (image, alpha from the segmentation score map) on a plain colour,
// framed to the w:h ratio with the body reaching the bottom edge and a tenth of headroom above.
JNIEXPORT void JNICALL
Java_com_obvetro_util_OCVUtil_getIDPhoto(JNIEnv *, jobject, jlong, jlong imageMat, jlong scoreMat, jlong dstMat,
                                         jint red, jint green, jint blue, jfloat ratio, jboolean bNeedMirror) {
    Mat image = *matOf(imageMat);
    Mat score = *matOf(scoreMat);
    if (image.empty() || score.empty() || ratio <= 0) return;
    Mat a;
    if (score.channels() == 4) {
        std::vector<Mat> planes;
        split(score, planes);
        a = planes[0];
    } else {
        toGray(score, a);
    }
    if (a.size() != image.size()) resize(a, a, image.size(), 0, 0, INTER_LINEAR);
    a.convertTo(a, CV_32F, 1.0 / 255.0);
    if (bNeedMirror) {
        flip(image, image, 1);
        flip(a, a, 1);
    }
    int pw = image.cols, ph = image.rows;
    int H = (int) std::ceil(std::max(pw / ratio, ph / 0.9f));
    int W = (int) std::lround(H * ratio);
    Mat canvas(H, W, image.type(), Scalar::all(0));
    Mat alpha(H, W, CV_32F, Scalar(0));
    int x = (W - pw) / 2, y = H - ph;
    Rect dstRect = Rect(x, y, pw, ph) & Rect(0, 0, W, H);
    Rect srcRect(dstRect.x - x, dstRect.y - y, dstRect.width, dstRect.height);
    image(srcRect).copyTo(canvas(dstRect));
    a(srcRect).copyTo(alpha(dstRect));
    blendBGRA(canvas, 1.0 - alpha, red, green, blue, false, *matOf(dstMat));
}

} // extern "C"
