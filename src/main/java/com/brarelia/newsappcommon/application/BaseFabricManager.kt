/*
 * Base for registering Fabric with an app identifier built from the package name plus a subclass
 * suffix, together with subclass-supplied kits. Init wraps the registration in a FutureTask, and
 * register() runs it; a FutureTask executes its body at most once, so repeated calls do nothing.
 */
package com.brarelia.newsappcommon.application

import android.app.Application

import io.fabric.sdk.android.Fabric
import io.fabric.sdk.android.Kit

import java.util.concurrent.FutureTask

abstract class BaseFabricManager(protected val app: Application) : FabricManager {

    // Registers Fabric at most once, however often register() is called
    private val doRegister: () -> Unit

    init {
        var runs = 0
        val task = FutureTask<Unit> {
            if (runs > 0) {
                throw IllegalStateException("once didn't work")
            }

            // The abstract properties are read only when register() first runs, not during init,
            // so subclass values are already set by then.
            Fabric.with(Fabric.Builder(app)
                .appIdentifier(app.packageName + fabricSuffix)
                .kits(*fabricKits)
                .build())

            runs += 1
        }
        doRegister = { task.run() }
    }

    protected abstract val fabricSuffix: String
    protected abstract val fabricKits: Array<out Kit<*>>

    override fun register() = doRegister()
}
