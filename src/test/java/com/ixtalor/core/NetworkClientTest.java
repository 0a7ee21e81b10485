package com.ixtalor.core;

import android.os.Looper;

import com.ixtalor.SdkTestCase;
import com.ixtalor.core.callback.Callback;
import com.ixtalor.sdk.data.api.ClientRequest;
import com.ixtalor.sdk.data.api.HostConstants;
import com.ixtalor.sdk.data.api.ResultBody;
import com.ixtalor.sdk.data.model.Account;

import org.json.JSONException;
import org.junit.Before;
import org.junit.Test;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The request path of every job that talks to the server: ClientRequest posts the form, prepare
 * parses the answer off the main thread, and the screen's callback gets it on the main thread.
 */
public class NetworkClientTest extends SdkTestCase {

    @Before
    public void registerOnStandIn() {
        register();
    }

    @Test
    public void anUnreadableAnswerAndAServerThatIsDownReachOnError() {
        // A non-JSON body throws in prepare and reaches onError as a JSONException, never
        // onSuccess.
        server.on("login", params -> "<html>502 Bad Gateway</html>");
        LoginAnswer unreadable = login("player01", "abc12345");
        assertTrue(unreadable.error instanceof JSONException);

        // With the server stopped, the post fails at transport level with an IOException.
        server.stop();
        LoginAnswer down = login("player01", "abc12345");
        assertTrue(down.error instanceof IOException);
        // onError also runs on the main thread for a transport failure, so a screen may touch its
        // views there.
        assertTrue(down.onMainThread);
        assertNull(down.result);
    }

    /** Posts the login form as AccountLoginFragment does and waits for the answer. */
    private LoginAnswer login(String username, String password) {
        Map<String, String> form = new HashMap<>();
        form.put("username", username);
        form.put("password", password);
        LoginAnswer answer = new LoginAnswer();
        ClientRequest.with().post(HostConstants.login, form, answer);
        // onFinished runs after either outcome, so waiting on it covers both success and error.
        waitFor("the login answer", () -> answer.finished);
        return answer;
    }

    /** Records what a screen's callback gets, and on which thread. */
    private static class LoginAnswer implements Callback.PrepareCallback<String, ResultBody<Account>> {
        ResultBody<Account> result;
        Throwable error;
        boolean onMainThread;
        boolean finished;

        @Override
        public ResultBody<Account> prepare(String body) throws Throwable {
            // Any throw here is passed to onError instead of onSuccess.
            return Account.format(body);
        }

        @Override
        public void onSuccess(ResultBody<Account> result) {
            this.result = result;
            // Recorded so the test can check that callbacks arrive on the main thread.
            onMainThread = Looper.myLooper() == Looper.getMainLooper();
        }

        @Override
        public void onError(Throwable ex, boolean isOnCallback) {
            error = ex;
            onMainThread = Looper.myLooper() == Looper.getMainLooper();
        }

        @Override
        public void onFinished() {
            finished = true;
        }
    }
}
