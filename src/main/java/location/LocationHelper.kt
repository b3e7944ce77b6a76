package location

import android.app.Activity

/** Resolves location settings through [activity]. */
class LocationHelper(val activity: Activity?)
