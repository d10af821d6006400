// Stand-in for Splitties' views-material module, which no registry here serves: only the members the
// app calls, on the text of a TextInputLayout's edit field.
@file:JvmName("TextInputLayoutString")

package splitties.views.material

import com.google.android.material.textfield.TextInputLayout

var TextInputLayout.string: String
    get() = getString()
    set(value) = setText(value)
