// Stand-in for EasyValidation (com.wajahatkarim3.easyvalidation), which no registry serves here:
// validator() on a TextView (so also an EditText) starts a Validator over the text it shows now.
package com.wajahatkarim3.easyvalidation.core.view_ktx

import android.widget.TextView
import com.wajahatkarim3.easyvalidation.core.Validator

fun TextView.validator(): Validator = Validator(text.toString())
