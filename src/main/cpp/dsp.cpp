// dsp: Butterworth design, zero-phase filtering, one-sample IIR filtering and periodograms.
#include "jni_util.h"
#include <complex>

typedef std::complex<double> cplx;

static std::vector<double> poly(const std::vector<cplx> &roots) {
    std::vector<cplx> c{1.0};
    for (const cplx &r : roots) {
        c.push_back(0.0);
        for (size_t i = c.size() - 1; i > 0; i--) c[i] -= r * c[i - 1];
    }
    std::vector<double> out;
    for (const cplx &v : c) out.push_back(v.real());
    return out;
}

static cplx product(const std::vector<cplx> &v, cplx shift, double sign) {
    cplx p = 1.0;
    for (const cplx &x : v) p *= shift + sign * x;
    return p;
}

// MATLAB butter: analog prototype, frequency transform, bilinear transform (fs = 2 after warping).
static void butter(int order, double w1, double w2, int type, jlong coeffs) {
    const double pi = CV_PI;
    std::vector<cplx> p, z;
    for (int k = 1; k <= order; k++) p.push_back(std::polar(1.0, pi * (2 * k + order - 1) / (2.0 * order)));
    double u1 = 4 * std::tan(pi * w1 / 2), u2 = 4 * std::tan(pi * w2 / 2);
    double k = 1.0;
    std::vector<cplx> pt, zt;
    if (type == 0) {            // low-pass
        for (cplx &x : p) pt.push_back(u1 * x);
        k = std::pow(u1, order);
    } else if (type == 1) {     // high-pass
        for (cplx &x : p) { pt.push_back(u1 / x); zt.push_back(0.0); }
        k = std::real(1.0 / product(p, 0.0, -1.0));
    } else {
        double wo = std::sqrt(u1 * u2), bw = u2 - u1;
        for (cplx &x : p) {
            cplx h = type == 2 ? x * bw / 2.0 : (bw / 2.0) / x;
            cplx s = std::sqrt(h * h - wo * wo);
            pt.push_back(h + s);
            pt.push_back(h - s);
            if (type == 2) zt.push_back(0.0);
            else { zt.push_back(cplx(0, wo)); zt.push_back(cplx(0, -wo)); }
        }
        k = type == 2 ? std::pow(bw, order) : std::real(1.0 / product(p, 0.0, -1.0));
    }
    std::vector<cplx> pd, zd;
    for (cplx &x : pt) pd.push_back((4.0 + x) / (4.0 - x));
    for (cplx &x : zt) zd.push_back((4.0 + x) / (4.0 - x));
    while (zd.size() < pd.size()) zd.push_back(-1.0);
    k *= std::real(product(zt, 4.0, -1.0) / product(pt, 4.0, -1.0));
    std::vector<double> b = poly(zd), a = poly(pd);
    cv::Mat &out = mat(coeffs);
    out.create(2, (int) b.size(), CV_64FC1);
    for (size_t i = 0; i < b.size(); i++) {
        out.at<double>(0, (int) i) = k * b[i];
        out.at<double>(1, (int) i) = a[i];
    }
}

JNI_FN(void, dsp_Butterworth, getCoeffLowNav)(JNIEnv *, jobject, jint order, jdouble lf, jdouble fs, jlong coeffs) {
    butter(order, lf / (fs / 2), 0, 0, coeffs);
}

JNI_FN(void, dsp_Butterworth, getCoeffHighNav)(JNIEnv *, jobject, jint order, jdouble lf, jdouble fs, jlong coeffs) {
    butter(order, lf / (fs / 2), 0, 1, coeffs);
}

JNI_FN(void, dsp_Butterworth, getCoeffBandpassNav)(JNIEnv *, jobject, jint order, jdouble lf, jdouble hf, jdouble fs,
                                                   jlong coeffs) {
    butter(order, lf / (fs / 2), hf / (fs / 2), 2, coeffs);
}

JNI_FN(void, dsp_Butterworth, getCoeffBandstopNav)(JNIEnv *, jobject, jint order, jdouble lf, jdouble hf, jdouble fs,
                                                   jlong coeffs) {
    butter(order, lf / (fs / 2), hf / (fs / 2), 3, coeffs);
}

// Direct form II transposed, with initial state z scaled by the first sample.
static std::vector<double> lfilter(const std::vector<double> &b, const std::vector<double> &a,
                                   const std::vector<double> &x, std::vector<double> z) {
    std::vector<double> y(x.size());
    size_t n = b.size();
    for (size_t i = 0; i < x.size(); i++) {
        y[i] = z.empty() ? b[0] * x[i] : b[0] * x[i] + z[0];
        for (size_t j = 0; j + 1 < n; j++)
            z[j] = b[j + 1] * x[i] + (j + 2 < n ? z[j + 1] : 0.0) - a[j + 1] * y[i];
    }
    return y;
}

