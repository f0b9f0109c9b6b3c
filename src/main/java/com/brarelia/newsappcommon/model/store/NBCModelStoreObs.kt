/*
 * Adapts a no-argument lambda to a Func1 that ignores its Unit input.
 */
package com.brarelia.newsappcommon.model.store

import rx.functions.Func1

class NBCModelStoreObs<T> internal constructor(private val action:() -> T) : Func1<Unit, T> {
    override fun call(unit: Unit) = action()
}
