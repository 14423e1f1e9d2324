/* Stand-in for the FMOD audio engine's native libraries (libfmod, libfmodstudio): an empty shared
 * library, so TartNativeActivity's System.loadLibrary finds them. */
