/*
 * Test helpers that run the Robolectric main looper in short passes with real sleeps in between,
 * so work finishing on other threads can post its results before a test checks the screen.
 * `settle` and `until` share the same pass: advance the paused looper by 50 ms of scheduled time,
 * then sleep 25 ms of wall time. The other helpers read the resulting view tree. They fetch text
 * by id, search depth-first for a view by its text, find a list row by its item's title, set date
 * pickers, and write a text dump or PNG of the window.
 */
package com.melnoza.melnoza;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.melnoza.melnoza.models.Ad;
import com.melnoza.melnoza.models.Board;
import com.melnoza.melnoza.models.MutablePair;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Calendar;
import java.util.function.BooleanSupplier;

/** Drives the main looper while the app's worker threads talk to the replacement backend. */
public final class Ui {

    private Ui() {
    }

    /** Runs the main looper for about ms of real and scheduled time. */
    public static void settle(long ms) {
        // The do-while always runs at least one pass, even for ms of zero or less. Because
        // scheduled time moves 50 ms per pass while real time moves at least 25 ms, settle(2000)
        // runs at most 80 passes and can push the looper's clock up to about 4 seconds ahead.
        long end = System.currentTimeMillis() + ms;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            sleep(25);
        } while (System.currentTimeMillis() < end);
    }

    /** Runs the main looper until the condition holds; fails after ms. */
    public static void until(String what, long ms, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + ms;
        // The condition is tested before any pass, so one that already holds returns without
        // running the looper. The deadline is checked only after a failed test, so a condition
        // that turns true on the last pass still succeeds.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            sleep(25);
        }
    }

    public static boolean shown(View view) {
        return view != null && view.isShown();
    }

    /** Whether the image view shows a picture whose middle has about this colour (native graphics). */
    public static boolean showsColor(ImageView view, int color) {
        Drawable drawable = view.getDrawable();
        // Both a missing drawable (null fails instanceof) and a non-bitmap drawable, such as a
        // colour or vector placeholder, count as not showing the colour.
        if (!(drawable instanceof BitmapDrawable)) {
            return false;
        }
        Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
        // Only the centre pixel is sampled, and each channel must differ by less than 40. For
        // example, a pixel of (220, 30, 30) against pure red (255, 0, 0) passes, while (200, 0, 0)
        // fails on red by 55.
        int pixel = bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
        return Math.abs(Color.red(pixel) - Color.red(color)) < 40 && Math.abs(Color.green(pixel) - Color.green(color)) < 40
                && Math.abs(Color.blue(pixel) - Color.blue(color)) < 40;
    }

    /**
     * Binds the list's row to the item at other and then to the item at position, as the list does when the row
     * scrolls away and back, and lets the loads end. The other item's picture has left the memory cache, as it does
     * when memory runs short, so it answers after the second binding.
     */
    public static void rebindWhileLoading(ListView list, View row, int other, String otherPicture, int position) {
        // Evicting the other picture forces an asynchronous load for the first binding. The second
        // binding then leaves position as the row's latest item, and settle lets the late load
        // finish so a test can check the row was not overwritten.
        MemoryCacheUtils.removeFromCache(otherPicture, ImageLoader.getInstance().getMemoryCache());
        list.getAdapter().getView(other, row, list);
        list.getAdapter().getView(position, row, list);
        settle(2000);
    }

    /** The text of the view with this id under root, or "" when there is no such text view. */
    public static String text(View root, int id) {
        View view = root.findViewById(id);
        // A missing id and a view that is not a TextView both give "", the same as an empty text.
        return view instanceof TextView ? ((TextView) view).getText().toString() : "";
    }

    public static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    public static String actionBarTitle(Activity activity) {
        // Throws NullPointerException if the activity has no action bar or no custom view set.
        return text(activity.getActionBar().getCustomView(), R.id.action_bar_text_view);
    }

    /** The first view under root whose text, spaces aside, is this text; null if none. */
    public static View find(View root, String text) {
        return find(root, text.trim(), false);
    }

    /** Whether a shown view under root has this text, spaces aside. */
    public static boolean shows(View root, String text) {
        return find(root, text.trim(), true) != null;
    }

    private static View find(View view, String text, boolean shown) {
        // With shown set, a hidden view cuts off its whole subtree. Matching trims the view's text
        // and is exact and case-sensitive, and the first match in child order wins.
        if (view == null || shown && !view.isShown()) {
            return null;
        }
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString().trim())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text, shown);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Scrolls the list to the board, ad or category with this title and gives its row. */
    public static View row(ListView list, String title) {
        // Waits up to 15 seconds for the adapter to hold the item. position is then called again,
        // so the item is expected to keep its place between the two calls.
        until("the row of " + title, 15000, () -> position(list, title) != null);
        int p = position(list, title);
        if (p < list.getFirstVisiblePosition() || p > list.getLastVisiblePosition()) {
            list.setSelection(p);
            // setSelection only requests the scroll, so the row is not a child until the looper
            // has laid the list out again.
            until("row " + p + " laid out", 5000, () -> p >= list.getFirstVisiblePosition() && p <= list.getLastVisiblePosition());
        }
        // Children are indexed from the first visible position. For example, p = 12 with 10
        // visible first gives child 2.
        return list.getChildAt(p - list.getFirstVisiblePosition());
    }

    /** The position of the board, ad or category with this title in the list; null if it has none. */
    public static Integer position(ListView list, String title) {
        // Scans every adapter item. With duplicate titles, the lowest position wins.
        for (int i = 0; i < list.getCount(); i++) {
            Object item = list.getItemAtPosition(i);
            if (item instanceof MutablePair && title.equals(((MutablePair) item).getFirst())
                    || item instanceof Board && title.equals(((Board) item).getTitle())
                    || item instanceof Ad && title.equals(((Ad) item).getTitle())) {
                return i;
            }
        }
        return null;
    }

    /** Opens the sliding date (or date and time) picker with this id, which turns its dates on, and picks a day from today. */
    public static void setDate(Activity activity, int pickerId, int daysAhead) {
        View picker = activity.findViewById(pickerId);
        // performClick runs the click listener synchronously, so the picker is open before the
        // date is set.
        picker.findViewById(R.id.show_add_start_small_layout).performClick();
        Calendar day = Calendar.getInstance();
        // Calendar.add carries over into month and year. For example, January 30 plus 3 days is
        // February 2 in a non-leap year.
        day.add(Calendar.DAY_OF_MONTH, daysAhead);
        // Tries the date-and-time picker's inner DatePicker first, then the date-only one. If
        // neither exists, the cast below throws NullPointerException.
        View date = picker.findViewById(R.id.slideing_date_time_picker_date_picker);
        if (date == null) {
            date = picker.findViewById(R.id.slideing_date_picker_date_picker);
        }
        ((DatePicker) date).updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
    }

    /** The view tree with ids, classes and texts, one view a line. */
    public static String dump(View view) {
        StringBuilder out = new StringBuilder();
        dump(view, "", out);
        return out.toString();
    }

    private static void dump(View view, String indent, StringBuilder out) {
        // Skips INVISIBLE as well as GONE views, together with all their children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        out.append(indent).append(view.getClass().getSimpleName());
        if (view.getId() > 0) {
            try {
                // getResourceEntryName throws Resources.NotFoundException, a RuntimeException, for
                // ids not found in the resources.
                out.append(" #").append(view.getResources().getResourceEntryName(view.getId()));
            } catch (RuntimeException ignored) {
                // a framework or generated id
            }
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(" \"").append(((TextView) view).getText()).append('"');
        }
        out.append('\n');
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                dump(group.getChildAt(i), indent + "  ", out);
            }
        }
    }

    /** Saves a PNG of the activity's window under target/screenshots. */
    public static File screenshot(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        // createBitmap throws IllegalArgumentException while the decor view has zero width or
        // height, that is, before layout.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The system property screenshots.dir overrides the folder. A relative path resolves
        // against the working directory, and mkdirs' result is ignored because the folder may
        // already exist.
        File dir = new File(System.getProperty("screenshots.dir", "target/screenshots"));
        dir.mkdirs();
        File file = new File(dir, name + ".png");
        // A file with the same name is overwritten. The stream is closed even when compress fails.
        try (FileOutputStream stream = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        return file;
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Restores the interrupt flag instead of swallowing it, so the caller can still see
            // the interruption.
            Thread.currentThread().interrupt();
        }
    }
}
