/*
 * Names Guava's ListenableFuture of any value type as AsyncResult.
 */
package listenable

typealias AsyncResult = com.google.common.util.concurrent.ListenableFuture<*>
