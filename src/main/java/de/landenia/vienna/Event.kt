/*
 * Lets any event post itself to a GreenRobot EventBus, by default the global one.
 */
package de.landenia.vienna

import org.greenrobot.eventbus.EventBus

interface Event {
    fun post(bus: EventBus = EventBus.getDefault()) {
        bus.post(this)
    }
}
