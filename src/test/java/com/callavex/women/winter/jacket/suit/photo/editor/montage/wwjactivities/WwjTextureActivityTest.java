package com.callavex.women.winter.jacket.suit.photo.editor.montage.wwjactivities;

import static com.callavex.women.winter.jacket.suit.photo.editor.montage.wwjactivities.WwjFinalActivityTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.graphics.Bitmap;

import androidx.recyclerview.widget.RecyclerView;

import com.callavex.women.winter.jacket.suit.photo.editor.montage.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WwjTextureActivityTest {

    @Before
    public void setUp() {
        new WwjFinalActivityTest().setUp();
    }

    @Test
    public void textureOverThePhotoComesBackToTheEditor() throws Exception {
        WwjFinalActivity editor = openEditor();
        tap(editor.findViewById(R.id.rv_header), 5);
        WwjTextureActivity texture = next(editor, WwjTextureActivity.class);

        RecyclerView textures = texture.findViewById(R.id.recyclerView);
        textures.findViewHolderForAdapterPosition(0).itemView.performClick();
        idle();
        texture.findViewById(R.id.linearSave).performClick();
        waitUntil(texture::isFinishing);

        Bitmap shown = shown(editor);
        assertEquals(240, shown.getWidth());
        assertEquals(320, shown.getHeight());
        assertNotEquals(PHOTO, shown.getPixel(120, 160));
    }
}
