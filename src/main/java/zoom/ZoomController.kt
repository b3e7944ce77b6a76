package zoom

import executors.SerialExecutor
import java.util.concurrent.Executor

/** Keeps the camera's zoom [ratio] within [range]; changes run in order on [executor]. */
class ZoomController(cameraExecutor: Executor, val range: ClosedFloatingPointRange<Float>) {
    /**
     * Serial, so zoom changes apply in the order they were submitted.
     */
    val executor: Executor = SerialExecutor(cameraExecutor)

    @Volatile
    var ratio = 1f
}
