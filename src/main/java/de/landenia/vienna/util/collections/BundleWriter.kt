/*
 * Contract for types that serialize themselves into a nested Bundle.
 */
package de.landenia.vienna.util.collections

import android.os.Bundle

interface BundleWriter { fun writeToBundle(): Bundle }
