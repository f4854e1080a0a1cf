/* Stand-in for the game's native library (libreliantball): only the native methods that the
   Java side calls, doing nothing. The real game's native code is not part of this project. */
#include <jni.h>

JNIEXPORT void JNICALL Java_com_jirbo_reliantball_MobclixManager_slagMobclixConfigure (JNIEnv *env, jobject self)
{
}
