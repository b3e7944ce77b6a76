package executors

import java.util.ArrayDeque
import java.util.concurrent.Executor

/** Runs its tasks one at a time, in the order given, on [executor]. */
class SerialExecutor(private val executor: Executor) : Executor {
    private val tasks = ArrayDeque<Runnable>()
    private var active: Runnable? = null

    @Synchronized
    override fun execute(command: Runnable) {
        tasks.add(Runnable {
            try {
                command.run()
            } finally {
                // Runs in finally, so a task that throws still starts the next one.
                next()
            }
        })
        // Starts a task only when idle. Otherwise, the running task's finally picks this one up.
        if (active == null) next()
    }

    @Synchronized
    private fun next() {
        // An empty queue leaves active null, so the next execute starts the chain again.
        active = tasks.poll()
        active?.let(executor::execute)
    }
}
