/*
 * Checks that an image layer from LayerFactory keeps its bitmap through Java serialization. A
 * small picture is set on the layer, written with ObjectOutputStream, read back, and compared
 * pixel by pixel.
 */
package com.callavex.women.winter.jacket.suit.photo.editor.montage.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LayerFactoryTest {

    @Test
    public void imageLayerBitmapSurvivesSerialization() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        LayerFactory.ImageLayerData layer = LayerFactory.createImageLayer("layer1");
        assertNull(layer.getBitmap(context));
        Bitmap bitmap = Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888);
        // Every pixel starts transparent and one is blue, so the checks can catch both lost colour
        // and lost transparency.
        bitmap.eraseColor(Color.TRANSPARENT);
        bitmap.setPixel(1, 2, Color.BLUE);
        layer.setBitmap(context, bitmap);

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(layer);
        }
        LayerFactory.ImageLayerData copy;
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
            copy = (LayerFactory.ImageLayerData) in.readObject();
        }

        Bitmap restored = copy.getBitmap(context);
        // Width 4 and height 3 must come back unswapped.
        assertEquals(4, restored.getWidth());
        assertEquals(3, restored.getHeight());
        assertEquals(Color.BLUE, restored.getPixel(1, 2));
        // An alpha of 0 at 0,0 shows the restored copy kept its transparency instead of coming
        // back opaque.
        assertEquals(0, Color.alpha(restored.getPixel(0, 0)));
    }
}
