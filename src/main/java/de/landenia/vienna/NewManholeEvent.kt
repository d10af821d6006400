/*
 * Event that carries one Manhole to EventBus subscribers through the inherited post.
 */
package de.landenia.vienna

import de.landenia.vienna.storage.Manhole

class NewManholeEvent(val manhole: Manhole) : Event
