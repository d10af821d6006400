package de.landenia.vienna

import de.landenia.vienna.util.standard.Syncer

/**
 * An event that gets send as soon as a syncer completes a stage
 *
 * @param syncer the syncer whose stage transitioned
 * @param stage the stage that was completed
 */
class SyncProgressEvent(val syncer: Syncer<*>, val stage: Syncer.Stage): Event
