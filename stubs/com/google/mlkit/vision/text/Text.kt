// Stands in for ML Kit's recognised Text, written from its callers here: the recognised string.
package com.google.mlkit.vision.text

class Text(val text: String)
