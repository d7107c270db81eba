package com.mivaria.operate.im.port.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.mivaria.operate.im.port.api.Env;
import com.mivaria.operate.im.port.api.IMMedia;
import com.mivaria.operate.im.port.api.IMOptions;
import com.mivaria.operate.im.port.api.MobileIM;
import com.mivaria.operate.im.port.api.PushResult;
import com.mivaria.operate.im.port.api.State;
import com.mivaria.operate.im.port.bean.NotifyModel;
import com.mivaria.operate.im.port.control.service.DeliverService;
import com.mivaria.operate.im.port.control.service.HostService;
import com.mivaria.operate.im.port.model.provider.ImProvider;
import com.mivaria.operate.im.port.model.remote.ServiceHelper;
import com.mivaria.operate.support.AlContext;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class IMContextTest {

    @After
    public void tearDown() {
        IMContext.getInstance().logout();
    }

    @Test
    public void messagesFromTheServiceReachMobileIMListeners() {
        Application app = RuntimeEnvironment.getApplication();
        AlContext.appContext = app;
        final List<PushResult> received = new ArrayList<>();
        final List<State> states = new ArrayList<>();

        new MobileIM.Initializer(app)
                .setOptions(new IMOptions().setEnv(Env.ONLINE))
                .setMedia(new IMMedia().setAppKey("app-1").setAppSecret("secret").setChannel("udid-1")
                        .setUserCredentials("uid-1", "token-1"))
                .submit();
        MobileIM.addMessageListener(received::addAll);
        MobileIM.setSocketStateListener(states::add);

        // the service reads back what init stored
        ImProvider.Options stored = ServiceHelper.loadOptions(app);
        assertEquals("app-1", stored.getAppId());
        assertEquals("udid-1", stored.getClientId());
        assertEquals("uid-1", stored.getUid());
        assertEquals("ONLINE", stored.getEnv());
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(HostService.class.getName(), started.getComponent().getClassName());

        NotifyModel model = new NotifyModel();
        model.setMsgId(42);
        model.setMsgType(2);
        model.setTitle("sender");
        model.setContent("group-7");
        model.setPayload("{\"n\":1}".getBytes());
        ArrayList<NotifyModel> models = new ArrayList<>();
        models.add(model);
        ServiceHelper.sendPushMessage(app, models);
        ServiceHelper.sendStateChanged(app, State.ONLINE);
        ShadowLooper.idleMainLooper();

        assertEquals(1, received.size());
        PushResult result = received.get(0);
        assertEquals(42, result.getId());
        assertEquals(PushResult.PushType.GROUP, result.getType());
        assertEquals("sender", result.getFrom());
        assertEquals("group-7", result.getTo());
        assertEquals("{\"n\":1}", result.toJsonString());
        assertEquals(1, states.size());
        assertEquals(State.ONLINE, states.get(0));
    }

    @Test
    public void deliverLockIsExclusiveUntilReleased() {
        Application app = RuntimeEnvironment.getApplication();
        DeliverService.Lock lock = DeliverService.Lock.acquire(app);
        assertNotNull(lock);
        assertNull(DeliverService.Lock.acquire(app));
        lock.release();
        DeliverService.Lock again = DeliverService.Lock.acquire(app);
        assertNotNull(again);
        again.release();
    }
}
