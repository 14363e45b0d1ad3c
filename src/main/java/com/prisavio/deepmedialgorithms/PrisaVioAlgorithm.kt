/*
 * Holds two shared thread pools of four threads each, and loads the native library when init is
 * called.
 */
package com.prisavio.deepmedialgorithms

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

object PrisaVioAlgorithm {
    var ppgQualThread : ExecutorService = Executors.newFixedThreadPool(4)
    var scgQUalThread : ExecutorService = Executors.newFixedThreadPool(4)

    fun init (){
        System.loadLibrary("native-lib")
    }
}
