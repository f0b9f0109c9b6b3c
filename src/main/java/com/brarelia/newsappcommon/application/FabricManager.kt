package com.brarelia.newsappcommon.application

/**
 * Registers Fabric and its kits.
 */
interface FabricManager {
    fun register()

    companion object {
        /**
         * Registers nothing, for apps without Fabric.
         */
        @JvmField
        val INSTANCE: FabricManager = object : FabricManager {
            override fun register() {}
        }
    }
}
