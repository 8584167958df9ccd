// Stand-in for the web ordering SDK's user.
package com.venuenext.vnwebsdk.models

data class User(
    val id: String,
    val email: String? = null,
    val firstName: String? = null,
    val lastName: String? = null,
    val provider: String? = null
)
