/*
 * Holds a volatile busy flag, which finishing a run clears.
 */
package flags

class ProcessingState {
    @Volatile
    var busy = false
}
