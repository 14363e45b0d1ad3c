/*
 * Turns recorded POS and respiration samples into vital-sign estimates. The constructor resamples
 * both signals onto a uniform grid with step 33.0 and hands the resampled POS signal and grid to
 * HeartRateVariability. It then observes that object's success and failure LiveData through the
 * given lifecycle owner. On success it feeds mean RR, mean HR, RR spread, sex, age, weight and
 * height through a fixed two-layer network, stores the result in modelResult and sets onSucess.
 * Failure only sets onFaliure. The getters combine modelResult, the variability figures and the
 * resampled arrays, returning 0.0 where the data they need is null.
 */
package com.prisavio.deepmedialgorithms.algorithmlocal

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer

import com.prisavio.deepmedialgorithms.structure.DataPOS
import com.prisavio.deepmedialgorithms.structure.DataRespi
import com.prisavio.deepmedialgorithms.utils.SplineInterpolator

class BioSignalCal (
    private val viewLifecycleOwner: LifecycleOwner, private val checkMode: Int, internal val sex : Double, internal val age:Double,
    internal val weight: Double, internal val height: Double, private val posSig : ArrayList<DataPOS> ?, private val respiSig : ArrayList<DataRespi> ?) {

    /**
     * Assigned last in init and read by getHR, getStress and getfatique with no readiness check.
     */
    private val heartRateVariability : HeartRateVariability
    /**
     * Filled only in the onSucess observer: index 1 is read as diastolic, and index 2 is the value
     * derived at the end of bloodPressureANNCal77.
     */
    var modelResult : DoubleArray ?= null
        private set

    /**
     * These three arrays stay null when either input list is null, and then every dependent getter
     * returns 0.0.
     */
    private var mRecTime : DoubleArray ?= null
    private var mRespiSig : DoubleArray ?= null
    private var mPosSig : DoubleArray ?= null
    internal val _onSucess = MutableLiveData<Boolean>()
    val onSucess : LiveData<Boolean> get() = _onSucess
    private val _onFaliure = MutableLiveData<Boolean>()
    val onFaliure : LiveData<Boolean> get() = _onFaliure

    /**
     * Adds the caller's bias to modelResult[2], for example bias 5 with 120 gives 125.
     */
    fun getModelResultSys(sysBias : Double) : Double {
        return if(modelResult != null){
            sysBias + modelResult!![2]
        }else{
            0.0
        }
    }

    fun getModelResultDia(diaBias: Double) : Double {
        return if(modelResult != null){
            diaBias + modelResult!![1]
        }else{
            0.0
        }
    }

    /**
     * Weights diastolic two-thirds, for example sys 120 and dia 81 give 13 + 81 = 94.
     */
    fun getCalibratedMeanBP(sys : Double, dia:Double): Double {
        return (sys - dia)/3 + dia
    }

    fun getHR() : Double{
       return heartRateVariability.meanHR

    }

    /**
     * In face mode RMSSD is rescaled linearly, for example 30 gives about 34.18, and any other
     * mode returns it raw.
     */
    fun getStress() : Double{
        return if(checkMode == FACEMODE)
            heartRateVariability.RMSSD*0.69299 + 13.39
        else
            heartRateVariability.RMSSD
    }

    /**
     * Same pattern on SDNN, for example 40 in face mode gives about 31.39.
     */
    fun getfatique() : Double{
        return if(checkMode == FACEMODE)
            heartRateVariability.SDNN*0.4656 + 12.77
        else
            heartRateVariability.SDNN
    }

    /**
     * Builds a new Respiratory from the resampled arrays on every call.
     */
    fun getRespiatoryRate() : Double{
        return if(mRespiSig != null && mPosSig != null  && mRecTime != null){
            val respiratory = Respiratory(checkMode, mRespiSig!!,  mPosSig!!, mRecTime!!)

            respiratory.calRespiatoryRate()
        }else{
            0.0
        }
    }

    fun getSignalQualityIndex(avg:Double, std:Double) : Double{
        return if(mPosSig != null)
            SignalQualityIndex(mPosSig!!).getSQI(avg,std)
        else
            0.0
    }


    /**
     * Treats a as m rows of n columns, taking n from row 0, and accumulates into a zero-filled
     * result.
     */
    private fun multiply(a: Array<DoubleArray>, x: DoubleArray): DoubleArray {
        val m = a.size
        val n = a[0].size
        if (x.size != n) throw RuntimeException("Illegal matrix dimensions.")
        val y = DoubleArray(m)
        for (i in 0 until m) for (j in 0 until n) y[i] += a[i][j] * x[j]
        return y
    }


    /**
     * Seven inputs go through 13 tanh units to two linear outputs, and feature must hold at least
     * seven values.
     */
    internal fun bloodPressureANNCal77(feature: DoubleArray): DoubleArray {
        val exp_input = DoubleArray(13)
        val A1 = DoubleArray(13)
        val A2 = DoubleArray(2)
        val est_bp = DoubleArray(3)

        val temp: DoubleArray
        val b1 = doubleArrayOf(-5.945643206, -2.997047646, 9.36598944, -23.57734969, -2.308028241, -16.76545988, 0.754134458, -1.644202401, 15.58687086, -0.284198394, 0.53832515, 22.84008988, -8.772991869)
        val IW_1 = arrayOf(doubleArrayOf(8.330679355, 10.14538474, -19.74079803, 11.57552661, -1.557504133, 9.355198609, -2.076274686), doubleArrayOf(-5.263116574, 0.622490273, -5.197439304, -2.425855155, -0.348918356, 5.68608843, 1.974910608), doubleArrayOf(12.75548116, -0.129731817, 7.422688603, -2.597755376, 3.597183119, -0.13446979, -23.5709762), doubleArrayOf(-14.60068284, -10.29498683, 7.196448119, -17.93009203, 5.126539689, -2.716130419, 19.33075918), doubleArrayOf(10.76351616, 7.983637292, -1.376139184, 1.91495906, 5.956602288, 8.099051728, 4.527064983), doubleArrayOf(-0.989720243, -9.758102573, -14.88135793, 0.512540958, -1.603888324, 13.33183278, -2.56341638), doubleArrayOf(1.891804502, -0.882533016, -0.126074463, -1.634691835, -2.606756107, 3.419763451, -9.153395459), doubleArrayOf(-1.651885944, -3.497067751, 0.224198141, 0.416197757, 0.471821892, 5.607662272, -5.46151049), doubleArrayOf(-3.357493471, -17.92181683, 42.8155313, -10.2452837, -9.448333362, 12.4808472, 1.250075796), doubleArrayOf(-1.626483707, -0.399550136, 1.294544116, -0.595405357, 2.233137782, 3.495479815, -0.874191532), doubleArrayOf(-6.049987407, -3.985138902, 2.5608703, -0.498279814, 2.808257945, 4.670022254, -4.817854012), doubleArrayOf(14.96023069, 17.92291541, 20.24824999, -1.47839767, 9.021606672, -4.939723917, 9.601162226), doubleArrayOf(7.465882558, 8.444416025, -7.92575608, -6.945181999, -6.086496654, 11.11210046, 2.00127175))
        val b2 = doubleArrayOf(-0.301694445, -0.38040435)
        val LW_2 = arrayOf(doubleArrayOf(0.193748553, 0.268379478, 0.107091055, 0.151889242, -0.057587696, 0.221032693, 0.141526248, -0.319793843, 0.05946086, -0.304971369, 0.314411723, 0.24939296, -0.175995919), doubleArrayOf(0.213010917, 0.265170629, 0.111528388, 0.151067375, -0.106514703, 0.228240728, 0.085378158, -0.306306904, 0.095571522, -0.259167548, 0.305839945, 0.218167199, -0.195482762))
        // Each input is mapped as x_min + (v - offset) * gain, so 130 in the seventh slot becomes
        // -1 and about 187 becomes 1.
        val x_offset = doubleArrayOf(566.6666667, 49.41176471, 10.54092553, 1.0, 17.0, 4.0, 130.0)
        val x_gain = doubleArrayOf(0.003088235, 0.035416667, 0.006124467, 2.0, 0.02739726, 0.021978022, 0.035087719)
        val x_min = -1.0
        val y_min = -1.0
        val y_offset = doubleArrayOf(63.0, 53.0)
        val y_gain = doubleArrayOf(0.03125, 0.033898305)

        /** Forward Processing **/
        //feature(input) process
        val Norm_x = DoubleArray(7)
        for (j in 0 until Norm_x.size) {
            Norm_x[j] = (feature[j] - x_offset[j]) * x_gain[j] + x_min
        }

        //matrix multiplication
        temp = multiply(IW_1, Norm_x)

        //inner vector addition
        for (j in temp.indices) {
            exp_input[j] = b1[j] + temp[j]
        }

        //applying activation function
        for (j in temp.indices) {
            // This expression equals tanh, so every hidden activation lies in (-1, 1).
            A1[j] = 2 / (1 + Math.exp(-2 * exp_input[j])) - 1
        }

        //matrix multiplication
        val temp2 = multiply(LW_2, A1)

        for (j in temp2.indices) {
            A2[j] = b2[j] + temp2[j]
        }


        //y_out(output) process
        for (j in A2.indices) {
            // Undoes the output scaling, for example A2 = 0 gives 1/0.03125 + 63 = 95 and about
            // 29.5 + 53 = 82.5. Index 2 is left untouched here.
            est_bp[j] = (A2[j] - y_min) / y_gain[j] + y_offset[j]
        }

        // Inverts the mean formula of getCalibratedMeanBP, treating index 0 as mean and index 1 as
        // diastolic, so 95 and 82.5 give 12.5 * 3 + 82.5 = 120.
        est_bp[2] = (est_bp[0] - est_bp[1]) * 3 + est_bp[1]

        return est_bp
    }

    // Resamples the recorded signals onto a uniform time grid with spline interpolation
    private fun dataArrange (dataPOS : ArrayList<DataPOS> ?, dataRespi : ArrayList<DataRespi> ?){

        // Leaves all resampled arrays null, so HeartRateVariability receives nulls.
        if(dataPOS== null || dataRespi == null)
            return
        else{
            val time = java.util.ArrayList<Double>()
            val posSigList = java.util.ArrayList<Double>()
            val respiSigList = java.util.ArrayList<Double>()
            // Times are made relative to the first POS sample, and dataRespi is indexed by
            // position, so it must be at least as long as dataPOS.
            for( i in dataPOS.indices){
                time.add(((dataPOS[i].time - dataPOS[0].time)/1000).toDouble())
                posSigList.add(dataPOS[i].POS)
                respiSigList.add(dataRespi[i].respi)
            }

            // Throws when dataPOS is empty.
            val endTime = time.last()

            val data = ArrayList<Double>()

            // Grid points run 0, 33, 66 and so on below endTime, so endTime 100 gives three
            // points.
            for(i in (0 until (endTime/33.0F).toInt())){
                data.add(i*33.0)
            }
            mRecTime = data.toDoubleArray()

            // mRecTime was just assigned, so this block always runs, and both signals get the same
            // length as the grid.
            mRecTime?.let {
                val interpolator = SplineInterpolator.createMonotoneCubicSpline(time, respiSigList)
                mRespiSig = DoubleArray((endTime/33.0F).toInt()){ interpolator.interpolate(it*33.0)}

                val interpolator2 = SplineInterpolator.createMonotoneCubicSpline(time, posSigList)
                mPosSig = DoubleArray((endTime/33.0F).toInt()){ interpolator2.interpolate(it*33.0)}

            }

        }

    }



    /**
     * dataArrange must run first because the HeartRateVariability constructor reads mPosSig and
     * mRecTime.
     */
    init {
        dataArrange(posSig,respiSig)
        val variability = HeartRateVariability(checkMode, mPosSig, mRecTime)
        // Runs on every onSucess emission while the owner is active, recomputing modelResult each
        // time.
        variability.onSucess.observe(viewLifecycleOwner, Observer {
            // The order must match x_offset and x_gain in bloodPressureANNCal77.
            val features = doubleArrayOf(variability.meanRR, variability.meanHR, variability.stdRR, sex, age, weight, height)
            modelResult = bloodPressureANNCal77(features)
            _onSucess.value = true
        })

        variability.onFaliure.observe(viewLifecycleOwner, Observer {
        _onFaliure.value = true
        })
        heartRateVariability = variability
    }



    /**
     * checkMode is compared only with FACEMODE, so any other value takes the raw variability path.
     */
    companion object {
        private const val FACEMODE = 1
        private const val FINGERMODE = 2
    }
}
