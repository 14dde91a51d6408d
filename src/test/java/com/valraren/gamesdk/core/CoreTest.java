package com.valraren.gamesdk.core;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.valraren.gamesdk.fragments.BaseFragment;
import com.valraren.gamesdk.models.ScoinSession;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import stubserver.AccountServer;

@RunWith(RobolectricTestRunner.class)
public class CoreTest {

    public static class HookFragment extends BaseFragment {
        final List<String> calls = new ArrayList<String>();

        @Override
        protected void onSetup() {
            calls.add("onSetup " + (deviceInfo != null && apiClient != null && context != null));
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            calls.add("onCreateView");
            return rootView = new View(context);
        }

        @Override
        protected void onReady() {
            calls.add("onReady " + (rootView != null));
        }
    }

    /** Runs the main looper until the answer has come or five seconds are gone. */
    public static void waitFor(Object[] answer) throws InterruptedException {
        for (int i = 0; i < 100 && answer[0] == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS);
        }
    }

    @Test
    public void hooksRunAroundTheViewWithTheFieldsSet() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        HookFragment fragment = new HookFragment();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        assertEquals("[onSetup true, onCreateView, onReady true]", fragment.calls.toString());
    }

    @Test
    public void theSessionSurvivesANewStore() {
        ScoinSession session = new ScoinSession();
        session.accessToken = "t1";
        session.userName = "player";
        new SessionStore(RuntimeEnvironment.getApplication()).saveSession(session);
        SessionStore again = new SessionStore(RuntimeEnvironment.getApplication());
        assertEquals("t1", again.getAccessToken());
        assertEquals("player", again.getAccountName());
        assertEquals(again.getDeviceId(), new SessionStore(RuntimeEnvironment.getApplication()).getDeviceId());
    }

    @Test
    public void anUnknownTokenAnswersMinusTwo() throws Exception {
        AccountServer.start();
        final Object[] answer = new Object[1];
        new AccountApi(RuntimeEnvironment.getApplication()).getUserInfo("t", "unknown",
                response -> answer[0] = response, error -> answer[0] = error);
        waitFor(answer);
        assertEquals(-2, ((JSONObject) answer[0]).getInt("error_code"));
    }
}
