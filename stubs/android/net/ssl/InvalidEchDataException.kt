// Stand-in for a platform class newer than the SDK 35 that Robolectric runs here: okhttp-android
// 5.5.1 names it in an exception handler, so its platform class cannot load without it. Nothing
// throws it at SDK 35.
package android.net.ssl

class InvalidEchDataException(message: String? = null) : Exception(message)
