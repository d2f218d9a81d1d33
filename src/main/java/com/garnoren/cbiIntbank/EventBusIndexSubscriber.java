/*
 * Gives EventBus a precomputed subscriber table, so it can find handlers without scanning methods
 * by reflection. The static block fills one shared map, keyed by class, with five subscriber
 * classes. Each class declares a single onMessageEvent(MessageEvent) handler delivered on the main
 * thread. App passes an instance to the EventBus builder, and getSubscriberInfo answers EventBus
 * lookups from that map.
 */
package com.garnoren.cbiIntbank;

import com.fennoria.plugins.QuickSignWXModule;
import com.garnoren.cbiIntbank.quicklogin.config.MessageEvent;
import com.garnoren.cbiIntbank.quicklogin.fingerprint.FingerActivity;
import com.garnoren.cbiIntbank.quicklogin.fingerprint.FingerSetupActivity;
import com.garnoren.cbiIntbank.quicklogin.gesture.GestureActivity;
import com.garnoren.cbiIntbank.quicklogin.gesture.GestureSetupActivity;

import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.ThreadMode;
import org.greenrobot.eventbus.meta.SimpleSubscriberInfo;
import org.greenrobot.eventbus.meta.SubscriberInfo;
import org.greenrobot.eventbus.meta.SubscriberInfoIndex;
import org.greenrobot.eventbus.meta.SubscriberMethodInfo;

public class EventBusIndexSubscriber implements SubscriberInfoIndex{
    /**
     * Written only in the static initializer and only read after that, so all instances share one
     * table.
     */
    private static final Map<Class<?>, SubscriberInfo> subscriberInfoMap = new HashMap<>();

    static {
        // The true flag tells EventBus to also check superclasses for subscriber methods. The
        // handler is found by this exact name and event type, so renaming onMessageEvent or
        // changing its parameter in a listed class breaks registration of that class.
        putSubscriberInfo(new SimpleSubscriberInfo(GestureActivity.class, true, new SubscriberMethodInfo[]{
                new SubscriberMethodInfo("onMessageEvent", MessageEvent.class, ThreadMode.MAIN),
        }));

        putSubscriberInfo(new SimpleSubscriberInfo(FingerActivity.class, true, new SubscriberMethodInfo[]{
                new SubscriberMethodInfo("onMessageEvent", MessageEvent.class, ThreadMode.MAIN),
        }));

        putSubscriberInfo(new SimpleSubscriberInfo(QuickSignWXModule.class, true, new SubscriberMethodInfo[]{
                new SubscriberMethodInfo("onMessageEvent", MessageEvent.class, ThreadMode.MAIN),
        }));

        putSubscriberInfo(new SimpleSubscriberInfo(GestureSetupActivity.class, true, new SubscriberMethodInfo[]{
                new SubscriberMethodInfo("onMessageEvent", MessageEvent.class, ThreadMode.MAIN),
        }));

        putSubscriberInfo(new SimpleSubscriberInfo(FingerSetupActivity.class, true, new SubscriberMethodInfo[]{
                new SubscriberMethodInfo("onMessageEvent", MessageEvent.class, ThreadMode.MAIN),
        }));
    }

    private static void putSubscriberInfo(SubscriberInfo info) {
        // A later entry for the same class would replace an earlier one.
        subscriberInfoMap.put(info.getSubscriberClass(), info);
    }

    @Override
    public SubscriberInfo getSubscriberInfo(Class<?> subscriberClass) {
        // Returns null for any class not listed, and EventBus then finds that class's handlers by
        // reflection instead.
        return subscriberInfoMap.get(subscriberClass);
    }
}
