package R

import i3.ResolutionFilter

/** An aspect ratio strategy. */
class AspectRatioStrategy {
    /**
     * One shared instance: every use of DEFAULT is the same object.
     */
    companion object {
        /** The default strategy. */
        val DEFAULT = AspectRatioStrategy()
    }
}

/** A resolution strategy. */
class ResolutionStrategy

/** Selects resolutions by [aspect], [strategy] and [filter]. */
class ResolutionSelector(val aspect: AspectRatioStrategy, val strategy: ResolutionStrategy?, val filter: ResolutionFilter?)
