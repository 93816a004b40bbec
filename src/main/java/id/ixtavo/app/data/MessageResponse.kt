package id.ixtavo.app.data

/**
 * The plain answer of register, forgot, reset, logout and change password.
 */
data class MessageResponse(val message: String)
