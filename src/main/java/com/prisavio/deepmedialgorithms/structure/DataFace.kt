/*
 * Groups a nullable byte array with nullable time and image-type values.
 */
package com.prisavio.deepmedialgorithms.structure

class DataFace(val faceData : ByteArray?, val faceTime: Long?, val imgType : Int?)
