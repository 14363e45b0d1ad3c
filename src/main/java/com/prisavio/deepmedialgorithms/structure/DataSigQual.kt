/*
 * Turns a quality index into a pass flag, with the threshold chosen by the check value.
 */
package com.prisavio.deepmedialgorithms.structure

class DataSigQual(val sigQualityIdx: Double, private val check: Int) {

    val sigQualState : Boolean
    get() {
        // PPGCHECK (0) passes any index above 0, while other checks need above 0.5, so 0.4 fails
        // them.
        return if (check == PPGCHECK) {
            sigQualityIdx > 0
        } else {
            sigQualityIdx > 0.5
        }
    }

    companion object {
        var PPGCHECK: Int = 0
            private set
        val SCGCHECK: Int = 1
    }
}
