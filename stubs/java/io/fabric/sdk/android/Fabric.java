package io.fabric.sdk.android;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Fabric: with() starts the given kits, keeping the latest of each class, which
 * getKit answers.
 */
public class Fabric {

    private static final Map<Class<?>, Kit> s_kKits = new HashMap<Class<?>, Kit>();
    private static final Fabric s_Inst = new Fabric();

    public static synchronized Fabric with(Context _context, Kit... _kits) {
        for (Kit kit : _kits) {
            s_kKits.put(kit.getClass(), kit);
        }
        return s_Inst;
    }

    public static synchronized <T extends Kit> T getKit(Class<T> _kClass) {
        return _kClass.cast(s_kKits.get(_kClass));
    }
}
