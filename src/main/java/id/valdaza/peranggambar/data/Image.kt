/*
 * Holds one image record as the server lists it: id, file names, creation time and tags.
 */
package id.valdaza.peranggambar.data

class Image(val id: Int, val image: String, val thumbnail: String, val created: String, val tags: String)
