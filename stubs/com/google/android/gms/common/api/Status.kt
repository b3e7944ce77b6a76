// Stands in for Play services' Status, written from its callers here: a status code and an
// optional PendingIntent that resolves it.
package com.google.android.gms.common.api

import android.app.PendingIntent

class Status(val statusCode: Int, val resolution: PendingIntent?)
