package de.landenia.vienna.storage.adapters

import com.squareup.moshi.FromJson
import com.squareup.moshi.ToJson

object StringToDoubleAdapter {
  @ToJson fun toJson(@StringToDouble value: Double): String = value.toString()
  @FromJson @StringToDouble fun fromJson(value: String): Double = when {
    // Blank strings read as 0.0; any other non-numeric text throws NumberFormatException.
    value.isBlank() -> 0.0
    else -> value.toDouble()
  }
}
