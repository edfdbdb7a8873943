package c.c.a;

/*
 * Stand-in for the QuadFlask colour picker (com.github.QuadFlask:colorpicker, not served here),
 * under the short names the app calls: OnColorSelectedListener.
 */
public interface d {
    void a(int selectedColor);
}
