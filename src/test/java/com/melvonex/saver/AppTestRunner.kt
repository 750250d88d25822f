/*
 * A Robolectric runner that turns on content-provider installation in each test's sandbox before
 * the test environment is set up.
 */
package com.melvonex.saver

import org.junit.runners.model.FrameworkMethod
import org.robolectric.RobolectricTestRunner
import org.robolectric.internal.AndroidSandbox
import org.robolectric.internal.bytecode.Sandbox
import java.lang.reflect.Method

/**
 * Starts the app as Android does: the manifest's content providers (androidx.startup's
 * InitializationProvider, which starts ProcessLifecycleOwner) are created before App.onCreate.
 * A plain RobolectricTestRunner creates none of them.
 */
class AppTestRunner(testClass: Class<*>) : RobolectricTestRunner(testClass) {
    override fun beforeTest(sandbox: Sandbox, method: FrameworkMethod, bootstrappedMethod: Method) {
        val environment = (sandbox as AndroidSandbox).testEnvironment
        // The setter is found by name on the environment's runtime class, so getMethod throws if
        // that class lacks it.
        environment.javaClass.getMethod("setInstallContentProviders", Boolean::class.javaPrimitiveType)
            .invoke(environment, true)
        // The flag is set first, so it is already in place when super prepares the test.
        super.beforeTest(sandbox, method, bootstrappedMethod)
    }
}
