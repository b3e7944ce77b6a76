package u2

typealias c_2<T> = com.google.common.util.concurrent.ListenableFuture<T>