JNI_FN(jdoubleArray, dsp_FiltFilt, filtfiltNav)(JNIEnv *env, jobject, jdoubleArray coeffB, jdoubleArray coeffA,
                                                jdoubleArray data) {
    std::vector<double> b = toVector(env, coeffB), a = toVector(env, coeffA), x = toVector(env, data);
    size_t n = std::max(a.size(), b.size());
    b.resize(n, 0.0);
    a.resize(n, 0.0);
    for (size_t i = n; i-- > 0;) { b[i] /= a[0]; a[i] /= a[0]; }
    int len = (int) x.size(), nfact = std::min(3 * ((int) n - 1), len - 1);
    // Steady-state initial conditions: (I - companion(a)^T) zi = b[1:] - a[1:] * b[0].
    cv::Mat lhs = cv::Mat::eye((int) n - 1, (int) n - 1, CV_64F), rhs((int) n - 1, 1, CV_64F);
    for (int i = 0; i + 1 < (int) n; i++) {
        lhs.at<double>(i, 0) += a[i + 1];
        if (i > 0) lhs.at<double>(i - 1, i) -= 1.0;
        rhs.at<double>(i) = b[i + 1] - a[i + 1] * b[0];
    }
    cv::Mat zi;
    cv::solve(lhs, rhs, zi);
    std::vector<double> ext;
    for (int i = nfact; i > 0; i--) ext.push_back(2 * x[0] - x[i]);
    ext.insert(ext.end(), x.begin(), x.end());
    for (int i = len - 2; i >= len - 1 - nfact; i--) ext.push_back(2 * x[len - 1] - x[i]);
    for (int pass = 0; pass < 2; pass++) {
        std::vector<double> z(n - 1);
        for (size_t i = 0; i + 1 < n; i++) z[i] = zi.at<double>((int) i) * ext[0];
        ext = lfilter(b, a, ext, z);
        std::reverse(ext.begin(), ext.end());
    }
    return toJava(env, std::vector<double>(ext.begin() + nfact, ext.begin() + nfact + len));
}

JNI_FN(jdoubleArray, dsp_Filter, shiftData)(JNIEnv *env, jobject, jdouble data, jdoubleArray buffer) {
    std::vector<double> v = toVector(env, buffer);
    v.insert(v.begin(), data);
    v.pop_back();
    return toJava(env, v);
}

JNI_FN(jdouble, dsp_Filter, filterNav)(JNIEnv *env, jobject, jdoubleArray coeffB, jdoubleArray coeffA,
                                       jdoubleArray xBuffer, jdoubleArray yBuffer) {
    std::vector<double> b = toVector(env, coeffB), a = toVector(env, coeffA);
    std::vector<double> x = toVector(env, xBuffer), y = toVector(env, yBuffer);
    double acc = 0.0;
    for (size_t k = 0; k < std::min(b.size(), x.size()); k++) acc += b[k] * x[k];
    for (size_t k = 1; k < std::min(a.size(), y.size()); k++) acc -= a[k] * y[k];
    return acc / a[0];
}

JNI_FN(jdoubleArray, dsp_Periodogram, getFres)(JNIEnv *env, jobject, jfloat fs, jint nfft) {
    std::vector<double> f(nfft / 2 + 1);
    for (int k = 0; k < (int) f.size(); k++) f[k] = k * (double) fs / nfft;
    return toJava(env, f);
}

JNI_FN(jdoubleArray, dsp_Periodogram, getWindow)(JNIEnv *env, jobject, jint length, jstring name) {
    const char *chars = env->GetStringUTFChars(name, nullptr);
    bool hamming = std::string(chars) == "hamming";
    env->ReleaseStringUTFChars(name, chars);
    std::vector<double> w(length, 1.0);
    if (hamming)
        for (int n = 0; n < length; n++) w[n] = 0.54 - 0.46 * std::cos(2 * CV_PI * n / (length - 1));
    return toJava(env, w);
}

JNI_FN(jdoubleArray, dsp_Periodogram, getPeriodogramNav)(JNIEnv *env, jobject, jdoubleArray data, jdoubleArray freqs,
                                                         jdoubleArray window, jfloat fs) {
    std::vector<double> x = toVector(env, data), w = toVector(env, window);
    int bins = env->GetArrayLength(freqs), nfft = 2 * (bins - 1);
    cv::Mat wrapped = cv::Mat::zeros(1, nfft, CV_64F), spectrum;
    double power = 0.0;
    for (size_t i = 0; i < x.size(); i++) {
        wrapped.at<double>((int) (i % nfft)) += x[i] * w[i];
        power += w[i] * w[i];
    }
    cv::dft(wrapped, spectrum, cv::DFT_COMPLEX_OUTPUT);
    std::vector<double> psd(bins);
    for (int k = 0; k < bins; k++) {
        cv::Vec2d c = spectrum.at<cv::Vec2d>(k);
        psd[k] = (c[0] * c[0] + c[1] * c[1]) / (fs * power) * (k > 0 && k < nfft / 2 ? 2 : 1);
    }
    return toJava(env, psd);
}
