package com.valrelor.beat.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.valrelor.beat.R;
import com.valrelor.beat.activities.EventPopUpActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;

/** A server notice opens as a web pop-up; its buttons close it for a day or a week. */
@RunWith(RobolectricTestRunner.class)
public class EventPopUpTest {

    private static Activity open(String id) {
        HashMap<String, Object> notice = new HashMap<>();
        notice.put("id", id);
        notice.put("title", "Spring event");
        notice.put("url", "http://127.0.0.1/event/" + id);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EventPopUpActivity.class).putExtra("notice", notice);
        return Robolectric.buildActivity(EventPopUpActivity.class, intent).setup().get();
    }

    @Test
    public void closeAndHideButtonsSetWhenTheNoticeComesBack() {
        Activity day = open("7");
        day.findViewById(R.id.btn_close).performClick();
        Activity week = open("8");
        week.findViewById(R.id.btn_hide).performClick();
        assertTrue(day.isFinishing() && week.isFinishing());
        android.content.SharedPreferences reopen = day.getSharedPreferences("noti.reopen.pref", Context.MODE_PRIVATE);
        assertEquals(1, reopen.getInt("7", -1));
        assertEquals(7, reopen.getInt("8", -1));
    }
}
