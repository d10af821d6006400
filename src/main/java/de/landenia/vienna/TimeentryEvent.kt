package de.landenia.vienna

/**
 * An event that gets send as soon as a new timeentry has been created.
 */
class TimeentryEvent: Event
