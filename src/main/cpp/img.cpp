// utils: camera frames into BGR Mats, frame bytes, finger detection, bitmaps, JPEG, and the
// IP-camera packet (CamDataConv).
#include "jni_util.h"
#include <cstring>
#include <opencv2/imgcodecs.hpp>
#include <opencv2/imgproc.hpp>

static jbyteArray toJava(JNIEnv *env, const uchar *data, size_t size) {
    jbyteArray array = env->NewByteArray((jsize) size);
    env->SetByteArrayRegion(array, 0, (jsize) size, reinterpret_cast<const jbyte *>(data));
    return array;
}

static std::vector<uchar> bytes(JNIEnv *env, jbyteArray array) {
    std::vector<uchar> v(env->GetArrayLength(array));
    env->GetByteArrayRegion(array, 0, (jsize) v.size(), reinterpret_cast<jbyte *>(v.data()));
    return v;
}

static uchar *direct(JNIEnv *env, jobject buffer) {
    return static_cast<uchar *>(env->GetDirectBufferAddress(buffer));
}

// Fills an ARGB_8888 Bitmap through its own setPixels, scaling the Mat to the bitmap's size.
static void toBitmap(JNIEnv *env, const cv::Mat &input, jobject bitmap) {
    jclass cls = env->GetObjectClass(bitmap);
    int w = env->CallIntMethod(bitmap, env->GetMethodID(cls, "getWidth", "()I"));
    int h = env->CallIntMethod(bitmap, env->GetMethodID(cls, "getHeight", "()I"));
    cv::Mat rgba;
    if (input.type() == CV_8UC1) cv::cvtColor(input, rgba, cv::COLOR_GRAY2RGBA);
    else if (input.type() == CV_8UC3) cv::cvtColor(input, rgba, cv::COLOR_BGR2RGBA);
    else rgba = input;
    if (rgba.cols != w || rgba.rows != h) cv::resize(rgba, rgba, cv::Size(w, h));
    std::vector<jint> pixels(w * h);
    for (int r = 0; r < h; r++)
        for (int c = 0; c < w; c++) {
            cv::Vec4b p = rgba.at<cv::Vec4b>(r, c);
            pixels[r * w + c] = (jint) (((uint32_t) p[3] << 24) | (p[0] << 16) | (p[1] << 8) | p[2]);
        }
    jintArray array = env->NewIntArray(w * h);
    env->SetIntArrayRegion(array, 0, w * h, pixels.data());
    env->CallVoidMethod(bitmap, env->GetMethodID(cls, "setPixels", "([IIIIIII)V"), array, 0, w, 0, 0, w, h);
}

JNI_FN(jbyteArray, utils_ImgUtils, mat2JpegNav)(JNIEnv *env, jobject, jint quality, jlong img) {
    std::vector<uchar> jpeg;
    cv::imencode(".jpg", mat(img), jpeg, {cv::IMWRITE_JPEG_QUALITY, quality});
    return toJava(env, jpeg.data(), jpeg.size());
}

JNI_FN(void, utils_ImgUtils, getImgFromByteArrayNav)(JNIEnv *env, jobject, jint format, jint nv21, jint yv12, jint w,
                                                    jint h, jbyteArray data, jlong img) {
    if (format != nv21 && format != yv12) return;
    std::vector<uchar> frame = bytes(env, data);
    cv::Mat yuv(h * 3 / 2, w, CV_8UC1, frame.data());
    cv::cvtColor(yuv, mat(img), format == nv21 ? cv::COLOR_YUV2BGR_NV21 : cv::COLOR_YUV2BGR_YV12);
}

JNI_FN(void, utils_ImgUtils, getImgFromImage1Nav)(JNIEnv *env, jobject, jint w, jint h, jobject y, jobject u, jobject v,
                                                 jlong img) {
    std::vector<uchar> nv21(w * h * 3 / 2);
    std::memcpy(nv21.data(), direct(env, y), w * h);
    size_t chroma = std::min<size_t>(env->GetDirectBufferCapacity(v), w * h / 2);
    std::memcpy(nv21.data() + w * h, direct(env, v), chroma);
    // The V buffer usually stops one byte short: the last U is the U buffer's last byte.
    if (chroma < (size_t) w * h / 2) nv21.back() = direct(env, u)[env->GetDirectBufferCapacity(u) - 1];
    cv::cvtColor(cv::Mat(h * 3 / 2, w, CV_8UC1, nv21.data()), mat(img), cv::COLOR_YUV2BGR_NV21);
}

JNI_FN(void, utils_ImgUtils, getImgFromImage2Nav)(JNIEnv *env, jobject, jint w, jint h, jobject y, jobject u, jobject v,
                                                 jint stride, jlong img) {
    std::vector<uchar> i420(w * h * 3 / 2);
    std::memcpy(i420.data(), direct(env, y), w * h);
    uchar *out = i420.data() + w * h, *planes[] = {direct(env, u), direct(env, v)};
    for (uchar *plane : planes)
        for (int r = 0; r < h / 2; r++, out += w / 2) std::memcpy(out, plane + r * stride, w / 2);
    cv::cvtColor(cv::Mat(h * 3 / 2, w, CV_8UC1, i420.data()), mat(img), cv::COLOR_YUV2BGR_I420);
}

JNI_FN(void, utils_ImgUtils, getRGBNav)(JNIEnv *, jobject, jlong img, jlong rgb) {
    toColumn(cv::mean(mat(img)), mat(rgb));
}

