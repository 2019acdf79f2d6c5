/*
 * Loads the native gifbuild library when the class is initialized and declares the native methods
 * it provides, along with a flag that records whether loading worked.
 */
package com.taltevex.ultratext;

import com.taltevex.ultratext.misc.Utils;

import java.nio.ByteBuffer;

public class LibGifBuild {
	private static final String LIB_NAME = "gifbuild";
	private static final String TAG = "LibGifBuild";

	/**
	 * Stays false if loading fails; calling any native method then throws UnsatisfiedLinkError, so
	 * check isNativeLibraryAvailable first.
	 */
	private static boolean _nativeLibraryAvailable = false;

	static {		
	  try {
		  System.loadLibrary(LIB_NAME); // .so extension is implicit
		  _nativeLibraryAvailable = true;
	  } catch (UnsatisfiedLinkError ule) {
		  // The failure is reported instead of rethrown, so class initialization still completes.
		  Utils.SendCrash(TAG, "Error loading native library " + "lib" + LIB_NAME, ule);
	  }
	}

	public static boolean isNativeLibraryAvailable () {
		return _nativeLibraryAvailable;
	}
	
	public static native String test();
	public static native void gifbuild_build_test_gif();
	public static native void gifbuild_global_start_gif (String fileName, int width, int height);
	public static native void gifbuild_global_add_frame(byte[] data);
	public static native void gifbuild_global_finish ();
	public static native void gifbuild_global_encodeYUV420SP(ByteBuffer yuv420sp, int offset, int[] argb, int width, int height);

}
