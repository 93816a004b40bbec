/*
 * An exception that carries just a message, with no cause or status code.
 */
package id.ixtavo.app.data

class ApiException(message: String) : Exception(message)
