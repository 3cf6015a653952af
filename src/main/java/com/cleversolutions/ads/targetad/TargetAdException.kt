/*
 * An Exception subclass that carries only a message.
 */
package com.cleversolutions.ads.targetad

class TargetAdException(message: String) : Exception(message)
