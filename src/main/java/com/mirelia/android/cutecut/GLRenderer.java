/*
 * Sets up EGL on the default display, creates an OpenGL ES 2 context and a window surface that
 * draws into the given SurfaceTexture, and makes them current. Frames are presented with
 * swapBuffers. initGL must run before swapBuffers or destoryGL, since egl is assigned only there.
 * The context is current only on the thread that called initGL, so GL work and buffer swaps belong
 * on that thread.
 */
package com.mirelia.android.cutecut;

import android.graphics.SurfaceTexture;
import android.opengl.GLUtils;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL;

public class GLRenderer {
    /**
     * Attribute key for the requested client API version, which EGL10 does not define;
     * contextAttribs pairs it with 2 to ask for ES 2.
     */
    private static final int EGL_CONTEXT_CLIENT_VERSION = 0x3098;
    /**
     * Renderable-type bit for OpenGL ES 2, also absent from EGL10; used in configAttribs.
     */
    private static final int EGL_OPENGL_ES2_BIT = 4;

    private EGL10 egl;
    private EGLDisplay eglDisplay = EGL10.EGL_NO_DISPLAY;
    private EGLContext eglContext = EGL10.EGL_NO_CONTEXT;
    private EGLSurface eglSurface = EGL10.EGL_NO_SURFACE;

    private GL gl;

    private SurfaceTexture surfaceTexture;

    public GLRenderer(SurfaceTexture surface) {
        surfaceTexture = surface;
    }

    public void initGL() {
        egl = (EGL10) EGLContext.getEGL();
        eglDisplay = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
        if (eglDisplay == EGL10.EGL_NO_DISPLAY) {
            throw new RuntimeException("eglGetdisplay failed : " + GLUtils.getEGLErrorString(egl.eglGetError()));
        }

        int versions[] = new int[2];
        if (!egl.eglInitialize(eglDisplay, versions)) {
            throw new RuntimeException("eglInitialize failed : " + GLUtils.getEGLErrorString(egl.eglGetError()));
        }

        // Requests 8 bits for each of red, green, blue and alpha (32 in total), ES 2 rendering and
        // window surfaces. The list is made of key and value pairs and ends with EGL_NONE.
        int configAttribs[] = {
                EGL10.EGL_BUFFER_SIZE, 32,
                EGL10.EGL_ALPHA_SIZE, 8,
                EGL10.EGL_BLUE_SIZE, 8,
                EGL10.EGL_GREEN_SIZE, 8,
                EGL10.EGL_RED_SIZE, 8,
                EGL10.EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT,
                EGL10.EGL_SURFACE_TYPE, EGL10.EGL_WINDOW_BIT,
                EGL10.EGL_NONE
        };
        int[] numConfigs = new int[1];
        // Only one config is asked for, and the first match is used for both the context and the
        // surface.
        EGLConfig[] configs = new EGLConfig[1];
        if (!egl.eglChooseConfig(eglDisplay, configAttribs, configs, 1, numConfigs)) {
            throw new RuntimeException("eglChooseConfig failed : " + GLUtils.getEGLErrorString(egl.eglGetError()));
        }

        int contextAttribs[] = {
                EGL_CONTEXT_CLIENT_VERSION, 2,
                EGL10.EGL_NONE
        };
        eglContext = egl.eglCreateContext(eglDisplay, configs[0], EGL10.EGL_NO_CONTEXT, contextAttribs);
        eglSurface = egl.eglCreateWindowSurface(eglDisplay, configs[0], surfaceTexture, null);
        // The check comes after both creations, so a failure in either one ends up in the same
        // error path.
        if (eglSurface == EGL10.EGL_NO_SURFACE || eglContext == EGL10.EGL_NO_CONTEXT) {
            int error = egl.eglGetError();
            if (error == EGL10.EGL_BAD_NATIVE_WINDOW)
                throw new RuntimeException("eglCreateWindowSurface returned  EGL_BAD_NATIVE_WINDOW. ");

            throw new RuntimeException("eglCreateWindowSurface failed : " + GLUtils.getEGLErrorString(egl.eglGetError()));
        }

        if (!egl.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, eglContext)) {
            throw new RuntimeException("eglMakeCurrent failed : " + GLUtils.getEGLErrorString(egl.eglGetError()));
        }

        // Stored for later GL use; the context was made current just before.
        gl = eglContext.getGL();
    }

    public void destoryGL() {
        // Releases the context and surface and resets both handles. The display stays initialized.
        egl.eglDestroyContext(eglDisplay, eglContext);
        egl.eglDestroySurface(eglDisplay, eglSurface);
        eglContext = EGL10.EGL_NO_CONTEXT;
        eglSurface = EGL10.EGL_NO_SURFACE;
    }

    public void swapBuffers() {
        egl.eglSwapBuffers(eglDisplay, eglSurface);
    }
}
