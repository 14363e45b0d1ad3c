// utils (ImgFaceUtils): face overlays, crops, the POS pulse step, LBP and TV-L1 images, fake-face
// checks, frame orientation and the chest signal.
#include "jni_util.h"
#include <opencv2/imgproc.hpp>
#include <opencv2/optflow.hpp>

#define FACE_FN(ret, name) JNI_FN(ret, utils_ImgFaceUtils, name)

static cv::Scalar overlay(bool fakeCheck, bool fixCamParam) {
    return fakeCheck ? cv::Scalar(0, 0, 255) : fixCamParam ? cv::Scalar(0, 255, 0) : cv::Scalar(0, 255, 255);
}

static cv::Rect faceBox(const std::vector<float> &l, const cv::Mat &img) {
    return cv::Rect(cv::Point((int) l[0], (int) l[1]), cv::Point((int) l[2], (int) l[3])) & cv::Rect(0, 0, img.cols, img.rows);
}

FACE_FN(void, getFaceDetDispNav)(JNIEnv *env, jobject, jfloatArray loc, jlong img, jlong, jboolean fakeCheck,
                                 jboolean fixCamParam) {
    cv::rectangle(mat(img), faceBox(toVector(env, loc), mat(img)), overlay(fakeCheck, fixCamParam), 3);
}

FACE_FN(void, getRTDispNav)(JNIEnv *env, jobject, jfloatArray loc, jlong img, jint hr, jint respi) {
    cv::Rect box = faceBox(toVector(env, loc), mat(img));
    cv::putText(mat(img), "HR " + std::to_string(hr), {box.x, box.y - 40}, cv::FONT_HERSHEY_SIMPLEX, 1.0,
                cv::Scalar(255, 255, 255), 2);
    cv::putText(mat(img), "RR " + std::to_string(respi), {box.x, box.y - 10}, cv::FONT_HERSHEY_SIMPLEX, 1.0,
                cv::Scalar(255, 255, 255), 2);
}

FACE_FN(void, dispLandMarkNav)(JNIEnv *env, jobject, jlong img, jboolean fixCamParam, jboolean fakeCheck,
                               jfloatArray landmarks) {
    std::vector<float> l = toVector(env, landmarks);
    for (size_t i = 0; i + 1 < l.size(); i += 2)
        cv::circle(mat(img), cv::Point((int) l[i], (int) l[i + 1]), 3, overlay(fakeCheck, fixCamParam), cv::FILLED);
}

FACE_FN(void, cropFaceImgNav)(JNIEnv *env, jobject, jfloatArray loc, jlong img, jlong face, jlong rgb, jint size,
                              jboolean skinDetect) {
    cv::Mat crop = mat(img)(faceBox(toVector(env, loc), mat(img))), mask, ycrcb;
    cv::resize(crop, mat(face), cv::Size(size, size));
    if (skinDetect) {
        cv::cvtColor(crop, ycrcb, cv::COLOR_BGR2YCrCb);
        cv::inRange(ycrcb, cv::Scalar(0, 133, 77), cv::Scalar(255, 173, 127), mask);
    }
    toColumn(cv::mean(crop, mask), mat(rgb));
}

FACE_FN(void, getPOSMatNav)(JNIEnv *, jobject, jlong proj, jlong buffer, jlong pSignal, jlong rgb, jlong out) {
    cv::Mat &buf = mat(buffer);
    buf.colRange(1, buf.cols).clone().copyTo(buf.colRange(0, buf.cols - 1));
    mat(rgb).copyTo(buf.col(buf.cols - 1));
    mat(out) = cv::Mat::zeros(1, 1, CV_32FC1);
    cv::Mat columnSums;
    cv::reduce(cv::abs(buf), columnSums, 0, cv::REDUCE_SUM);
    if (cv::countNonZero(columnSums) < buf.cols) return;
    cv::Mat cn(buf.size(), CV_32FC1), s, h;
    for (int r = 0; r < buf.rows; r++) cn.row(r) = buf.row(r) / cv::mean(buf.row(r))[0];
    s = mat(proj) * cn;
    cv::Scalar mean0, std0, mean1, std1;
    cv::meanStdDev(s.row(0), mean0, std0);
    cv::meanStdDev(s.row(1), mean1, std1);
    h = s.row(0) + (std0[0] / std1[0]) * s.row(1);
    mat(pSignal) = h - cv::mean(h)[0];
    mat(out).at<float>(0, 0) = mat(pSignal).at<float>(0, buf.cols - 1);
}

