package de.landenia.vienna

import de.landenia.vienna.util.standard.Syncer

/**
 * An event that gets send as soon as a syncer finishes
 *
 * @param syncer the syncer that's done
 * @param state the state the syncer ended in
 */
class SyncDoneEvent(val syncer: Syncer<*>, val state: Syncer.State): Event
