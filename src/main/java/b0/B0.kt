package b0

import android.util.Rational

/** Keeps the [ratio] that timestamps are scaled by. */
class TimestampScale(val ratio: Rational?)
