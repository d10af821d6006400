package de.landenia.vienna

import de.landenia.vienna.util.standard.Syncer

/**
 * An event that gets send as soon as a syncer starts
 *
 * @param syncer the syncer being started
 */
class SyncStartedEvent(val syncer: Syncer<*>): Event