static cv::Mat grey(const cv::Mat &face, int size) {
    cv::Mat g;
    cv::cvtColor(face, g, cv::COLOR_BGR2GRAY);
    cv::resize(g, g, cv::Size(size, size));
    return g;
}

FACE_FN(void, cropLBPImgNav_00024deepmedialgorithms)(JNIEnv *, jobject, jlong face, jlong lbp, jint size) {
    cv::Mat g = grey(mat(face), size), out = cv::Mat::zeros(size, size, CV_8UC1);
    const int dr[] = {-1, -1, -1, 0, 1, 1, 1, 0}, dc[] = {-1, 0, 1, 1, 1, 0, -1, -1};
    for (int r = 1; r < size - 1; r++)
        for (int c = 1; c < size - 1; c++) {
            uchar code = 0, centre = g.at<uchar>(r, c);
            for (int k = 0; k < 8; k++) code |= (g.at<uchar>(r + dr[k], c + dc[k]) >= centre) << k;
            out.at<uchar>(r, c) = code;
        }
    out.copyTo(mat(lbp));
}

FACE_FN(void, cropTVL1ImgNav_00024deepmedialgorithms)(JNIEnv *, jobject, jlong face, jlong out, jlong out1,
                                                      jdouble lamda, jint iter, jint size) {
    static cv::Mat previous;
    cv::Mat current = grey(mat(face), size), flow, parts[2];
    if (previous.empty() || previous.size() != current.size()) {
        mat(out) = cv::Mat::zeros(size, size, CV_8UC1);
        mat(out1) = cv::Mat::zeros(size, size, CV_8UC1);
    } else {
        cv::optflow::DualTVL1OpticalFlow::create(0.25, lamda, 0.3, 5, 5, 0.01, 30, iter)->calc(previous, current, flow);
        cv::split(flow, parts);
        cv::normalize(parts[0], mat(out), 0, 255, cv::NORM_MINMAX, CV_8UC1);
        cv::normalize(parts[1], mat(out1), 0, 255, cv::NORM_MINMAX, CV_8UC1);
    }
    previous = current;
}

// An eye patch as side x side, clipped to the frame, as 30x30 CV_64FC3 in 0-1.
static void eyePatch(const cv::Mat &img, cv::Rect frame, float x, float y, float side, cv::Mat &out) {
    cv::Rect r = cv::Rect((int) (x - side / 2), (int) (y - side / 2), (int) side, (int) side) & frame;
    cv::Mat patch;
    cv::resize(img(r), patch, cv::Size(30, 30));
    patch.convertTo(out, CV_64FC3, 1.0 / 255);
}

FACE_FN(void, getCheckFakeFaceNav)(JNIEnv *env, jobject, jfloatArray loc, jint orientation, jlong img, jlong rEye,
                                   jlong lEye, jint h, jint w) {
    std::vector<float> l = toVector(env, loc);
    cv::Rect frame = (orientation == 3 ? cv::Rect(0, 0, h, w) : cv::Rect(0, 0, w, h)) & cv::Rect(0, 0, mat(img).cols, mat(img).rows);
    float side = std::hypot(l[6] - l[4], l[7] - l[5]) / 2;
    eyePatch(mat(img), frame, l[4], l[5], side, mat(rEye));
    eyePatch(mat(img), frame, l[6], l[7], side, mat(lEye));
}

