package app.elnelin.retreatalarm.playback

/**
 * One playback at a time: whoever takes over stops the previous holder (another screen, the
 * ringing alarm). Holders are told apart by the identity of their stop lambda.
 */
object PlaybackCoordinator {
    private var holder: (() -> Unit)? = null

    fun takeOver(stop: () -> Unit) {
        val previous = holder
        holder = stop
        if (previous != null && previous !== stop) previous()
    }

    /** Forgets the holder only if it is still the one that passed this same lambda. */
    fun release(stop: () -> Unit) {
        if (holder === stop) holder = null
    }
}
