// Stand-in for the PanoramaGL library (not served by any registry): its OpenGL version enum,
// used by opengl/OpenGlSupport.kt. The order matters there (ordinal comparison).
package graphics;

public enum PLOpenGLVersion {
    PLOpenGLVersion1_0, PLOpenGLVersion1_1, PLOpenGLVersion2_0, PLOpenGLVersion3_0, PLOpenGLVersion3_1
}
