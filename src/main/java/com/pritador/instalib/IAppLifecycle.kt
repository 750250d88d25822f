/*
 * Lets the application report its foreground state and its transitions to the library.
 */
package com.pritador.instalib

/**
 * What the SDK asks of the application: whether the app is in the foreground.
 */
interface IAppLifecycle {
    fun getCurrentState(): Boolean
    fun onAppBackgrounded()
    fun onAppForegrounded()
}
