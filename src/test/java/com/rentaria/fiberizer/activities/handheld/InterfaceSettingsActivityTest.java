/*
 * Checks that InterfaceSettingsActivity shows three layout choices, checks the one matching the
 * stored "LayoutTypePreference" value, stores the tapped choice and broadcasts the
 * restart-to-apply message. With a stored 1 the third button is checked, tapping the second stores
 * 0 and tapping the first stores -1, so button i stands for the value i minus one.
 */
package com.rentaria.fiberizer.activities.handheld;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.widget.RadioButton;

import com.rentaria.fiberizer.BroadcastCommands;
import com.rentaria.fiberizer.R;
import com.rentaria.fiberizer.Ui;
import com.rentaria.utils.observer.Subscription;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class InterfaceSettingsActivityTest {

    @Test
    public void tappedLayoutIsStoredAndCheckedNextTime() {
        SharedPreferences prefs = RuntimeEnvironment.getApplication()
                .getSharedPreferences("LayoutTypeSettings", Context.MODE_PRIVATE);
        // commit writes synchronously, so the activity built next reads 1.
        prefs.edit().putInt("LayoutTypePreference", 1).commit();
        final List<Integer> messages = new ArrayList<Integer>();
        // Collects the message id of every ShowMessage broadcast; the subscription is dropped at
        // the end of the test.
        Subscription subscription = BroadcastCommands.ShowMessage.subscribe(
                (name, publisher, data) -> messages.add(data.getInt(BroadcastCommands.ShowMessage.MESSAGE_ID_PARAMETER)));

        List<RadioButton> choices = choices(Robolectric.setupActivity(InterfaceSettingsActivity.class));
        assertEquals(3, choices.size());
        assertEquals(Arrays.asList(false, false, true), checked(choices));

        choices.get(1).performClick();
        // The fallback -2 is none of the stored values, so a missing key would fail the check.
        assertEquals(0, prefs.getInt("LayoutTypePreference", -2));
        // The first tap produced exactly one message, the restart notice.
        assertEquals(Arrays.asList(R.string.restart_application_to_apply_layout_changes), messages);

        choices.get(0).performClick();
        assertEquals(-1, prefs.getInt("LayoutTypePreference", -2));
        // A freshly started activity reads the stored -1 and checks only the first button.
        assertEquals(Arrays.asList(true, false, false),
                checked(choices(Robolectric.setupActivity(InterfaceSettingsActivity.class))));
        subscription.unsubscribe();
    }

    private static List<Boolean> checked(List<RadioButton> buttons) {
        List<Boolean> result = new ArrayList<Boolean>();
        for (RadioButton button : buttons) {
            result.add(button.isChecked());
        }
        return result;
    }

    private static List<RadioButton> choices(Activity activity) {
        // All radio buttons in the activity's view tree, in the order Ui.all returns them.
        return Ui.all(activity.getWindow().getDecorView(), RadioButton.class);
    }
}
