/*
 * Stand-in for the app's "transcode" native library. It is empty on purpose: the
 * app only checks that a library of that name loads (LoadLibrary.isLibAvailable);
 * the conversion work itself is done by the libffmpeg stand-in next to this file.
 * The build compiles it to target/libtranscode.so for the tests' java.library.path.
 */
