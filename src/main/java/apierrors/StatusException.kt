package apierrors

import com.google.android.gms.common.api.Status

/** An API call that ended with [status]. */
class StatusException(val status: Status) : Exception("Status code ${status.statusCode}")
