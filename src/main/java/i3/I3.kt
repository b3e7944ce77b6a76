package i3

import android.content.Context
import android.hardware.camera2.CaptureRequest
import android.util.Size

/** Keeps each proxy instance under its identifier. */
class InstanceManager {
    val instances = HashMap<Long, Any>()

    /**
     * Synchronised so that the check and the insert happen as one step.
     */
    @Synchronized
    fun add(identifier: Long, instance: Any) {
        // A duplicate identifier throws IllegalArgumentException and leaves the first instance in
        // place.
        require(!instances.containsKey(identifier)) { "Identifier has already been added: $identifier" }
        instances[identifier] = instance
    }
}

/** The registrar of the proxy APIs: its [instanceManager] and the [context]. */
class ProxyApiRegistrar(val context: Context) {
    val instanceManager = InstanceManager()
}

/** A proxy API of the [registrar]. */
class c_2(val registrar: ProxyApiRegistrar) {
    companion object {
        /** Builds the capture request options from [options]. */
        @JvmStatic
        fun captureRequestOptions(options: Map<CaptureRequest.Key<*>, Any?>): Map<CaptureRequest.Key<*>, Any?> =
            options.toMap()
    }
}

/** A proxy API of the [registrar]. */
class f_2(val registrar: ProxyApiRegistrar)

class b_2(val api: c_2)

class j0_2(val api: c_2)

/** A resolution filter for [size]. */
class ResolutionFilter(val size: Size)

/** The removal of the Dart strong reference to the instance with [identifier]. */
class StrongReferenceRemoval(val identifier: Long)

/** A result handed on to an R2.ResultCallback. */
class CallResult(val value: Any?)

object ResultForwarder {
    @JvmStatic
    fun forward(result: CallResult, callback: R2.ResultCallback) {
        // Calls back on the current thread, before forward returns.
        callback.onResult(result)
    }
}
