/*
 * Bundles several unrelated callback interfaces (camera pipeline futures, image forwarding, text
 * recognition, location failures and channel replies) into one class whose integer kind picks the
 * branch each switching method runs. Callers create an instance with a kind plus two payload
 * values; every branch then casts target and extra to the types it expects, so a kind paired with
 * the wrong payload fails with a cast error only when the callback fires. startAction queues work
 * that ends by completing the given completer and returns a label for that future, while apply
 * builds the next future in a chain from the previous result. onSuccess, onFailure, applyConfig
 * and finishWith ignore kind and always read target and extra the same way.
 */
package app.camera

import android.app.Activity
import android.app.PendingIntent
import android.content.Context
import android.content.IntentSender
import android.os.SystemClock

import apierrors.StatusException

import bridge.BridgeError

import callbacks.ReplyCallback

import camera2.CaptureSession
import camera2.CaptureSessionBase
import camera2.FlashCaptureTask
import camera2.FocusController
import camera2.SimpleTask

import cameracore.CameraRuntime
import cameracore.DynamicRangeSpec
import cameracore.FocusAction
import cameracore.GuardedImageSource
import cameracore.InitTask
import cameracore.SurfaceRequestEntry
import cameracore.TransformInfo
import cameracore.TransformInfoListener

import cameraimpl.CaptureRequestControl
import cameraimpl.CaptureSettings
import cameraimpl.ClosedSurfaceException
import cameraimpl.DeferredSurface
import cameraimpl.ImageAvailableListener
import cameraimpl.ImageSource
import cameraimpl.ResourceHandle
import cameraimpl.RunnableTask
import cameraimpl.SessionConfigBuilder

import channels.MessageReply
import channels.MethodResult

import com.google.android.gms.common.api.Status
import com.google.mlkit.vision.text.Text
import com.google_mlkit_text_recognition.TextRecognizer

import concurrent.CompleterFuture
import concurrent.FutureCompleter
import concurrent.FutureResolver

import errors.ErrorCallback

import flags.ProcessingState

import functions.BlockFunction

import futureutil.AsyncTransform
import futureutil.CompletedFuture
import futureutil.FutureSupport
import futureutil.TimeoutFutureResolver

import gl.GlChecks
import gl.ShaderInput

import glprocessing.GlProcessor

import listenable.AsyncResult

import location.LocationHelper

import processing.ForwardingImageSource

import processor.GlSurfaceProcessor
import processor.SnapshotResolver

import results.Payload

import support.CameraLog
import support.ExecutorProvider
import support.FutureAdapter

import tasks.FailureListener
import tasks.SuccessListener

import video.SurfaceUpdateCallback

import work.CancelFlagTask
import work.InlineExecutor

import zoom.ZoomController

import zoomstate.ZoomValue

import java.util.ArrayList
import java.util.concurrent.Executor
import java.util.concurrent.ExecutorService
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

/**
 * Shared callback implementation; [kind] selects which behaviour the switching methods run,
 * and [target] and [extra] hold the values that behaviour works on.
 */
