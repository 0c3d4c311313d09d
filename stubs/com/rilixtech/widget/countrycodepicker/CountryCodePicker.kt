// Stand-in for the rilixtech country code picker (CountryCodePicker, Country): a view that holds
// com.hbb20's picker, which keeps the country list and the choice, and hands each chosen country
// to the listener.
package com.rilixtech.widget.countrycodepicker

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

class Country(val phoneCode: String)

class CountryCodePicker(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {
    // Given this view's attributes, so its ccp_ ones (and its defaults) apply; the id stays outside.
    private val picker = com.hbb20.CountryCodePicker(context, attrs).also {
        it.id = NO_ID
        addView(it)
    }

    /** The chosen country's dialling code without "+", e.g. "44". */
    val selectedCountryCode: String
        get() = picker.selectedCountryCode

    fun setOnCountryChangeListener(listener: OnCountryChangeListener) {
        picker.setOnCountryChangeListener { listener.onCountrySelected(Country(picker.selectedCountryCode)) }
    }

    fun interface OnCountryChangeListener {
        fun onCountrySelected(selectedCountry: Country)
    }
}
