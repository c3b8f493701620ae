/*
 * JNI bridge to the native library "d3", which the static initializer loads when the class is
 * first used. Every method is a static native call. The activity calls setPath before it builds
 * the GL view, and uses mapMove, getConff and getGPSToggleButtonIndex.
 */
package jp.co.torvefen;

public class D3 {
  public static native void setPath(String internalPath, String resourcePath);
  public static native void init(int width, int height);
  public static native double getConff(String name, double defaultValue);
  public static native int onTouch(int type, int width, float x, float y);
  public static native String step();
  public static native void close();
  public static native void setSensor(float x, float y, float z, float w);
  public static native void setGPSMessageVisibility(boolean vis);
  public static native void mapMove(double nowPosX, double nowPosY, double prevPosX, double prevPosY);
  public static native void switchGPSToggleButton(boolean isOn);
  public static native int getGPSToggleButtonIndex();
  public static native boolean isGLES2();
  public static native boolean checkCurrentMapTypeByString(String type);
  static {
    System.loadLibrary("d3");
  }
}
