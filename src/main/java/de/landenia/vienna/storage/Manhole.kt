package de.landenia.vienna.storage

import de.landenia.vienna.Selectors.Measure

/**
 * Any positive timestamp counts as done, and clearing it stores 0.
 */
var Manhole.done
    get() = completionDate > 0
    set(value) {
        completionDate = if (value) System.currentTimeMillis() else 0L
    }

var Manhole.skipped
    get() = skipDate > 0
    set(value) {
        skipDate = if (value) System.currentTimeMillis() else 0L
    }

/**
 * A nonzero diameter takes precedence, so a plan with both D and X or Y set is ROUND.
 */
val Manhole.measurePlan: Measure?
    get() = when {
        measurePlanD != 0 -> Measure.ROUND
        measurePlanX != 0 || measurePlanY != 0 -> Measure.RECT
        else -> null
    }
