/*
 * Checks when ImageListAdapter shows its lock overlay over a suit by binding rows before and after
 * unlock records are written to the app's shared preferences. The same adapter is rebound after
 * each write, so the test only passes if the adapter reads the preferences at bind time rather
 * than keeping an earlier value.
 */
package com.callavex.women.winter.jacket.suit.photo.editor.montage.adapter;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.callavex.women.winter.jacket.suit.photo.editor.montage.R;
import com.callavex.women.winter.jacket.suit.photo.editor.montage.constants.AppConstants;
import com.callavex.women.winter.jacket.suit.photo.editor.montage.utils.AppUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ImageListAdapterTest {

    @Test
    public void lockShowsOnLockedSuitsOnlyUntilUnlockedThisSession() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ImageListAdapter adapter = new ImageListAdapter(activity,
                Arrays.asList(R.drawable.wwjno_image, R.drawable.wwjno_image, R.drawable.wwjno_image,
                        R.drawable.wwjno_image), 1);
        FrameLayout parent = new FrameLayout(activity);

        // With the constructor's last argument at 1, position 1 shows no lock while position 2
        // does.
        assertEquals(View.GONE, lockVisibility(adapter, parent, 1));
        assertEquals(View.VISIBLE, lockVisibility(adapter, parent, 2));

        // An unlock stored by an earlier session has expired.
        store(activity, "2#3,an-old-session");
        assertEquals(View.VISIBLE, lockVisibility(adapter, parent, 3));

        // This uses the same record form as before, positions before the comma and a session id
        // after it, but with this run's id from AppUtils, so position 3 opens and position 2 stays
        // locked.
        store(activity, "3," + new AppUtils(activity).getSessionId());
        assertEquals(View.VISIBLE, lockVisibility(adapter, parent, 2));
        assertEquals(View.GONE, lockVisibility(adapter, parent, 3));
    }

    /**
     * commit() writes before returning, so the next bind already sees the value.
     */
    private static void store(Activity activity, String value) {
        activity.getSharedPreferences(AppConstants.PREFS_KEY, Context.MODE_PRIVATE).edit()
                .putString(AppConstants.PREFS_KEY, value).commit();
    }

    private static int lockVisibility(ImageListAdapter adapter, FrameLayout parent, int position) {
        RecyclerView.ViewHolder holder = adapter.onCreateViewHolder(parent, 0);
        adapter.onBindViewHolder((ImageListAdapter.ImageViewHolder) holder, position);
        return holder.itemView.findViewById(R.id.rl_locked_suit).getVisibility();
    }
}
