package de.landenia.vienna

/**
 * Event for when the user object has been updated.
 */
class UserUpdatedEvent: Event
