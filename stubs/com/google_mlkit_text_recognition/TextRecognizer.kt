// Stands in for the Flutter text recognition plugin's TextRecognizer, written from its callers
// here: it sends a recognition's outcome to the method channel's result.
package com.google_mlkit_text_recognition

import channels.MethodResult
import com.google.mlkit.vision.text.Text

class TextRecognizer {
    companion object {
        /** Sends [text] to [result] as a map. */
        @JvmStatic
        fun a(recognizer: TextRecognizer?, result: MethodResult?, text: Text?) {
            result!!.success(mapOf("text" to text!!.text))
        }

        @JvmStatic
        fun b(result: MethodResult, e: Exception) {
            result.error("TextRecognizerError", e.toString(), null)
        }
    }
}
