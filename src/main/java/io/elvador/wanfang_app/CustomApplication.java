package io.elvador.wanfang_app;

import f.a.d.a.l;

/**
 * Application entry point; it adds nothing to the base class's startup beyond calling super.
 */
public final class CustomApplication extends f.a.c.a_2 implements l.c_2 {
    @Override
    public void onCreate() {
        super.onCreate();
    }
}
