package b0

import android.util.Rational

/** Keeps the ratio [r] that timestamps are scaled by. */
class z_2(val r: Rational?)
