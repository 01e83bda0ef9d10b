package support

/** Content that an input method commits; [impl] holds it for the platform at hand. */
class InputContentInfo(val impl: Any)