// [eye distance / box width, (eye line - top) / box height, box width / box height]
static cv::Mat ratios(const std::vector<float> &l) {
    double bw = l[2] - l[0], bh = l[3] - l[1];
    return (cv::Mat_<double>(1, 3) << std::hypot(l[6] - l[4], l[7] - l[5]) / bw,
            ((l[5] + l[7]) / 2 - l[1]) / bh, bw / bh);
}

FACE_FN(void, getCalibFakeFaceNav)(JNIEnv *env, jobject, jlong rBuf, jlong lBuf, jlong rEye, jlong lEye, jlong ratio,
                                   jfloatArray loc, jboolean release) {
    static int count = 0;
    if (release) {
        count = 0;
        for (jlong m : {rBuf, lBuf, ratio}) mat(m).setTo(0);
        return;
    }
    double n = count++;
    mat(rBuf) = (mat(rBuf) * n + mat(rEye)) / (n + 1);
    mat(lBuf) = (mat(lBuf) * n + mat(lEye)) / (n + 1);
    mat(ratio) = (mat(ratio) * n + ratios(toVector(env, loc))) / (n + 1);
}

static double meanAbsDiff(const cv::Mat &a, const cv::Mat &b) {
    cv::Scalar m = cv::mean(cv::abs(a - b));
    return (m[0] + m[1] + m[2]) / 3;
}

FACE_FN(jdoubleArray, getFakFaceSigNav)(JNIEnv *env, jobject, jlong rBuf, jlong lBuf, jlong rEye, jlong lEye,
                                        jlong ratio, jfloatArray loc) {
    double ratioDiff = cv::sum(cv::abs(ratios(toVector(env, loc)) - mat(ratio)))[0];
    return toJava(env, {meanAbsDiff(mat(rEye), mat(rBuf)), meanAbsDiff(mat(lEye), mat(lBuf)), ratioDiff});
}

FACE_FN(void, flipImage1Nav)(JNIEnv *, jobject, jlong img, jint orientation, jint landscape, jint portrate) {
    if (orientation == portrate) cv::rotate(mat(img), mat(img), cv::ROTATE_90_COUNTERCLOCKWISE);
    else if (orientation == landscape) cv::flip(mat(img), mat(img), 1);
}

FACE_FN(void, flipImage2Nav)(JNIEnv *, jobject, jlong img, jint orientation, jint landscape, jint portrate) {
    if (orientation == portrate) cv::rotate(mat(img), mat(img), cv::ROTATE_90_CLOCKWISE);
    else if (orientation == landscape) cv::rotate(mat(img), mat(img), cv::ROTATE_180);
}

FACE_FN(void, getFacefakeinputNav)(JNIEnv *, jobject, jlong face, jlong buffer, jint size) {
    cv::Mat resized;
    cv::resize(mat(face), resized, cv::Size(size, size));
    cv::cvtColor(resized, mat(buffer), cv::COLOR_BGR2RGB);
}

FACE_FN(void, getChestImgNav)(JNIEnv *env, jobject, jfloatArray loc, jlong img, jlong chest) {
    std::vector<float> l = toVector(env, loc);
    cv::Rect under = cv::Rect((int) l[0], (int) l[3], (int) (l[2] - l[0]), (int) (l[3] - l[1])) &
                     cv::Rect(0, 0, mat(img).cols, mat(img).rows);
    if (under.area() > 0) cv::resize(mat(img)(under), mat(chest), mat(chest).size());
}

FACE_FN(void, getChestSignalNav)(JNIEnv *, jobject, jboolean fakeCheck, jboolean fixCamParam, jfloatArray,
                                 jboolean spotShow, jlong chest, jlong sig) {
    cv::Mat g;
    cv::cvtColor(mat(chest), g, cv::COLOR_BGR2GRAY);
    mat(sig).create(1, 1, CV_32FC1);
    mat(sig).at<float>(0, 0) = (float) cv::mean(g)[0];
    if (spotShow)
        cv::circle(mat(chest), {mat(chest).cols / 2, mat(chest).rows / 2}, 5, overlay(fakeCheck, fixCamParam), cv::FILLED);
}
