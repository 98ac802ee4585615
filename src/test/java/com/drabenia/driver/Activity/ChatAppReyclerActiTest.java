package com.drabenia.driver.Activity;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.drabenia.driver.Helper.SharedHelper;
import com.drabenia.driver.Helper.XuberApplication;
import com.drabenia.driver.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ChatAppReyclerActiTest {
    private ActivityController<ChatAppReyclerActi> controller;
    private ChatAppReyclerActi activity;

    @Before
    public void storeWhatTheRestOfTheAppWrites() {
        Context app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("MyPrefs", 0).edit().putString("requestID", "7").putString("namekey", "Anna").commit();
        app.getSharedPreferences(SharedHelper.PREFERENCES, 0).edit().putString("token_type", "Bearer").putString("access_token", "abc123").commit();
    }

    private void open() {
        Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(ChatAppReyclerActi.class.getName(), launch.getComponent().getClassName());
        this.controller = Robolectric.buildActivity(ChatAppReyclerActi.class, launch).setup();
        this.activity = this.controller.get();
    }

    @Test
    public void opensFromTheLauncherWithTheRidersName() {
        open();
        assertEquals(XuberApplication.class, RuntimeEnvironment.getApplication().getClass());
        assertEquals("Anna", ((TextView) this.activity.findViewById(R.id.drivername)).getText().toString());
    }
}
