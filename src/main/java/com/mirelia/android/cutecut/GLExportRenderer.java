package com.mirelia.android.cutecut;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Off-screen counterpart of GLRenderer used while exporting: an EGL pbuffer surface of the output
 * size. initGL makes it current on the calling thread; the rendered frame is read back as RGBA
 * bytes with readGLPixelBuffer. The constructor touches no GL.
 */
public class GLExportRenderer {

    private final int width;
    private final int height;

    private EGLDisplay eglDisplay = EGL14.EGL_NO_DISPLAY;
    private EGLContext eglContext = EGL14.EGL_NO_CONTEXT;
    private EGLSurface eglSurface = EGL14.EGL_NO_SURFACE;

    private ByteBuffer pixelBuffer;

    public GLExportRenderer(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /**
     * Must run on the thread that renders and reads pixels, because the context becomes current
     * there. Any EGL failure throws RuntimeException. Whatever was created before the failure
     * stays in the fields for destoryGL to release.
     */
    public void initGL() {
        eglDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        if (eglDisplay == EGL14.EGL_NO_DISPLAY) {
            throw new RuntimeException("eglGetDisplay failed : " + GLUtils.getEGLErrorString(EGL14.eglGetError()));
        }

        int[] versions = new int[2];
        // versions receives the major version at index 0 and the minor at index 1; neither is used
        // further.
        if (!EGL14.eglInitialize(eglDisplay, versions, 0, versions, 1)) {
            throw new RuntimeException("eglInitialize failed : " + GLUtils.getEGLErrorString(EGL14.eglGetError()));
        }

        // RGBA8888 pbuffer config that supports ES 2 rendering.
        int[] configAttribs = {
                EGL14.EGL_RED_SIZE, 8,
                EGL14.EGL_GREEN_SIZE, 8,
                EGL14.EGL_BLUE_SIZE, 8,
                EGL14.EGL_ALPHA_SIZE, 8,
                EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                EGL14.EGL_SURFACE_TYPE, EGL14.EGL_PBUFFER_BIT,
                EGL14.EGL_NONE
        };
        EGLConfig[] configs = new EGLConfig[1];
        int[] numConfigs = new int[1];
        // eglChooseConfig can succeed and still match nothing, so numConfigs is checked as well.
        if (!EGL14.eglChooseConfig(eglDisplay, configAttribs, 0, configs, 0, 1, numConfigs, 0) || numConfigs[0] <= 0) {
            throw new RuntimeException("eglChooseConfig failed : " + GLUtils.getEGLErrorString(EGL14.eglGetError()));
        }

        // Client version 2 has to agree with the ES2 renderable bit required in the config.
        int[] contextAttribs = {
                EGL14.EGL_CONTEXT_CLIENT_VERSION, 2,
                EGL14.EGL_NONE
        };
        // EGL_NO_CONTEXT as the share context: this context shares no GL objects with any other.
        eglContext = EGL14.eglCreateContext(eglDisplay, configs[0], EGL14.EGL_NO_CONTEXT, contextAttribs, 0);
        if (eglContext == EGL14.EGL_NO_CONTEXT) {
            throw new RuntimeException("eglCreateContext failed : " + GLUtils.getEGLErrorString(EGL14.eglGetError()));
        }

        int[] surfaceAttribs = {
                EGL14.EGL_WIDTH, width,
                EGL14.EGL_HEIGHT, height,
                EGL14.EGL_NONE
        };
        // The pbuffer has the output size, and readGLPixelBuffer reads all of it.
        eglSurface = EGL14.eglCreatePbufferSurface(eglDisplay, configs[0], surfaceAttribs, 0);
        if (eglSurface == EGL14.EGL_NO_SURFACE) {
            throw new RuntimeException("eglCreatePbufferSurface failed : " + GLUtils.getEGLErrorString(EGL14.eglGetError()));
        }

        if (!EGL14.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, eglContext)) {
            throw new RuntimeException("eglMakeCurrent failed : " + GLUtils.getEGLErrorString(EGL14.eglGetError()));
        }
    }

    /**
     * Releases the surface and context and terminates the display. Safe to call after a failed or
     * missing initGL.
     */
    public void destoryGL() {
        if (eglDisplay != EGL14.EGL_NO_DISPLAY) {
            // Unbinding first lets the surface and context be destroyed at once rather than
            // staying alive while current.
            EGL14.eglMakeCurrent(eglDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
            if (eglSurface != EGL14.EGL_NO_SURFACE) {
                EGL14.eglDestroySurface(eglDisplay, eglSurface);
            }
            if (eglContext != EGL14.EGL_NO_CONTEXT) {
                EGL14.eglDestroyContext(eglDisplay, eglContext);
            }
            EGL14.eglTerminate(eglDisplay);
        }
        eglDisplay = EGL14.EGL_NO_DISPLAY;
        eglContext = EGL14.EGL_NO_CONTEXT;
        eglSurface = EGL14.EGL_NO_SURFACE;
        // Released together with the GL state; the next readGLPixelBuffer allocates it again.
        pixelBuffer = null;
    }

    /**
     * Reads the whole pbuffer as RGBA, 4 bytes per pixel, rows from the bottom up as GL stores
     * them. The same direct buffer is reused for every frame.
     */
    public ByteBuffer readGLPixelBuffer() {
        if (pixelBuffer == null) {
            // Allocated on the first read only: width * height * 4 bytes, e.g. 1280 x 720 gives
            // 3,686,400.
            pixelBuffer = ByteBuffer.allocateDirect(width * height * 4).order(ByteOrder.nativeOrder());
        }
        // clear puts the position back to 0 so each frame is written from the start.
        pixelBuffer.clear();
        // Makes sure all queued drawing has finished before the pixels are read.
        GLES20.glFinish();
        GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixelBuffer);
        // Position 0 for the caller. The contents are overwritten by the next call, so a frame
        // must be used before reading another.
        pixelBuffer.rewind();
        return pixelBuffer;
    }
}
