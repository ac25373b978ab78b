/*
 * Server base address, with media file names appended to MEDIA_ENDPOINT.
 */
package id.valdaza.peranggambar

val WEB_ENDPOINT = "http://app.example"
val MEDIA_ENDPOINT = "$WEB_ENDPOINT/media/"
