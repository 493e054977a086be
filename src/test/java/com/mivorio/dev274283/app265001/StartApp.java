package com.mivorio.dev274283.app265001;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListAdapter;
import com.actionbarsherlock.app.ActionBar;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as the launcher does, with Robolectric as the host (README: the start command), lets
 * the playlist load, prints what the list screen shows and writes a picture of it to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("com.mivorio.dev274283.app265001", Podcast5295.class.getName());
        Podcast5295 screen = Host.launch(Podcast5295.class, launch).get();
        ActionBar bar = screen.getSupportActionBar();
        int nav = bar.getSelectedNavigationIndex();
        System.out.println("Action bar: " + bar.getTitle() + " | navigation: "
                + screen.getResources().getStringArray(R.array.activity_titles)[nav]);
        ListAdapter rows = screen.getListAdapter();
        int count = rows == null ? 0 : rows.getCount();
        System.out.println("Rows: " + count);
        for (int i = 0; i < count; i++) {
            AudioItem item = (AudioItem) rows.getItem(i);
            System.out.println("  " + (i + 1) + ". " + item.getTitle() + "  <" + item.getUri() + ">");
        }
        View root = screen.getWindow().getDecorView();
        Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(picture));
        File file = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen picture: " + file.getAbsolutePath());
    }
}
