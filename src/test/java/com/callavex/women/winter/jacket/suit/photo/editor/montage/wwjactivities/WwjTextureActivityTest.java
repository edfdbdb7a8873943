/*
 * Checks that entry 5 of the editor's header list opens the texture screen, and that picking the
 * first texture and saving there hands a changed picture back to the editor. setUp borrows the
 * editor test's fixture. The steps use that class's statically imported helpers and must run in
 * this order: open the editor, tap, pick, let the queued work run, save, and wait for the texture
 * screen to finish.
 */
package com.callavex.women.winter.jacket.suit.photo.editor.montage.wwjactivities;

import static com.callavex.women.winter.jacket.suit.photo.editor.montage.wwjactivities.WwjFinalActivityTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.graphics.Bitmap;
import android.graphics.Color;

import androidx.recyclerview.widget.RecyclerView;

import com.callavex.women.winter.jacket.suit.photo.editor.montage.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WwjTextureActivityTest {

    @Before
    public void setUp() {
        new WwjFinalActivityTest().setUp();
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void textureOverThePhotoComesBackToTheEditor() throws Exception {
        WwjFinalActivity editor = openEditor(picture(400, 300, PHOTO));
        tap(editor.findViewById(R.id.rv_header), 5);
        WwjTextureActivity texture = next(editor, WwjTextureActivity.class);

        RecyclerView textures = texture.findViewById(R.id.recyclerView);
        // A holder for position 0 exists only once the list has been laid out and bound; otherwise
        // this call gives null and the test fails here.
        textures.findViewHolderForAdapterPosition(0).itemView.performClick();
        idle();
        texture.findViewById(R.id.linearSave).performClick();
        waitUntil(texture::isFinishing);

        Bitmap shown = shown(editor);
        // The picture keeps the photo's 400x300 size rather than the texture's or the screen's.
        assertEquals(400, shown.getWidth());
        assertEquals(300, shown.getHeight());
        assertNotEquals(PHOTO, shown.getPixel(200, 150));
        // the textured photo from the top row to the bottom one, nothing see-through
        assertEquals(255, Color.alpha(shown.getPixel(200, 2)));
        assertEquals(255, Color.alpha(shown.getPixel(200, 297)));
    }
}
