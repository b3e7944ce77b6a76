package E

/** Information about one camera, kept by the instance manager. */
class CameraInfo
