/*
 * Routes many unrelated callback interfaces through one object. The integer kind picks a branch,
 * and each branch casts target to the type it needs. startAction either stores the FutureCompleter
 * on the target or hands it to a task on an executor, then returns a label. onMessage decodes a
 * positional argument list, registers a new object in the registrar's instance manager under the
 * given identifier, and replies with a success or error list. onReply handles key-event replies
 * and strong-reference-removal replies. The only state is the two constructor fields, so a wrong
 * kind and target pairing shows up as a failed cast when a method is called.
 */
package app.camera

import E.CameraInfo

import android.content.Context
import android.hardware.camera2.CaptureRequest
import android.os.Build
import android.os.SystemClock
import android.util.Log
import android.util.Range
import android.util.Rational
import android.util.Size
import android.view.Display
import android.view.WindowManager

import bridge.BridgeError

import cameraimpl.ImageAvailableListener
import cameraimpl.ImageSource

import channels.MessageReply
import channels.MethodResult

import com.google.common.util.concurrent.AsyncFunction
import com.google.common.util.concurrent.ListenableFuture

import com.google_mlkit_text_recognition.TextRecognizer

import concurrent.FutureCompleter
import concurrent.FutureResolver

import dev.fluttercommunity.workmanager.BackgroundWorker

import futureutil.AsyncTransform

import i3.ProxyApiRegistrar
import i3.ResolutionFilter
import i3.ResultForwarder

import j2.BackgroundExecutors

import org.json.JSONException
import org.json.JSONObject

import s.ImageCapture

import z.ImageCaptureException

