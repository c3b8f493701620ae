/*
 * Stand-in for the native 3D engine "d3" (libd3), which is a renderer and is not rebuilt here.
 * It draws nothing. It keeps plain state for each native method of jp.co.torvefen.D3 so that the
 * app's Java code runs: settings under names (getConff), where setPath, init, setSensor, mapMove
 * and setGPSMessageVisibility also keep their values, five buttons across the top of the view,
 * the GPS toggle and the map type ("std" or "ort").
 */
#include <jni.h>
#include <string.h>

#define MAX_CONF 64
#define BUTTON_BAR_HEIGHT 120
#define ACTION_UP 1

static char conf_names[MAX_CONF][64];
static double conf_values[MAX_CONF];
static int conf_count = 0;
static char internal_path[1024];
static char resource_path[1024];
static int gps_toggle_index = 0;
static const char *map_type = "std";

static void set_conf(const char *name, double value) {
  int i;
  for (i = 0; i < conf_count; i++) {
    if (strcmp(conf_names[i], name) == 0) {
      conf_values[i] = value;
      return;
    }
  }
  if (conf_count < MAX_CONF) {
    strncpy(conf_names[conf_count], name, sizeof conf_names[0] - 1);
    conf_values[conf_count++] = value;
  }
}

static void copy_string(JNIEnv *env, jstring from, char *to, size_t size) {
  const char *chars = (*env)->GetStringUTFChars(env, from, NULL);
  strncpy(to, chars, size - 1);
  to[size - 1] = '\0';
  (*env)->ReleaseStringUTFChars(env, from, chars);
}

JNIEXPORT void JNICALL Java_jp_co_torvefen_D3_setPath(JNIEnv *env, jclass cls, jstring internal, jstring resource) {
  copy_string(env, internal, internal_path, sizeof internal_path);
  copy_string(env, resource, resource_path, sizeof resource_path);
}

JNIEXPORT void JNICALL Java_jp_co_torvefen_D3_init(JNIEnv *env, jclass cls, jint width, jint height) {
  set_conf("width", width);
  set_conf("height", height);
}

JNIEXPORT jdouble JNICALL Java_jp_co_torvefen_D3_getConff(JNIEnv *env, jclass cls, jstring name, jdouble defaultValue) {
  char key[64];
  int i;
  copy_string(env, name, key, sizeof key);
  for (i = 0; i < conf_count; i++) {
    if (strcmp(conf_names[i], key) == 0) return conf_values[i];
  }
  set_conf(key, defaultValue);
  return defaultValue;
}

JNIEXPORT jint JNICALL Java_jp_co_torvefen_D3_onTouch(JNIEnv *env, jclass cls, jint type, jint width, jfloat x, jfloat y) {
  int button;
  if (type != ACTION_UP || y >= BUTTON_BAR_HEIGHT || width <= 0 || x < 0 || x >= width) return 0;
  button = (int) (x * 5 / width);
  switch (button) {
    case 0:
      gps_toggle_index = 1 - gps_toggle_index;
      return 1;
    case 4:
      map_type = strcmp(map_type, "std") == 0 ? "ort" : "std";
      return 0;
    default:
      return button + 1;
  }
}

JNIEXPORT jstring JNICALL Java_jp_co_torvefen_D3_step(JNIEnv *env, jclass cls) {
  return (*env)->NewStringUTF(env, "");
}

JNIEXPORT void JNICALL Java_jp_co_torvefen_D3_close(JNIEnv *env, jclass cls) {
  conf_count = 0;
  internal_path[0] = '\0';
  resource_path[0] = '\0';
}

JNIEXPORT void JNICALL Java_jp_co_torvefen_D3_setSensor(JNIEnv *env, jclass cls, jfloat x, jfloat y, jfloat z, jfloat w) {
  set_conf("sensorX", x);
  set_conf("sensorY", y);
  set_conf("sensorZ", z);
  set_conf("sensorW", w);
}

JNIEXPORT void JNICALL Java_jp_co_torvefen_D3_setGPSMessageVisibility(JNIEnv *env, jclass cls, jboolean vis) {
  set_conf("gpsMessage", vis);
}

JNIEXPORT void JNICALL Java_jp_co_torvefen_D3_mapMove(JNIEnv *env, jclass cls, jdouble nowX, jdouble nowY, jdouble prevX, jdouble prevY) {
  set_conf("mapX", nowX);
  set_conf("mapY", nowY);
  set_conf("prevMapX", prevX);
  set_conf("prevMapY", prevY);
}

JNIEXPORT void JNICALL Java_jp_co_torvefen_D3_switchGPSToggleButton(JNIEnv *env, jclass cls, jboolean isOn) {
  gps_toggle_index = isOn ? 1 : 0;
}

JNIEXPORT jint JNICALL Java_jp_co_torvefen_D3_getGPSToggleButtonIndex(JNIEnv *env, jclass cls) {
  return gps_toggle_index;
}

JNIEXPORT jboolean JNICALL Java_jp_co_torvefen_D3_isGLES2(JNIEnv *env, jclass cls) {
  return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_jp_co_torvefen_D3_checkCurrentMapTypeByString(JNIEnv *env, jclass cls, jstring type) {
  char name[16];
  copy_string(env, type, name, sizeof name);
  return strcmp(name, map_type) == 0;
}