class CallbackAdapter : ImageAvailableListener, SuccessListener, FailureListener, FutureResolver,
    TransformInfoListener, MessageReply, AsyncTransform {
    /**
     * The values tested are 8, 12 and 14 in apply; 3, 5, 9, 11, 13, 15, 17 and 19 in startAction;
     * 0 in forward; and 6 in onReply. Any other value takes the else branch of whichever method is
     * called.
     */
    val kind: Int
    /**
     * Typed as Any? so one field can hold every branch's payload; most branches cast it to a
     * non-null type, so a null target throws as soon as such a branch runs.
     */
    val target: Any?
    val extra: Any?

    constructor(kind: Int, target: Any?, extra: Any?) {
        this.kind = kind
        this.target = target
        this.extra = extra
    }

    /**
     * Fixes kind to 3, the startAction branch that queues renderer setup on a GlSurfaceProcessor
     * with the given dynamic range.
     */
    constructor(processor: GlSurfaceProcessor?, range: DynamicRangeSpec?) {
        this.kind = 3
        this.target = processor
        this.extra = range
    }

    /**
     * Same as the previous constructor but with kind 5, for a GlProcessor.
     */
    constructor(processor: GlProcessor?, range: DynamicRangeSpec?) {
        this.kind = 5
        this.target = processor
        this.extra = range
    }

    /**
     * Fixes kind to 11, the startAction branch that runs the block on this executor.
     */
    constructor(executor: ExecutorService?, block: BlockFunction?) {
        this.kind = 11
        this.target = executor
        this.extra = block
    }

    /**
     * Ignores kind: target must be a TextRecognizer and extra a MethodResult, and both are passed
     * with the recognized Text to TextRecognizer.a.
     */
    override fun onSuccess(value: Any?) {
        val text = value as Text?
        TextRecognizer.a(this.target as TextRecognizer?, this.extra as MethodResult?, text)
    }

    override fun apply(value: Any?): AsyncResult? {
        when (this.kind) {
            8 -> {
                val control = this.target as CaptureRequestControl
                val configs = this.extra as ArrayList<*>
                // If retrieve throws IllegalArgumentException, the catch keeps the default of 100
                // for quality.
                val options = (configs[0] as CaptureSettings).implementationOptions
                var qualityValue: Any? = 100
                try {
                    qualityValue = options.retrieve(CaptureSettings.OPTION_QUALITY)
                } catch (ignored: IllegalArgumentException) {
                }
                // An option that is present but holds null becomes null after the cast, and the !!
                // then throws.
                val quality = (qualityValue as Int?)!!
                val rotationOptions = (configs[0] as CaptureSettings).implementationOptions
                // The rotation default of 0 is kept in the same way as quality when the option
                // lookup throws.
                var rotationValue: Any? = 0
                try {
                    rotationValue = rotationOptions.retrieve(CaptureSettings.OPTION_ROTATION)
                } catch (ignored: IllegalArgumentException) {
                }
                val rotation = (rotationValue as Int?)!!
                // With a sharing node, the snapshot is taken from that node's surface processor at
                // the quality and rotation read above; without one, the branch returns a future
                // that has already failed, and nothing is captured.
                val node = (control.adapter as CameraAdapter).sharing.sharingNode
                var future: AsyncResult?
                if (node != null) {
                    val processor = node.surfaceProcessor
                    future = FutureSupport.nonCancellationPropagating(
                        FutureAdapter.getFuture(SnapshotResolver(processor, quality, rotation))
                    )
                } else {
                    val error = Exception("Failed to take picture: pipeline is not ready.")
                    future = CompletedFuture(1, error)
                }
                return future
            }
            // The session is closed, then the resource handle, and only then is the session's
            // release future returned, so the caller waits on release after both closes have run.
            12 -> {
                val session = this.target as CaptureSession
                session.close()
                (this.extra as ResourceHandle).close()
                return session.release()
            }
            14 -> {
                val task = this.target as FlashCaptureTask
                // 3 seconds converts to 3000 ms, which is handed to the TimeoutFutureResolver
                // together with the task's scheduler and the future taken from extra.
                val toMillis = TimeUnit.SECONDS.toMillis(3L)
                val future = this.extra as CompleterFuture?
                val scheduler = task.scheduler
                return FutureAdapter.getFuture(TimeoutFutureResolver(future, scheduler, toMillis, 1))
            }
            else -> {
                // Here value is the list of surfaces resolved for the session, and extra is the
                // list of deferred surfaces they came from, in the same order.
                val list = value as List<Any?>
                val session = this.target as CaptureSessionBase
                CameraLog.debug("SyncCaptureSessionBase", "[$session] getSurface done with results: $list")
                val result: CompletedFuture
                if (list.isEmpty()) {
                    val error = IllegalArgumentException(
                        "Unable to open capture session without surfaces"
                    )
                    result = CompletedFuture(1, error)
                } else if (list.contains(null)) {
                    // Only the first null is reported: for results [s0, null, null], indexOf gives
                    // 1, so the error names extra[1], the deferred surface whose result was null.
                    val indexOf = list.indexOf(null)
                    val surfaces = this.extra as ArrayList<*>
                    val surface = surfaces[indexOf] as DeferredSurface?
                    val closedError = ClosedSurfaceException("Surface closed", surface)
                    result = CompletedFuture(1, closedError)
                } else {
                    // All surfaces resolved, so the list itself becomes the result of an
                    // already-completed future.
                    result = FutureSupport.immediateFuture(list)
                }
                return result
            }
        }
    }

    /**
     * Each branch arranges for the completer to be finished elsewhere and returns a label for the
     * future; most labels are strings, but kind 11 returns Unit.
     */
    override fun startAction(completer: FutureCompleter): Any {
        when (this.kind) {
            3 -> {
                val processor = this.target as GlSurfaceProcessor
                val range = this.extra as DynamicRangeSpec?
                processor.executeSafely(
                    RunnableTask(processor, range, completer),
                    SimpleTask(0)
                )
                return "Init GlRenderer"
            }
            5 -> {
                val processor = this.target as GlProcessor
                val range = this.extra as DynamicRangeSpec?
                processor.executeSafely(
                    RunnableTask(processor, range, completer),
                    SimpleTask(0)
                )
                return "Init GlRenderer"
            }
            9 -> {
                // The completer's hash is the tag: a hash of 6699 gives the label
                // "androidx.camera.video.VideoCapture.streamUpdate[0x1a2b]", and the same number
                // is stored under that key in the capture tag bundle.
                val streamUpdateTag = completer.hashCode()
                val builder = this.extra as SessionConfigBuilder
                builder.captureBuilder.tagBundle.tags.put("androidx.camera.video.VideoCapture.streamUpdate", streamUpdateTag)
                // updateDone is shared by the capture callback and the cancel task, which both
                // also receive the builder.
                val updateDone = AtomicBoolean(false)
                val callback = SurfaceUpdateCallback(updateDone, completer, builder)
                val cancelTask = RunnableTask(updateDone, builder, callback, 8)
                // The cancellation listener is attached before the callback is added to the
                // builder.
                completer.addCancellationListener(ExecutorProvider.directExecutor(), cancelTask)
                builder.captureBuilder.addCameraCaptureCallback(callback)
                return String.format(
                    "%s[0x%x]",
                    "androidx.camera.video.VideoCapture.streamUpdate",
                    completer.hashCode()
                )
            }
            11 -> {
                // CancelFlagTask receives this flag and runs inline when the completer is
                // cancelled; the task sent to the executor receives the same flag along with the
                // completer and block.
                val cancelled = AtomicBoolean(false)
                val cancelTask = CancelFlagTask(cancelled, 1)
                completer.addCancellationListener(InlineExecutor.INSTANCE, cancelTask)
                val block = this.extra as BlockFunction?
                val runTask = RunnableTask(cancelled, completer, block)
                (this.target as ExecutorService).execute(runTask)
                return Unit
            }
            13 -> {
                val task = this.target as FlashCaptureTask
                // This branch queues its task on the main-thread executor; the 15 and 17 branches
                // below use the controller's own executor instead.
                val mainExecutor = ExecutorProvider.mainThreadExecutor()
                val ref = this.extra as AtomicReference<*>?
                mainExecutor.execute(RunnableTask(task, ref, completer, 19))
                return "OnScreenFlashStart"
            }
            15 -> {
                val control = this.target as FocusController
                val action = this.extra as FocusAction?
                val task = RunnableTask(control, completer, action, 20)
                control.executor.execute(task)
                return "startFocusAndMetering"
            }
            17 -> {
                val control = this.target as ZoomController
                val zoom = this.extra as ZoomValue?
                val task = RunnableTask(control, completer, zoom, 21)
                control.executor.execute(task)
                return "setZoomRatio"
            }
            19 -> {
                val runtime = this.target as CameraRuntime
                // The timestamp is read here, before queueing, and is passed into InitTask along
                // with the runtime, context, executor and completer.
                val elapsedRealtime = SystemClock.elapsedRealtime()
                val context = this.extra as Context?
                val executor: Executor = runtime.cameraExecutor
                executor.execute(InitTask(runtime, context, executor, 1, completer, elapsedRealtime))
                return "CameraX initInternal"
            }
            else -> {
                val request = this.target as SurfaceRequestEntry
                // No work is started: the completer is only stored in the shared reference,
                // replacing any earlier one, so whoever holds the reference completes it later;
                // the reference must not be null.
                val ref = this.extra as AtomicReference<FutureCompleter?>?
                ref!!.set(completer)
                return "SurfaceRequest-surface-recreation(" + request.hashCode() + ")"
            }
        }
    }

    /**
     * Ignores kind: target must be a GlSurfaceProcessor and extra a SurfaceRequestEntry.
     */
    override fun applyConfig(info: TransformInfo?) {
        val processor = this.target as GlSurfaceProcessor
        var format = ShaderInput.DEFAULT
        val request = this.extra as SurfaceRequestEntry
        // The && short-circuits, so info is only dereferenced for 10-bit HDR requests; for any
        // other range a null info is never read and DEFAULT is kept.
        if (request.dynamicRange.isTenBitHdr() && info!!.hasCameraTransform) {
            format = ShaderInput.YUV
        }
        val renderer = processor.renderer
        // Both checks must pass before the renderer's fields are touched: the renderer has to be
        // initialized, and the call has to come from its GL thread.
        GlChecks.checkInitialized(renderer.initialized, true)
        GlChecks.checkGlThread(renderer.glThread as Thread)
        // The comparison is by identity, and useProgram runs only when the format actually
        // changes, so repeated calls with the same format do nothing.
        if (renderer.inputFormat !== format) {
            renderer.inputFormat = format
            renderer.useProgram(renderer.textureId)
        }
    }

    /**
     * The source argument is not used; the reader held in target is what gets passed on to the
     * listener in extra.
     */
    override fun forward(source: ImageSource) {
        when (this.kind) {
            0 -> {
                val reader = this.target as ForwardingImageSource
                val listener = this.extra as ImageAvailableListener
                listener.forward(reader)
            }
            else -> {
                val reader = this.target as GuardedImageSource
                val listener = this.extra as ImageAvailableListener
                listener.forward(reader)
            }
        }
    }

    /**
     * The busy flag is cleared before the adapter handles the result, so the handler already sees
     * the state as not busy.
     */
    public fun finishWith(result: Payload?) {
        (this.target as ProcessingState).busy = false
        (this.extra as CameraAdapter).handle(result)
    }

    /**
     * target must be a LocationHelper and extra the ErrorCallback; each path reports through the
     * callback at most once.
     */
    override fun onFailure(exception: Exception?) {
        val helper = this.target as LocationHelper
        // A null exception is not a StatusException either, so it also gets the generic error.
        val isStatusError = exception is StatusException
        val callback = this.extra as ErrorCallback
        if (!isStatusError) {
            callback.onError("SERVICE_STATUS_ERROR", "Unexpected error type received", null)
            return
        }
        val status: Status = (exception as StatusException).status
        // Codes other than 8502 and 6 are reported as a general status error.
        when (status.statusCode) {
            8502 -> {
                callback.onError(
                    "SERVICE_STATUS_DISABLED",
                    "Failed to get location. Location services disabled",
                    null
                )
            }
            // When the status carries a resolution, the activity is asked to start it, and the
            // outcome comes back to that activity under request code 4097; when it carries none,
            // this branch returns without calling the callback.
            6 -> {
                try {
                    val activity: Activity? = helper.activity
                    val pendingIntent: PendingIntent? = status.resolution
                    if (pendingIntent != null) {
                        activity!!.startIntentSenderForResult(
                            pendingIntent.getIntentSender(),
                            4097,
                            null,
                            0,
                            0,
                            0
                        )
                    }
                } catch (e: IntentSender.SendIntentException) {
                    // Only a failure to send the intent is reported here; a successful send
                    // reports nothing through this callback.
                    callback.onError(
                        "SERVICE_STATUS_ERROR",
                        "Could not resolve location request",
                        null
                    )
                }
            }
            else -> {
                callback.onError("SERVICE_STATUS_ERROR", "Unexpected error type received", null)
            }
        }
    }

    /**
     * A List reply with more than one element is read as an error triple (code, message, details):
     * ["c", "m", null] yields BridgeError("c", "m", null). A reply that is not a List is treated
     * as a channel failure.
     */
    override fun onReply(value: Any?) {
        when (this.kind) {
            6 -> {
                val callback = this.target as ReplyCallback
                if (value is List<*>) {
                    if (value.size > 1) {
                        callback.deliver(
                            Result.failure<Unit>(
                                BridgeError(
                                    value[0] as String,
                                    value[1] as String,
                                    value[2] as String?
                                )
                            )
                        )
                    } else {
                        // With kind 6 the reply carries no value, so any list of size one or less
                        // counts as success.
                        callback.deliver(Result.success(Unit))
                    }
                } else {
                    // extra holds the channel name, which is used only to build this message.
                    val channelName = this.extra as String
                    val message = "Unable to establish connection on channel: '$channelName'."
                    callback.deliver(
                        Result.failure<Unit>(
                            BridgeError(
                                "channel-error",
                                message,
                                ""
                            )
                        )
                    )
                }
            }
            else -> {
                // Unlike kind 6, this branch expects a Boolean in the first element.
                val callback = this.target as ReplyCallback
                if (value is List<*>) {
                    if (value.size > 1) {
                        callback.deliver(
                            Result.failure<Boolean>(
                                BridgeError(
                                    value[0] as String,
                                    value[1] as String,
                                    value[2] as String?
                                )
                            )
                        )
                    } else if (value[0] == null) {
                        callback.deliver(
                            Result.failure<Boolean>(
                                BridgeError(
                                    "null-error",
                                    "Flutter api returned null value for non-null return value.",
                                    ""
                                )
                            )
                        )
                    } else {
                        val flag = value[0] as Boolean
                        callback.deliver(Result.success(flag))
                    }
                } else {
                    val channelName = this.extra as String
                    val message = "Unable to establish connection on channel: '$channelName'."
                    callback.deliver(
                        Result.failure<Boolean>(
                            BridgeError(
                                "channel-error",
                                message,
                                ""
                            )
                        )
                    )
                }
            }
        }
    }
}
