/*
 * Builds camera trace names, such as "Camera-0" for id "0", and declares empty session types.
 */
package camera

object CameraIds {
  @JvmStatic
  fun traceName(cameraId: String): String = "Camera-$cameraId"
}

class CameraSession

class SessionCallback
