// JNI helpers shared by native-lib's sources.
#pragma once
#include <jni.h>
#include <opencv2/core.hpp>
#include <vector>

#define JNI_FN(ret, cls, name) extern "C" JNIEXPORT ret JNICALL Java_com_prisavio_deepmedialgorithms_##cls##_##name

inline cv::Mat &mat(jlong addr) { return *reinterpret_cast<cv::Mat *>(addr); }

// A colour mean as the 3x1 CV_32FC1 column the Kotlin side reads.
inline void toColumn(const cv::Scalar &m, cv::Mat &out) {
    out.create(3, 1, CV_32FC1);
    for (int c = 0; c < 3; c++) out.at<float>(c) = (float) m[c];
}

inline std::vector<double> toVector(JNIEnv *env, jdoubleArray array) {
    std::vector<double> v(env->GetArrayLength(array));
    env->GetDoubleArrayRegion(array, 0, (jsize) v.size(), v.data());
    return v;
}

inline std::vector<float> toVector(JNIEnv *env, jfloatArray array) {
    std::vector<float> v(env->GetArrayLength(array));
    env->GetFloatArrayRegion(array, 0, (jsize) v.size(), v.data());
    return v;
}

inline jdoubleArray toJava(JNIEnv *env, const std::vector<double> &v) {
    jdoubleArray array = env->NewDoubleArray((jsize) v.size());
    env->SetDoubleArrayRegion(array, 0, (jsize) v.size(), v.data());
    return array;
}
