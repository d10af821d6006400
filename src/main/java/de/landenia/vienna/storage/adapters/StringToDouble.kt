/*
 * Qualifier that selects StringToDoubleAdapter, which stores a Double as a JSON string.
 */
package de.landenia.vienna.storage.adapters

import com.squareup.moshi.JsonQualifier

@JsonQualifier annotation class StringToDouble
