/*
 * Runs the library end to end on synthetic data. It builds 600 samples of a 1.2 Hz face pulse and
 * of a 0.25 Hz breathing trace and prints the instant rates from RealTimeBioSig. It then hands the
 * same lists to BioSignalCal and prints that object's results from an onSucess observer. The class
 * is its own LifecycleOwner, so LiveData can be observed without an activity.
 */
package com.prisavio.deepmedialgorithms

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import com.prisavio.deepmedialgorithms.algorithmlocal.BioSignalCal
import com.prisavio.deepmedialgorithms.algorithmlocal.RealTimeBioSig
import com.prisavio.deepmedialgorithms.structure.DataPOS
import com.prisavio.deepmedialgorithms.structure.DataRespi
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import kotlin.math.PI
import kotlin.math.sin

/**
 * What an app does with the library: a 20 s, 30 Hz face recording (a 1.2 Hz pulse, a 0.25 Hz
 * breathing) turned into vital signs.
 */
@RunWith(RobolectricTestRunner::class)
class Example : LifecycleOwner {
    /**
     * Backs getLifecycle; main sets it to RESUMED before observing, so LiveData treats the
     * observer as active.
     */
    private val registry = LifecycleRegistry(this)

    override fun getLifecycle(): Lifecycle = registry

    @Test
    fun main() {
        PrisaVioAlgorithm.init()
        registry.currentState = Lifecycle.State.RESUMED
        val pos = ArrayList<DataPOS>()
        val respi = ArrayList<DataRespi>()
        for (i in 0 until 600) {
            // Timestamps in microseconds at 30 Hz, computed in Long arithmetic: i = 30 gives 1 000
            // 000, one second.
            val micros = i * 1_000_000L / 30
            pos.add(DataPOS(sin(2 * PI * 1.2 * i / 30), 0.0, micros))
            respi.add(DataRespi(100 + sin(2 * PI * 0.25 * i / 30), micros))
        }
        // 1.2 Hz × 60 = 72 beats per minute and 0.25 Hz × 60 = 15 breaths per minute, the values
        // these lines should print.
        println("Real-time heart rate: %.1f /min".format(RealTimeBioSig.getHR(pos.map { it.POS }.toDoubleArray())))
        println("Real-time breathing rate: %.1f /min".format(RealTimeBioSig.getRESIP(respi.map { it.respi }.toDoubleArray())))

        val bio = BioSignalCal(this, 1, 1.0, 30.0, 70.0, 175.0, pos, respi)
        bio.onSucess.observe(this) {
            println("Blood pressure: %.0f / %.0f mmHg".format(bio.getModelResultSys(0.0), bio.getModelResultDia(0.0)))
            println("Heart rate: %.1f /min, stress: %.1f, fatigue: %.1f".format(bio.getHR(), bio.getStress(), bio.getfatique()))
            println("Respiratory rate: %.1f /min".format(bio.getRespiatoryRate()))
            println("Signal quality: %.1f".format(bio.getSignalQualityIndex(1.5, 0.5)))
        }
    }
}
