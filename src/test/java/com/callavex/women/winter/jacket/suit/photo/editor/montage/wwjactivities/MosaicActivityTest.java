/*
 * Runs the editor's mosaic tool end to end under Robolectric with native graphics, reusing
 * WwjFinalActivityTest's setup and static helpers. Each test opens WwjFinalActivity, taps entry 2
 * of the header list to start MosaicActivity, and feeds it pictures as the fishbun picker would
 * return them. It then checks what the editor shows or what the working file holds. The three
 * cases are a saved mosaic, leaving the tool with back, and a picked file that cannot be decoded.
 */
package com.callavex.women.winter.jacket.suit.photo.editor.montage.wwjactivities;

import static com.callavex.women.winter.jacket.suit.photo.editor.montage.wwjactivities.WwjFinalActivityTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;

import androidx.appcompat.app.AlertDialog;

import com.callavex.women.winter.jacket.suit.photo.editor.montage.R;
import com.callavex.women.winter.jacket.suit.photo.editor.montage.mypost.StickerDialog;
import com.callavex.women.winter.jacket.suit.photo.editor.montage.utils.AppUtils;
import com.sangcomz.fishbun.PickerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MosaicActivityTest {

    @Before
    public void setUp() {
        // Runs WwjFinalActivityTest's setup on a throwaway instance, since this class uses its
        // helpers and needs the same environment.
        new WwjFinalActivityTest().setUp();
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void mosaicOfPickedPicturesComesBackToTheEditorAtThePhotoSize() throws Exception {
        WwjFinalActivity editor = openEditor(picture(400, 300, PHOTO));
        tap(editor.findViewById(R.id.rv_header), 2);
        MosaicActivity mosaic = next(editor, MosaicActivity.class);

        mosaic.findViewById(R.id.linearGallery).performClick();
        Intent picker = shadowOf(mosaic).getNextStartedActivity();
        assertEquals(PickerActivity.class.getName(), picker.getComponent().getClassName());
        String folder = new AppUtils(mosaic).getImageDirectory();
        ArrayList<Uri> picked = new ArrayList<>();
        picked.add(Uri.fromFile(save(picture(50, 50, Color.RED), folder + "red.png")));
        picked.add(Uri.fromFile(save(picture(50, 50, Color.GREEN), folder + "green.png")));
        // The picker result lists the two saved files as Uris under intent_path, the key
        // MosaicActivity reads them from.
        shadowOf(mosaic).receiveResult(picker, Activity.RESULT_OK, new Intent().putParcelableArrayListExtra("intent_path", picked));

        mosaic.findViewById(R.id.linearSave).performClick();
        waitUntil(mosaic::isFinishing);
        Bitmap shown = shown(editor);
        // The result comes back at the editor photo's 400 by 300 size, not at the 50 by 50 size of
        // the tiles.
        assertEquals(400, shown.getWidth());
        assertEquals(300, shown.getHeight());
        assertTrue(count(shown, Color.RED) > 0 && count(shown, Color.GREEN) > 0);
        // the photo lies over the tiles from the top row to the bottom one
        assertTrue(Color.blue(shown.getPixel(200, 2)) > 150 && Color.blue(shown.getPixel(200, 297)) > 150);
    }

    @Test
    public void backFromAToolLeavesTheEditorAndItsPictureAsTheyWere() throws Exception {
        WwjFinalActivity editor = openEditor();
        pickInSheet(editor, StickerDialog.StickerAdapter.class);
        Bitmap before = shown(editor);

        // With a layer added, tapping the tool brings up a dialog before the tool opens.
        tap(editor.findViewById(R.id.rv_header), 2);
        // "Yes": the layers go into the working file the tool opens
        Dialog ask = ShadowDialog.getLatestDialog();
        ((AlertDialog) ask).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        MosaicActivity mosaic = next(editor, MosaicActivity.class);
        Bitmap flattened = BitmapFactory.decodeFile(workingFile(editor).getPath());
        assertEquals(0xFFFFC107, flattened.getPixel(flattened.getWidth() / 2, flattened.getHeight() / 2));

        // Back must undo the flattening: the working file returns to the 240 px wide photo with
        // PHOTO at 120,160, the editor keeps the same bitmap object, and it still has one layer.
        mosaic.onBackPressed();
        waitUntil(mosaic::isFinishing);
        Bitmap working = BitmapFactory.decodeFile(workingFile(editor).getPath());
        assertEquals(240, working.getWidth());
        assertEquals(PHOTO, working.getPixel(120, 160));
        assertSame(before, shown(editor));
        assertEquals(1, layers(editor).size());
    }

    @Test
    public void aPickedFileThatIsNoPictureLeavesTheOthersTiled() throws Exception {
        WwjFinalActivity editor = openEditor();
        tap(editor.findViewById(R.id.rv_header), 2);
        MosaicActivity mosaic = next(editor, MosaicActivity.class);
        mosaic.findViewById(R.id.linearGallery).performClick();
        Intent picker = shadowOf(mosaic).getNextStartedActivity();
        String folder = new AppUtils(mosaic).getImageDirectory();
        File broken = new File(folder, "broken.png");
        // Writes plain text under a png name, so decoding fails while the Uri still looks like a
        // picture.
        Files.write(broken.toPath(), "not a picture".getBytes());
        ArrayList<Uri> picked = new ArrayList<>();
        picked.add(Uri.fromFile(broken));
        picked.add(Uri.fromFile(save(picture(50, 50, Color.RED), folder + "red.png")));
        shadowOf(mosaic).receiveResult(picker, Activity.RESULT_OK, new Intent().putParcelableArrayListExtra("intent_path", picked));

        Bitmap tiles = ((BitmapDrawable) mosaic.findViewById(R.id.relativeMain).getBackground()).getBitmap();
        // Point 500,500 is red, so the red picture was still tiled even though the first Uri could
        // not be decoded.
        assertEquals(Color.RED, tiles.getPixel(500, 500));
    }

    /** Pixels where the colour's own channel shows through the blend. */
    private static int count(Bitmap bitmap, int color) {
        int count = 0;
        for (int x = 0; x < bitmap.getWidth(); x += 4) {
            for (int y = 0; y < bitmap.getHeight(); y += 4) {
                int p = bitmap.getPixel(x, y);
                if (color == Color.RED ? Color.red(p) > 30 : Color.green(p) > 30) count++;
            }
        }
        return count;
    }
}
