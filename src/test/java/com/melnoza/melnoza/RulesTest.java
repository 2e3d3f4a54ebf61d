/*
 * Checks, under Robolectric and without a device, the rules several helpers rest on: an ad parsed
 * from JSON text, the distance label, how FlowLayout and TagsController wrap children into rows,
 * and how large the small pickers measure. Each test builds one input, runs the code once and
 * compares the result, so each can fail on its own.
 */
package com.melnoza.melnoza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.melnoza.melnoza.cutom_controls.FlowLayout;
import com.melnoza.melnoza.cutom_controls.SmallDatePicker;
import com.melnoza.melnoza.cutom_controls.SmallTimePicker;
import com.melnoza.melnoza.cutom_controls.TagsController;
import com.melnoza.melnoza.models.Ad;
import com.melnoza.melnoza.parsers.AdParser;
import com.melnoza.melnoza.utils.LatLonCalaculator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/**
 * Rules the jobs rest on: the parsers filling the models, the distance text, the flow of tag buttons, the sizes the
 * small pickers take.
 */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    @Test
    public void theAdParserFillsTheAdItsMediaAndItsOwner() {
        // The JSON repeats a tag and has a third media entry with no fields. The asserts below
        // therefore check that duplicates collapse and that the empty media object is dropped.
        Ad ad = new AdParser().parseSingle("{\"id\":7,\"title\":\"Bike\",\"lat\":32.1,\"lon\":34.8,"
                + "\"eventStartTime\":1000,\"tags\":[\"sport\",\"sale\",\"sport\"],"
                + "\"media\":[{\"type\":0,\"imageUrl\":\"http://h/p.jpg\"},{\"type\":1,\"imageUrl\":\"http://h/t.jpg\",\"videoUrl\":\"http://h/v.mp4\"},{}],"
                + "\"owner\":{\"id\":3,\"firstName\":\"Ann\",\"lastName\":\"\",\"outerUserId\":\"ann@example.com\"}}");
        assertEquals(Long.valueOf(7), ad.getId());
        assertEquals(1000L, ad.getEventStartTime().getTime());
        // The repeated "sport" must appear once, and the first-seen order must hold.
        assertEquals(Arrays.asList("sport", "sale"), Arrays.asList(ad.getTags().toArray()));
        // Three media entries go in and two come out, so the bare {} entry is expected to be
        // skipped.
        assertEquals(2, ad.getPhotoUrls().size());
        assertEquals(0, ad.getPhotoUrls().get(0).getType());
        assertEquals("http://h/v.mp4", ad.getPhotoUrls().get(1).getVideoUrl());
        // The owner's last name is empty and there is no picture field, so the name must be the
        // first name alone and the picture an empty string rather than null.
        assertEquals("Ann", ad.getOwner().getName());
        assertEquals("", ad.getOwner().getProfilePicture());
    }

    @Test
    public void distancesReadInMetersUnderAKilometerAndInKilometersAbove() {
        // 850 is under 1000, so it stays in meters with no decimals; 2420 becomes 2.42 km and
        // prints with one decimal, as 2.4.
        assertEquals("850 m", LatLonCalaculator.getDistanceStringFromDistance(850));
        assertEquals("2.4 km", LatLonCalaculator.getDistanceStringFromDistance(2420));
        // The two points are a few kilometers apart, so only the unit suffix is checked, not an
        // exact figure.
        assertTrue(LatLonCalaculator.getDistanceString(32.0853, 34.7818, 32.0684, 34.8248).endsWith(" km"));
    }

    @Test
    public void theFlowLayoutWrapsItsChildrenIntoRows() {
        FlowLayout flow = new FlowLayout(MelnozaApplication.getContext());
        for (int i = 0; i < 3; i++) {
            flow.addView(new View(MelnozaApplication.getContext()), new ViewGroup.LayoutParams(80, 40));
        }
        // Three 80-wide children in 200: two fit in the first row (160), and a third would reach
        // 240, so it must wrap. An UNSPECIFIED height lets the layout pick its own height from its
        // rows.
        int width = View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY);
        flow.measure(width, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        flow.layout(0, 0, 200, flow.getMeasuredHeight());
        View first = flow.getChildAt(0);
        View last = flow.getChildAt(2);
        // A lower top for the last child shows it wrapped, a right edge within 200 shows nothing
        // spills, and a measured height covering its bottom shows the second row was counted.
        assertTrue(last.getTop() > first.getTop());
        assertTrue(last.getRight() <= 200);
        assertTrue(flow.getMeasuredHeight() >= last.getBottom());
    }

    @Test
    public void tagsGivenBeforeTheScreenIsShownFillRowsAndTheLastRowShows() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        TagsController tags = new TagsController(activity);
        tags.addListOfTags(Arrays.asList("sport", "sale", "bike", "music", "food", "kids", "garden", "books",
                "cars", "pets", "games", "tools", "shoes", "phones", "art", "trips"));
        activity.setContentView(tags, new ViewGroup.LayoutParams(1000, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Waits so the layout passes queued after setContentView can run before any positions are
        // read.
        Ui.settle(500);
        ViewGroup place = (ViewGroup) tags.findViewById(R.id.tag_place);
        View last = place.getChildAt(place.getChildCount() - 1);
        // At a width of 1000 the first two tags must share a row, compared with zero tolerance.
        assertEquals(place.getChildAt(0).getY(), place.getChildAt(1).getY(), 0);
        assertTrue(last.getY() > 0);
        assertTrue(place.getHeight() >= last.getY() + last.getHeight());
    }

    @Test
    public void theSmallPickersKeepWithinHalfTheRoomTheyAreGiven() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // AT_MOST 200 caps both sides. The time picker must stay within half of that each way, and
        // the date picker must be no wider than 30.
        int room = View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.AT_MOST);
        SmallTimePicker time = new SmallTimePicker(activity);
        time.measure(room, room);
        assertTrue(time.getMeasuredWidth() <= 100 && time.getMeasuredHeight() <= 100);
        SmallDatePicker date = new SmallDatePicker(activity);
        date.measure(room, room);
        assertTrue(date.getMeasuredWidth() <= 30 && date.getMeasuredHeight() <= 100);
    }
}
