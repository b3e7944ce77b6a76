/*
 * Carries a zoom ratio; requests outside the controller's range are rejected.
 */
package zoomstate

class ZoomValue(val ratio: Float)