JNI_FN(jbyteArray, utils_ImgUtils, getMat2ByteArrayNav)(JNIEnv *env, jobject, jlong img, jint size) {
    cv::Mat small;
    cv::resize(mat(img), small, cv::Size(size, size));
    return toJava(env, small.data, small.total() * small.elemSize());
}

JNI_FN(void, utils_ImgUtils, getByteArray2MatNav)(JNIEnv *env, jobject, jbyteArray data, jlong img, jint size) {
    std::vector<uchar> v = bytes(env, data);
    cv::Mat(size, size, CV_8UC3, v.data()).copyTo(mat(img));
}

JNI_FN(jboolean, utils_ImgUtils, getFingerDetectNav)(JNIEnv *, jobject, jint n, jlong img, jlong colorR,
                                                    jlong colorB) {
    cv::Mat small, ch[3];
    cv::resize(mat(img), small, cv::Size(n, n));
    cv::split(small, ch);
    ch[2].copyTo(mat(colorR));
    cv::Mat zeros = cv::Mat::zeros(n, n, CV_8UC1);
    cv::merge(std::vector<cv::Mat>{ch[0], zeros, zeros}, mat(colorB));
    cv::Scalar m = cv::mean(small);
    return m[2] > 50 && m[2] > 2 * m[1] && m[2] > 2 * m[0];
}

JNI_FN(void, utils_ImgUtils, changeMat2BitmapNav)(JNIEnv *env, jobject, jlong img, jobject bitmap) {
    toBitmap(env, mat(img), bitmap);
}

// Packet: int32 imgLen, img, float32 ppg, int32 recLen, int32 n, n float32 each of accX, accY, accZ.
struct Packet {
    std::vector<uchar> data;
    int32_t imgLen = 0, recLen = 0, n = 0;
    bool whole = false;

    template<typename T> T read(size_t offset) const {
        T value;
        std::memcpy(&value, data.data() + offset, sizeof(T));
        return value;
    }

    Packet(JNIEnv *env, jbyteArray array) : data(bytes(env, array)) {
        if (data.size() < 4) return;
        imgLen = read<int32_t>(0);
        if (imgLen < 0 || data.size() < 16 + (size_t) imgLen) return;
        recLen = read<int32_t>(8 + imgLen);
        n = read<int32_t>(12 + imgLen);
        whole = n >= 0 && data.size() == 16 + (size_t) imgLen + 12 * (size_t) n;
    }
};

JNI_FN(jbyteArray, utils_CamDataConv, setDataArrangeNav)(JNIEnv *env, jobject, jfloat ppg, jbyteArray img,
                                                        jfloatArray accX, jfloatArray accY, jfloatArray accZ,
                                                        jint recLen) {
    std::vector<uchar> image = bytes(env, img);
    std::vector<float> acc[] = {toVector(env, accX), toVector(env, accY), toVector(env, accZ)};
    int32_t imgLen = (int32_t) image.size();
    int32_t n = (int32_t) std::min({acc[0].size(), acc[1].size(), acc[2].size()});
    std::vector<uchar> out(16 + imgLen + 12 * n);
    std::memcpy(out.data(), &imgLen, 4);
    std::memcpy(out.data() + 4, image.data(), imgLen);
    std::memcpy(out.data() + 4 + imgLen, &ppg, 4);
    std::memcpy(out.data() + 8 + imgLen, &recLen, 4);
    std::memcpy(out.data() + 12 + imgLen, &n, 4);
    for (int a = 0; a < 3; a++) std::memcpy(out.data() + 16 + imgLen + 4 * n * a, acc[a].data(), 4 * n);
    return toJava(env, out.data(), out.size());
}

JNI_FN(void, utils_CamDataConv, getBitmapNav)(JNIEnv *env, jobject, jbyteArray data, jobject bitmap, jint size) {
    Packet p(env, data);
    if (p.whole && p.imgLen == size * size * 3)
        toBitmap(env, cv::Mat(size, size, CV_8UC3, p.data.data() + 4), bitmap);
}

JNI_FN(jfloat, utils_CamDataConv, getPPGSigNav)(JNIEnv *env, jobject, jbyteArray data) {
    Packet p(env, data);
    return p.whole ? p.read<float>(4 + p.imgLen) : 0.0f;
}

JNI_FN(jobjectArray, utils_CamDataConv, getACCSigNav)(JNIEnv *env, jobject, jbyteArray data) {
    Packet p(env, data);
    int n = p.whole ? p.n : 0;
    jobjectArray out = env->NewObjectArray(3, env->FindClass("[F"), nullptr);
    for (int a = 0; a < 3; a++) {
        jfloatArray axis = env->NewFloatArray(n);
        std::vector<float> values(n);
        if (n > 0) std::memcpy(values.data(), p.data.data() + 16 + p.imgLen + 4 * n * a, 4 * n);
        env->SetFloatArrayRegion(axis, 0, n, values.data());
        env->SetObjectArrayElement(out, a, axis);
    }
    return out;
}

JNI_FN(jintArray, utils_CamDataConv, getRecLenNav)(JNIEnv *env, jobject, jbyteArray data) {
    Packet p(env, data);
    jint state[] = {p.recLen, p.whole ? 1 : 0};
    jintArray out = env->NewIntArray(2);
    env->SetIntArrayRegion(out, 0, 2, state);
    return out;
}
