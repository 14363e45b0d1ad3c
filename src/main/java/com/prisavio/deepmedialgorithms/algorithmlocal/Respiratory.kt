/*
 * Estimates a breathing rate in breaths per minute from one of two inputs, chosen by checkMode.
 * The face path turns mRespiSig into its relative deviation from the mean and band-filters it. The
 * finger path filters mPosSig, finds its peaks and turns the peak-to-peak gaps into a rate series.
 * Both paths then spline-resample onto a 250-unit grid in downsample4 and take the strongest
 * periodogram frequency times 60.
 */
package com.prisavio.deepmedialgorithms.algorithmlocal

import com.prisavio.deepmedialgorithms.dsp.Butterworth
import com.prisavio.deepmedialgorithms.dsp.FiltFilt
import com.prisavio.deepmedialgorithms.dsp.Periodogram
import com.prisavio.deepmedialgorithms.utils.SplineInterpolator
import kotlin.math.pow

class Respiratory(private val checkMode: Int, private val mRespiSig: DoubleArray, private val mPosSig: DoubleArray, private val mRecTime: DoubleArray) {

    /**
     * Any checkMode other than FACEMODE takes the finger path; FINGERMODE is never compared
     * against.
     */
    private val FACEMODE = 1
    private val FINGERMODE = 2
    /**
     * Each entry is a pair passed as the first two arguments of FiltFilt.getFiltfilt: coeff0
     * filters the finger-derived rate series, coeff1 the raw position signal and coeff2 the face
     * signal.
     */
    private val coeff0 = Butterworth.getCoeffBandpass(0.15, 1.0, 30.0)
    private val coeff1 = Butterworth.getCoeffBandpass(0.8, 2.0, 30.0)
    private val coeff2 = Butterworth.getCoeffBandpass(0.05, 0.5, 30.0)

    /**
     * Face mode returns 0.0 when the signal variance is at or below 1e-11, since a flat signal
     * gives no usable rhythm and dividing by its mean would blow up. Finger mode returns 0.0 when
     * fewer than three interior peaks are found.
     */
    fun calRespiatoryRate(): Double = if(checkMode==FACEMODE) {
        val avg = mRespiSig.average()
        // Mean squared deviation, i.e. the variance; an empty signal gives NaN, which fails the
        // check below, so the result is 0.0.
        val stdBuffer = mRespiSig.map{ (it - avg).pow(2.0) }.toDoubleArray()
        val std = stdBuffer.average()

        if(std > 1.0 / 10.0.pow(11.0)){
            // Relative deviation, e.g. 102 with mean 100 gives 0.02, so the absolute level of the
            // signal drops out.
            val edr = mRespiSig.map{ (it / avg) - 1.0 }.toDoubleArray()

            val filtEdr = FiltFilt.getFiltfilt(coeff2[0], coeff2[1], edr)
            val dwnEdr = downsample4(filtEdr, mRecTime)
            // The rate 4 matches downsample4's 250-unit spacing when times are in milliseconds; a
            // peak at 0.25 Hz gives 0.25 × 60 = 15 breaths per minute.
            val cenFreq = getMaxFreq(dwnEdr, 4f)
            cenFreq * 60
        } else 0.0
    } else {
        val edr = getRespiSignalFinger(mPosSig, mRecTime)
        if(edr.isNotEmpty()) {
            val dwnEdr = downsample4(edr, mRecTime)
            val cenFreq = getMaxFreq(dwnEdr, 4f)
            cenFreq * 60
        } else 0.0
    }

    private fun getRespiSignalFace(signal: DoubleArray, time: DoubleArray) : DoubleArray {
        val avg = signal.average()
        val edr = signal.map{ (it / avg).minus(1.0)}.toDoubleArray()
        val filtEdr = FiltFilt.getFiltfilt(coeff0[0], coeff0[1], edr)
        return filtEdr.map{ it / filtEdr.average() }.toDoubleArray()
    }

