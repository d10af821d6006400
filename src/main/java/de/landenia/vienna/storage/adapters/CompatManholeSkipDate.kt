package de.landenia.vienna.storage.adapters

import com.squareup.moshi.JsonQualifier

/**
 * Marks a Long value that is stored as a string; missing or unparsable values are read as 0.
 *
 * @see CompatManholeSkipDateAdapter
 */
@JsonQualifier
annotation class CompatManholeSkipDate
