/*
 * Small extensions for chars, strings, pair lists, arrays and URIs.
 */
package de.landenia.vienna.util.standard

import android.net.Uri
import android.text.Spanned
import androidx.core.text.HtmlCompat

/**
 * Determines whether a [Char] is a valid ISO control char.
 */
val Char.isISOControl: Boolean
	get() = Character.isISOControl(this)

val Char.unicodeBlock: Character.UnicodeBlock?
	get() = Character.UnicodeBlock.of(this)

/**
 * Printable excludes two fixed code points, ISO control chars, and chars in no Unicode block or in
 * SPECIALS.
 */
val Char.isPrintable: Boolean
	get() = !(this == '\uffff' || this == '\ufeff' || isISOControl || unicodeBlock.let { it == null || it == Character.UnicodeBlock.SPECIALS })

/**
 * Splits at the first token and drops it: "a=b=c" splitFirst '=' gives ("a", "b=c").
 */
infix fun String.splitFirst(token: Char): Pair<String, String> {
	val part1End = indexOf(token)
	return substring(0, part1End) to substring(part1End + 1)
}

fun String.splitAt(pos: Int) = substring(0, pos) to substring(pos)

fun String.asHtml(): Spanned = HtmlCompat.fromHtml(this, HtmlCompat.FROM_HTML_MODE_LEGACY)

fun <A, B> List<Pair<A, B>>.invert(): Pair<List<A>, List<B>> {
	val left = mutableListOf<A>()
	val right = mutableListOf<B>()
	forEach {
		val (l, r) = it
		left.add(l)
		right.add(r)
	}
	return left to right
}

inline fun <reified T : Any> Array<*>.firstIsInstance(): T? {
	forEach { if (it is T) return it }
	return null
}

fun Uri.isNetworkUri(): Boolean {
	// True only for http or https when the last path segment has no dot.
	return (scheme == "http" || scheme == "https") && (lastPathSegment == null || "." !in lastPathSegment!!)
}
