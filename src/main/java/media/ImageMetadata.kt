/*
 * Width and height start equal to the decoded sizes, and rotation starts at zero.
 */
package media

/** Sizes of a decoded image; width and height are the decoded ones turned by [rotationDegrees]. */
class ImageMetadata(val decodedWidth: Int, val decodedHeight: Int) {
    var width = decodedWidth
    var height = decodedHeight
    var rotationDegrees = 0
}
