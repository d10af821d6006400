// Stand-in for Splitties' views-material module, which no registry here serves: only the members the
// app calls, on the text of a TextInputLayout's edit field.
package splitties.views.material

import com.google.android.material.textfield.TextInputLayout

fun TextInputLayout.getString(): String = editText!!.text.toString()

fun TextInputLayout.setText(text: CharSequence) = editText!!.setText(text)
