/*
 * Names an encoded sample's track kind; video is the only one.
 */
package pipeline

enum class TrackType {
    VIDEO
}
