/*
 * Declares the qualifier that marks a manhole map for ContractManholesAdapter.
 */
package de.landenia.vienna.storage.adapters

import com.squareup.moshi.JsonQualifier

@JsonQualifier annotation class ContractManholes
