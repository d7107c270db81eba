package com.mivaria.operate;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.mivaria.operate.im.port.api.MobileIM;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.component.AlignTextView;
import com.mivaria.operate.support.Res;
import com.quicksdk.QuickSDK;
import com.quicksdk.apiadapter.IAdapterFactory;
import com.quicksdk.apiadapter.game3387.AdapterFactory;
import com.quicksdk.entity.GameRoleInfo;
import com.quicksdk.entity.OrderInfo;
import com.quicksdk.entity.UserInfo;
import com.quicksdk.notifier.ExitNotifier;
import com.quicksdk.notifier.InitNotifier;
import com.quicksdk.notifier.LoginNotifier;
import com.quicksdk.notifier.PayNotifier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import backend.ImStandInServer;
import backend.StandInServer;

/**
 * A player's start, as the example's GameActivity does it: the backend stand-in on a loopback port,
 * sdk_ext.properties pointing the SDK at it, the host's calls into AdapterFactory, init, and a login typed into the
 * SDK's dialogs. Every notifier callback is kept in {@link #heard}, e.g. "init success", "login success 10001_1",
 * "pay failed ...".
 */
public class Player {
    public final StandInServer server;
    /** The IM stand-in, beside the backend stand-in on its origin. */
    public final ImStandInServer im;
    public final Application app = RuntimeEnvironment.getApplication();
    public final IAdapterFactory factory = new AdapterFactory();
    public final List<String> heard = new CopyOnWriteArrayList<>();
    public Activity activity;
    /** The game's activity as Android drives it, e.g. paused and stopped when the player leaves. */
    public ActivityController<Activity> game;

    /** Starts the stand-in and writes the setting; tests may change the stand-in's data before {@link #init()}. */
    public Player() throws Exception {
        server = new StandInServer(0).start();
        im = new ImStandInServer(server).start();
        server.writeExternalProperties(app.getExternalFilesDir(null));
    }

    /** The host's part up to init: notifiers, application, activity, init; waits for the init notifier. */
    public Player init() throws Exception {
        start();
        await(() -> heard.stream().anyMatch(s -> s.startsWith("init")));
        return this;
    }

    /** The same host's part without waiting: init may first show a dialog (maintenance, upgrade). */
    public Player start() throws Exception {
        QuickSDK.getInstance().setInitNotifier(new InitNotifier() {
            public void onSuccess() {
                heard.add("init success");
            }

            public void onFailed(String message, String trace) {
                heard.add("init failed " + message);
            }
        }).setLoginNotifier(new LoginNotifier() {
            public void onSuccess(UserInfo user) {
                heard.add("login success " + user.getUID());
            }

            public void onCancel() {
                heard.add("login cancel");
            }

            public void onFailed(String message, String trace) {
                heard.add("login failed " + message);
            }
        }).setPayNotifier(new PayNotifier() {
            public void onSuccess(String sdkOrderId, String cpOrderId, String extras) {
                heard.add("pay success " + cpOrderId);
            }

            public void onCancel(String cpOrderId) {
                heard.add("pay cancel " + cpOrderId);
            }

            public void onFailed(String cpOrderId, String message, String trace) {
                heard.add("pay failed " + cpOrderId + " " + message);
            }
        }).setExitNotifier(new ExitNotifier() {
            public void onSuccess() {
                heard.add("exit");
            }

            public void onFailed(String message, String trace) {
                heard.add("exit failed " + message);
            }
        });
        game = Robolectric.buildActivity(Activity.class).setup();
        activity = game.get();
        factory.adtActivity().onApplicationInit(app);
        factory.adtActivity().onCreate(activity);
        factory.adtSdk().init(activity);
        return this;
    }

    /** The game asks for login; the player accepts the agreement and types a name and a password. */
    public Dialog openLoginDialog() throws Exception {
        factory.adtUser().login(activity);
        awaitDialog("LoginProtocolDialog").findViewById(Res.id("thee_id_tv_positive")).performClick();
        return awaitDialog("LoginDialog");
    }

    /** @return what the login notifier heard, e.g. "login success 10001_1" */
    public String passwordLogin(String name, String password) throws Exception {
        typePasswordLogin(openLoginDialog(), name, password);
        return awaitHeard("login");
    }

    /** In the login dialog: the phone entry, password mode, name and password, login, and the agreement accepted. */
    public static void typePasswordLogin(Dialog dialog, String name, String password) throws Exception {
        dialog.findViewById(Res.id("thee_ope_login_id_tv_enter_phone")).performClick();
        dialog.findViewById(Res.id("thee_ope_login_id_tv_pwd_login")).performClick();
        ((EditText) dialog.findViewById(Res.id("thee_ope_login_id_et_account"))).setText(name);
        ((EditText) dialog.findViewById(Res.id("thee_ope_login_id_et_password"))).setText(password);
        dialog.findViewById(Res.id("thee_ope_login_id_tv_login")).performClick();
        awaitDialog("CheckProtocolDialog").findViewById(Res.id("thee_ope_account_check_protocol_id_tv_accept")).performClick();
    }

