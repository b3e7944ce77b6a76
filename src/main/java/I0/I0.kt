package I0

/** A proxy API instance of kind [kind] for [api]. */
class e(val kind: Int, val api: i3.f_2)
