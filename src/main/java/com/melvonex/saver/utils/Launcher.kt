/*
 * start creates an instance through the private constructor and hands it to launch; delayMillis
 * always returns 150.
 */
package com.melvonex.saver.utils

class Launcher private constructor() {

    companion object {

        fun start() {
            launch(Launcher())
        }

        private fun launch(launcher: Launcher) {}

        val delayMillis: Int
            get() = 150
    }

}