    private fun getRespiSignalFinger(signal: DoubleArray, time: DoubleArray) : DoubleArray {
        // Keeps the band built from 0.8 and 2.0, so the peaks below follow that faster rhythm;
        // breathing is read from how their spacing varies.
        val filtSig = FiltFilt.getFiltfilt(coeff1[0], coeff1[1], signal)

        val mTime = ArrayList<Double>()
        for(t in time)
            mTime.add(t)

        val mSig = ArrayList<Double>()
        for(s in filtSig)
            mSig.add(s)

        val splineInterpolator = SplineInterpolator.createMonotoneCubicSpline(mTime,mSig)

        // Uniform grid 0, 5, 10, … with floor(last/5) points, e.g. a last time of 30000 gives 6000
        // points; last() throws if time is empty.
        val sampleCount = (mTime.last()/5).toInt()
        val sTime = DoubleArray(sampleCount) { (it.toDouble()) * 5 }

        val filtSignal: DoubleArray = sTime.map{ splineInterpolator.interpolate(it)}.toDoubleArray()

        var locs = Peaks.findPeaks(filtSignal, 10, filtSignal[Peaks.imin(filtSignal)])

        // drop peaks sitting on the signal edges
        if(locs.firstOrNull() == 0)
            locs.removeFirst()
        if(locs.lastOrNull() == filtSignal.size-1)
            locs.removeLast()

        // At least three peaks must survive the edge trimming to give the interval spline two
        // points; with fewer there is no rate to find.
        if(locs.size < 3)
            return DoubleArray(0)
        // Gaps between consecutive peaks, and in rrloc their running sum, so each gap sits at its
        // closing peak's offset from the first peak: peaks at 100, 900, 1800 give gaps 800 and 900
        // at 800 and 1700.
        val rrInterval = DoubleArray(locs.size-1) { sTime[locs[it+1]]-sTime[locs[it]] }
        val rrloc = DoubleArray(rrInterval.size)
        rrloc[0] = rrInterval[0]
        for(i in 1 until rrInterval.size)
            rrloc[i] = rrInterval[i] + rrloc[i-1]

        val mRRinterval = ArrayList<Double>()
        for(v in rrInterval)
            mRRinterval.add(v)

        val mRRloc = ArrayList<Double>()
        for(v in rrloc)
            mRRloc.add(v)

        val splineInterpolator1 = SplineInterpolator.createMonotoneCubicSpline(mRRloc,mRRinterval)

        // Grid every 33 units; points at or before the first gap location are dropped below, since
        // the spline has no knot before it.
        val sampleCount1 = (mRRloc.last()/33).toInt()

        val sTime1 = DoubleArray(sampleCount1) { (it.toDouble()) * 33 }

        val cTime = ArrayList<Double>()
        sTime1.forEach { if(it > mRRloc[0]) cTime.add(it) }

        // Each interpolated gap becomes 60 divided by the gap, so shorter gaps give larger values.
        val signal1: DoubleArray = DoubleArray(cTime.size) { 60 / splineInterpolator1.interpolate(cTime[it]) }

        val avg = signal1.average()
        val edr = signal1.map{ (it / avg).minus(1.0)}.toDoubleArray()
        val filtEdr = FiltFilt.getFiltfilt(coeff0[0], coeff0[1], edr)
        return filtEdr.map{ (it / filtEdr.average()).minus(1.0) }.toDoubleArray()
    }

    private fun downsample4(edr: DoubleArray, time: DoubleArray) : DoubleArray {
        // Pairs edr[i] with time[i] only over the shorter array, ignoring the longer array's tail.
        val mMin = minOf(time.size, edr.size)

        val mTime = ArrayList<Double>()
        for(i in 0 until mMin)
            mTime.add(time[i])

        val mSignal = ArrayList<Double>()
        for(i in 0 until mMin)
            mSignal.add(edr[i])

        val splineInterpolator = SplineInterpolator.createMonotoneCubicSpline(mTime,mSignal)

        // floor(last/250) multiples of 250, kept only if strictly after the first time: times
        // 33..30000 give 120 candidates, 0..29750, and dropping 0 leaves 119.
        val sampleCount = (mTime.last()/(250)).toInt()
        var sTime = ArrayList<Double>()
        DoubleArray(sampleCount) { (it.toDouble()) * 250 }.forEach { if(it > mTime.first()) sTime.add(it) }

        return sTime.map{ splineInterpolator.interpolate(it) }.toDoubleArray()
    }

    private fun getMaxFreq(signal: DoubleArray, sRate: Float) : Double {
        val periodogram = Periodogram(signal, sRate, 1024, "hamming")
        return periodogram.freqs[periodogram.maxIndex]
    }

    private fun ivtDoubleArray(signal: DoubleArray) : DoubleArray = signal.map{ -it }.toDoubleArray()

    private fun getMax(signal: DoubleArray) : Double {
        // Starts at 0.0, so it returns 0.0 when no element is positive.
        var maxVal = 0.0
        for((i, v) in signal.withIndex()){
            if(maxVal < v)
                maxVal = v
        }
        return maxVal
    }

    private fun getMin(signal: DoubleArray) : Double {
        var minVal = signal[0]
        for(v in signal){
            if(minVal > v)
                minVal = v
        }
        return minVal
    }

    private fun getMaxIndex(spectrum: DoubleArray) : Int {
        // Keeps the first index of the largest strictly positive value, and 0 if none is positive.
        var maxVal = 0.0
        var indVal = 0
        for (i in spectrum.indices) {
            if (maxVal < spectrum[i]) {
                maxVal = spectrum[i]
                indVal = i
            }
        }
        return indVal
    }
}
