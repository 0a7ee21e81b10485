/*
 * Builds the example game's screen and starts the SDK, all inside onCreate. First it lays out a
 * vertical column of buttons, each wired to one SDK call. Then it gets the SDK manager, installs
 * the game's callbacks, registers from the config asset and starts the login. The button lambdas
 * read the sdk field only when clicked, so they can be built before that field is assigned. Every
 * callback result goes through log, which writes at info level under TAG, and ExampleRun reads
 * those lines back.
 */
package com.ixtalor.example;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.ixtalor.sdk.AuthResult;
import com.ixtalor.sdk.IXTApiManager;
import com.ixtalor.sdk.OrderInfo;
import com.ixtalor.sdk.XTApiCallbacks;
import com.ixtalor.sdk.XTApiManager;

/**
 * An example game: it starts the SDK from its own config (assets/xt_config.json), opens the login,
 * and offers the SDK's other public calls behind a few buttons. What its callbacks receive is
 * logged under the tag {@link #TAG}.
 */
public class ExampleGameActivity extends Activity {

    /**
     * Public so the Robolectric run can fetch this activity's log lines by tag.
     */
    public static final String TAG = "ExampleGame";

    /**
     * Assigned partway through onCreate; the click handlers and onActivityResult dereference it,
     * so they rely on onCreate having reached that assignment.
     */
    private IXTApiManager sdk;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout buttons = new LinearLayout(this);
        buttons.setOrientation(LinearLayout.VERTICAL);
        // The lambda captures the activity and reads sdk at click time, not when the button is
        // built.
        addButton(buttons, "悬浮菜单", v -> sdk.menu().show());
        addButton(buttons, "购买元宝", v -> sdk.pay().goods(order(), result -> log("支付结果：" + result)));
        addButton(buttons, "显示悬浮球", v -> sdk.setFloating(true));
        addButton(buttons, "SDK版本", v -> log("SDK版本：" + sdk.getVersion()));
        addButton(buttons, "退出游戏", v -> sdk.showExitGameAlertDialog(() -> {
            log("玩家确认退出游戏");
            sdk.exitGameProgress();
        }));
        setContentView(buttons);

        // The callbacks are set before register and the login call, so they are already installed
        // when those two calls run.
        sdk = XTApiManager.with(this);
        sdk.setOnAuthenticationCallbacks(result -> log("登录认证：" + result));
        sdk.setOnLogoutCallback(result -> log("已注销：" + result));
        sdk.setOnExitGameCallback(() -> log("SDK要求退出游戏"));
        sdk.setOnlineTimeCallbacks(status -> log("在线时长状态：" + status));
        sdk.register("xt_config.json", () -> log("SDK初始化完成"));
        sdk.auth().login(new XTApiCallbacks.OnAuthCallbacks() {
            @Override
            public void onAuthSuccess(AuthResult result) {
                log("登录成功：" + result);
            }

            @Override
            public void onAuthFailure() {
                log("登录失败");
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result is handed on to the SDK after the framework's own handling, whatever its
        // request code.
        sdk.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Builds a new order on each click. The cpNumber is "cp" followed by the current millisecond
     * count, so it changes from one click to the next; the other fields are fixed sample values.
     */
    private static OrderInfo order() {
        OrderInfo order = new OrderInfo();
        order.setProductName("60元宝");
        order.setProductDesc("60元宝");
        order.setProductPrice(6.00);
        order.setCpNumber("cp" + System.currentTimeMillis());
        order.setGameServerId("1");
        order.setGameServerName("一区");
        order.setGameUserId("1001");
        order.setGameUserName("勇者");
        return order;
    }

    private void addButton(LinearLayout parent, String text, View.OnClickListener listener) {
        Button button = new Button(this);
        button.setText(text);
        button.setOnClickListener(listener);
        parent.addView(button);
    }

    /**
     * Static, so the order builder and the lambdas can share it; every message lands at info level
     * under TAG.
     */
    private static void log(String message) {
        Log.i(TAG, message);
    }
}
