/* Stand-in for the native emulation core (not in these sources): the one native call the Java sources make, giving silence. */
#include <jni.h>
#include <string.h>
#include <unistd.h>

/* AudioThread.jniPlayAudio: fills up to length samples of the buffer with silence and returns how many */
JNIEXPORT jint JNICALL Java_com_dalbenor_emulib_AudioThread_jniPlayAudio(JNIEnv *env, jobject thread, jshortArray buffer, jint length)
{
  jsize count = (*env)->GetArrayLength(env, buffer);
  jshort *samples;

  if (length < count) count = length;
  if (count <= 0) return 0;
  samples = (*env)->GetShortArrayElements(env, buffer, NULL);
  if (samples == NULL) return 0;
  memset(samples, 0, count * sizeof(jshort));
  (*env)->ReleaseShortArrayElements(env, buffer, samples, 0);
  /* A core hands out samples as it makes them; waiting a little keeps the audio loop from spinning */
  usleep(10000);
  return count;
}
