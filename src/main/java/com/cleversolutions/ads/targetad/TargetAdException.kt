/*
 * Exception with only a message, for errors of the targetad code.
 */
package com.cleversolutions.ads.targetad

class TargetAdException(message: String) : Exception(message)
