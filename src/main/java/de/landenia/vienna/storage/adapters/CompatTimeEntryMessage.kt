package de.landenia.vienna.storage.adapters

import com.squareup.moshi.JsonQualifier

/**
 * Missing messages are read as empty strings
 */
@JsonQualifier annotation class CompatTimeEntryMessage
