// Stands in for ML Kit's internal string helper d6, written from its callers here: it joins the
// parts of a message.
package com.google.android.gms.internal.mlkit_vision_text_bundled_common

object d6 {
    @JvmStatic
    fun g(a: Any?, b: Any?, c: Any?, d: Any?): String = "$a$b$c$d"
}
