/*
 * Describes a user by uid, phone, name, email and image.
 */
package net.symevio.fooddiary.model

import java.io.Serializable

/**
 * Empty-string defaults give a no-argument constructor.
 */
data class UserObj(
    var uid: String = "",
    var phone: String = "",
    var name: String = "",
    var email: String = "",
    var image: String = ""
) : Serializable
