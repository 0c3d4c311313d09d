/*
 * Plain holder for a contact's name, phone and image; isInstalled defaults to false.
 */
package net.symevio.fooddiary.model

data class Contact(
    var name: String,
    var phone: String,
    var image: String,
    var isInstalled: Boolean = false
)
