/*
 * Inflates the dlg_two_btn layout under Robolectric, checks the two default button labels, then
 * sets each button's text, colour and click listener and verifies that every setting reaches its
 * own button and not the other.
 */
package com.app.ui.widget;

import static org.junit.Assert.assertEquals;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.widget.TextView;
import com.splits.installer.R;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DlgTwoBtnTest {

    @Test
    public void inflatesAndDrivesBothButtons() {
        // With a null parent the inflated root is returned as is, so this cast only succeeds if
        // the layout's root element is a DlgTwoBtn.
        DlgTwoBtn bar = (DlgTwoBtn) LayoutInflater.from(RuntimeEnvironment.getApplication())
                .inflate(R.layout.dlg_two_btn, null);
        TextView cancel = bar.findViewById(R.id.dlg_two_btn_cancel);
        TextView sure = bar.findViewById(R.id.dlg_two_btn_sure);
        // These defaults come from the inflated layout before any setter runs.
        assertEquals("取消", cancel.getText().toString());
        assertEquals("确定", sure.getText().toString());

        bar.setCancelText("No");
        bar.setSureText("Yes");
        bar.setCancelColor(Color.RED);
        bar.setSureColor(Color.BLUE);
        List<String> clicks = new ArrayList<>();
        bar.setCancelClick(view -> clicks.add("cancel"));
        bar.setSureClick(view -> clicks.add("sure"));
        // performClick runs the listener synchronously, so the list records clicks in call order.
        cancel.performClick();
        sure.performClick();

        assertEquals("No", cancel.getText().toString());
        assertEquals("Yes", sure.getText().toString());
        assertEquals(Color.RED, cancel.getCurrentTextColor());
        assertEquals(Color.BLUE, sure.getCurrentTextColor());
        // The exact order shows each listener is bound to its own button rather than swapped.
        assertEquals(Arrays.asList("cancel", "sure"), clicks);
    }
}
