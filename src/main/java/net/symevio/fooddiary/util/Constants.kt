package net.symevio.fooddiary.util

import android.app.Activity
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.telephony.TelephonyManager
import android.view.inputmethod.InputMethodManager
import com.google.i18n.phonenumbers.NumberParseException
import com.google.i18n.phonenumbers.PhoneNumberUtil
import com.google.i18n.phonenumbers.PhoneNumberUtil.PhoneNumberFormat
import java.util.Locale

/**
 * Phone-number, keyboard and network helpers shared by the screens.
 */
object Constants {

    /**
     * National form for a number of the device's country, international form otherwise; text
     * that is no phone number comes back unchanged.
     */
    fun formattedPhoneNumber(context: Context, phone: String): String {
        val util = PhoneNumberUtil.getInstance()
        val region = countryRegion(context)
        return try {
            val number = util.parse(phone, region)
            util.format(
                number,
                if (util.getRegionCodeForNumber(number) == region) PhoneNumberFormat.NATIONAL
                else PhoneNumberFormat.INTERNATIONAL
            )
        } catch (e: NumberParseException) {
            phone
        }
    }

    /**
     * The device country's dial code, e.g. "+1", put before local numbers; "" when the country is
     * unknown.
     */
    fun getCountryISO(context: Context): String {
        val code = PhoneNumberUtil.getInstance().getCountryCodeForRegion(countryRegion(context))
        return if (code == 0) "" else "+$code"
    }

    // The SIM's country, else the network's, else the locale's, e.g. "US".
    private fun countryRegion(context: Context): String {
        val tm = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager?
        return listOf(tm?.simCountryIso, tm?.networkCountryIso, Locale.getDefault().country)
            .firstOrNull { !it.isNullOrEmpty() }.orEmpty().uppercase(Locale.ROOT)
    }

    fun hideKeyboard(activity: Activity) {
        val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow((activity.currentFocus ?: activity.window.decorView).windowToken, 0)
    }

    /**
     * Only cellular, Wi-Fi and Ethernet transports count as online.
     */
    fun isOnline(context: Context): Boolean {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val caps = cm.getNetworkCapabilities(cm.activeNetwork) ?: return false
        return listOf(
            NetworkCapabilities.TRANSPORT_CELLULAR,
            NetworkCapabilities.TRANSPORT_WIFI,
            NetworkCapabilities.TRANSPORT_ETHERNET
        ).any { caps.hasTransport(it) }
    }
}
