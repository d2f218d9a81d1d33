/* Stand-in for the PassGuard keyboard's native library (libPassGuard.so): the device library is
 * not available; the Java stand-in does the work, this only lets System.loadLibrary succeed. */
void passguard_stub(void) {}
