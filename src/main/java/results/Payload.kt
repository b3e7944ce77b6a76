package results

/** The result of one processing run. */
class Payload(val value: Any?)
