package I

typealias a_2 = futureutil.AsyncTransform
