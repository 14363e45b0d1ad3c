// algorithmlocal and learningmodel: HRV metrics over RR intervals (ms) and the p-norm.
#include "jni_util.h"
#include <cmath>
#include <numeric>

static double mean(const std::vector<double> &v) {
    return v.empty() ? 0.0 : std::accumulate(v.begin(), v.end(), 0.0) / (double) v.size();
}

static double stddev(const std::vector<double> &v) {
    double m = mean(v), acc = 0.0;
    for (double x : v) acc += (x - m) * (x - m);
    return v.empty() ? 0.0 : std::sqrt(acc / (double) v.size());
}

static std::vector<double> diffs(JNIEnv *env, jdoubleArray rr) {
    std::vector<double> v = toVector(env, rr), d;
    for (size_t i = 1; i < v.size(); i++) d.push_back(v[i] - v[i - 1]);
    return d;
}

static double percentOver(const std::vector<double> &d, double limit) {
    double count = 0.0;
    for (double x : d) count += std::fabs(x) > limit;
    return d.empty() ? 0.0 : 100.0 * count / (double) d.size();
}

JNI_FN(jdouble, algorithmlocal_HrvSignalCal, meanRRNav)(JNIEnv *env, jobject, jdoubleArray rr) {
    return mean(toVector(env, rr));
}

JNI_FN(jdouble, algorithmlocal_HrvSignalCal, meanHRNav)(JNIEnv *env, jobject, jdoubleArray rr) {
    double m = mean(toVector(env, rr));
    return m == 0.0 ? 0.0 : 60000.0 / m;
}

JNI_FN(jdouble, algorithmlocal_HrvSignalCal, SDNNNav)(JNIEnv *env, jobject, jdoubleArray rr) {
    return stddev(toVector(env, rr));
}

JNI_FN(jdouble, algorithmlocal_HrvSignalCal, SDSDNav)(JNIEnv *env, jobject, jdoubleArray rr) {
    return stddev(diffs(env, rr));
}

JNI_FN(jdouble, algorithmlocal_HrvSignalCal, RMSSDNav)(JNIEnv *env, jobject, jdoubleArray rr) {
    std::vector<double> d = diffs(env, rr);
    for (double &x : d) x *= x;
    return std::sqrt(mean(d));
}

JNI_FN(jdouble, algorithmlocal_HrvSignalCal, pNN20Nav)(JNIEnv *env, jobject, jdoubleArray rr) {
    return percentOver(diffs(env, rr), 20.0);
}

JNI_FN(jdouble, algorithmlocal_HrvSignalCal, pNN50Nav)(JNIEnv *env, jobject, jdoubleArray rr) {
    return percentOver(diffs(env, rr), 50.0);
}

JNI_FN(jfloat, learningmodel_PPGQualityIndex, getNormNav)(JNIEnv *env, jobject, jdoubleArray data, jint order) {
    double acc = 0.0;
    for (double x : toVector(env, data)) acc += std::pow(std::fabs(x), order);
    return (jfloat) std::pow(acc, 1.0 / order);
}
