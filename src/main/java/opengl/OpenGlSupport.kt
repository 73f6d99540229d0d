/*
 * Works out once which OpenGL ES version the renderer offers and whether it is above 1.0. On its
 * first call, supportsExtendedGl runs detection and caches both the version and the boolean in the
 * object's shared state. Emulators are always treated as 1.1. The first call needs a GL10 whose
 * current context can answer glGetString.
 */
package opengl

import graphics.PLOpenGLVersion
import javax.microedition.khronos.opengles.GL10

object OpenGlSupport {
    private var cachedVersion: PLOpenGLVersion? = null
    private var needsCheck = true
    private var extendedSupport = false

    private fun detectVersion(gl: GL10): PLOpenGLVersion? {
        if (cachedVersion == null) {
            val versionString = gl.glGetString(GL10.GL_VERSION)
            cachedVersion = if (isEmulator()) {
                PLOpenGLVersion.PLOpenGLVersion1_1
            } else {
                // Checks run in this order, so a string containing "1.0" wins even if "3.0" also
                // appears; a string matching none falls back to 3.1.
                when {
                    versionString.contains("1.0") -> {
                        PLOpenGLVersion.PLOpenGLVersion1_0
                    }
                    versionString.contains("1.1") -> {
                        PLOpenGLVersion.PLOpenGLVersion1_1
                    }
                    versionString.contains("2.0") -> {
                        PLOpenGLVersion.PLOpenGLVersion2_0
                    }
                    versionString.contains("3.0") -> {
                        PLOpenGLVersion.PLOpenGLVersion3_0
                    }
                    versionString.contains("3.1") -> {
                        PLOpenGLVersion.PLOpenGLVersion3_1
                    }
                    else -> PLOpenGLVersion.PLOpenGLVersion3_1
                }
            }

            Logger.log("PLOpenGLSupport::getOpenGLVersion", "Use '${cachedVersion?.name}' found $versionString")
        }
    return cachedVersion

    }

    @JvmStatic
    fun supportsExtendedGl(gl: GL10): Boolean {
        if (needsCheck) {
            needsCheck = false
            val version: PLOpenGLVersion? = detectVersion(gl)
            // Any version declared after 1.0 in the enum counts as extended, e.g. an emulator's
            // forced 1.1 gives true.
            extendedSupport = version!!.ordinal > PLOpenGLVersion.PLOpenGLVersion1_0.ordinal
        }
        return extendedSupport
    }
}
