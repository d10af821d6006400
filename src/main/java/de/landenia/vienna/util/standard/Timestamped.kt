package de.landenia.vienna.util.standard

/** A value with the time it was stored at. */
class Timestamped<T>(val el: T) {
    /**
     * The timestamp starts at construction time and can be renewed later without replacing el.
     */
    var timestamp = System.currentTimeMillis()
}
