package glprocessing

import android.util.Size
import processor.GlSurfaceProcessor

/** The second processor of the pipeline, on a GL thread of its own. */
class GlProcessor(outputSize: Size) : GlSurfaceProcessor(outputSize)