    /** The game asks to pay an order (its id starts with the channel's number, 3387); the SDK's cashier opens. */
    public Dialog pay(String cpOrderId, double yuan) throws Exception {
        OrderInfo order = new OrderInfo();
        order.setCpOrderID(cpOrderId);
        order.setGoodsName("gems");
        order.setCount(1);
        order.setAmount(yuan);
        GameRoleInfo role = new GameRoleInfo();
        role.setServerID("1");
        role.setServerName("server 1");
        role.setGameRoleID("r1");
        role.setGameRoleName("hero");
        role.setGameUserLevel("10");
        factory.adtPay().pay(activity, cpOrderId, "", order, role);
        return awaitDialog("PayDialog");
    }

    /** Once the floating ball shows (the view the SDK put on the game's window), a tap on it. */
    public void tapBall() throws Exception {
        ShadowWindowManagerImpl windows = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
        await(() -> windows.getViews().stream().anyMatch(v -> v.getClass().getSimpleName().equals("AssistScrollerView")));
        View ball = windows.getViews().stream().filter(v -> v.getClass().getSimpleName().equals("AssistScrollerView")).findFirst().get();
        long now = SystemClock.uptimeMillis();
        ball.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        ball.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 5, 5, 0));
    }

    /** The web page of an SDK dialog or screen: its URL and the bridge objects its script reaches by name. */
    public static ShadowWebView page(View root) {
        return Shadows.shadowOf((WebView) root.findViewById(Res.id("thee_native_webview")));
    }

    /** Waits for the first notifier line that starts with prefix; null if none came. */
    public String awaitHeard(String prefix) throws InterruptedException {
        await(() -> heard.stream().anyMatch(s -> s.startsWith(prefix)));
        return heard.stream().filter(s -> s.startsWith(prefix)).findFirst().orElse(null);
    }

    /**
     * IM from the step after InstantMessage's main-process check (Robolectric's pid is 0, so the check never passes):
     * initWithConfig, then the services it starts, run as Android would.
     */
    @SuppressWarnings("unchecked")
    public void startIm() throws Exception {
        OperateProvider.getInstance().getInstantMessage().initWithConfig(activity);
        await(MobileIM::isOnline);
        for (Intent intent; (intent = Shadows.shadowOf(app).getNextStartedService()) != null; ) {
            Class<? extends Service> service = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            // called directly: the controller's create() idles the main looper, which a running animation never lets end
            Service started = Robolectric.buildService(service, intent).get();
            started.onCreate();
            started.onStartCommand(intent, 0, 0);
        }
    }

    public void stop() {
        im.stop();
        server.stop();
    }

    /** The text a dialog's view shows (a TextView or the SDK's AlignTextView). */
    public static String text(Dialog dialog, String id) {
        View view = dialog.findViewById(Res.id(id));
        return view instanceof AlignTextView ? ((AlignTextView) view).text : ((TextView) view).getText().toString();
    }

    /**
     * Runs the main looper until done holds, for 20 s at most. Its clock moves on with the time waited, as a device's
     * does, so delayed tasks come due and an animation that posts its next frame ends.
     */
    public static void await(BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 20000; !done.getAsBoolean() && System.currentTimeMillis() < end; Thread.sleep(20)) {
            pass();
        }
    }

    /** Lets ms of the device's time pass, the main looper running as in {@link #await}. */
    public static void idleFor(long ms) {
        for (long end = SystemClock.uptimeMillis() + ms; SystemClock.uptimeMillis() < end; ) {
            pass();
        }
    }

    /** The main looper's clock moves on 20 ms, then it runs at most 100 due tasks. */
    static void pass() {
        ShadowPausedLooper main = Shadow.extract(Looper.getMainLooper());
        ShadowSystemClock.advanceBy(Duration.ofMillis(20));
        for (int i = 0; i < 100 && !main.isIdle(); i++) {
            main.runOneTask();
        }
    }

    /** The latest dialog once it is showing and of the given class (simple name); fails if none such came. */
    public static Dialog awaitDialog(String simpleName) throws InterruptedException {
        BooleanSupplier shown = () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().getClass().getSimpleName().equals(simpleName);
        await(shown);
        if (!shown.getAsBoolean()) {
            throw new AssertionError("no " + simpleName + " came; latest: " + ShadowDialog.getLatestDialog());
        }
        return ShadowDialog.getLatestDialog();
    }
}
