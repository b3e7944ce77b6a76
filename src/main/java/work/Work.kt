package work

import java.util.concurrent.Executor
import java.util.concurrent.atomic.AtomicBoolean

/** Runs each task at once in the calling thread. */
enum class InlineExecutor : Executor {
    INSTANCE;

    /**
     * Runs on the caller's thread, so an exception goes to execute's caller.
     */
    override fun execute(command: Runnable) = command.run()
}

/** Kind 1 sets [flag] when run. */
class CancelFlagTask(private val flag: AtomicBoolean, private val kind: Int) : Runnable {
    override fun run() {
        // Any other kind does nothing.
        if (kind == 1) flag.set(true)
    }
}
