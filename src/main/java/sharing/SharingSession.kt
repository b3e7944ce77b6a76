package sharing

import processor.GlSurfaceProcessor

/** The node that shares one camera stream; it processes frames with [surfaceProcessor]. */
class SharingNode(val surfaceProcessor: GlSurfaceProcessor?)

/** A shared stream; [sharingNode] stays null until the pipeline is ready. */
class SharingSession {
    /**
     * Volatile so that a node set on one thread is seen on others. While it is null, a snapshot
     * fails.
     */
    @Volatile
    var sharingNode: SharingNode? = null
}