// Shared callback holder: [kind] selects which callback body runs against [target].
class CameraCallbackHandler(
    @JvmField val kind: Int,
    @JvmField val target: Any?,
) :
    ImageAvailableListener, FutureResolver,
    q2.OnFailureListener,
    AsyncTransform,
    o.a_2,
    MessageReply,
    d3.MessageHandler {

    /**
     * Two levels are unwrapped: target must itself be a CameraCallbackHandler, and that handler's
     * target is the ResultCallback that receives the forwarded result.
     */
    fun onSuccess(result: i3.CallResult) {
        ResultForwarder.forward(result, (target as CameraCallbackHandler).target as R2.ResultCallback)
    }

    /**
     * Ignores kind and delegates to target as an AsyncFunction, so the returned future is whatever
     * that function produces for the same input.
     */
    override fun apply(input: Any?): ListenableFuture<*> {
        return (target as AsyncFunction<Any?, *>).apply(input)
    }

    /**
     * Each branch makes the completer reachable from its target, either by storing it in a field
     * or by passing it to an executor task. The returned value is a label for the pending
     * operation, or null for kind 6.
     */
    override fun startAction(completer: FutureCompleter): Any? {
        when (kind) {
            1 -> {
                val repository = target as CameraRepository
                // The write happens while holding repository.lock, which orders it with any other
                // code that synchronizes on the same lock.
                synchronized(repository.lock) {
                    repository.deinitCompleter = completer
                    return "CameraRepository-deinit"
                }
            }

            2 -> {
                val fetcher = target as u1.Fetcher
                // Completion is handed to a task on the shared background executor rather than
                // done on the caller's thread.
                BackgroundExecutors.shared().execute(FetchTask(11, fetcher, completer))
                // The uptime in milliseconds makes labels for the same fetcher differ between
                // calls; for example a fetcher whose toString is "F", started at uptime 12345, is
                // labelled "F [fetch@12345]".
                return fetcher.toString() + " [fetch@" + SystemClock.uptimeMillis() + "]"
            }

            4 -> {
                // The completer stays on the future for later completion, and the label identifies
                // the future by its hashCode.
                val future = target as O.SettableFuture
                future.completer = completer
                return "SettableFuture hashCode: " + future.hashCode()
            }

            5 -> {
                (target as O.SurfaceOutput).closeCompleter = completer
                return "SurfaceOutputImpl close future complete"
            }

            6 -> {
                (target as BackgroundWorker).h = completer
                return null
            }

            10 -> {
                val audioSource = target as X.AudioSource
                // The task runs on the audio source's own executor rather than on the caller's
                // thread, and receives selector 1 together with the source and the completer.
                audioSource.executor.execute(X.b_2(1, audioSource, completer))
                return "AudioSource-release"
            }

            else -> {
                // Every kind not listed above falls through to this branch. The target must
                // therefore be an s.CameraSession for any unlisted kind, or the cast fails.
                val session = target as s.CameraSession
                // Uses the same task class as kind 10, but with selector 18 and the session as its
                // subject, and runs it on the session's executor.
                val task = X.b_2(18, session, completer)
                session.executor.execute(task)
                return "updateSessionConfigAsync"
            }
        }
    }

    /**
     * Takes the latest image from the reader and delivers it to the ImageCapture target. If no
     * image is available, the pending request, if there is one, fails with an
     * ImageCaptureException. A null image with no pending request is dropped without any signal.
     */
    override fun forward(imageReader: ImageSource) {
        val imageCapture = target as ImageCapture
        try {
            // The try also covers deliverImage, so an IllegalStateException thrown during delivery
            // lands in the same catch as one thrown while acquiring.
            val image = imageReader.acquireLatestImage()
            if (image != null) {
                imageCapture.deliverImage(image)
                return
            }
            val request = imageCapture.pendingRequest
            if (request != null) {
                val requestId = request.id
                val error = ImageCaptureException("Failed to acquire latest image", null)
                // The failure carries the id of the request that was waiting, which ties the error
                // to that capture and not to a later one.
                imageCapture.deliverFailure(CaptureFailure(requestId, error))
                return
            }
        } catch (exception: IllegalStateException) {
            val request = imageCapture.pendingRequest
            if (request != null) {
                // The caught exception becomes the cause, whereas the null-image path above passes
                // no cause.
                val error = ImageCaptureException("Failed to acquire latest image", exception)
                imageCapture.deliverFailure(CaptureFailure(request.id, error))
            }
        }
    }

    /**
     * Every branch follows the same pattern. args[0] is the Long identifier and later arguments
     * are cast by position. A new object is built and added to the instance manager under that
     * identifier, and the reply is a one-element list holding null. Argument casts run before the
     * try, so a missing or wrong-typed argument throws out of onMessage instead of producing an
     * error reply.
     */
    override fun onMessage(call: Any?, result: MessageReply) {
        when (kind) {
            16 -> {
                val api = target as i3.c_2
                val args = call as List<Any?>
                val identifierArg = args[0] as Long
                val wrapped: List<*> = try {
                    api.registrar.instanceManager.add(identifierArg, i3.b_2(api))
                    listOf(null)
                } catch (exception: Throwable) {
                    // A BridgeError keeps its own code, message and details. Any other throwable
                    // is reported as its simple class name, its toString, and a string joining its
                    // cause with the full stack trace.
                    if (exception is BridgeError) {
                        listOf(exception.code, exception.message, exception.details)
                    } else {
                        listOf(
                            exception.javaClass.simpleName,
                            exception.toString(),
                            "Cause: ${exception.cause}, Stacktrace: ${Log.getStackTraceString(exception)}"
                        )
                    }
                }
                // Exactly one reply is sent per message, whether the add succeeded or failed.
                result.onReply(wrapped)
            }

            17 -> {
                val api = target as i3.c_2
                val args = call as List<Any?>
                val identifierArg = args[0] as Long
                val lowerArg = args[1] as Long
                val upperArg = args[2] as Long
                val wrapped: List<*> = try {
                    // toInt keeps only the low 32 bits of each Long, so a bound of 4294967297
                    // becomes 1.
                    api.registrar.instanceManager.add(identifierArg, Range(lowerArg.toInt(), upperArg.toInt()))
                    listOf(null)
                } catch (exception: Throwable) {
                    if (exception is BridgeError) {
                        listOf(exception.code, exception.message, exception.details)
                    } else {
                        listOf(
                            exception.javaClass.simpleName,
                            exception.toString(),
                            "Cause: ${exception.cause}, Stacktrace: ${Log.getStackTraceString(exception)}"
                        )
                    }
                }
                result.onReply(wrapped)
            }

            18 -> {
                val api = target as i3.c_2
                val args = call as List<Any?>
                val identifierArg = args[0] as Long
                val widthArg = args[1] as Long
                val heightArg = args[2] as Long
                val wrapped: List<*> = try {
                    // Width and height are narrowed to Int the same way as the range bounds in
                    // kind 17.
                    api.registrar.instanceManager.add(identifierArg, Size(widthArg.toInt(), heightArg.toInt()))
                    listOf(null)
                } catch (exception: Throwable) {
                    if (exception is BridgeError) {
                        listOf(exception.code, exception.message, exception.details)
                    } else {
                        listOf(
                            exception.javaClass.simpleName,
                            exception.toString(),
                            "Cause: ${exception.cause}, Stacktrace: ${Log.getStackTraceString(exception)}"
                        )
                    }
                }
                result.onReply(wrapped)
            }

            19 -> {
                val api = target as i3.f_2
                val args = call as List<Any?>
                val identifierArg = args[0] as Long
                val wrapped: List<*> = try {
                    // Registers the CONTROL_AE_LOCK key constant itself, not a value for it, so
                    // callers can refer to that key by identifier.
                    api.registrar.instanceManager.add(identifierArg, CaptureRequest.CONTROL_AE_LOCK)
                    listOf(null)
                } catch (exception: Throwable) {
                    if (exception is BridgeError) {
                        listOf(exception.code, exception.message, exception.details)
                    } else {
                        listOf(
                            exception.javaClass.simpleName,
                            exception.toString(),
                            "Cause: ${exception.cause}, Stacktrace: ${Log.getStackTraceString(exception)}"
                        )
                    }
                }
                result.onReply(wrapped)
            }

            20 -> {
                val api = target as i3.c_2
                val args = call as List<Any?>
                val identifierArg = args[0] as Long
                // The map cast is unchecked, so a wrong key or value type surfaces only when the
                // options are built or used.
                val optionsArg = args[1] as Map<CaptureRequest.Key<*>, Any?>
                val wrapped: List<*> = try {
                    api.registrar.instanceManager.add(identifierArg, i3.c_2.captureRequestOptions(optionsArg))
                    listOf(null)
                } catch (exception: Throwable) {
                    if (exception is BridgeError) {
                        listOf(exception.code, exception.message, exception.details)
                    } else {
                        listOf(
                            exception.javaClass.simpleName,
                            exception.toString(),
                            "Cause: ${exception.cause}, Stacktrace: ${Log.getStackTraceString(exception)}"
                        )
                    }
                }
                result.onReply(wrapped)
            }

            21 -> {
                val api = target as i3.f_2
                val args = call as List<Any?>
                val identifierArg = args[0] as Long
                val cameraInfoArg = args[1] as CameraInfo
                // Both coordinates arrive as Double and are narrowed to Float before the metering
                // point is built.
                val xArg = args[2] as Double
                val yArg = args[3] as Double
                val wrapped: List<*> = try {
                    val registrar: ProxyApiRegistrar = api.registrar
                    val instanceManager = registrar.instanceManager
                    // On API 30 (R) and later the display comes from the context. Earlier versions
                    // use the WindowManager system service's default display.
                    val display: Display? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        registrar.context.display
                    } else {
                        (registrar.context.getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay
                    }
                    if (display == null) {
                        // Because this throw is inside the try, a missing display becomes an error
                        // reply whose first element is "IllegalStateException".
                        throw IllegalStateException("A Display could not be retrieved.")
                    }
                    instanceManager.add(
                        identifierArg,
                        z.MeteringPoint(display, cameraInfoArg, xArg.toFloat(), yArg.toFloat())
                    )
                    listOf(null)
                } catch (exception: Throwable) {
                    if (exception is BridgeError) {
                        listOf(exception.code, exception.message, exception.details)
                    } else {
                        listOf(
                            exception.javaClass.simpleName,
                            exception.toString(),
                            "Cause: ${exception.cause}, Stacktrace: ${Log.getStackTraceString(exception)}"
                        )
                    }
                }
                result.onReply(wrapped)
            }

            22 -> {
                val api = target as i3.f_2
                val args = call as List<Any?>
                val identifierArg = args[0] as Long
                val wrapped: List<*> = try {
                    api.registrar.instanceManager.add(identifierArg, I0.e(1, api))
                    listOf(null)
                } catch (exception: Throwable) {
                    if (exception is BridgeError) {
                        listOf(exception.code, exception.message, exception.details)
                    } else {
                        listOf(
                            exception.javaClass.simpleName,
                            exception.toString(),
                            "Cause: ${exception.cause}, Stacktrace: ${Log.getStackTraceString(exception)}"
                        )
                    }
                }
                result.onReply(wrapped)
            }

            23 -> {
                val api = target as i3.f_2
                val args = call as List<Any?>
                val identifierArg = args[0] as Long
                val sizeArg = args[1] as Size
                val wrapped: List<*> = try {
                    // The size argument is decoded before the try, so only construction and
                    // registration errors are caught.
                    api.registrar.instanceManager.add(identifierArg, ResolutionFilter(sizeArg))
                    listOf(null)
                } catch (exception: Throwable) {
                    if (exception is BridgeError) {
                        listOf(exception.code, exception.message, exception.details)
                    } else {
                        listOf(
                            exception.javaClass.simpleName,
                            exception.toString(),
                            "Cause: ${exception.cause}, Stacktrace: ${Log.getStackTraceString(exception)}"
                        )
                    }
                }
                result.onReply(wrapped)
            }

            24 -> {
                val api = target as i3.c_2
                val args = call as List<Any?>
                val identifierArg = args[0] as Long
                // The filter and the strategy may be null; the casts accept null for them.
                val filterArg = args[1] as ResolutionFilter?
                val strategyArg = args[2] as R.ResolutionStrategy?
                val aspectArg = args[3] as R.AspectRatioStrategy?
                val wrapped: List<*> = try {
                    val instanceManager = api.registrar.instanceManager
                    // A null aspect is replaced by the shared default strategy. A null strategy or
                    // filter is passed on as null.
                    val aspect = aspectArg ?: R.AspectRatioStrategy.DEFAULT
                    instanceManager.add(identifierArg, R.ResolutionSelector(aspect, strategyArg, filterArg))
                    listOf(null)
                } catch (exception: Throwable) {
                    if (exception is BridgeError) {
                        listOf(exception.code, exception.message, exception.details)
                    } else {
                        listOf(
                            exception.javaClass.simpleName,
                            exception.toString(),
                            "Cause: ${exception.cause}, Stacktrace: ${Log.getStackTraceString(exception)}"
                        )
                    }
                }
                result.onReply(wrapped)
            }

            else -> {
                // Handles every kind not listed above, so any unlisted kind requires an i3.c_2
                // target and a single identifier argument.
                val api = target as i3.c_2
                val args = call as List<Any?>
                val identifierArg = args[0] as Long
                val wrapped: List<*> = try {
                    api.registrar.instanceManager.add(identifierArg, i3.j0_2(api))
                    listOf(null)
                } catch (exception: Throwable) {
                    if (exception is BridgeError) {
                        listOf(exception.code, exception.message, exception.details)
                    } else {
                        listOf(
                            exception.javaClass.simpleName,
                            exception.toString(),
                            "Cause: ${exception.cause}, Stacktrace: ${Log.getStackTraceString(exception)}"
                        )
                    }
                }
                result.onReply(wrapped)
            }
        }
    }

    /**
     * kind is not checked, so target must be a MethodResult whenever this listener is registered.
     */
    override fun onFailure(exception: Exception) {
        // Recognition failures go straight to TextRecognizer with the target as the MethodResult
        // it expects.
        TextRecognizer.b(target as MethodResult, exception)
    }

    /**
     * Kind 13 decodes a key-event reply. Every other kind treats the reply as the result of
     * removing a strong reference.
     */
    override fun onReply(reply: Any?) {
        when (kind) {
            13 -> {
                // handled stays false when the reply is null or when the JSON cannot be read, so
                // the key-event handler always receives an answer.
                var handled = false
                if (reply != null) {
                    try {
                        // getBoolean throws JSONException when "handled" is missing or not a
                        // boolean; that exception is logged and the default false is kept.
                        handled = (reply as JSONObject).getBoolean("handled")
                    } catch (e: JSONException) {
                        Log.e(
                            "KeyEventChannel",
                            "Unable to unpack JSON message: $e"
                        )
                    }
                }
                ((target as CameraCallbackHandler).target as T2.KeyEventResponseHandler).onResponse(handled)
            }

            else -> {
                // A list reply carries an error; anything else means the channel was unreachable.
                val isError = reply is List<*>
                // The identifier is read before branching because both failure paths put it in
                // their log message.
                val identifier = (target as i3.StrongReferenceRemoval).identifier
                if (isError) {
                    val errorList = reply as List<*>
                    // Only error lists with more than one element are logged; a shorter list ends
                    // silently.
                    if (errorList.size > 1) {
                        val code = errorList[0] as String
                        val message = errorList[1] as String
                        val details = errorList[2] as String?
                        Result.failure<Unit>(BridgeError(code, message, details))
                        Log.e(
                            "PigeonProxyApiRegistrar",
                            "Failed to remove Dart strong reference with identifier: $identifier"
                        )
                    }
                } else {
                    // A reply that is not a list, including null, is treated as an unreachable
                    // channel.
                    Result.failure<Unit>(
                        BridgeError(
                            "channel-error",
                            ("Unable to establish connection on channel: "
                                    + "'dev.flutter.pigeon.camera_android_camerax.PigeonInternalInstanceManager.removeStrongReference'."),
                            ""
                        )
                    )
                    Log.e(
                        "PigeonProxyApiRegistrar",
                        "Failed to remove Dart strong reference with identifier: $identifier"
                    )
                }
            }
        }
    }

    // Scales a timestamp by the target's ratio unless the ratio is missing or equal to one.
    fun scaleByRatio(ts: Any?): Any {
        // The timestamp must arrive as a Long. The result is also a Long, returned as Any.
        var t: Long = ts as Long
        val rat: Rational? = (target as b0.TimestampScale).ratio
        // A missing ratio, or one whose numerator equals its denominator, leaves the timestamp as
        // it is.
        if (rat != null && rat.denominator != rat.numerator) {
            // Math.round rounds halves up: with a ratio of 1/2, a timestamp of 1001 gives 500.5,
            // which becomes 501.
            t = Math.round(rat.toDouble() * t.toDouble())
        }
        return t
    }
}
