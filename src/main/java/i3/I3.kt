package i3

import android.content.Context
import android.hardware.camera2.CaptureRequest
import android.util.Size

/** Keeps each proxy instance under its identifier. */
class InstanceManager {
    val instances = HashMap<Long, Any>()

    @Synchronized
    fun a(identifier: Long, instance: Any) {
        require(!instances.containsKey(identifier)) { "Identifier has already been added: $identifier" }
        instances[identifier] = instance
    }
}

/** The registrar of the proxy APIs: its instance manager [c] and the Context [g]. */
class b0_2(val g: Context) {
    val c = InstanceManager()
}

/** A proxy API of the registrar [a]. */
class c_2(val a: b0_2) {
    companion object {
        /** Builds the capture request options from [options]. */
        @JvmStatic
        fun f(options: Map<CaptureRequest.Key<*>, Any?>): Map<CaptureRequest.Key<*>, Any?> = options.toMap()
    }
}

/** A proxy API of the registrar [a]. */
class f_2(val a: b0_2)

class b_2(val api: c_2)

class j0_2(val api: c_2)

/** A resolution filter for [size]. */
class d0_2(val size: Size)

/** A Dart instance whose strong reference is removed, by identifier [h]. */
class s_2(val h: Long)

/** A result handed on to an R2.p_2. */
class h(val value: Any?)

object f0_2 {
    @JvmStatic
    fun b(result: h, callback: R2.p_2) {
        callback.a(result)
    }
}
